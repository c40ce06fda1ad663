/*
 * Replaces Play services' fused location client for activities with a proxy, so a test controls
 * the current-location answer. Only getCurrentLocation is served, returning the shared task; any
 * other client call throws.
 */
package com.valberix.drive;

import android.app.Activity;
import android.location.Location;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Google Play services' answer to an activity's current-location request, which tests set. */
@Implements(LocationServices.class)
public class PlayServicesLocation {
    /**
     * A static task shared across tests; until a test sets it, the proxy returns null.
     */
    public static Task<Location> currentLocation;

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentLocation")) return currentLocation;
                    // Failing loudly exposes any other client call.
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
