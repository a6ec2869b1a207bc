/*
 * A screen whose two radio groups and check box mirror three stored settings. Each control is set
 * from Settings before its listener is attached, and each listener writes the new choice back at
 * once. Radio choices are stored as indexes into the fixed id arrays, so the order of those arrays
 * is the stored encoding.
 */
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
        // The views below are looked up in this layout, so setContentView must come first.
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
        // check runs before the listener is attached, so restoring the saved choice does not write
        // it back. The stored value must be 0 to 2 to index the array.
        moveTypeGroup.check(MOVE_TYPE_IDS[Settings.getMoveType(this)]);
        moveTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // indexOf maps the checked button's id back to its stored value, e.g.
                // R.id.move_type_directly gives 1.
                Settings.setMoveType(SettingsActivity.this, indexOf(MOVE_TYPE_IDS, checkedId));
            }
        });

        RadioGroup moveNumberGroup = findViewById(R.id.move_number);
        moveNumberGroup.check(MOVE_NUMBER_IDS[Settings.getMoveNumber(this)]);
        moveNumberGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same id-to-index mapping, e.g. R.id.move_number_last stores 2.
                Settings.setMoveNumber(SettingsActivity.this, indexOf(MOVE_NUMBER_IDS, checkedId));
            }
        });

        CheckBox soundEffectBox = findViewById(R.id.sound_effect);
        // Set before the listener as well, so the initial state is not stored again.
        soundEffectBox.setChecked(Settings.isSoundEffectOn(this));
        soundEffectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setSoundEffectOn(SettingsActivity.this, isChecked);
            }
        });
    }

    /**
     * Linear search that returns the position of id in ids, or -1 when it is absent.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
