// Stand-in for React Native's native bridge maps: Arguments.createMap() makes a WritableNativeMap,
// whose native library can't load on the JVM. This Robolectric shadow gives React Native's own JavaOnlyMap.
package com.alsadex.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
