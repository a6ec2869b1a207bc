/*
 * Shows a dialog for editing an SgfGame's game name, player names and save path, then writes the
 * game as an SGF file. The default path sits under a fixed folder in external storage, built from
 * both player names and the current time. On OK the edited names are written back into the game
 * object, the default folder is created if needed, the file is written, and the listener, if any,
 * gets the path and the sync box state. The shorter overloads pass no listener and a hidden,
 * unchecked sync box.
 */
package cn.garlavik.aq.appcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SgfSaveHelper {
    public interface OnSgfSaveListener {
        void onSave(String path, boolean uploadToServer);

        void onCancel();
    }

    /**
     * With no listener, saving still writes the file, but nobody is told of the save or a cancel.
     */
    public static void showSaveDialog(Context context, SgfGame game) {
        showSaveDialog(context, game, null);
    }

    public static void showSaveDialog(Context context, SgfGame game, OnSgfSaveListener listener) {
        showSaveDialog(context, game, listener, false, false);
    }

    public static void showSaveDialog(Context context, SgfGame game, OnSgfSaveListener listener, boolean showSyncCheckbox, boolean syncCheckboxChecked) {
        final View saveSgfView = LayoutInflater.from(context).inflate(R.layout.aq_dialog_sgf_save, null);

        // 对局名称和选手名称
        final EditText matchEdit = saveSgfView.findViewById(R.id.match);
        matchEdit.setText(game.getGameName());
        final EditText blackNameEdit = saveSgfView.findViewById(R.id.black_name);
        blackNameEdit.setText(game.getBlackName());
        final EditText whiteNameEdit = saveSgfView.findViewById(R.id.white_name);
        whiteNameEdit.setText(game.getWhiteName());

        // 文件名称和保存路径
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        final EditText pathEdit = saveSgfView.findViewById(R.id.path);
        pathEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/星空弈赛/"
                + game.getBlackName() + "VS" + game.getWhiteName() + "-" + format.format(new Date()) + ".sgf");

        // 同步到云棋谱
        final CheckBox syncBox = saveSgfView.findViewById(R.id.sync);
        if (showSyncCheckbox) {
            syncBox.setVisibility(View.VISIBLE);
        } else {
            syncBox.setVisibility(View.GONE);
        }
        // The checked state is set even when the box is hidden, so a hidden box still reports
        // syncCheckboxChecked to onSave.
        syncBox.setChecked(syncCheckboxChecked);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aq_dialog_sgf_save_title);
        builder.setView(saveSgfView);
        builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 更新文件头
                game.setGameName(matchEdit.getText().toString());
                game.setBlackName(blackNameEdit.getText().toString());
                game.setWhiteName(whiteNameEdit.getText().toString());

                // 确保父目录存在
                File parent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/星空弈赛/");
                if (!parent.exists() || !parent.isDirectory()) {
                    parent.mkdirs();
                }

                // 写入到文件
                File file = new File(Utils.filterFilePath(pathEdit.getText().toString()));
                Sgf.writeToFile(game, file);

                if (listener != null) {
                    // The listener gets the absolute path of the filtered file, not the raw text
                    // from the field.
                    listener.onSave(file.getAbsolutePath(), syncBox.isChecked());
                }
            }
        });
        // No cancel listener is set, so closing the dialog with back or an outside touch does not
        // reach onCancel.
        builder.setNegativeButton(R.string.aq_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        builder.show();
    }
}
