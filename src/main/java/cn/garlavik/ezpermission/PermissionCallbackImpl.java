package cn.garlavik.ezpermission;

/**
 * Result of EZPermission.apply. Subclasses override what they need; a denial calls nothing.
 */
public class PermissionCallbackImpl {

    /**
     * Runs on the main thread once every requested permission is granted.
     */
    public void onAllPermissionsGranted() {

    }
}
