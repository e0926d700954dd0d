/*
 * Exercises the notification module against Robolectric's notification manager. Nothing is posted
 * without POST_NOTIFICATIONS, and the style depends on whether an image could be loaded from a
 * data URL or over HTTP. Progress is clamped and stays ongoing only below 100, and the finish
 * calls replace a download's progress entry. The context is kept in a field so the permission test
 * can make an activity current on it.
 */
package com.alsadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalNotificationModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val reactContext = ReactApplicationContext(application)
  private val notifications = hostModule<LocalNotificationModule>("AlsadexLocalNotifications", reactContext)
  private val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Test
  fun withoutPermissionNothingIsPosted() {
    assertEquals("denied", call { notifications.getPermissionStatus(it) })
    // Without the permission the call resolves false instead of rejecting.
    assertEquals(false, call { notifications.showNotification("Saved", "clip.m4a", "", it) })
    assertEquals(0, shadowOf(manager).size())
  }

  @Test
  fun showNotificationPicksItsStyleFromTheImage() {
    grant()
    assertEquals("granted", call { notifications.getPermissionStatus(it) })
    val dataUrl = "data:image/png;base64," + Base64.encodeToString(png(40, 20), Base64.NO_WRAP)
    val cover = png(64, 32)
    // Port 0 lets the system pick a free local port, which is read back from server.address to
    // build the URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/cover.png") { exchange ->
      exchange.sendResponseHeaders(200, cover.size.toLong())
      exchange.responseBody.use { it.write(cover) }
    }
    server.start()
    try {
      // An empty title is replaced by ClipVault, as the title assertion below shows.
      val fromData = post("", "data image", dataUrl)
      val served = post("Served", "http image", "http://127.0.0.1:${server.address.port}/cover.png")
      // A blank image URL yields the big-text style instead of a big picture.
      val plain = post("Plain", "no image", " ")

      assertEquals("alsadex_downloads", fromData.channelId)
      assertEquals("android.app.Notification\$BigPictureStyle", fromData.extras.getString(Notification.EXTRA_TEMPLATE))
      assertEquals("ClipVault", fromData.extras.getString(Notification.EXTRA_TITLE))
      assertEquals("android.app.Notification\$BigPictureStyle", served.extras.getString(Notification.EXTRA_TEMPLATE))
      assertEquals("android.app.Notification\$BigTextStyle", plain.extras.getString(Notification.EXTRA_TEMPLATE))
    } finally {
      // Stopped in finally so a failed assertion does not leave the server thread running.
      server.stop(0)
    }
  }

  @Test
  fun downloadProgressIsBoundedAndOngoing() {
    grant()
    // A progress of 0 shows an indeterminate bar and an ongoing entry that the user cannot swipe
    // away.
    call { notifications.showDownloadProgress("clip-1", "", 0.0, "Starting", it) }
    val starting = shadowOf(manager).allNotifications.single()
    assertTrue(starting.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertTrue(starting.flags and Notification.FLAG_ONGOING_EVENT != 0)

    // The same id replaces the earlier entry, 150 is clamped to 100, and a full bar is no longer
    // ongoing.
    call { notifications.showDownloadProgress("clip-1", "", 150.0, "Almost", it) }
    val full = shadowOf(manager).allNotifications.single()
    assertEquals(100, full.extras.getInt(Notification.EXTRA_PROGRESS))
    assertFalse(full.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  @Test
  fun finishedDownloadsReplaceTheirProgress() {
    grant()
    call { notifications.showDownloadProgress("clip-1", "clip.m4a", 40.0, "40%", it) }
    call { notifications.showDownloadProgress("clip-2", "clip.mp4", 60.0, "60%", it) }
    assertEquals(true, call { notifications.showDownloadComplete("clip-1", "", "Saved", it) })
    assertEquals(true, call { notifications.showDownloadFailed("clip-2", "", "No space left", it) })

    // Only two notifications remain, one per id, so the finish calls replace the progress entries
    // rather than adding to them. The titles are sorted because the manager's order is not
    // asserted.
    val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    assertEquals(listOf("Download complete", "Download failed"), titles.sortedBy { it })
  }

  @Test
  fun requestPermissionAsksTheCurrentActivity() {
    // With no current activity the request resolves false at once.
    assertEquals(false, call { notifications.requestPermission(it) })

    val activity = Robolectric.buildActivity(PermissionHostActivity::class.java).setup().get()
    // Resuming the host makes this activity the current one the module asks.
    reactContext.onHostResume(activity)
    val promise = RecordingPromise()
    notifications.requestPermission(promise)
    val asked = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
    // The promise stays pending until the activity hands the result to the module's listener.
    assertFalse(promise.settled)

    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(true, promise.value)
  }

  /**
   * Returns the settled value, which for a rejection is its message and is null while the promise
   * is still pending.
   */
  private fun call(method: (RecordingPromise) -> Unit): Any? = RecordingPromise().also(method).value

  private fun grant() = shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  private fun post(title: String, message: String, imageUrl: String): Notification {
    val before = shadowOf(manager).allNotifications.toSet()
    assertEquals(true, call { notifications.showNotification(title, message, imageUrl, it) })
    // Exactly one notification must be new after the call, otherwise single throws.
    return shadowOf(manager).allNotifications.single { it !in before }
  }

  /**
   * Produces PNG bytes of a blank bitmap in the given size, used for the data URL and the served
   * cover.
   */
  private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()
}
