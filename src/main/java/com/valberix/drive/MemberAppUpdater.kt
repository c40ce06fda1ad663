/*
 * Checks a release endpoint for a newer build of this app, downloads it and hands it to the system
 * package installer. useServer picks the origin and decides whether it is trusted. The first
 * onResume runs the metadata check on a single background thread, which both network steps share.
 * Accepting the dialog downloads the APK into the cache, verifies it and opens the installer. If
 * the app cannot request installs, it detours through settings and resumes from pendingInstall on
 * the next onResume. safe() guards every UI step, and onStop, onDriveStarting and close tear down
 * dialogs and work.
 */
package com.valberix.drive

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

internal class MemberAppUpdater(private val activity: MainActivity) {
    private data class Release(val version: Long, val name: String, val size: Long, val sha: String)

    private val origins = listOf("https://app.member-updates.example", "https://dev-tunnel.example")
    /**
     * Only ever holds one of origins, because useServer assigns nothing else.
     */
    @Volatile private var origin = origins[0]
    private val executor = Executors.newSingleThreadExecutor()
    private var dialog: AlertDialog? = null
    private var pendingInstall: Pair<File, Release>? = null
    private var checked = false
    private var trustedServer = false
    @Volatile private var foreground = false
    @Volatile private var closed = false

    /**
     * Matches on encoded authority (host and port) only, so an http URL with a known host still
     * switches origin, but trustedServer stays false and safe() then blocks every step.
     */
    fun useServer(url: String) {
        val c = Uri.parse(url)
        val o = origins.firstOrNull { Uri.parse(it).encodedAuthority == c.encodedAuthority }
        trustedServer = c.scheme == "https" && o != null
        o?.let { origin = it }
    }

    fun onResume() {
        foreground = true
        if (!safe()) return
        val p = pendingInstall
        // A pending install is consumed whether or not permission was granted, and this resume
        // skips the version check.
        if (p != null) { pendingInstall = null; if (activity.packageManager.canRequestPackageInstalls()) install(p.first, p.second); return }
        // checked is never reset here, so each instance checks at most once.
        if (checked) return
        checked = true
        executor.execute {
            val r = fetchRelease(); Log.i("MemberAppUpdater", if (r == null) "check_no_update_or_unavailable" else "check_update_available")
            if (r == null) return@execute
            activity.runOnUiThread {
                // Rechecked because the user may have left or a drive may have started while the
                // fetch ran.
                if (!safe()) return@runOnUiThread
                dialog = AlertDialog.Builder(activity)
                    .setTitle("Waystory 업데이트").setMessage("새 버전 ${r.name}이 준비되었습니다. 업데이트해도 로그인은 유지됩니다.")
                    .setPositiveButton("업데이트") { _, _ -> if (safe()) download(r) }
                    .setNegativeButton("나중에", null).show()
            }
        }
    }

    /**
     * Any failure, including a non-200 response, an oversized body, mismatched fields or a release
     * that is not newer, yields null.
     */
    private fun fetchRelease(): Release? = runCatching {
        val c = connect("/api/member/app-version")
        try {
            require(c.responseCode == HttpURLConnection.HTTP_OK)
            // Reads at most 8192 bytes; the extra byte detects an oversized response.
            val text = c.inputStream.use { input ->
                val b = ByteArray(8193); var n = 0
                // Example: a 9000-byte body fills all 8193 slots, so n = 8193 and the require
                // below fails.
                while (n < 8193) { val read = input.read(b, n, 8193 - n); if (read < 0) break; n += read }
                require(n <= 8192)
                b.copyOf(n).toString(Charsets.UTF_8)
            }
            val o = JSONObject(text)
            require(o.getString("package_name") == activity.packageName)
            // Pins the same path that downloadTo requests.
            require(o.getString("download_path") == "/member-test.apk")
            Release(o.getLong("version_code"), o.getString("version_name"), o.getLong("apk_bytes"), o.getString("sha256")).also {
                // The version must exceed the installed build, the size must be 1 to 50,000,000
                // bytes, and sha must be 64 lowercase hex digits, matching the "%02x" output in
                // validArchive.
                require(it.version > BuildConfig.VERSION_CODE && it.size in 1..50_000_000 && it.sha.matches(Regex("[0-9a-f]{64}")))
            }
        } finally { c.disconnect() }
    }.getOrNull()

    private fun connect(path: String) = (URL(origin + path).openConnection() as HttpURLConnection).apply {
        // Redirects are off so both requests stay on the chosen origin.
        instanceFollowRedirects = false; connectTimeout = 5_000; readTimeout = 8_000
        setRequestProperty("User-Agent", "Waystory/${BuildConfig.VERSION_NAME} (Android; Mobile)")
        setRequestProperty("ngrok-skip-browser-warning", "1"); setRequestProperty("Cache-Control", "no-cache")
    }

    private fun download(r: Release) {
        if (!safe()) return
        Toast.makeText(activity, "업데이트를 내려받고 있습니다.", Toast.LENGTH_SHORT).show()
        executor.execute {
            // Uses a fixed name, so each download overwrites the previous file.
            val dir = File(activity.cacheDir, "member_updates").apply { mkdirs() }; val f = File(dir, "waystory.apk")
            val ok = downloadTo(f, r); Log.i("MemberAppUpdater", if (ok) "download_verified" else "download_failed_or_cancelled")
            activity.runOnUiThread { if (!ok) { f.delete(); if (safe()) Toast.makeText(activity, "업데이트를 받지 못했습니다. 다음 실행 때 다시 확인합니다.", Toast.LENGTH_LONG).show() } else if (safe()) install(f, r) }
        }
    }

    private fun downloadTo(file: File, r: Release) = runCatching {
        val c = connect("/member-test.apk")
        try {
            require(c.responseCode == HttpURLConnection.HTTP_OK); require(c.contentLengthLong == r.size)
            c.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val b = ByteArray(32_768); var total = 0L; var eof = false
                    // The loop also stops when closed is set or a drive blocks updates; eof then
                    // stays false and the next require fails.
                    while (!closed && !activity.updateBlockedForDrive()) { val n = input.read(b); if (n < 0) { eof = true; break }; total += n; require(total <= r.size); out.write(b, 0, n) }
                    require(eof && total == r.size)
                }
            }
            // A completed transfer is accepted only if the archive check passes.
            validArchive(file, r)
        } finally { c.disconnect() }
    }.getOrDefault(false)

    /**
     * Hashes the whole file before comparing its length and digest. It then parses the APK and
     * requires the same package, a version equal to the advertised one and above the installed
     * one, and a non-empty signer set identical to the installed app's.
     */
    private fun validArchive(file: File, r: Release): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { i -> val b=ByteArray(32_768); while(true){ val n=i.read(b); if(n<0) break; digest.update(b,0,n) } }
        if (file.length() != r.size) return false; if (digest.digest().joinToString("") { "%02x".format(it) } != r.sha) return false
        // API 28+ reads signing certificates; older versions fall back to the deprecated
        // signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val pm = activity.packageManager; val a = pm.getPackageArchiveInfo(file.path, flags) ?: return false; val i = pm.getPackageInfo(activity.packageName, flags)
        fun version(p: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()
        fun signers(p: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") p.signatures
        val current = signers(i)?.map { it.toCharsString() }?.toSet(); val candidate = signers(a)?.map { it.toCharsString() }?.toSet()
        return a.packageName == activity.packageName && version(a) == r.version && version(a) > version(i) && !current.isNullOrEmpty() && candidate == current
    }

    private fun install(file: File, r: Release) {
        if (!safe()) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            dialog = AlertDialog.Builder(activity).setTitle("업데이트 설치 허용").setMessage("안드로이드 설정에서 Waystory의 ‘이 출처 허용’을 켜 주세요. 돌아오면 설치 확인창이 열립니다.")
                .setPositiveButton("설정 열기") { _, _ -> if (!safe()) return@setPositiveButton; pendingInstall = file to r
                    val s = runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))) }
                    // Cleared if the settings screen cannot be opened, so no stale install is
                    // retried.
                    if (s.isFailure) pendingInstall = null }
                .setNegativeButton("나중에", null).show(); return }
        // Verified again just before handoff, which also covers the path through pendingInstall.
        if (runCatching { validArchive(file, r) }.getOrDefault(false) && safe()) {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            // The read grant lets the installer open the content URI.
            val opened = runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
            if (opened.isFailure && safe()) Toast.makeText(activity, "설치창을 열지 못했습니다. 현재 앱은 계속 사용할 수 있습니다.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every condition must hold: not closed, in the foreground, activity alive, trusted server,
     * and no drive blocking updates.
     */
    private fun safe() = !closed && foreground && !activity.isFinishing && !activity.isDestroyed && trustedServer && !activity.updateBlockedForDrive()

    fun onStop() { foreground = false; dialog?.dismiss(); dialog = null }
    fun onDriveStarting() { dialog?.dismiss(); dialog = null }
    /**
     * shutdownNow interrupts queued work, and closed also ends a running download loop.
     */
    fun close() { closed = true; executor.shutdownNow() }
}
