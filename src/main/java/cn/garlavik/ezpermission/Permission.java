/*
 * Holds the arrays of Android runtime permission names that are requested together; the private
 * constructor keeps the class from being instantiated.
 */
package cn.garlavik.ezpermission;

import android.Manifest;

/**
 * Permission groups. A group is granted only when every permission in it is granted.
 */
public final class Permission {

    private Permission() {

    }

    public static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] CAMERA = new String[]{
            Manifest.permission.CAMERA
    };
}
