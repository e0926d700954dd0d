// Stand-in for the host's ReactActivity (an androidx AppCompatActivity, not served here): the current
// activity that asks the system for permissions and hands the answer to the listener it was given.
package com.alsadex.app

import android.app.Activity
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class PermissionHostActivity : Activity(), PermissionAwareActivity {
  private var permissionListener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  /**
   * Passes the answer at once; ReactActivity waits for resume.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}
