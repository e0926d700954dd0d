// Stand-in for the app's JavaScript caller: records what a native module resolves or rejects,
// where React Native's PromiseImpl would hand it across the bridge (and build native maps on the way).
package com.alsadex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class RecordingPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var rejected = false
    private set
  var errorCode: String? = null
    private set

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String?, message: String?) = fail(code, message)
  override fun reject(code: String?, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable?) = fail(null, throwable?.message)
  override fun reject(throwable: Throwable?, userInfo: WritableMap?) = fail(null, throwable?.message)
  override fun reject(code: String?, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, throwable?.message)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    fail(code, message)
  @Deprecated("React Native deprecates a rejection without a code")
  override fun reject(message: String?) = fail(null, message)

  /**
   * Only a code and a message are kept here. A throwable's stack and any userInfo map are dropped,
   * whereas React Native's PromiseImpl passes them on in the error that JavaScript receives.
   */
  private fun fail(code: String?, message: String?) {
    settled = true
    rejected = true
    errorCode = code
    value = message
  }

  override fun toString(): String = when {
    !settled -> "pending"
    rejected -> "rejected $errorCode: $value"
    else -> "resolved $value"
  }
}
