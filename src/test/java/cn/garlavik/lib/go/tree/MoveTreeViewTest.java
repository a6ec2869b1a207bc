package cn.garlavik.lib.go.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MoveTreeViewTest {

    private static SgfNode move(SgfNode parent, String color, String point) {
        SgfNode node = new SgfNode(parent);
        node.addProperty(color, point);
        parent.addChild(node);
        return node;
    }

    @Test
    public void laysOutTheMainLineAndAVariationRowByRow() {
        SgfGame game = new SgfGame();
        SgfNode root = new SgfNode();
        game.setRootNode(root);
        SgfNode black1 = move(root, "B", "dd");
        SgfNode white2 = move(black1, "W", "pp");
        SgfNode black3 = move(white2, "B", "dp");
        SgfNode variation2 = move(black1, "W", "qd");
        game.postProcess();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MoveTreeView view = new MoveTreeView(activity);
        activity.setContentView(view);
        List<SgfNode> clicked = new ArrayList<>();
        view.setClickSgfNodeListener(clicked::add);
        view.setSgfGame(game);
        view.setSgfNode(variation2);
        shadowOf(Looper.getMainLooper()).idle();

        // The main line fills row 0 by move number. The variation sits on row 1 under move 2,
        // with its corner under move 1.
        assertEquals(0, view.findIndex(root));
        assertEquals(3, view.findIndex(black3));
        assertEquals(view.findIndex(variation2), view.getHighlightIndex());
        assertEquals(1, view.getHighlightRow());
        assertEquals(2, view.getHighlightCol());
        assertNull(view.findNode(view.findIndex(variation2) - 1));

        assertEquals(2, view.getChildCount());
        ViewGroup mainRow = view.getChildAt(0).findViewById(R.id.row);
        ViewGroup variationRow = view.getChildAt(1).findViewById(R.id.row);
        assertEquals(mainRow.getChildCount(), variationRow.getChildCount());
        variationRow.getChildAt(2).performClick();
        mainRow.getChildAt(2).performClick();
        assertEquals(List.of(variation2, white2), clicked);
    }
}
