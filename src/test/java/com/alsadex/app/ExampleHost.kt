/*
 * Builds the modules as the host would, then calls several of them in turn and prints each
 * promise's outcome. The output shows the notification permission status before and after it is
 * granted.
 */
package com.alsadex.app

import android.Manifest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start, not a test: does the React Native host's part on Robolectric's Android and prints what
 * the app's JavaScript would get back. Run it with `mvn -B -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ExampleHost {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    // Keyed by reported name, so getValue below throws if a module's name changes.
    val modules = AlsadexPackage().createNativeModules(ReactApplicationContext(application))
      .associateBy { it.name }
    modules.keys.forEach { println("module $it") }
    val updater = modules.getValue("AlsadexAppUpdater") as AppUpdaterModule
    val gallery = modules.getValue("GallerySave") as GallerySaveModule
    val notifications = modules.getValue("AlsadexLocalNotifications") as LocalNotificationModule

    call("AlsadexAppUpdater.getBuildInfo") { updater.getBuildInfo(it) }
    call("AlsadexLocalNotifications.getPermissionStatus") { notifications.getPermissionStatus(it) }
    // Granting here is what makes the second status call differ from the first.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    call("AlsadexLocalNotifications.getPermissionStatus") { notifications.getPermissionStatus(it) }
    call("AlsadexLocalNotifications.showNotification") {
      notifications.showNotification("Saved", "clip.m4a is in Downloads/ClipVault", "", it)
    }
    // The file is 2048 bytes whose values follow their index and wrap past 127, so the saved copy
    // has varied content.
    val clip = File(application.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(2048) { i -> i.toByte() }) }
    call("GallerySave.saveFile") { gallery.saveFile("file://${clip.absolutePath}", clip.name, "audio/mp4", it) }
  }

  private fun call(method: String, invoke: (Promise) -> Unit) {
    val promise = RecordingPromise()
    invoke(promise)
    // A module that has not settled the promise by the time invoke returns prints as pending.
    println("$method -> $promise")
  }
}
