/*
 * Drives the updater module through Robolectric's download manager and broadcasts. A download is
 * enqueued and the promise stays pending. Only a completion broadcast settles it, and on success
 * it also opens the package installer. The complete helper sets the shadow request's status and
 * then delivers that broadcast, which is the order the module's receiver needs to find a result.
 */
package com.alsadex.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class AppUpdaterModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val updater = hostModule<AppUpdaterModule>("AlsadexAppUpdater")
  private val downloads = shadowOf(application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

  @Test
  fun getBuildInfoReadsTheManifest() {
    val promise = RecordingPromise()
    updater.getBuildInfo(promise)

    val info = promise.value as ReadableMap
    assertEquals("com.alsadex.app", info.getString("packageName"))
    assertEquals("1.0.0", info.getString("versionName"))
    assertEquals(1.0, info.getDouble("versionCode"), 0.0)
  }

  @Test
  fun completedDownloadOpensTheInstaller() {
    val promise = RecordingPromise()
    // The test expects the space and the exclamation mark in the requested name to become hyphens,
    // giving my-app-.apk under the app's external Downloads folder.
    updater.downloadAndInstall("https://updates.clipvault.test/app.apk", "my app!.apk", promise)

    val request = shadowOf(downloads.getRequest(0))
    assertEquals("ClipVault update", request.title)
    assertEquals(APK_TYPE, request.mimeType)
    val downloadsDir = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    assertEquals(File(downloadsDir, "my-app-.apk").path, request.destination.path)
    assertFalse(promise.settled)
    // The completion broadcast comes from the system's download service, another app.
    val receiver = shadowOf(application).registeredReceivers
      .single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
    // Only the exported bit is masked out, so other receiver flags may also be set without failing
    // the check.
    assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)

    complete(0, DownloadManager.STATUS_SUCCESSFUL)
    val installer = shadowOf(application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals(APK_TYPE, installer.type)
    assertEquals(true, promise.value)
  }

  @Test
  fun failedDownloadRejectsAndOpensNothing() {
    val promise = RecordingPromise()
    // A blank name falls back to ClipVault-update.apk, and plain http is accepted as well as
    // https.
    updater.downloadAndInstall("http://updates.clipvault.test/app.apk", " ", promise)
    assertEquals("ClipVault-update.apk", shadowOf(downloads.getRequest(0)).destination.lastPathSegment)

    complete(0, DownloadManager.STATUS_FAILED)
    assertEquals("UPDATE_DOWNLOAD_FAILED", promise.errorCode)
    assertNull(shadowOf(application).nextStartedActivity)
  }

  @Test
  fun otherSchemesAreRejected() {
    val promise = RecordingPromise()
    // An ftp URL is rejected before anything is enqueued, so the download manager ends up holding
    // no request at all.
    updater.downloadAndInstall("ftp://updates.clipvault.test/app.apk", "app.apk", promise)

    assertEquals("INVALID_UPDATE_URL", promise.errorCode)
    assertEquals(0, downloads.requestCount)
  }

  private fun complete(downloadId: Long, status: Int) {
    // The broadcast carries only the download id, so the status has to be on the shadow request
    // before the broadcast is sent.
    shadowOf(downloads.getRequest(downloadId)).setStatus(status)
    application.sendBroadcast(
      Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .setPackage(application.packageName)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId),
    )
    // Robolectric delivers the broadcast through the main looper, so idling it runs the module's
    // receiver before the assertions that follow.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private companion object {
    const val APK_TYPE = "application/vnd.android.package-archive"
  }
}
