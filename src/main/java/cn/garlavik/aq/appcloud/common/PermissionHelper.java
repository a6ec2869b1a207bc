/*
 * Gates an action behind runtime permissions through EZPermission. If the permissions are already
 * available, onAgree runs at once on the caller's thread. Otherwise a dialog explains why they are
 * needed, and the system request is made only after the user taps the positive button. The two
 * methods differ only in which permissions they ask for and in the dialog text.
 */
package cn.garlavik.aq.appcloud.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.garlavik.ezpermission.EZPermission;
import cn.garlavik.ezpermission.Permission;
import cn.garlavik.ezpermission.PermissionCallbackImpl;

public class PermissionHelper {

    public static void requestStoragePermission(Context context, Runnable onAgree) {
        // The check comes first so that users who already granted storage see no prompt.
        if (!EZPermission.permissions(Permission.STORAGE).available(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("申请开启存储权限");
            builder.setMessage("用于支持加载和保存棋谱");
            // The positive button starts the real permission request. onAgree runs only from
            // onAllPermissionsGranted, the one callback overridden here.
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EZPermission.permissions(Permission.STORAGE).apply(
                            context,
                            new PermissionCallbackImpl() {

                                @Override
                                public void onAllPermissionsGranted() {
                                    onAgree.run();
                                }
                            }
                    );
                }
            });
            // A null listener means the negative button just dismisses the dialog, and onAgree is
            // not run.
            builder.setNegativeButton("拒绝", null);
            // Showing a dialog needs a context that can host a window, such as an Activity.
            builder.show();
        } else {
            onAgree.run();
        }
    }

    public static void requestNeedPermission(Context context, Runnable onAgree) {
        // Camera and storage are checked together, so the dialog appears if either one is missing,
        // and both are then requested.
        if (!EZPermission.permissions(Permission.CAMERA, Permission.STORAGE).available(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("申请开启拍照和存储权限");
            builder.setMessage("用于支持拍照识谱和保存棋谱");
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EZPermission.permissions(Permission.CAMERA, Permission.STORAGE).apply(
                            context,
                            new PermissionCallbackImpl() {

                                @Override
                                public void onAllPermissionsGranted() {
                                    // Runs only after both permissions have been granted.
                                    onAgree.run();
                                }
                            }
                    );
                }
            });
            builder.setNegativeButton("拒绝", null);
            builder.show();
        } else {
            onAgree.run();
        }
    }
}
