/*
 * Checks what the package hands the host: three modules whose reported names are the ones
 * JavaScript calls, and no view managers. The hostModule helper finds a module by name the same
 * way for the other test classes.
 */
package com.alsadex.app

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A module as the host reaches it: from AlsadexPackage, found by the name the JavaScript side calls. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> hostModule(
  name: String,
  reactContext: ReactApplicationContext = ReactApplicationContext(RuntimeEnvironment.getApplication()),
): T = AlsadexPackage().createNativeModules(reactContext).single { it.name == name } as T

@RunWith(RobolectricTestRunner::class)
class AlsadexPackageTest {
  @Test
  fun handsTheHostTheThreeModulesByName() {
    val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val modules = AlsadexPackage().createNativeModules(reactContext)

    // The expected list follows the order in createNativeModules, so reordering that list fails
    // this test even when the set of names stays the same.
    assertEquals(
      listOf("AlsadexAppUpdater", "GallerySave", "AlsadexLocalNotifications"),
      modules.map { it.name },
    )
    assertTrue(AlsadexPackage().createViewManagers(reactContext).isEmpty())
  }
}
