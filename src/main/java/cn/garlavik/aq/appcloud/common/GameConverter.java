/*
 * Converts between the live Game model and an SGF tree. toSgfGame copies the header fields, then
 * builds a single line of nodes under the root: either the recorded moves or one setup node
 * holding the current stones. An analysis line of alternating moves can optionally follow. toGame
 * goes the other way by letting an SgfGameEditor step to its last node and returning the game it
 * holds.
 */
package cn.garlavik.aq.appcloud.common;

import android.text.TextUtils;

import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Move;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.gtp.GtpUtil;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import java.util.ArrayList;
import java.util.List;

public class GameConverter {

    public static SgfGame toSgfGame(Game game, boolean history, AnalyseMove analyseVariation) {
        SgfNode root = new SgfNode();
        SgfGame goFile = new SgfGame();
        goFile.setBoardSize(game.getBoardSize());
        goFile.setKomi(game.getKomi());
        goFile.setHandicap(game.getHandicap());
        goFile.setGameName(game.getGameInfo().getGameName());
        goFile.setBlackName(game.getGameInfo().getBlackName());
        goFile.setWhiteName(game.getGameInfo().getWhiteName());
        goFile.setRootNode(root);

        SgfNode lastNode = root;
        if (history) {
            for (Move move : game.getHistory()) {
                SgfNode node = new SgfNode(lastNode);
                Intersection intersection = move.getStone().intersection;
                // A pass is written as an empty coordinate, so it still produces a B or W node. A
                // stone color other than 1 or -1 leaves the node without a move property, but the
                // node is still linked into the line.
                String coordinate = move.isPassMove() ? ""
                    : SgfNode.getMoveString(new int[]{intersection.x, intersection.y});
                switch (move.getStone().color) {
                    case 1:
                        node.addProperty("B", coordinate);
                        break;
                    case -1:
                        node.addProperty("W", coordinate);
                        break;
                }
                lastNode.addChild(node);
                lastNode = node;
            }
        } else {
            List<String> blacks = new ArrayList<>();
            List<String> whites = new ArrayList<>();
            // Without history only the final position survives: every black stone and every white
            // stone goes into one node as AB and AW lists. The stones are collected column by
            // column because x is the outer loop, and an empty board adds no node at all.
            for (int x = 0; x < game.getBoardSize(); x++) {
                for (int y = 0; y < game.getBoardSize(); y++) {
                    byte color = game.getColor(new Intersection(x, y));
                    switch (color) {
                        case 1:
                            blacks.add(SgfNode.getMoveString(new int[]{x, y}));
                            break;
                        case -1:
                            whites.add(SgfNode.getMoveString(new int[]{x, y}));
                            break;
                    }
                }
            }
            if (!blacks.isEmpty() || !whites.isEmpty()) {
                SgfNode node = new SgfNode(lastNode);
                if (!blacks.isEmpty()) {
                    node.addProperty("AB", TextUtils.join(",", blacks));
                }
                if (!whites.isEmpty()) {
                    node.addProperty("AW", TextUtils.join(",", whites));
                }
                lastNode.addChild(node);
                lastNode = node;
            }
        }

        if (analyseVariation != null) {
            // Analysis moves are GTP coordinates converted for this board size, and they hang
            // after the last node with colors alternating from mColor. For example, with mColor -1
            // and variations D4 then Q16, D4 is written as W and Q16 as B.
            boolean nextIsBlack = analyseVariation.mColor == 1;
            for (String variation : analyseVariation.mVariations) {
                SgfNode node = new SgfNode(lastNode);
                Intersection intersection = GtpUtil.coordinate2Point(variation, game.getBoardSize());
                String coordinate = SgfNode.getMoveString(new int[]{intersection.x, intersection.y});
                if (nextIsBlack) {
                    node.addProperty("B", coordinate);
                } else {
                    node.addProperty("W", coordinate);
                }
                lastNode.addChild(node);
                lastNode = node;
                nextIsBlack = !nextIsBlack;
            }
        }
        goFile.postProcess();
        return goFile;
    }

    public static Game toGame(SgfGame sgf) {
        SgfGameEditor sgfGameEditor = new SgfGameEditor(sgf);
        // The editor is moved with last() before getGoGame, so the returned game reflects that
        // position rather than the one the editor starts at.
        sgfGameEditor.last();
        return sgfGameEditor.getGoGame();
    }
}
