package com.valberix.drive

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MemberAppUpdaterTest {
    /**
     * Directory named by the member.update.dir system property, holding the test APK and the
     * server keystore.
     */
    private val stand = Path.of(System.getProperty("member.update.dir"))
    /**
     * A temporary copy is served, so a test can alter it without touching the stored APK.
     */
    private val apk: Path = Files.createTempFile("member-test", ".apk")
    private lateinit var server: MemberUpdateServer
    /**
     * Used for both the installed and the downloaded package, so their signers match.
     */
    private val signer = Signature(ByteArray(16) { it.toByte() })

    @Before
    fun setUp() {
        Files.copy(stand.resolve("member-test.apk"), apk, StandardCopyOption.REPLACE_EXISTING)
        server = MemberUpdateServer.start(apk, stand.resolve("server.p12"), "changeit", InetSocketAddress("127.0.0.1", 443))
        serve("https://app.member-updates.example")
        // The installed app and, since Robolectric's package manager cannot read APK archives, what it
        // would read from the downloaded one: the same package and signer, version 25.
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        packages.setPackageArchiveInfo(File(app.cacheDir, "member_updates/waystory.apk").path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 25; signingInfo = signed()
        })
    }

    @After
    fun tearDown() {
        server.close()
        Files.deleteIfExists(apk)
        endDrives()
    }

    private fun signed() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    private fun serve(url: String) =
        app.getSharedPreferences("tour_guide_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()

    /**
     * Idles the main looper between 20 ms real-time sleeps until the condition holds or ms passes,
     * then idles once more.
     */
    private fun waitFor(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
    }

    private fun confirmLatestDialog() =
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun log() = ShadowLog.getLogsForTag("MemberAppUpdater").map { it.msg }

    @Test
    fun acceptingTheOfferDownloadsVerifiesAndOpensTheInstallerWithTheArchiveAsThePackageManagerWouldReadIt() {
        val controller = launch()
        val activity = controller.get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        confirmLatestDialog()
        waitFor { log().size > 1 }
        assertEquals(listOf("check_update_available", "download_verified"), log())
        // This confirms the install prompt; without install permission the activity first opens
        // the unknown-sources settings.
        confirmLatestDialog()
        idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming after permission is granted opens the installer with a content URI for the
        // cached download.
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.valberix.drive.membertest.updates/member_updates/waystory.apk", installer.data.toString())
    }

    @Test
    fun aFileThatDoesNotMatchItsRecordIsDeleted() {
        val activity = launch().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        // The served file's last byte changes after the offer, so the download no longer matches
        // its record.
        Files.write(apk, Files.readAllBytes(apk).also { it[it.size - 1] = (it.last() + 1).toByte() })
        confirmLatestDialog()
        waitFor { log().size > 1 }
        assertEquals("download_failed_or_cancelled", log().last())
        assertFalse(File(activity.cacheDir, "member_updates/waystory.apk").exists())
        assertEquals("업데이트를 받지 못했습니다. 다음 실행 때 다시 확인합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noCheckForAnUntrustedServerOrDuringADrive() {
        serve("https://app.tourguide.example")
        val activity = launch().get()
        // A drive runs while a server other than the update host is set; relaunching with the
        // update host still checks nothing during the drive.
        startDrive(activity)
        serve("https://app.member-updates.example")
        launch()
        // The condition never holds, so this waits the full second before the log is checked.
        waitFor(1_000) { false }
        assertEquals(emptyList<String>(), log())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
