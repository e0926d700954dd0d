/*
 * A React Native module that posts Android local notifications: it checks and requests the
 * notification permission, shows one-off notifications with an optional large picture, and keeps
 * one notification per download that moves from a progress bar to a finished state. Each posting
 * method first checks the permission and resolves false without posting if it is missing.
 * Otherwise it makes sure the channel exists, builds the notification and posts it with an id.
 * One-off notifications get a time-based id. Download notifications get an id hashed from the
 * download id, so each update replaces the previous one. Pictures come from data URLs or http(s)
 * downloads, are capped in bytes and scaled to fit a bounding box, while the app logo is drawn
 * once and reused as the large icon.
 */
package com.alsadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.net.HttpURLConnection
import java.net.URL

class LocalNotificationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val CHANNEL_ID = "alsadex_downloads"
    /**
     * The listener in requestPermission ignores results carrying any other request code.
     */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 8241
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes. It caps both decoded data-URL bytes and a declared
     * Content-Length.
     */
    private const val MAX_NOTIFICATION_IMAGE_BYTES = 4L * 1024 * 1024
    /**
     * Together with the height this is the box resizeNotificationBitmap scales pictures into.
     */
    private const val MAX_NOTIFICATION_IMAGE_WIDTH = 1024
    private const val MAX_NOTIFICATION_IMAGE_HEIGHT = 512
    /**
     * Multiplied by the display density in loadAppLogoBitmap to get a pixel size.
     */
    private const val NOTIFICATION_LARGE_ICON_DP = 64f
  }

  /**
   * Drawn on first use by either builder path, then reused. If drawing failed it stays null and no
   * large icon is set.
   */
  private val appLogoBitmap: Bitmap? by lazy { loadAppLogoBitmap() }

  override fun getName(): String = "AlsadexLocalNotifications"

  @ReactMethod
  fun getPermissionStatus(promise: Promise) {
    // Below API 33 this always reports granted, because hasNotificationPermission returns true
    // there.
    promise.resolve(if (hasNotificationPermission()) "granted" else "denied")
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    if (hasNotificationPermission()) {
      promise.resolve(true)
      return
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(true)
      return
    }

    val activity = currentActivity
    // With no PermissionAwareActivity the system dialog can't be shown, so the promise resolves
    // false rather than rejecting.
    if (activity !is PermissionAwareActivity) {
      promise.resolve(false)
      return
    }

    // Returning true marks the result as consumed. Returning false leaves results for other
    // request codes to other handlers.
    val listener = PermissionListener { requestCode, _, grantResults ->
      if (requestCode != NOTIFICATION_PERMISSION_REQUEST_CODE) {
        return@PermissionListener false
      }

      // An empty result array, as with a cancelled request, counts as denied.
      val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
      promise.resolve(granted)
      true
    }

    activity.requestPermissions(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      NOTIFICATION_PERMISSION_REQUEST_CODE,
      listener
    )
  }

  @ReactMethod
  fun showNotification(title: String, message: String, imageUrl: String, promise: Promise) {
    if (!hasNotificationPermission()) {
      promise.resolve(false)
      return
    }

    try {
      val notificationManager =
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      ensureChannel(notificationManager)

      val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
      // With no launch intent the content intent is null and nothing is attached for a tap.
      val contentIntent = launchIntent?.let {
        PendingIntent.getActivity(
          reactContext,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }

      // On O and later the channel decides importance. Older versions get a priority instead.
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(reactContext, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(reactContext)
      }

      // Null when the URL is blank, has an unsupported scheme, is over the byte cap or fails to
      // decode. The notification then falls back to BigTextStyle.
      val resolvedImage = loadNotificationImage(imageUrl)?.let(::resizeNotificationBitmap)
      val appLogo = appLogoBitmap
      val style = if (resolvedImage != null) {
        Notification.BigPictureStyle()
          .bigPicture(resolvedImage)
          .setBigContentTitle(title.ifBlank { "ClipVault" })
          .setSummaryText(message)
      } else {
        Notification.BigTextStyle().bigText(message)
      }

      builder
        .setSmallIcon(R.drawable.ic_stat_clipvault)
        .setColor(0xFFE53935.toInt())
        .setContentTitle(if (title.isBlank()) "ClipVault" else title)
        .setContentText(message)
        .setStyle(style)
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())

      if (appLogo != null) {
        builder.setLargeIcon(appLogo)
      }

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        builder.setPriority(Notification.PRIORITY_DEFAULT)
      }

      @Suppress("DEPRECATION")
      val notification = builder.build()
      // Time-based ids keep separate calls from replacing each other, though two calls in the same
      // millisecond share an id.
      notificationManager.notify(nextNotificationId(), notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("notification_failed", error.message, error)
    }
  }

  @ReactMethod
  fun showDownloadProgress(
    downloadId: String,
    title: String,
    progress: Double,
    message: String,
    promise: Promise
  ) {
    if (!hasNotificationPermission()) {
      promise.resolve(false)
      return
    }

    try {
      val notificationManager =
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      ensureChannel(notificationManager)

      // toInt truncates, so 99.9 gives 99 and the notification stays ongoing. For example, -5
      // becomes 0 and 250 becomes 100.
      val boundedProgress = progress.toInt().coerceIn(0, 100)
      val builder = baseNotificationBuilder(title.ifBlank { "Downloading media" }, message)
        .setProgress(100, boundedProgress, boundedProgress <= 0)
        .setOngoing(boundedProgress < 100)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)

      @Suppress("DEPRECATION")
      val notification = builder.build()
      notificationManager.notify(downloadNotificationId(downloadId), notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("download_notification_failed", error.message, error)
    }
  }

  @ReactMethod
  fun showDownloadComplete(downloadId: String, title: String, message: String, promise: Promise) {
    // Complete and failed share showDownloadFinished and differ only in the default title.
    showDownloadFinished(downloadId, title.ifBlank { "Download complete" }, message, promise)
  }

  @ReactMethod
  fun showDownloadFailed(downloadId: String, title: String, message: String, promise: Promise) {
    showDownloadFinished(downloadId, title.ifBlank { "Download failed" }, message, promise)
  }

  private fun hasNotificationPermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true
    }

    return reactContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun ensureChannel(notificationManager: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    // Because the channel is created only once, later changes to its name or description here
    // don't reach devices that already have it.
    if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }

    val channel = NotificationChannel(
      CHANNEL_ID,
      "ClipVault Downloads",
      NotificationManager.IMPORTANCE_DEFAULT,
    )
    channel.description = "Download and admin notifications"
    channel.enableVibration(true)
    notificationManager.createNotificationChannel(channel)
  }

  /**
   * Shared by the download paths. Callers add progress, ongoing and auto-cancel settings.
   */
  @Suppress("DEPRECATION")
  private fun baseNotificationBuilder(title: String, message: String): Notification.Builder {
    val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
    val contentIntent = launchIntent?.let {
      PendingIntent.getActivity(
        reactContext,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(reactContext, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(reactContext)
    }

    val appLogo = appLogoBitmap
    builder
      .setSmallIcon(R.drawable.ic_stat_clipvault)
      .setColor(0xFFE53935.toInt())
      .setContentTitle(title)
      .setContentText(message)
      .setStyle(Notification.BigTextStyle().bigText(message))
      .setContentIntent(contentIntent)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())

    if (appLogo != null) {
      builder.setLargeIcon(appLogo)
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION")
      builder.setPriority(Notification.PRIORITY_DEFAULT)
    }

    return builder
  }

  private fun loadAppLogoBitmap(): Bitmap? {
    return try {
      val drawable = reactContext.getDrawable(R.mipmap.ic_launcher) ?: return null
      // For example, density 3.0 gives 64 × 3 = 192 px. Results below 64 px are raised to 64.
      val size = (NOTIFICATION_LARGE_ICON_DP * reactContext.resources.displayMetrics.density)
        .toInt()
        .coerceAtLeast(64)
      val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      drawable.setBounds(0, 0, canvas.width, canvas.height)
      drawable.draw(canvas)
      bitmap
    } catch (_error: Exception) {
      null
    }
  }

  @Suppress("DEPRECATION")
  private fun showDownloadFinished(
    downloadId: String,
    title: String,
    message: String,
    promise: Promise
  ) {
    if (!hasNotificationPermission()) {
      promise.resolve(false)
      return
    }

    try {
      val notificationManager =
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      ensureChannel(notificationManager)

      val builder = baseNotificationBuilder(title, message)
        .setProgress(0, 0, false)
        .setOngoing(false)
        .setOnlyAlertOnce(false)
        .setAutoCancel(true)

      val notification = builder.build()
      notificationManager.notify(downloadNotificationId(downloadId), notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("download_notification_failed", error.message, error)
    }
  }

  /**
   * Taking the remainder by Int.MAX_VALUE keeps the id inside the Int range before conversion.
   */
  private fun nextNotificationId(): Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

  // Same id for every update of one download, so it replaces the previous notification.
  private fun downloadNotificationId(downloadId: String): Int = 100_000 + (downloadId.hashCode() and 0x0fffffff)

  private fun loadNotificationImage(imageUrl: String): Bitmap? {
    val trimmed = imageUrl.trim()
    if (trimmed.isBlank()) {
      return null
    }

    return when {
      trimmed.startsWith("data:image/", ignoreCase = true) -> decodeDataImage(trimmed)
      trimmed.startsWith("https://") || trimmed.startsWith("http://") -> downloadBitmap(trimmed)
      else -> null
    }
  }

  private fun decodeDataImage(dataUrl: String): Bitmap? {
    return try {
      val commaIndex = dataUrl.indexOf(',')
      // Rejects a missing comma or one at index 0. The payload is decoded as base64 whatever the
      // header says.
      if (commaIndex <= 0) {
        return null
      }

      val encoded = dataUrl.substring(commaIndex + 1).trim()
      // Invalid base64 throws IllegalArgumentException, which is caught below and gives null.
      val bytes = Base64.decode(encoded, Base64.DEFAULT)
      // The size check runs after decoding, so the whole payload is in memory first.
      if (bytes.size > MAX_NOTIFICATION_IMAGE_BYTES) {
        return null
      }

      // Returns null when the bytes are not a decodable image.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_error: Exception) {
      null
    }
  }

  private fun downloadBitmap(urlValue: String): Bitmap? {
    var connection: HttpURLConnection? = null
    return try {
      // Blocks the calling thread until the connection and read finish or time out (4 s and 5 s).
      connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
        connectTimeout = 4_000
        readTimeout = 5_000
        // HttpURLConnection follows redirects only within the same protocol, not between http and
        // https.
        instanceFollowRedirects = true
        useCaches = false
      }

      // This is -1 when the server sends no length, which passes the check.
      val contentLength = connection.contentLengthLong
      if (contentLength > MAX_NOTIFICATION_IMAGE_BYTES) {
        return null
      }

      connection.inputStream.use { input ->
        BitmapFactory.decodeStream(input)
      }
    } catch (_error: Exception) {
      null
    } finally {
      // Runs on every path, including the early return for an oversized body.
      connection?.disconnect()
    }
  }

  private fun resizeNotificationBitmap(bitmap: Bitmap): Bitmap {
    val width = bitmap.width
    val height = bitmap.height
    // Guards the divisions below against zero sizes.
    if (width <= 0 || height <= 0) {
      return bitmap
    }

    if (width <= MAX_NOTIFICATION_IMAGE_WIDTH && height <= MAX_NOTIFICATION_IMAGE_HEIGHT) {
      return bitmap
    }

    // The smaller ratio makes both sides fit. For example, 2048×512 gives min(0.5, 1.0) = 0.5, so
    // 1024×256; 800×1000 gives min(1.28, 0.512) = 0.512, so 409×512.
    val ratio = minOf(
      MAX_NOTIFICATION_IMAGE_WIDTH.toFloat() / width.toFloat(),
      MAX_NOTIFICATION_IMAGE_HEIGHT.toFloat() / height.toFloat(),
    )

    // coerceAtLeast(1) keeps extreme aspect ratios from producing a zero-pixel side. The final
    // true turns on bilinear filtering.
    return Bitmap.createScaledBitmap(
      bitmap,
      (width * ratio).toInt().coerceAtLeast(1),
      (height * ratio).toInt().coerceAtLeast(1),
      true,
    )
  }
}
