/*
 * Registers the app's three native modules with the React Native host, each built on the same
 * application context passed in by the host, and supplies no view managers.
 */
package com.alsadex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AlsadexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AppUpdaterModule(reactContext),
      GallerySaveModule(reactContext),
      LocalNotificationModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
