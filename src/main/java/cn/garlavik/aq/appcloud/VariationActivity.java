/*
 * Shows a game on a board and moves it to its final position via the editor. The game and title
 * arrive through static fields set by launch, not through intent extras. The game is saved as SGF
 * text in the instance state and parsed back when the screen is recreated. onCreate restores the
 * statics first, then inflates the layout, then runs initView and initData in that order, because
 * initData needs the board view that initView looks up.
 */
package cn.garlavik.aq.appcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;
import cn.garlavik.lib.go.logic.BoardChangedImpl;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;

public class VariationActivity extends BaseActivity {

    private BoardView mBoardView;

    /**
     * The static fields must be filled by launch before onCreate runs. They keep the last game
     * until the next launch replaces them; a recreated screen fills them from its saved state,
     * since they are empty after the process was killed.
     */
    private static SgfGame sVariationGame;

    private static String sVariationTitle;

    /**
     * Wraps sVariationGame, so moves made through it act on that same game object.
     */
    private SgfGameEditor mSgfEditor;

    /**
     * The statics are set before startActivity, so they are already filled when onCreate runs; the
     * fade pair replaces the default transition.
     */
    public static void launch(Activity context, SgfGame game, String title) {
        sVariationGame = game;
        sVariationTitle = title;
        context.startActivity(new Intent(context, VariationActivity.class));
        context.overridePendingTransition(R.anim.aq_fade_in, R.anim.aq_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the game becomes a new object parsed from the saved text, no longer
            // the one the caller passed to launch.
            sVariationGame = Sgf.createFromString(savedInstanceState.getString("KEY_SGF"));
            sVariationTitle = savedInstanceState.getString("KEY_TITLE");
        }
        setContentView(R.layout.aq_activity_variation);
        initView();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The game is stored as generated SGF text, the form onCreate parses back.
        outState.putString("KEY_SGF", sVariationGame.getGeneratedSgf());
        outState.putString("KEY_TITLE", sVariationTitle);
    }

    private void initView() {
        mBoardView = findViewById(R.id.board);
        // The drawable cache is given 360 * 1024 = 368640 as its size argument.
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        mBoardView.setDrawNumberStyle(1);

        // The back button and the title both close the screen the same way.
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

        TextView title = findViewById(R.id.title);
        title.setText(sVariationTitle);
    }

    private void initData() {
        mSgfEditor = new SgfGameEditor(sVariationGame);
        // BoardChangedImpl forwards the editor's board changes to mBoardView, so the view redraws
        // as the editor moves.
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));

        // post queues the move on the UI thread, so it runs after onCreate returns and the board
        // view is attached.
        mBoardView.post(new Runnable() {
            @Override
            public void run() {
                mSgfEditor.last();
            }
        });
    }
}
