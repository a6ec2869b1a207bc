package cn.garlavik.aq.appcloud;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import cn.garlavik.aq.appcloud.common.Settings;

/**
 * Edits the board settings: move type, move-number style and the move sound. Each change is
 * stored at once; the board screens re-read them when they resume.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Buttons indexed by the stored value, e.g. index Settings.MOVE_TYPE_CONFIRM_BUTTON (2) is the
     * confirm-button choice.
     */
    private static final int[] MOVE_TYPE_IDS = new int[]{
            R.id.move_type_second_tap,
            R.id.move_type_directly,
            R.id.move_type_confirm_button
    };

    /**
     * Move-number styles handed to BoardView.setDrawNumberStyle: 0 none, 1 all, 2 last move.
     */
    private static final int[] MOVE_NUMBER_IDS = new int[]{
            R.id.move_number_none,
            R.id.move_number_all,
            R.id.move_number_last
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_settings);

        // The back button and the title both leave the screen.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RadioGroup moveTypeGroup = findViewById(R.id.move_type);
        checkValue(moveTypeGroup, MOVE_TYPE_IDS, Settings.getMoveType(this));
        moveTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int type = indexOf(MOVE_TYPE_IDS, checkedId);
                if (type >= 0) {
                    Settings.setMoveType(SettingsActivity.this, type);
                }
            }
        });

        RadioGroup moveNumberGroup = findViewById(R.id.move_number);
        checkValue(moveNumberGroup, MOVE_NUMBER_IDS, Settings.getMoveNumber(this));
        moveNumberGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int style = indexOf(MOVE_NUMBER_IDS, checkedId);
                if (style >= 0) {
                    Settings.setMoveNumber(SettingsActivity.this, style);
                }
            }
        });

        CheckBox soundEffectBox = findViewById(R.id.sound_effect);
        soundEffectBox.setChecked(Settings.isSoundEffectOn(this));
        soundEffectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setSoundEffectOn(SettingsActivity.this, isChecked);
            }
        });
    }

    /**
     * A stored value outside the choices leaves every button unchecked.
     */
    private static void checkValue(RadioGroup group, int[] ids, int value) {
        if (value >= 0 && value < ids.length) {
            group.check(ids[value]);
        }
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
