/*
 * Builds and shows a dialog where the user chooses an engine, a visit count and a byoyomi value
 * for a HawkEye task. The fields start at 1600 visits and 1 byoyomi. OK builds a HawkEyeTaskConfig
 * from them and passes it to the listener's onSet, and Cancel calls onCancel. Dismissing the
 * dialog with the back key calls neither method.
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

/**
 * HawkEye配置对话框辅助类
 *
 */
public class HawkEyeSettingsHelper {
    
    public interface OnConfigListener {
        void onSet(HawkEyeTaskConfig config);
        
        void onCancel();
    }
    
    public static void showSettingsDialog(Context context, final OnConfigListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.aq_dialog_hawkeye_settings,
                null, false);
        final Spinner engineSpinner = view.findViewById(R.id.engine);
        final EditText playoutEdit = view.findViewById(R.id.po_edit);
        playoutEdit.setText("1600");
        final EditText byoyomiEdit = view.findViewById(R.id.byoyomi_edit);
        byoyomiEdit.setText("1");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aq_dialog_hawkeye_settings_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HawkEyeTaskConfig config = new HawkEyeTaskConfig();
                // Spinner position 1 selects the default Leela configuration; any other position
                // selects the default KataGo configuration.
                if (engineSpinner.getSelectedItemPosition() == 1) {
                    config.setEngineConfig(EngineManager.getDefaultLeelaConfig(context));
                } else {
                    config.setEngineConfig(EngineManager.getDefaultKataConfig(context));
                }
                // The fallbacks passed here are the same defaults the fields are prefilled with.
                config.setVisit(Util.parseInt(playoutEdit.getText().toString(), 1600));
                config.setByoyomi(Util.parseInt(byoyomiEdit.getText().toString(), 1));
                listener.onSet(config);
            }
        });
        builder.setNeutralButton(R.string.aq_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.show();
    }
    
}
