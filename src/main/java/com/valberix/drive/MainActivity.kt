/*
 * Hosts the server's web app in a WebView and connects it to a drive foreground service, device
 * location, audio playback and file downloads. The page calls the public handlers below through
 * the bridge object registered as TourNative. Results and service events go back by evaluating
 * JavaScript that calls window hooks such as __nativeDriveStartResult or __nativeLoc. Shared
 * fields tie the flows together: serverHost limits navigation and geolocation, pageReady gates
 * keyboard reports, and the service listener is attached only after a page finishes loading and
 * detached when the next one starts. Starting a drive runs the permission request, then the
 * service start and bind, and reports success from onServiceConnected; a one-time origin move may
 * load two /terms pages before the saved address.
 */
package com.valberix.drive

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 서버의 웹 앱을 WebView로 띄우고, 주행 서비스·위치·오디오를
 * 브릿지로 WebView에 잇는 화면.
 */
class MainActivity : AppCompatActivity(), DriveForegroundService.Listener {

    /**
     * The two request codes route results in onRequestPermissionsResult: LOCATION_REQUEST_CODE
     * goes to the first-fix flow, PERMISSION_REQUEST_CODE to drive start, and any other code is
     * ignored there.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val PERMISSION_REQUEST_CODE = 1001
        private const val LOCATION_REQUEST_CODE = 1002
        private const val PREFS_NAME = "tour_guide_prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val DEFAULT_SERVER_URL = "https://app.tourguide.example"

        // 예전 서버 주소에서 새 주소로 저장 상태를 한 번 옮길 때 쓰는 값들.
        private const val LEGACY_SERVER_HOST =
            "old-tunnel.example"
        /**
         * Written as true the first time onCreate reads it, whether or not a move then happens, so
         * the legacy-host check runs on at most one launch.
         */
        private const val KEY_ORIGIN_MOVED = "origin_moved_20261031"
        /**
         * The __Host- prefix makes the cookie acceptable only with Secure, Path=/ and no Domain
         * attribute, which is why moveOriginState sets it on the new origin with exactly those
         * attributes.
         */
        private const val MEMBER_COOKIE = "__Host-waystory_member"
    }
    /**
     * Built on first access, by whichever of loadServerUrl or the lifecycle callbacks reaches it
     * first.
     */
    private val memberUpdater: MemberAppUpdater by lazy { MemberAppUpdater(this) }

    /**
     * Assigned in onCreate as an anonymous subclass; the methods here use it without checks, so
     * none of them may run before onCreate.
     */
    private lateinit var webView: WebView
    /** 켜진 서버 인스턴스의 호스트. 이 주소가 아닌 곳으로는 나가지 않는다. */
    private var serverHost: String? = null
    /**
     * Token for the one first-fix request in flight, or null when none is pending. A newer request
     * replaces it, and the listeners compare against it by identity, so only the latest request
     * reports back.
     */
    private var firstFixCancellation: CancellationTokenSource? = null
    /**
     * Keeps repeated web requests from stacking location permission dialogs; cleared when the
     * LOCATION_REQUEST_CODE result arrives.
     */
    private var locationPermissionPending = false
    /**
     * Set only in onServiceConnected and cleared on disconnect or drive stop; while it is null the
     * bridge handlers do nothing or report an error.
     */
    private var driveService: DriveForegroundService? = null
    /**
     * True from a successful bindService until unbind, even before onServiceConnected fires, so on
     * its own it does not mean driveService is usable; startDriveFromWeb checks both.
     */
    private var serviceBound = false
    /** 현재 문서가 로드를 마쳐 JS 호출을 받을 수 있는지. */
    private var pageReady = false
    /** 로드 실패 화면(data: 문서)이 떠 있는지. */
    private var showingLoadFailure = false
    /** 주행 시작 요청이 처리 중인지. 결과가 나가기 전의 중복 요청을 막는다. */
    @Volatile
    private var driveStartPending = false
    /**
     * 두뇌를 깨워 두는 상태. 아래 커스텀 WebView의
     * onWindowVisibilityChanged() 오버라이드와 함께 쓴다.
     */
    private var keepBrainAwake = false

    /** 옛 주소에서 새 주소로 옮기는 중의 목적지 URL. 옮기는 중이 아니면 null. */
    private var originMoveTarget: String? = null
    /** 옮기는 중 페이지 로드가 끝날 때마다 불리는 다음 단계. */
    private var originMoveStep: ((String) -> Unit)? = null

    // 서비스 → 웹 이벤트를 올리기 위한 연결 객체
    private val serviceConnection = object : ServiceConnection {
        // Runs after either bind in this class, the rebind in onCreate or the one in
        // startDriveService. The page is attached here only if one has finished loading; otherwise
        // onPageFinished attaches it later. The pending flag is cleared and success is reported to
        // the page in both cases.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            driveService = (binder as DriveForegroundService.LocalBinder).getService()
            serviceBound = true
            if (pageReady) attachDrivePage()
            driveStartPending = false
            deliverDriveStart(true, "")
            Log.d(TAG, "DriveForegroundService 연결됨")
        }

        // The framework calls this when the service's process is lost, not on unbindService, so
        // onDriveStopClicked and onDestroy reset these fields themselves.
        override fun onServiceDisconnected(name: ComponentName) {
            driveService = null
            serviceBound = false
        }
    }

    /**
     * Looked up on each access; the framework keeps one SharedPreferences instance per name, so
     * repeated lookups return the same store.
     */
    private val prefs: SharedPreferences
        get() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Builds the WebView, chooses the start address, either replacing a saved address on the
     * listed host suffix or starting the one-time move off LEGACY_SERVER_HOST, and then rebinds a
     * drive service that is already running.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the decor fitting system windows the WebView sits inside the bars; the inset
        // listener below only reads IME visibility and changes nothing.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // keepBrainAwake is read on each visibility change, so flipping it takes effect at the
        // next change the window reports.
        webView = object : WebView(this) {
            // 두뇌를 깨워 둔 동안에는 창이 가려져도 WebView에 VISIBLE로 보고한다.
            // 그 밖의 경우에는 실제 가시성을 그대로 넘긴다.
            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(
                    if (keepBrainAwake) VISIBLE else visibility,
                )
            }
        }
        // Runs before any load so settings, bridge and clients are in place for the first page.
        setupWebView()
        // 로딩 틈에 밝은 배경이 보이지 않도록 검은 배경을 둔다.
        webView.setBackgroundColor(Color.BLACK)
        setContentView(webView)
        // Returns the insets unconsumed so normal layout still applies; reportKeyboardInsets drops
        // calls until a page is ready.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            reportKeyboardInsets(insets)
            insets
        }
        // Requests an inset pass so the listener runs once without waiting for a keyboard change.
        ViewCompat.requestApplyInsets(webView)

        // Null on a fresh install; the code below then falls through to DEFAULT_SERVER_URL.
        var startUrl = prefs.getString(KEY_SERVER_URL, null)
        // A saved address containing the listed host suffix is replaced by DEFAULT_SERVER_URL and
        // saved; the origin-move check below then sees the default, not the old address.
        if (startUrl != null && startUrl.contains(".trycloudflare.com")) {
            startUrl = DEFAULT_SERVER_URL
            prefs.edit().putString(KEY_SERVER_URL, startUrl).apply()
        }
        // 첫 실행에서 한 번만, 예전 주소에 남은 상태를 새 주소로 옮긴다.
        var originMove = false
        // The flag is saved before the host test, so a non-matching address or an early exit still
        // counts as done.
        if (!prefs.getBoolean(KEY_ORIGIN_MOVED, false)) {
            prefs.edit().putBoolean(KEY_ORIGIN_MOVED, true).apply()
            // With nothing saved old is null and no move happens.
            val old = startUrl?.let { Uri.parse(it) }
            if (old != null && old.scheme == "https" &&
                old.host == LEGACY_SERVER_HOST
            ) {
                // Only the authority is swapped; path, query and fragment of the saved address
                // stay. A saved legacy address with path /app becomes the default authority with
                // path /app.
                val moved = old.buildUpon()
                    .encodedAuthority(Uri.parse(DEFAULT_SERVER_URL).encodedAuthority)
                    .build().toString()
                // 이관이 끝나기 전에 새 주소를 먼저 저장한다.
                prefs.edit().putString(KEY_SERVER_URL, moved).apply()
                // moveOriginState loads pages itself and ends in loadServerUrl(moved) through
                // finishOriginMove, so the normal load below is skipped.
                moveOriginState(old, moved)
                originMove = true
            }
        }
        // A blank saved address is overwritten with the default rather than shown as an error.
        if (!originMove) {
            if (startUrl != null && startUrl.isNotBlank()) {
                loadServerUrl(startUrl)
            } else {
                prefs.edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
                loadServerUrl(DEFAULT_SERVER_URL)
            }
        }

        // 주행 서비스가 이미 돌고 있으면 다시 묶고 두뇌를 깨운 상태로 둔다.
        if (DriveForegroundService.isRunning()) {
            // Flags 0 bind only to the existing service without creating one; success then reaches
            // the page from onServiceConnected.
            serviceBound = bindService(Intent(this, DriveForegroundService::class.java), serviceConnection, 0)
            keepBrainAwake = true
            webView.keepScreenOn = true
        }
    }

    /**
     * 서비스의 주행 상태를 웹에 복원해 주고, 그 뒤에 리스너를 붙인다.
     */
    private fun attachDrivePage() {
        // Does nothing until the service is connected; onServiceConnected calls this again.
        val service = driveService ?: return
        // The returned string is pasted into the script as a JavaScript expression, so it has to
        // be a valid literal such as a JSON object.
        val state = service.restoreState()
        webView.evaluateJavascript(
            "if(window.__nativeDriveRestore)window.__nativeDriveRestore($state);",
        ) {
            // 복원 사이에 서비스가 바뀌지 않았을 때만 리스너를 붙인다.
            if (driveService === service) service.listener = this
        }
    }

    /**
     * Called once from onCreate. fontScale 0.85 gives 85 and is raised to 100; 1.5 gives 150 and
     * is capped at 130.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)

        webView.settings.apply {
            // The version comes from BuildConfig, so each build reports its own version name to
            // the server.
            userAgentString = "Waystory/${BuildConfig.VERSION_NAME} (Android; Mobile)"
            javaScriptEnabled = true // PWA 동작에 필수
            domStorageEnabled = true // PWA localStorage
            mediaPlaybackRequiresUserGesture = false // 자동 재생 허용
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // 시스템 글꼴 배율을 반영하되 100~130%로 제한한다.
            textZoom = (resources.configuration.fontScale * 100).toInt().coerceIn(100, 130)
        }
        // Every public handler below is reached through this object; the page sees it as
        // window.TourNative, which the blob script also uses for logging.
        webView.addJavascriptInterface(TourNativeBridge(this), "TourNative")

        // geolocation 권한 프롬프트 처리
        webView.webChromeClient = object : WebChromeClient() {
            // Host and app permission are checked again on each prompt; with serverHost still null
            // the request is denied.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // 서버 인스턴스의 origin이고 앱에 위치 권한이 있을 때만 허용한다.
                val trusted = serverHost != null &&
                    Uri.parse(origin).host == serverHost && hasLocationPermission()
                // The third argument false means the decision is not retained, so the page is
                // asked again next time.
                callback.invoke(origin, trusted, false)
            }
        }
        // Only data: and blob: URLs lead anywhere; handleDownload ignores every other scheme.
        webView.setDownloadListener { url, _, _, _, _ -> handleDownload(url) }
        webView.webViewClient = object : WebViewClient() {
            // Detaching here keeps service events away from the page being replaced;
            // onPageFinished attaches the listener again.
            override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
                pageReady = false
                driveService?.listener = null
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // 오류 화면의 data: URL 커밋에는 부착하지 않는다.
                if (showingLoadFailure && !url.startsWith("http")) return
                showingLoadFailure = false
                // 로그인/갱신 직후 WebView 쿠키를 디스크에 확정한다.
                CookieManager.getInstance().flush()

                pageReady = true
                // Re-sends the current keyboard state, since reports made while pageReady was
                // false were dropped.
                reportKeyboardInsets(ViewCompat.getRootWindowInsets(webView))
                // Tests serviceBound, not driveService: if the bind has not connected yet,
                // attachDrivePage returns at once and onServiceConnected attaches later.
                if (serviceBound) attachDrivePage()
                // During an origin move the pending step compares the finished URL's authority to
                // decide whether this is the page it waits for.
                originMoveStep?.invoke(url)
            }

            // Returning true cancels the navigation. Until loadServerUrl sets serverHost every
            // host may load; afterwards only that exact host may, so a subdomain is refused too. A
            // main-frame data: or blob: navigation returns true and is cancelled, while in a
            // subframe it loads.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme
                // data:/blob:은 하위 요청만 허용하고 메인 프레임 이동은 막는다.
                if (scheme == "data" || scheme == "blob") {
                    return request.isForMainFrame
                }

                // 서버 인스턴스 밖의 호스트로는 이동하지 않는다.
                val host = serverHost
                return host != null && uri.host != host
            }

            // During an origin move any main-frame error ends the move, which then loads the
            // target; errors on subresources are ignored in both branches.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame && originMoveTarget != null) {
                    finishOriginMove("load_error"); return
                }
                if (request.isForMainFrame) {
                    showLoadFailure(view, request.url.toString(), serverAnswered = false)
                    Log.e(TAG, "WebView 로드 실패: ${error.errorCode}")
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame && originMoveTarget != null) {
                    finishOriginMove("http_error"); return
                }
                if (request.isForMainFrame) {
                    // 5xx는 오류 화면으로, 그 밖의 오류는 대화상자로 알린다.
                    if (errorResponse.statusCode >= 500) {
                        showLoadFailure(view, request.url.toString(), serverAnswered = true)
                    } else {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("연결을 확인해 주세요")
                            .setMessage("화면을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.")
                            .setPositiveButton("다시 시도") { _, _ -> view.reload() }
                            .setNegativeButton("닫기", null)
                            .show()
                    }
                    Log.e(TAG, "WebView HTTP 오류: ${errorResponse.statusCode}")
                }
            }
        }
    }

    /** 소프트키보드가 보이는지 웹에 알린다. */
    private fun reportKeyboardInsets(insets: WindowInsetsCompat?) {
        // Skipped until the first page finishes; the page listens for the waystorykeyboardchange
        // event and reads the flag set just before it.
        if (!pageReady || insets == null) return
        val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        webView.evaluateJavascript(
            "window.__nativeKeyboardVisible=$keyboardVisible;" +
                "window.dispatchEvent(new Event('waystorykeyboardchange'));",
            null,
        )
    }

    /** 서버 주소를 입력받아 저장하고 그 주소를 띄운다. 저장된 주소가 없으면 취소할 수 없다. */
    private fun promptServerUrl() {
        // With nothing saved, current is "". The dialog then has no cancel button and cannot be
        // dismissed. Saving empty input leaves everything unchanged, and a non-https address is
        // refused by loadServerUrl without being saved.
        val current = prefs.getString(KEY_SERVER_URL, "") ?: ""
        val input = EditText(this)
        input.inputType = InputType.TYPE_TEXT_VARIATION_URI
        input.hint = DEFAULT_SERVER_URL
        input.setText(current)
        input.setSelection(current.length)
        // 16dp converted to pixels; at density 3.0 that is 48 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad, pad, pad)
        layout.addView(input)
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("서버 주소")
            .setView(layout)
            .setCancelable(current.isNotBlank())
            .setPositiveButton("저장") { _, _ ->
                val url = input.text.toString().trim()
                if (url.isNotEmpty()) {
                    if (Uri.parse(url).scheme == "https") prefs.edit().putString(KEY_SERVER_URL, url).apply()
                    loadServerUrl(url)
                }
            }
        if (current.isNotBlank()) {
            builder.setNegativeButton("취소", null)
        }
        builder.show()
    }

    /**
     * 옛 origin의 멤버 쿠키와 `waystory.` localStorage 항목을 새 origin으로 옮긴다.
     * 옛 origin의 페이지를 열어 항목을 읽고, 새 origin의 페이지에서 비어 있는 키만 쓴다.
     * 10초 안에 끝나지 않으면 그대로 새 주소를 띄운다.
     */
    private fun moveOriginState(old: Uri, moved: String) {
        // Both bases keep only https and the authority and drop the saved path, because cookies
        // and localStorage are held per origin.
        val oldBase = "https://" + old.encodedAuthority
        val newBase = "https://" + Uri.parse(moved).encodedAuthority
        val cookies = CookieManager.getInstance()
        // getCookie returns the request-header form with name=value pairs joined by semicolons, so
        // splitting and trimming yields pairs; only the member cookie's name=value is taken,
        // without attributes.
        val member = cookies.getCookie("$oldBase/")
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$MEMBER_COOKIE=") }
        if (member != null) {
            // Written before any page loads, so the target page already sends the member cookie.
            cookies.setCookie(
                "$newBase/",
                "$member; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=2592000",
            )
        }
        // A non-null target marks the move as active; finishOriginMove and both error handlers
        // test it.
        originMoveTarget = moved
        // Collects only keys starting with waystory. into one object and returns it as a JSON
        // string, or an empty string on any error.
        val dumpJs =
            "(function(){try{var o={};for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);if(k&&k.indexOf('waystory.')===0)o[k]=localStorage.getItem(k);}return JSON.stringify(o);}catch(e){return '';}})()"
        // Step one waits for a page on the old authority and clears itself first, so a second
        // finish event cannot run the dump again.
        originMoveStep = { url ->
            if (Uri.parse(url).encodedAuthority == old.encodedAuthority) {
                originMoveStep = null
                // evaluateJavascript returns the script result JSON-encoded, so the returned
                // string arrives quoted; nextValue unwraps it to the inner text and JSONObject
                // parses that. An empty string or a non-string result throws and leaves dump null,
                // later reported as read_failed.
                webView.evaluateJavascript(dumpJs) { raw ->
                    val dump = runCatching {
                        JSONObject(JSONTokener(raw).nextValue() as String)
                    }.getOrNull()
                    // The timer may already have finished the move while the script ran; then
                    // nothing more happens here.
                    if (originMoveTarget == null) return@evaluateJavascript
                    if (dump != null && dump.length() != 0) {
                        // Step two waits for a page on the new authority and pastes the dump into
                        // the write script as an object literal.
                        originMoveStep = { url2 ->
                            if (Uri.parse(url2).encodedAuthority == Uri.parse(newBase).encodedAuthority) {
                                originMoveStep = null
                                // Writes only keys missing on the new origin, so values already
                                // there are kept.
                                val writeJs =
                                    "(function(o){try{for(var k in o){if(localStorage.getItem(k)===null)localStorage.setItem(k,o[k]);}return 'ok';}catch(e){return 'fail';}})(" +
                                        dump + ")"
                                // The script's 'ok' arrives as the quoted text "ok"; any other
                                // result, including 'fail', counts as write_failed.
                                webView.evaluateJavascript(writeJs) { result ->
                                    finishOriginMove(if (result == "\"ok\"") "ok" else "write_failed")
                                }
                            }
                        }
                        // This page only gives the script a document on the new origin to write
                        // into; finishOriginMove then loads the real target.
                        webView.loadUrl("$newBase/terms")
                        return@evaluateJavascript
                    }
                    // An empty dump object skips the second page.
                    finishOriginMove(if (dump == null) "read_failed" else "nothing_stored")
                }
            }
        }
        // Fires 10 s later in every case, but once the move has finished originMoveTarget is null
        // and the call returns at once.
        webView.postDelayed({ finishOriginMove("timeout") }, 10_000L)
        // The old origin's page is loaded with an extra request header; its onPageFinished runs
        // step one.
        webView.loadUrl("$oldBase/terms", mapOf("ngrok-skip-browser-warning" to "1"))
    }

    /** 이관을 한 번만 끝내고 목적지 주소를 띄운다. */
    private fun finishOriginMove(step: String) {
        // Reading and clearing the target first makes any later call, from the timer or a late
        // callback, return here, so the target is loaded at most once.
        val target = originMoveTarget ?: return
        originMoveTarget = null
        originMoveStep = null
        Log.i(TAG, "origin_move_$step")
        // Flushes so the copied cookie is on disk before the new page loads.
        CookieManager.getInstance().flush()
        loadServerUrl(target)
    }

    /** https 주소만 띄운다. 띄우기 전에 예전 `wk` 쿠키를 지운다. */
    private fun loadServerUrl(url: String) {
        // The token is removed before the scheme check, and only the stripped address reaches the
        // updater and the WebView.
        val full = withoutToken(url)
        if (Uri.parse(full).scheme != "https") {
            Toast.makeText(this, "보안 연결 주소가 필요합니다.", Toast.LENGTH_LONG).show()
            return
        }
        // Set before the load starts, so navigation and geolocation checks already use the new
        // host.
        serverHost = Uri.parse(full).host
        memberUpdater.useServer(full)
        val uri = Uri.parse(full)
        // Expires the wk cookie on the target origin; the page is loaded only from the callback,
        // after the removal, and posted to the UI thread.
        CookieManager.getInstance().setCookie(
            "${uri.scheme}://${uri.encodedAuthority}/",
            "wk=; Max-Age=0; Path=/; HttpOnly",
        ) {
            webView.post {
                webView.loadUrl(full, mapOf("ngrok-skip-browser-warning" to "1"))
            }
        }
    }

    /** 주소에서 `k` 쿼리 파라미터를 빼고 나머지는 그대로 둔다. */
    private fun withoutToken(url: String): String {
        // The query is rebuilt in parameter order with every k dropped and repeated names keeping
        // all values: ?k=abc&a=1&a=2 becomes ?a=1&a=2, and ?k=abc leaves no query. Path and
        // fragment stay.
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name == "k") continue
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    /** 웹의 주행 시작 요청. 이미 연결돼 있으면 바로 성공을 알린다. */
    fun startDriveFromWeb() {
        // Already connected: success is sent again and nothing restarts.
        if (serviceBound && driveService != null) {
            deliverDriveStart(true, "")
            return
        }
        // A second request while dialogs or the bind are still running is dropped; the page gets
        // only the first request's result.
        if (driveStartPending) return
        driveStartPending = true
        // The updater hears of the start before permissions are asked, while driveStartPending
        // already makes updateBlockedForDrive return true.
        memberUpdater.onDriveStarting()
        onDriveStartClicked()
    }

    /** 주행 중이거나 시작 중이면 앱 업데이트를 막는다. */
    internal fun updateBlockedForDrive(): Boolean =
        driveStartPending || DriveForegroundService.isRunning()

    /**
     * Only failures clear driveStartPending here; on success onServiceConnected clears it. precise
     * is read at send time, so a coarse-only grant reports false.
     */
    private fun deliverDriveStart(ok: Boolean, error: String) {
        if (!ok) driveStartPending = false
        val result = JSONObject().put("ok", ok).put("error", error)
            .put(
                "precise",
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED,
            )
        webView.evaluateJavascript(
            "if(window.__nativeDriveStartResult)window.__nativeDriveStartResult($result);",
            null,
        )
    }

    /** 로드 실패 표시: assets/load_failure.html의 자리표시자를 채워 띄운다.
     *  파일을 읽을 수 없으면 안드로이드 대화상자로 대신한다. */
    private fun showLoadFailure(view: WebView, failedUrl: String, serverAnswered: Boolean) {
        // Escapes ampersand, angle brackets and double quotes for the template; the ampersand goes
        // first so entities added afterwards are not escaped twice.
        fun esc(s: String): String = s
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        val title = if (serverAnswered) "서버가 잠시 응답하지 않아요" else "서버에 연결할 수 없어요"
        val message = if (serverAnswered) "서버 점검 중이거나 일시적인 문제가 생겼어요. 잠시 후 다시 연결해 주세요."
        else "인터넷 연결을 확인해 주세요. 연결에 문제가 없다면 서버가 잠시 멈춰 있을 수 있어요."
        // A missing or unreadable asset throws IOException and falls back to the dialog.
        val html = try {
            assets.open("load_failure.html").bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            null
        }
        if (html == null) {
            Log.e(TAG, "오류 화면 파일을 못 읽음 — 대화상자로 대신한다")
            AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("다시 연결") { _, _ -> view.loadUrl(failedUrl) }
                .setNegativeButton("닫기", null)
                .show()
            return
        }
        // Set before loading so onPageFinished for this page skips attaching.
        showingLoadFailure = true
        // The retry placeholder gets the escaped failing URL, so the page can link back to it.
        view.loadDataWithBaseURL(
            null,
            html.replace("{{TITLE}}", esc(title))
                .replace("{{MESSAGE}}", esc(message))
                .replace("{{RETRY_URL}}", esc(failedUrl)),
            "text/html", "utf-8", null,
        )
    }

    /** 기기의 첫 위치 하나만 제한 시간 안에 WebView에 반환한다. */
    @Suppress("MissingPermission")
    fun requestLocationFromWeb() {
        // With either location permission the fix is requested now; otherwise the dialog result
        // calls requestFirstFixFromWeb or reports permission_denied.
        if (hasLocationPermission()) {
            requestFirstFixFromWeb()
            return
        }
        if (locationPermissionPending) return
        locationPermissionPending = true
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            LOCATION_REQUEST_CODE,
        )
    }

    /**
     * Either fine or coarse is enough here; drive start needs fine.
     */
    private fun hasLocationPermission(): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ).any {
        ContextCompat.checkSelfPermission(
            this,
            it,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** 주행 시작에 필요한 정밀 위치 권한 검사. 문제가 없으면 null. */
    private fun drivePermissionFailure(): String? = when {
        // Fine granted gives null; coarse only gives precise_required; neither gives
        // permission_denied.
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED -> null
        hasLocationPermission() -> "precise_required"
        else -> "permission_denied"
    }

    /**
     * Checks permission and the location setting, cancels any earlier request, then asks the fused
     * provider for one fix; a superseded request never reports.
     */
    @Suppress("MissingPermission")
    private fun requestFirstFixFromWeb() {
        if (!hasLocationPermission()) {
            deliverFirstFix(null, "permission_denied")
            return
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            deliverFirstFix(null, "location_off")
            return
        }
        firstFixCancellation?.cancel()
        val cancellation = CancellationTokenSource()
        firstFixCancellation = cancellation
        // A cached fix up to 15 s old is accepted; otherwise the provider searches for up to 6 s,
        // and no fix in that time yields a null location, reported as timeout.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMaxUpdateAgeMillis(15_000L).setDurationMillis(6_000L).build()
        try {
            // The listeners are bound to this activity, and such listeners are removed when it
            // stops; onStop therefore reports cancelled itself.
            LocationServices.getFusedLocationProviderClient(this)
                .getCurrentLocation(request, cancellation.token)
                .addOnSuccessListener(this) { location ->
                    if (firstFixCancellation !== cancellation) return@addOnSuccessListener
                    firstFixCancellation = null
                    deliverFirstFix(
                        location, if (location == null) "timeout" else "",
                    )
                }
                .addOnFailureListener(this) {
                    // Reports unavailable unless permission was revoked in the meantime.
                    if (firstFixCancellation !== cancellation) return@addOnFailureListener
                    firstFixCancellation = null
                    deliverFirstFix(
                        null, if (hasLocationPermission()) "unavailable" else "permission_denied",
                    )
                }
        } catch (_: SecurityException) {
            // getCurrentLocation throws SecurityException if permission disappeared between the
            // check and the call.
            firstFixCancellation = null
            deliverFirstFix(null, "permission_denied")
        }
    }

    private fun deliverFirstFix(location: Location?, error: String) {
        // After finish or destroy the WebView is no longer used.
        if (isFinishing || isDestroyed) return
        val detail = JSONObject().put("error", error)
        // Coordinates are added only with a fix: failures send just error, while success sends an
        // empty error plus lat and lon.
        location?.let { detail.put("lat", it.latitude).put("lon", it.longitude) }
        webView.evaluateJavascript(
            "if(window.__firstFixResult)window.__firstFixResult($detail);",
            null,
        )
    }

    /** 웹의 주행 종료 요청. */
    fun stopDriveFromWeb() = onDriveStopClicked()

    /** 웹에서 서버 주소 입력 대화상자를 연다. */
    fun promptServerFromWeb() = promptServerUrl()

    // ── 하드키 뒤로: PWA 화면 스택을 한 칸 되감고, 루트면 앱을 보낸다 ──
    override fun onBackPressed() {
        // UI.back()=true면 PWA가 뒤로를 직접 처리했다
        webView.evaluateJavascript(
            "(function(){try{return (window.UI && UI.back) ? String(UI.back()) : 'history';}catch(e){return 'false';}})()",
        ) { consumed ->
            if (consumed?.contains("true") == true) return@evaluateJavascript
            // UI.back()이 없으면 WebView 기록으로 뒤로 간다.
            if (consumed == "\"history\"" && webView.canGoBack()) {
                // Reached only when the page has no UI.back; a false from UI.back skips history
                // and falls through to the end.
                webView.goBack()
                return@evaluateJavascript
            }
            // 약관·개인정보 화면에서 더 돌아갈 곳이 없으면 서버 첫 화면으로 간다.
            if (consumed == "\"history\"") {
                // A null URL yields a null path, which matches neither route.
                val route = Uri.parse(webView.url.orEmpty()).path
                if (route in listOf("/terms", "/privacy")) {
                    // The saved home goes through loadServerUrl, which strips k and requires https
                    // again.
                    val home = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL)
                    loadServerUrl(home ?: DEFAULT_SERVER_URL)
                    return@evaluateJavascript
                }
            }
            // Sends the task to the background instead of finishing, so the activity and page stay
            // alive; this is also the path when the script threw and returned 'false'.
            moveTaskToBack(true)
        }
    }

    /**
     * Any other scheme falls through the when without action.
     */
    private fun handleDownload(url: String) {
        when {
            // data: URL은 바로 디코드해 저장한다
            url.startsWith("data:") -> saveDataUrlToDownloads(url)

            // blob: URL은 페이지 안에서 data: URL로 바꿔 다시 내려받게 한다
            url.startsWith("blob:") -> bounceBlobToDataUrl(url)
        }
    }

    /**
     * Blob URL → data URL 변환용 JS를 실행한다.
     * 페이지가 blob을 읽어 data: URL 앵커를 클릭하면 다시 다운로드 리스너로 들어온다.
     */
    private fun bounceBlobToDataUrl(blobUrl: String) {
        // 따옴표/개행 등 이스케이프를 JSONObject.quote로 위임한다.
        val js = """
            (function() {
                try {
                    fetch(${JSONObject.quote(blobUrl)})
                        .then(function(res) { return res.blob(); })
                        .then(function(blob) {
                            var reader = new FileReader();
                            reader.onload = function() {
                                var a = document.createElement('a');
                                a.href = reader.result;
                                a.download = 'tour_guide_drive.json';
                                document.body.appendChild(a);
                                a.click();
                                document.body.removeChild(a);
                                if (window.TourNative) {
                                    window.TourNative.log('주행기록 앵커 클릭 완료');
                                }
                            };
                            reader.onerror = function() {
                                if (window.TourNative) {
                                    window.TourNative.log('주행기록 blob 읽기 실패');
                                }
                            };
                            reader.readAsDataURL(blob);
                        })
                        .catch(function(e) {
                            if (window.TourNative) {
                                window.TourNative.log('주행기록 blob fetch 실패: ' + e);
                            }
                        });
                } catch (e) {
                    if (window.TourNative) {
                        window.TourNative.log('주행기록 blob 바운스 예외: ' + e);
                    }
                }
            })();
        """.trimIndent()
        // The converted data: URL comes back through the download listener to
        // saveDataUrlToDownloads, which names the file itself, so the anchor's download name is
        // not the saved name.
        webView.evaluateJavascript(js, null)
    }

    /**
     * `data:mime;base64,XXX` 또는 `data:mime,URL인코딩텍스트` 형식을 디코드해
     * 기기 Downloads 폴더에 저장한다.
     *
     * Android 10(API 29)+에서는 MediaStore.Downloads로, 그 아래 버전에서는
     * 공용 Downloads 디렉터리 직접 파일 I/O로 처리한다.
     */
    private fun saveDataUrlToDownloads(dataUrl: String) {
        try {
            // For data:application/json;base64,XXX the comma splits header from body.
            val commaIdx = dataUrl.indexOf(',')
            if (commaIdx == -1) {
                Log.e(TAG, "data URL 형식이 아님(콤마 없음)")
                return
            }
            val header = dataUrl.substring("data:".length, commaIdx)
            // 예: "application/json;base64", "text/plain;charset=utf-8"
            val parts = header.split(";")
            // application/json;base64 gives mime application/json and isBase64 true; data:,text
            // gives a header of "", whose only part is blank, so mime falls back to
            // application/octet-stream.
            val mime = parts.firstOrNull { !it.equals("base64", true) }
                ?.takeIf { it.isNotBlank() }
                ?: "application/octet-stream"
            val isBase64 = parts.any { it.equals("base64", true) }

            val body = dataUrl.substring(commaIdx + 1)
            val bytes = if (isBase64) {
                // Base64.DEFAULT accepts line breaks; an invalid body throws
                // IllegalArgumentException, caught and logged below.
                Base64.decode(body, Base64.DEFAULT)
            } else {
                // 퍼센트 인코딩된 텍스트를 풀어 UTF-8 바이트로 저장
                Uri.decode(body)
                    .toByteArray(Charsets.UTF_8)
            }

            val timestamp = System.currentTimeMillis()
            // Every save ends in .json with the current millisecond time, whatever the MIME type.
            val filename = "tour_guide_drive_${timestamp}.json"

            // From Android 10 the file is inserted into the MediaStore Downloads collection under
            // the relative path; earlier versions write directly into the public Downloads
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }
                val resolver = contentResolver
                val uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                )
                if (uri == null) {
                    Log.e(TAG, "주행기록 저장 실패 — MediaStore insert가 null")
                    return
                }
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                Log.i(TAG, "주행기록 저장됨: $uri (${bytes.size} bytes)")
            } else {
                @Suppress("DEPRECATION")
                val downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                // Creates the directory if it is missing before the file is opened.
                if (!downloads.exists()) downloads.mkdirs()
                val outFile = File(downloads, filename)
                FileOutputStream(outFile).use { it.write(bytes) }
                Log.i(TAG, "주행기록 저장됨: ${outFile.absolutePath} (${bytes.size} bytes)")
            }
        } catch (e: Exception) {
            // Every exception ends here and is only logged; the page is told nothing.
            Log.e(TAG, "주행기록 저장 실패: ${e.message}")
        }
    }

    /**
     * 주행 시작에 필요한 권한을 요청하고, 모두 있으면 주행 서비스를 켠다.
     */
    private fun onDriveStartClicked() {
        // When fine is missing, fine and coarse are requested together; notifications are
        // requested only on Android 13 and later, where they need a runtime grant.
        val preciseOk = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val notificationsOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        val missing = mutableListOf<String>()
        if (!preciseOk) {
            missing += Manifest.permission.ACCESS_FINE_LOCATION
            missing += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (!notificationsOk) missing += Manifest.permission.POST_NOTIFICATIONS
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                missing.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            // Everything granted: starts without a dialog.
            startDriveService()
        }
    }

    /** 권한 요청 결과: 첫 위치 요청 또는 주행 시작 절차를 이어 가거나 실패를 알린다. */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Cleared first so later web requests can ask again.
            locationPermissionPending = false
            if (hasLocationPermission()) {
                requestFirstFixFromWeb()
            } else {
                deliverFirstFix(null, "permission_denied")
            }
            return
        }
        if (requestCode != PERMISSION_REQUEST_CODE) return

        // Only location decides; a refused notification permission does not stop the start.
        if (drivePermissionFailure() == null) {
            startDriveService()
        } else {
            Log.w(TAG, "위치 권한 거부 — 주행 시작 취소")
            // The second call is needed for the reason string; the elvis fallback only applies if
            // the grant changed between the two calls.
            deliverDriveStart(false, drivePermissionFailure() ?: "permission_denied")
        }
    }

    /**
     * 주행기록 포그라운드 서비스를 켜고 묶는다. 실패하면 웹에 이유를 알린다.
     */
    private fun startDriveService() {
        // Checks permission again because this is also reached after the dialog; location services
        // must be switched on too.
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        drivePermissionFailure()?.let {
            deliverDriveStart(false, it); return
        }
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            deliverDriveStart(false, "location_off"); return
        }

        val intent = Intent(this, DriveForegroundService::class.java)
        // 서비스 시작이나 bind가 실패해도 웹에 결과를 알린다.
        try {
            // Starts the service in the foreground, then binds; a false from bindService stops the
            // freshly started service so it is not left running without a connection.
            ContextCompat.startForegroundService(this, intent)
            if (!bindService(intent, serviceConnection, BIND_AUTO_CREATE)) {
                stopService(intent)
                deliverDriveStart(false, "service_unavailable")
                return
            }
            // Success is not reported here; onServiceConnected does it once the binder arrives.
            serviceBound = true
        } catch (_: Exception) {
            // Any exception from the start or the bind ends as service_unavailable.
            deliverDriveStart(false, "service_unavailable"); return
        }

        // 주행 중에는 화면을 켜 두고 WebView를 VISIBLE로 보고한다.
        webView.keepScreenOn = true
        keepBrainAwake = true
        Log.i(TAG, "두뇌 깨움: 배경에서도 WebView를 VISIBLE로 보고한다")
    }

    /**
     * 주행 종료: 오디오를 멈추고 서비스 연결을 끊은 뒤 서비스를 멈춘다.
     */
    private fun onDriveStopClicked() {
        // Clearing the pending flag lets a new start request through right away.
        driveStartPending = false
        webView.keepScreenOn = false
        keepBrainAwake = false
        // Audio is stopped while the reference is still held; it is cleared at the end.
        driveService?.stopAudio()
        if (serviceBound) {
            // Cleared before unbinding so no further events reach the page.
            driveService?.listener = null
            unbindService(serviceConnection)
            serviceBound = false
        }
        // A service that was both started and bound stays alive until it is unbound and stopped,
        // so both steps are needed.
        stopService(Intent(this, DriveForegroundService::class.java))
        driveService = null
    }

    /**
     * 웹 브릿지가 재생을 요청할 때 호출되는 메서드.
     * JSON 입력을 풀어 서비스로 넘긴다. 서비스가 없으면 오류를 알린다.
     */
    fun handlePlay(json: String) {
        // key and b64 are required; bad JSON or a missing field is only logged, with no error
        // callback to the page. url is null both when absent and when JSON null.
        try {
            val o = JSONObject(json)
            val key = o.getString("key")
            val mime = o.optString("mime", "audio/ogg")
            val b64 = o.getString("b64")
            val title = o.optString("title", "")
            val url = if (o.has("url") && !o.isNull("url")) o.getString("url") else null
            val service = driveService
            // No service: the page gets an audio error for this key.
            if (service == null) {
                notifyAudioError(key, "service_not_running")
                return
            }
            // Optional objects and the array are null when absent, and visibility_start is false.
            service.playAudio(
                key, mime, b64, title, url, o.optJSONObject("final_visibility"),
                o.optBoolean("visibility_start"),
                o.optJSONObject("named_region"), o.optJSONObject("bg_start_gate"),
                o.optJSONArray("list_members"), o.optJSONObject("turn_start"),
                o.optJSONObject("physio_start"),
            )
        } catch (e: Exception) {
            Log.e(TAG, "TourNative.play() 입력 오류")
        }
    }

    /** 오디오를 서비스에 미리 넘겨 둔다. */
    fun handlePreload(json: String) {
        try {
            val o = JSONObject(json)
            // The url field is used as the preload key.
            val key = o.getString("url")
            val mime = o.optString("mime", "audio/ogg")
            val b64 = o.getString("b64")
            // Without a service the preload is dropped silently.
            driveService?.preloadAudio(key, mime, b64)
        } catch (e: Exception) {
            Log.e(TAG, "TourNative.preload() 입력 오류")
        }
    }

    /** 재생 중지 */
    fun handleStop() = driveService?.stopAudio() ?: Unit

    /** 재생 일시정지 */
    fun handlePause() = driveService?.pauseAudio() ?: Unit

    /** 재생 재개 */
    fun handleResume() = driveService?.resumeAudio() ?: Unit

    /** 웹이 이야기 하나를 끝냈음을 서비스에 알린다. */
    fun finishStoryFromWeb(key: String) = driveService?.finishStory(key) ?: Unit

    /** 재생 끝 → JS window 에 __nativeAudioEnded(key) 호출 */
    override fun onAudioEnded(key: String) {
        // Service callbacks may come from other threads, and WebView calls must run on the UI
        // thread, so each listener method here posts through runOnUiThread.
        runOnUiThread {
            // JSONObject.quote makes the key a JavaScript string literal, escaping quotes and
            // newlines.
            val js = "if (typeof window.__nativeAudioEnded === 'function') window.__nativeAudioEnded(${JSONObject.quote(key)});"
            webView.evaluateJavascript(js, null)
        }
    }

    /** 재생 상태 변경 → JS window 에 __nativeAudioPlayback(json) 호출 */
    override fun onAudioPlayback(json: String) {
        runOnUiThread {
            // json is inserted unquoted and must already be a JSON literal.
            val js = "if (typeof window.__nativeAudioPlayback === 'function') window.__nativeAudioPlayback($json);"
            webView.evaluateJavascript(js, null)
        }
    }

    /** 재생 실패 → JS window 에 __nativeAudioError(key, msg) 호출 */
    override fun onAudioError(key: String, msg: String) = notifyAudioError(key, msg)

    /** [진단 전파] 네이티브 쪽 이벤트를 WebView JS로 전달 */
    override fun onNativeDiag(event: String) {
        runOnUiThread {
            val js = "if (typeof window.__nativeDiag === 'function') window.__nativeDiag(${JSONObject.quote(event)});"
            webView.evaluateJavascript(js, null)
        }
    }

    /** 자동모드 항목이 네이티브에서 재생됨을 웹에 알린다. */
    override fun onAutoPlayed(key: String) {
        runOnUiThread {
            val js = "if (typeof window.__nativeAutoPlayed === 'function') window.__nativeAutoPlayed(${JSONObject.quote(key)});"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * 자동모드 대기 큐에 오디오 하나를 위치·반경과 함께 넣는다.
     */
    fun handleEnqueueAuto(json: String) {
        // Returns before parsing when there is no service, so nothing is logged.
        val service = driveService ?: return
        try {
            val o = JSONObject(json)
            // gen defaults to -1 and r to 0.0; key, b64, lat and lon are required, and a missing
            // one lands in the catch.
            service.addAutoClip(
                o.optInt("gen", -1), o.getString("key"),
                o.optString("mime", "audio/ogg"), o.getString("b64"),
                o.optString("title", ""), o.getDouble("lat"), o.getDouble("lon"),
                o.optDouble("r", 0.0),
            )
        } catch (e: Exception) {
            Log.e(TAG, "TourNative.enqueueAuto() 입력 오류")
        }
    }

    /** JS가 살아 있음을 서비스에 알린다. */
    fun noteJsAliveFromWeb() = driveService?.noteJsAlive() ?: Unit

    /**
     * Forwards the page's playback acknowledgement id and usage string; returns Unit when there is
     * no service.
     */
    fun acknowledgePlaybackFromWeb(id: Long, usage: String) =
        driveService?.acknowledgePlayback(id, usage) ?: Unit

    /** 서비스의 자동모드 상태 JSON. 서비스가 없으면 "{}". */
    fun autoStateFromWeb(): String = driveService?.autoState() ?: "{}"

    /** 자동모드 설정을 서비스에 넘긴다. */
    fun configureAutoFromWeb(json: String) = driveService?.configureAuto(json) ?: Unit

    /** 자동모드 항목 한 조각을 서비스에 넘긴다. */
    fun enqueueAutoPartFromWeb(json: String) = driveService?.addAutoPart(json) ?: Unit

    /** 자동모드 항목 확정 정보를 서비스에 넘긴다. */
    fun claimAutoFromWeb(json: String) = driveService?.claimAuto(json) ?: Unit

    /** 자동모드 진행 상황을 WebView로 전달한다. */
    override fun onAutoProgress(json: String) {
        runOnUiThread {
            webView.evaluateJavascript(
                "if(window.__nativeAutoProgress)window.__nativeAutoProgress($json);",
                null,
            )
        }
    }

    /** 자동모드 대기 큐에서 항목 하나를 뺀다. */
    fun dropAutoFromWeb(key: String) = driveService?.dropFromAutoQueue(key) ?: Unit

    /** 에러 보고 인터페이스 공유부 */
    private fun notifyAudioError(key: String, msg: String) {
        runOnUiThread {
            val js = "if (typeof window.__nativeAudioError === 'function') window.__nativeAudioError(${JSONObject.quote(key)}, ${JSONObject.quote(msg)});"
            webView.evaluateJavascript(js, null)
        }
    }

    /** 서비스가 받은 위치를 JS window 의 __nativeLoc(...)으로 전달한다. */
    override fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long) {
        runOnUiThread {
            // The numbers are inserted with Kotlin's toString.
            val js = "if (typeof window.__nativeLoc === 'function') window.__nativeLoc($lat, $lon, $accuracy, $speedMps, $heading, $tsMs);"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Runs before super.onStop. A pending first fix is cancelled and reported as cancelled here,
     * since its activity-bound listeners are removed on stop and would never report.
     */
    override fun onStop() {
        memberUpdater.onStop()
        firstFixCancellation?.let {
            it.cancel()
            firstFixCancellation = null
            deliverFirstFix(null, "cancelled")
        }
        // 백그라운드로 가기 전에 쿠키를 디스크에 확정한다.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    /**
     * Unbinds but does not stop the drive service; a started service keeps running, and the next
     * onCreate rebinds it through isRunning.
     */
    override fun onDestroy() {
        memberUpdater.close()
        firstFixCancellation?.cancel()
        if (serviceBound) {
            driveService?.listener = null
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // 볼륨 버튼이 미디어 볼륨을 조절하게 한다
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // The updater gets onResume after the volume stream is set, on every return to the
        // foreground.
        memberUpdater.onResume()
    }
}
