/*
 * Receives the grant results that MainActivity's PermissionRequester routes by request code.
 */
package yo.app

interface PermissionCallback {
    fun onPermissionResult(grantResults: IntArray?)
}
