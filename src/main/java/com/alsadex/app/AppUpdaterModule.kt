/*
 * Bridges React Native to the system DownloadManager so the app can report its own package name
 * and version, and download and open an update APK. downloadAndInstall enqueues the download and
 * parks the JS promise in pendingDownloads under its download ID. A completion receiver,
 * registered on the first download, takes that promise out, checks the download status, launches
 * the package installer and settles the promise. The receiver is unregistered once no downloads
 * remain pending, or when the module is invalidated.
 */
package com.alsadex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ConcurrentHashMap

class AppUpdaterModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Entries are added by the bridge call and removed by the broadcast callback, so the map is safe
   * to touch from both threads.
   */
  private val pendingDownloads = ConcurrentHashMap<Long, Promise>()
  /**
   * Tracks registration so the receiver is never registered twice, and is never unregistered when
   * it was not registered.
   */
  private var receiverRegistered = false

  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

      val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
      // Completions for downloads not started here find no promise and are ignored, as is the -1
      // default when the extra is missing; remove also keeps a repeated broadcast from settling a
      // promise twice.
      val promise = pendingDownloads.remove(downloadId) ?: return

      try {
        val manager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The completion broadcast also fires for failed downloads, so the status is checked
        // before the installer is opened.
        if (queryDownloadStatus(manager, downloadId) != DownloadManager.STATUS_SUCCESSFUL) {
          promise.reject("UPDATE_DOWNLOAD_FAILED", "Update download did not complete.")
          return
        }

        openInstaller(manager, downloadId)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("UPDATE_INSTALL_OPEN_FAILED", error.message, error)
      } finally {
        // Runs on every path, including rejections; the receiver stays registered while other
        // downloads are still pending.
        if (pendingDownloads.isEmpty()) unregisterReceiver()
      }
    }
  }

  override fun getName(): String = "AlsadexAppUpdater"

  @ReactMethod
  fun getBuildInfo(promise: Promise) {
    try {
      val packageInfo = getPackageInfo()
      // The value is sent as a double because the bridge map has no long type, which is exact for
      // codes below 2^53.
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }

      val map = Arguments.createMap()
      map.putString("packageName", reactContext.packageName)
      map.putString("versionName", packageInfo.versionName ?: "")
      map.putDouble("versionCode", versionCode.toDouble())
      promise.resolve(map)
    } catch (error: Exception) {
      promise.reject("BUILD_INFO_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun downloadAndInstall(downloadUrl: String, fileName: String, promise: Promise) {
    try {
      val uri = Uri.parse(downloadUrl)
      if (uri.scheme != "http" && uri.scheme != "https") {
        promise.reject("INVALID_UPDATE_URL", "Update URL must use http or https.")
        return
      }

      // The receiver is registered before enqueue so it is listening by the time the download can
      // finish.
      registerReceiverIfNeeded()
      // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so
      // "my app/v2.apk" becomes "my-app-v2.apk" and cannot leave the Downloads directory.
      val safeFileName = fileName.ifBlank { "ClipVault-update.apk" }
        .replace(Regex("[^A-Za-z0-9._-]"), "-")
      val request = DownloadManager.Request(uri)
        .setTitle("ClipVault update")
        .setDescription("Downloading the latest app version")
        .setMimeType(APK_MIME_TYPE)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        .setDestinationInExternalFilesDir(
          reactContext,
          Environment.DIRECTORY_DOWNLOADS,
          safeFileName
        )

      val manager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val downloadId = manager.enqueue(request)
      // The promise stays unsettled until the completion broadcast for this ID arrives.
      pendingDownloads[downloadId] = promise
    } catch (error: Exception) {
      promise.reject("UPDATE_DOWNLOAD_FAILED", error.message, error)
    }
  }

  override fun invalidate() {
    super.invalidate()
    // unregisterReceiver returns at once if no download was ever started.
    unregisterReceiver()
  }

  private fun getPackageInfo(): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.packageManager.getPackageInfo(
        reactContext.packageName,
        PackageManager.PackageInfoFlags.of(0)
      )
    } else {
      @Suppress("DEPRECATION")
      reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
    }
  }

  /**
   * A missing row or status column counts as STATUS_FAILED, so a removed download is reported as a
   * failed one.
   */
  private fun queryDownloadStatus(manager: DownloadManager, downloadId: Long): Int {
    val query = DownloadManager.Query().setFilterById(downloadId)
    manager.query(query)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        if (statusIndex >= 0) return cursor.getInt(statusIndex)
      }
    }
    return DownloadManager.STATUS_FAILED
  }

  private fun openInstaller(manager: DownloadManager, downloadId: Long) {
    // A null result throws, and the receiver turns that into UPDATE_INSTALL_OPEN_FAILED.
    val downloadUri = manager.getUriForDownloadedFile(downloadId)
      ?: throw IllegalStateException("Downloaded APK file is unavailable.")

    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(downloadUri, APK_MIME_TYPE)
      // NEW_TASK is required to start an activity from a non-activity context; the read grant lets
      // the installer open the content URI.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    reactContext.startActivity(intent)
  }

  private fun registerReceiverIfNeeded() {
    if (receiverRegistered) return

    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33 and later the export flag is passed explicitly; exported lets the broadcast sent
      // by the DownloadManager process reach this receiver.
      reactContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      reactContext.registerReceiver(downloadReceiver, filter)
    }
    receiverRegistered = true
  }

  private fun unregisterReceiver() {
    if (!receiverRegistered) return

    try {
      reactContext.unregisterReceiver(downloadReceiver)
    } catch (_: Exception) {
      // Ignored; the receiver is marked as unregistered either way.
    } finally {
      // In finally so the flag is cleared even when unregistering throws.
      receiverRegistered = false
    }
  }

  companion object {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }
}
