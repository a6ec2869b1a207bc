/*
 * Shows a dialog for editing play settings, filled from an existing config or from defaults when
 * there is none. On OK it builds a new PlayConfig from the widgets and reports it to the listener,
 * along with whether the handicap changed. The cancel button and a dialog cancel both call
 * onCancel. The old config is only read, never changed.
 */
package cn.garlavik.aq.appcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.lib.go.util.Util;

public class PlaySettingsHelper {

    public interface OnConfigListener {

        void onSet(PlayConfig config, boolean handicapChanged);

        void onCancel();
    }

    /**
     * The listener is called without a null check, so it must not be null; oldConfig may be null.
     */
    public static void showSettingsDialog(Context context, PlayConfig oldConfig, OnConfigListener listener) {
        final View playSettingsView = LayoutInflater.from(context).inflate(R.layout.aq_dialog_play_settings, null);

        Spinner colorSpinner = playSettingsView.findViewById(R.id.color);
        Spinner handicapSpinner = playSettingsView.findViewById(R.id.handicap);
        Spinner difficultySpinner = playSettingsView.findViewById(R.id.difficulty);
        final EditText byoyomiEdit = playSettingsView.findViewById(R.id.byoyomi_edit);

        if (oldConfig != null) {
            // 1 表示黑棋
            if (oldConfig.getPlayerColor() == 1) {
                colorSpinner.setSelection(0);
            } else {
                colorSpinner.setSelection(1);
            }
            if (oldConfig.getHandicap() == 0) {
                handicapSpinner.setSelection(0);
            } else {
                handicapSpinner.setSelection(oldConfig.getHandicap() - 1);
            }
            byoyomiEdit.setText(String.valueOf(oldConfig.getByoyomi()));
            difficultySpinner.setSelection(oldConfig.getRank());
        } else {
            byoyomiEdit.setText("15");
            // Colour and handicap spinners keep their initial selection here, which is position 0:
            // black and no handicap.
            difficultySpinner.setSelection(EngineManager.DIFFICULTY_1D);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aq_dialog_play_settings_title);
        builder.setView(playSettingsView);
        // A cancel (back key or outside touch) reaches the listener here; the buttons dismiss the
        // dialog rather than cancel it, so onCancel is not called twice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A fresh object means main time and byoyomi count take the PlayConfig defaults (0
                // and 1), not the old config's values.
                PlayConfig config = new PlayConfig();

                // 1 为黑棋，-1 为白棋
                if (colorSpinner.getSelectedItemPosition() == 0) {
                    config.setPlayerColor((byte) 1);
                } else {
                    config.setPlayerColor((byte) -1);
                }
                if (handicapSpinner.getSelectedItemPosition() == 0) {
                    config.setHandicap(0);
                } else {
                    config.setHandicap(handicapSpinner.getSelectedItemPosition() + 1);
                }
                config.setRank(difficultySpinner.getSelectedItemPosition());
                // The engine config is looked up from the same spinner position that is stored as
                // the rank.
                config.setEngineConfig(EngineManager.getEngineConfig(context, difficultySpinner.getSelectedItemPosition()));
                // 15 is the fallback value given to Util.parseInt for the typed byoyomi text.
                config.setByoyomi(Util.parseInt(byoyomiEdit.getText().toString(), 15));

                // With no old config, the handicap counts as changed.
                boolean isHandicapChanged = true;
                if (oldConfig != null) {
                    isHandicapChanged = oldConfig.getHandicap() != config.getHandicap();
                }

                listener.onSet(config, isHandicapChanged);
            }
        });
        builder.setNegativeButton(R.string.aq_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.show();
    }
}
