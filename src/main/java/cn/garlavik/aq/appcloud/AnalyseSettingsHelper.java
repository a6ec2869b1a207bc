/*
 * Shows a dialog for picking the analysis engine and reports the choice through OnConfigListener.
 * The spinner is preselected from the engine type of the current config. Confirming builds a new
 * AnalyseConfig holding that engine's default settings from EngineManager, so other values in the
 * current config are not carried over. Both the Cancel button and cancelling the dialog call
 * onCancel.
 */
package cn.garlavik.aq.appcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.engine.kata.LocalKataConfig;
import cn.garlavik.lib.go.engine.leela.LocalLeelaConfig;

public class AnalyseSettingsHelper {

    public interface OnConfigListener {
        void onSet(AnalyseConfig config);

        void onCancel();
    }

    public static void showSettingsDialog(final Context context, AnalyseConfig currentConfig, OnConfigListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.aq_dialog_analyse_settings, null);
        final Spinner engineSpinner = dialogView.findViewById(R.id.engine);
        // Spinner positions are fixed, with 0 as Kata and 1 as Leela, matching the check in the OK
        // handler; a null config or another engine type keeps the spinner's initial selection.
        if (currentConfig != null) {
            IEngineConfig engineConfig = currentConfig.getEngineConfig();
            if (engineConfig instanceof LocalLeelaConfig) {
                engineSpinner.setSelection(1);
            } else if (engineConfig instanceof LocalKataConfig) {
                engineSpinner.setSelection(0);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aq_dialog_analyse_settings_title);
        builder.setView(dialogView);
        // listener is called with no null check, so callers must pass one.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyseConfig config = new AnalyseConfig();
                // Any position other than 1, including 0, yields the Kata default.
                if (engineSpinner.getSelectedItemPosition() == 1) {
                    config.setEngineConfig(EngineManager.getDefaultLeelaConfig(context));
                } else {
                    config.setEngineConfig(EngineManager.getDefaultKataConfig(context));
                }
                listener.onSet(config);
            }
        });
        builder.setNegativeButton(R.string.aq_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.show();
    }
}
