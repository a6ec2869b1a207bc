/*
 * Builds a HawkEyeReport for the game root and for every move on the main line from the analysis
 * text kept in each one's LZ property, and collects moves whose value or lead differs much from
 * the engine's top choice. parse must run before get, getSlipMoves or getTesujiMoves. It walks the
 * positions in order, carrying the previous position's best and played candidates and the
 * per-colour good-move counters from one position to the next. Each report is cached under its
 * PropertySet, with the game object as the key for the root node.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import android.util.ArrayMap;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.analyser.AhQAnalyseMessageParser;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.gtp.GtpUtil;
import cn.garlavik.lib.go.sgf.PropertySet;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import java.util.ArrayList;
import java.util.List;

public class HawkEyeReportParser {

    /**
     * Keyed by the game object for the root and by SgfNode for later moves; rebuilt on every
     * parse.
     */
    private final ArrayMap<PropertySet, HawkEyeReport> mReportCache = new ArrayMap<>();

    private final SgfGame mSgfGame;

    /**
     * Value gap at or beyond which a move is recorded as a slip (negative gap) or a tesuji
     * (positive gap).
     */
    private final float mMaxValueOffset = 0.05f;

    /**
     * Same role as mMaxValueOffset for the lead; both checks run, so a move can be recorded
     * through either one.
     */
    private final float mMaxLeadOffset = 5.0f;

    /**
     * Filled by parse and returned directly by getSlipMoves, so the next parse clears a list a
     * caller still holds.
     */
    private final ArrayList<HawkEyeSlipMove> mSlipMoves = new ArrayList<>();

    private final ArrayList<HawkEyeTesujiMove> mTesujiMoves = new ArrayList<>();

    public HawkEyeReportParser(SgfGame sgfGame) {
        mSgfGame = sgfGame;
    }

    public void parse() {
        // Clearing first makes each call rebuild everything instead of adding to earlier results.
        mReportCache.clear();
        mSlipMoves.clear();
        mTesujiMoves.clear();

        // Order of positions: the game itself first, then each main-line node that places stones
        // or plays a move, following getNextStep from the root.
        ArrayList<PropertySet> searchList = new ArrayList<>();
        searchList.add(mSgfGame);
        SgfNode currNode = mSgfGame.getRootNode();
        while ((currNode = currNode.getNextStep()) != null) {
            if (currNode.isPlacementMove() || currNode.isMove()) {
                searchList.add(currNode);
            }
        }

        // The move counters are raised before each division, so it never divides by zero. A move
        // scores at most 2, and dividing by 2 maps the score into 0..1. For example,
        // goodMoveCount 6 with moveCount 4 gives 6 / 2 / 4 = 0.75.
        int moveCount = 0;
        int goodMoveCount = 0;
        AnalyseMove lastMove = null;
        AnalyseMove lastBestMove = null;
        int whiteMoveCount = 0;
        int whiteGoodMoveCount = 0;

        for (int index = 0; index < searchList.size(); index++) {
            PropertySet propertySet = searchList.get(index);
            // Fresh arrays per position; points without a candidate read -1 for value and lead and
            // 0 for policy and playouts.
            float[] policyMap = new float[361];
            float[] valueMap = new float[361];
            float[] leadMap = new float[361];
            int[] playoutMap = new int[361];
            for (int i = 0; i < valueMap.length; i++) {
                valueMap[i] = -1.0f;
                leadMap[i] = -1.0f;
            }
            // The move played from this position is the next entry's move, and its coordinate is
            // compared with each candidate's text. The last entry has no next move, so the empty
            // string is compared instead.
            PropertySet nextPropertySet = index < searchList.size() - 1 ? searchList.get(index + 1) : null;
            String coordinate = nextPropertySet instanceof SgfNode ?
                    GtpUtil.point2Coordinate(((SgfNode) nextPropertySet).getCoordinate(), 19) : "";
            String lz = HawkEyeTask.getLZ(propertySet);
            List<AnalyseMove> list = new ArrayList<>();
            // A missing LZ property or text without the INFO_START prefix gives an empty candidate
            // list and a report with only default maps.
            if (lz != null && lz.startsWith(AhQAnalyseMessageParser.INFO_START)) {
                String[] infos = lz.substring(AhQAnalyseMessageParser.INFO_START.length())
                        .split(AhQAnalyseMessageParser.INFO_SPLIT);
                for (String info : infos) {
                    AnalyseMove move = AhQAnalyseMessageParser.fromInfo(info);
                    if (move != null) {
                        // Candidate colour is 1 for the game root and for white nodes, -1 for
                        // other nodes.
                        if (propertySet instanceof SgfGame) {
                            move.mColor = 1;
                        } else if (propertySet instanceof SgfNode) {
                            if (((SgfNode) propertySet).isWhite()) {
                                move.mColor = 1;
                            } else {
                                move.mColor = -1;
                            }
                        }
                        list.add(move);
                    }
                }
            }
            AnalyseMove bestMove = null;
            AnalyseMove playerMove = null;
            int bestPos = -1;
            // Candidates stay in the order the text lists them, and the first one is taken as the
            // best move.
            for (int i = 0; i < list.size(); i++) {
                AnalyseMove move = list.get(i);
                Intersection point = GtpUtil.coordinate2Point(move.mCoordinate, 19);
                // Example: column 3 and row 15 give 3 + 15 * 19 = 288. Negative positions are left
                // out of the maps but can still become mBestPos.
                int pos = point.x + point.y * 19;
                if (pos >= 0) {
                    policyMap[pos] = move.mPolicy;
                    valueMap[pos] = move.mValue;
                    leadMap[pos] = move.mLead;
                    playoutMap[pos] = move.mPlayouts;
                }
                if (i == 0) {
                    bestPos = pos;
                    bestMove = move;
                }
                // Matched by coordinate text, so playerMove is the very same object as bestMove
                // when the top candidate was played.
                if (coordinate.equals(move.mCoordinate)) {
                    playerMove = move;
                }
            }
            HawkEyeReport data = new HawkEyeReport();
            data.mVariations.addAll(list);
            data.mPolicyMap = policyMap;
            data.mValueMap = valueMap;
            data.mLeadMap = leadMap;
            data.mPlayoutMap = playoutMap;
            data.mBestPos = bestPos;
            // Slips, tesuji and points are handled only when the played move is among the
            // candidates; otherwise lastMove and lastBestMove keep values from an earlier
            // position.
            if (playerMove != null) {
                if (bestMove != null) {
                    // Compared by identity, so playing the top candidate skips the check.
                    if (bestMove != playerMove) {
                        findSlipOrTesuji(propertySet, mSlipMoves, mTesujiMoves, bestMove, playerMove);
                    }
                    // Also judges the previous move by comparing the previous position's best with
                    // this one's, unless the previous player chose that best candidate.
                    if (lastBestMove != null && lastBestMove != lastMove) {
                        findSlipOrTesujiByLast(propertySet, mSlipMoves, mTesujiMoves, bestMove, lastBestMove);
                    }
                    // Stored flipped, so a value of 0.3 becomes 0.7 and a lead of 3 becomes -3.
                    data.mBestValue = 1f - bestMove.mValue;
                    data.mBestLead = -bestMove.mLead;
                }
                // Good-move points go by the played candidate's colour, while the move counters
                // below go by the node's colour.
                if (playerMove.isBlack()) {
                    // 首选计两分，前三选计一分
                    if (playerMove.mOrder <= 1) {
                        goodMoveCount++;
                    }
                    if (playerMove.mOrder <= 3) {
                        goodMoveCount++;
                    }
                    lastMove = playerMove;
                    lastBestMove = bestMove;
                } else if (playerMove.isWhite()) {
                    if (playerMove.mOrder <= 1) {
                        whiteGoodMoveCount++;
                    }
                    if (playerMove.mOrder <= 3) {
                        whiteGoodMoveCount++;
                    }
                    lastMove = playerMove;
                    lastBestMove = bestMove;
                } else {
                    lastMove = playerMove;
                    lastBestMove = bestMove;
                }
            }

            // The stored rate covers only the node's own colour; nodes of neither colour keep the
            // default 0.
            if (propertySet instanceof SgfNode) {
                SgfNode sgfNode = (SgfNode) propertySet;
                if (sgfNode.isBlack()) {
                    moveCount++;
                    data.mCoincidence = goodMoveCount / 2f / moveCount;
                } else if (sgfNode.isWhite()) {
                    whiteMoveCount++;
                    data.mCoincidence = whiteGoodMoveCount / 2f / whiteMoveCount;
                }
            }

            // Keyed by the position object itself, which is why get looks up the game for the root
            // node.
            mReportCache.put(propertySet, data);
        }
    }

    /**
     * Compares the played candidate with the best candidate of the same position, by value and
     * then by lead. equals ignores value and lead, so when both checks flag the same move for one
     * list, only the first record is kept; a move can still land in both lists when its value and
     * lead gaps point opposite ways.
     */
    private void findSlipOrTesuji(PropertySet propertySet,
                                  ArrayList<HawkEyeSlipMove> slipMoves,
                                  ArrayList<HawkEyeTesujiMove> tesujiMoves,
                                  AnalyseMove bestMove, AnalyseMove playerMove) {
        // Example: best 0.60 and played 0.52 give -0.08, at most -0.05, so a slip is recorded.
        float valueOffset = playerMove.mValue - bestMove.mValue;
        if (valueOffset <= -mMaxValueOffset) {
            HawkEyeSlipMove slipMove = new HawkEyeSlipMove();
            slipMove.mColor = playerMove.mColor;
            slipMove.mCoordinate = playerMove.mCoordinate;
            // One past this position's move number, the move played from it; 1 when the position
            // is not an SgfNode.
            slipMove.mNumber = (propertySet instanceof SgfNode ? ((SgfNode) propertySet).getMoveNo() : 0) + 1;
            if (propertySet instanceof SgfNode) {
                slipMove.mNode = (SgfNode) propertySet;
            }
            slipMove.mValue = valueOffset;
            slipMove.mLead = playerMove.mLead - bestMove.mLead;
            if (!slipMoves.contains(slipMove)) {
                slipMoves.add(slipMove);
            }
        } else if (valueOffset >= mMaxValueOffset) {
            HawkEyeTesujiMove tesujiMove = new HawkEyeTesujiMove();
            tesujiMove.mColor = playerMove.mColor;
            tesujiMove.mCoordinate = playerMove.mCoordinate;
            tesujiMove.mNumber = (propertySet instanceof SgfNode ? ((SgfNode) propertySet).getMoveNo() : 0) + 1;
            if (propertySet instanceof SgfNode) {
                tesujiMove.mNode = (SgfNode) propertySet;
            }
            tesujiMove.mValue = valueOffset;
            tesujiMove.mLead = playerMove.mLead - bestMove.mLead;
            if (!tesujiMoves.contains(tesujiMove)) {
                tesujiMoves.add(tesujiMove);
            }
        }

        // Example: best lead 4 and played lead -2 give -6, at most -5, so this is a slip even when
        // the value gap was small.
        float leadOffset = playerMove.mLead - bestMove.mLead;
        if (leadOffset <= -mMaxLeadOffset) {
            HawkEyeSlipMove slipMove = new HawkEyeSlipMove();
            slipMove.mColor = playerMove.mColor;
            slipMove.mCoordinate = playerMove.mCoordinate;
            slipMove.mNumber = (propertySet instanceof SgfNode ? ((SgfNode) propertySet).getMoveNo() : 0) + 1;
            if (propertySet instanceof SgfNode) {
                slipMove.mNode = (SgfNode) propertySet;
            }
            slipMove.mValue = valueOffset;
            slipMove.mLead = leadOffset;
            if (!slipMoves.contains(slipMove)) {
                slipMoves.add(slipMove);
            }
        } else if (leadOffset >= mMaxLeadOffset) {
            HawkEyeTesujiMove tesujiMove = new HawkEyeTesujiMove();
            tesujiMove.mColor = playerMove.mColor;
            tesujiMove.mCoordinate = playerMove.mCoordinate;
            tesujiMove.mNumber = (propertySet instanceof SgfNode ? ((SgfNode) propertySet).getMoveNo() : 0) + 1;
            if (propertySet instanceof SgfNode) {
                tesujiMove.mNode = (SgfNode) propertySet;
            }
            tesujiMove.mValue = valueOffset;
            tesujiMove.mLead = leadOffset;
            if (!tesujiMoves.contains(tesujiMove)) {
                tesujiMoves.add(tesujiMove);
            }
        }
    }

    /**
     * Judges the previous move: playerMove is the previous position's best candidate and bestMove
     * is this position's best. Before subtracting, this position's value is taken as 1 - value and
     * its lead is negated.
     */
    private void findSlipOrTesujiByLast(PropertySet propertySet,
                                        ArrayList<HawkEyeSlipMove> slipMoves,
                                        ArrayList<HawkEyeTesujiMove> tesujiMoves,
                                        AnalyseMove bestMove, AnalyseMove playerMove) {
        // Example: previous best 0.55 and current best 0.52 give (1 - 0.52) - 0.55 = -0.07, a
        // slip.
        float valueOffset = (1f - bestMove.mValue) - playerMove.mValue;
        if (valueOffset <= -mMaxValueOffset) {
            HawkEyeSlipMove slipMove = new HawkEyeSlipMove();
            slipMove.mColor = playerMove.mColor;
            if (propertySet instanceof SgfNode) {
                // The record points at the move that led here: this node's own coordinate and move
                // number, and the node before it.
                slipMove.mCoordinate = GtpUtil.point2Coordinate(((SgfNode) propertySet).getCoordinate(), 19);
                slipMove.mNumber = ((SgfNode) propertySet).getMoveNo();
                slipMove.mNode = ((SgfNode) propertySet).getPrevStep();
            }
            slipMove.mValue = valueOffset;
            slipMove.mLead = -bestMove.mLead - playerMove.mLead;
            if (!slipMoves.contains(slipMove)) {
                slipMoves.add(slipMove);
            }
        } else if (valueOffset >= mMaxValueOffset) {
            HawkEyeTesujiMove tesujiMove = new HawkEyeTesujiMove();
            tesujiMove.mColor = playerMove.mColor;
            if (propertySet instanceof SgfNode) {
                tesujiMove.mCoordinate = GtpUtil.point2Coordinate(((SgfNode) propertySet).getCoordinate(), 19);
                tesujiMove.mNumber = ((SgfNode) propertySet).getMoveNo();
                tesujiMove.mNode = ((SgfNode) propertySet).getPrevStep();
            }
            tesujiMove.mValue = valueOffset;
            tesujiMove.mLead = -bestMove.mLead - playerMove.mLead;
            if (!tesujiMoves.contains(tesujiMove)) {
                tesujiMoves.add(tesujiMove);
            }
        }

        // Example: previous best lead 2 and current best lead 4 give -4 - 2 = -6, a slip.
        float leadOffset = -bestMove.mLead - playerMove.mLead;
        if (leadOffset <= -mMaxLeadOffset) {
            HawkEyeSlipMove slipMove = new HawkEyeSlipMove();
            slipMove.mColor = playerMove.mColor;
            if (propertySet instanceof SgfNode) {
                slipMove.mCoordinate = GtpUtil.point2Coordinate(((SgfNode) propertySet).getCoordinate(), 19);
                slipMove.mNumber = ((SgfNode) propertySet).getMoveNo();
                slipMove.mNode = ((SgfNode) propertySet).getPrevStep();
            }
            slipMove.mValue = valueOffset;
            slipMove.mLead = leadOffset;
            if (!slipMoves.contains(slipMove)) {
                slipMoves.add(slipMove);
            }
        } else if (leadOffset >= mMaxLeadOffset) {
            HawkEyeTesujiMove tesujiMove = new HawkEyeTesujiMove();
            tesujiMove.mColor = playerMove.mColor;
            if (propertySet instanceof SgfNode) {
                tesujiMove.mCoordinate = GtpUtil.point2Coordinate(((SgfNode) propertySet).getCoordinate(), 19);
                tesujiMove.mNumber = ((SgfNode) propertySet).getMoveNo();
                tesujiMove.mNode = ((SgfNode) propertySet).getPrevStep();
            }
            tesujiMove.mValue = valueOffset;
            tesujiMove.mLead = leadOffset;
            if (!tesujiMoves.contains(tesujiMove)) {
                tesujiMoves.add(tesujiMove);
            }
        }
    }

    public ArrayList<HawkEyeSlipMove> getSlipMoves() {
        return mSlipMoves;
    }

    public ArrayList<HawkEyeTesujiMove> getTesujiMoves() {
        return mTesujiMoves;
    }

    /**
     * Only positions seen by the last parse have reports; any other node, or any call before
     * parse, finds nothing in the cache and yields null.
     */
    public HawkEyeReport get(SgfNode node) {
        if (node.isRoot()) {
            return mReportCache.get(mSgfGame);
        }
        return mReportCache.get(node);
    }

}
