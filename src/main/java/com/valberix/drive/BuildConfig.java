package com.valberix.drive;

/** Generated build-time values. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valberix.drive.membertest";
    public static final String BUILD_TYPE = "memberTest";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "0.2.22-music-focus";
    public static final int SAMPLE_RATE_HZ = 24000;
    public static final long BUILD_STAMP_MS = 1795622325137L;
    public static final String SERVER_TOKEN = "";
}
