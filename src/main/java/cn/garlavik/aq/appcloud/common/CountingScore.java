/*
 * Scores a finished game by marking each empty region as black, white or shared territory. The
 * constructor turns the game into a char grid with 'B' and 'W' for stones of live chains and 'E'
 * everywhere else, then copies that grid into the counting board. counting() walks the counting
 * board and, for each point still 'E', first floods its region on the game board to learn which
 * colors border it. It then floods the same region on the counting board to write 'm', 'b' or 'w'.
 * The game board holds 'e' only during a test and is restored before the test returns, while the
 * counting board keeps its marks, so call counting() before reading getCountingBoard().
 */
package cn.garlavik.aq.appcloud.common;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;

public class CountingScore {

    // 对弈棋盘
    private final Board mGameBoard;
    // 计目棋盘
    private final Board mCountingBoard;
    // 棋盘大小
    private final int mBoardSize;

    /**
     * Returns the board object itself, not a copy; its empty points carry territory marks only
     * once counting() has run.
     */
    public final Board getCountingBoard() {
        return mCountingBoard;
    }

    /**
     * 判断(positionX, positionY)处是否为双活区域
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private boolean mutualLife(int positionX, int positionY) {
        // Rows are indexed by Y and columns by X, so board[positionY][positionX] is the point; a
        // stone cannot be shared territory.
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return false;
        }
        // One-element arrays act as flags the recursive helper can set, because a plain boolean
        // argument would be copied into each call.
        boolean isBlackerBind[] = new boolean[1];
        boolean isWhiterBind[] = new boolean[1];
        // 遍历邻接空位置
        mutualLifeHelper(positionX, positionY, isBlackerBind, isWhiterBind);
        // 将虚拟空位置的状态E重新赋回到对弈状态
        for (int i = 0; i < mBoardSize; i++) {
            for (int j = 0; j < mBoardSize; j++) {
                if (mGameBoard.mBoard[i][j] == 'e') {
                    mGameBoard.mBoard[i][j] = 'E';
                }
            }
        }
        // Both colors must touch the region: a single empty point with 'B' on its left and 'W' on
        // its right gives true, while one bordered only by 'B' gives false.
        return (isBlackerBind[0] && isWhiterBind[0]);
    }

    /**
     * Flood fill over the connected empty points, recording whether any of them has a black or a
     * white stone among its four neighbors; off-board and non-'E' points end the branch.
     */
    private void mutualLifeHelper(int positionX, int positionY, boolean isBlackerBind[], boolean isWhiterBind[]) {
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return;
        }
        // 标记邻接棋子颜色
        if ((positionX - 1 >= 0) && (mGameBoard.mBoard[positionY][positionX - 1] == 'B')) {
            isBlackerBind[0] = true;
        }
        if ((positionX + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY][positionX + 1] == 'B')) {
            isBlackerBind[0] = true;
        }
        if ((positionY - 1 >= 0) && (mGameBoard.mBoard[positionY - 1][positionX] == 'B')) {
            isBlackerBind[0] = true;
        }
        if ((positionY + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY + 1][positionX] == 'B')) {
            isBlackerBind[0] = true;
        }
        if ((positionX - 1 >= 0) && (mGameBoard.mBoard[positionY][positionX - 1] == 'W')) {
            isWhiterBind[0] = true;
        }
        if ((positionX + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY][positionX + 1] == 'W')) {
            isWhiterBind[0] = true;
        }
        if ((positionY - 1 >= 0) && (mGameBoard.mBoard[positionY - 1][positionX] == 'W')) {
            isWhiterBind[0] = true;
        }
        if ((positionY + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY + 1][positionX] == 'W')) {
            isWhiterBind[0] = true;
        }
        // 转义空位置
        mGameBoard.mBoard[positionY][positionX] = 'e';
        // 递归判断邻接空位置
        mutualLifeHelper(positionX - 1, positionY, isBlackerBind, isWhiterBind);
        mutualLifeHelper(positionX + 1, positionY, isBlackerBind, isWhiterBind);
        mutualLifeHelper(positionX, positionY - 1, isBlackerBind, isWhiterBind);
        mutualLifeHelper(positionX, positionY + 1, isBlackerBind, isWhiterBind);
    }

    /**
     * 判断(positionX, positionY)处是否是黑空
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private boolean blackArea(int positionX, int positionY) {
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return false;
        }
        boolean isBlackerBind[] = new boolean[1];
        // 遍历邻接空位置
        blackAreaHelper(positionX, positionY, isBlackerBind);
        // 将虚拟空位置的状态E重新赋回到对弈状态
        for (int i = 0; i < mBoardSize; i++) {
            for (int j = 0; j < mBoardSize; j++) {
                if (mGameBoard.mBoard[i][j] == 'e') {
                    mGameBoard.mBoard[i][j] = 'E';
                }
            }
        }
        // True whenever the region touches black anywhere, whether or not it also touches white.
        return isBlackerBind[0];
    }

    /**
     * Unlike the shared-area helper, a point next to black sets the flag and ends that branch
     * without being marked, since one black neighbor is enough; white neighbors are ignored.
     */
    private void blackAreaHelper(int positionX, int positionY, boolean isBlackerBind[]) {
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return;
        }
        // 标记邻接棋子颜色
        if ((positionX - 1 >= 0) && (mGameBoard.mBoard[positionY][positionX - 1] == 'B')) {
            isBlackerBind[0] = true;
        } else if ((positionX + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY][positionX + 1] == 'B')) {
            isBlackerBind[0] = true;
        } else if ((positionY - 1 >= 0) && (mGameBoard.mBoard[positionY - 1][positionX] == 'B')) {
            isBlackerBind[0] = true;
        } else if ((positionY + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY + 1][positionX] == 'B')) {
            isBlackerBind[0] = true;
        } else {
            // 转义空位置
            mGameBoard.mBoard[positionY][positionX] = 'e';
            // 递归判断邻接空位置
            blackAreaHelper(positionX - 1, positionY, isBlackerBind);
            blackAreaHelper(positionX + 1, positionY, isBlackerBind);
            blackAreaHelper(positionX, positionY - 1, isBlackerBind);
            blackAreaHelper(positionX, positionY + 1, isBlackerBind);
        }
    }

    /**
     * 判断(positionX, positionY)处是否是白空
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private boolean whiteArea(int positionX, int positionY) {
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return false;
        }
        boolean isWhiterBind[] = new boolean[1];
        // 遍历邻接空位置
        whiteAreaHelper(positionX, positionY, isWhiterBind);
        // 将虚拟空位置的状态E重新赋回到对弈状态
        for (int i = 0; i < mBoardSize; i++) {
            for (int j = 0; j < mBoardSize; j++) {
                if (mGameBoard.mBoard[i][j] == 'e') {
                    mGameBoard.mBoard[i][j] = 'E';
                }
            }
        }
        // True whenever the region touches white anywhere, even if it also touches black.
        return isWhiterBind[0];
    }

    /**
     * The black helper's logic with 'W' in place of 'B'.
     */
    private void whiteAreaHelper(int positionX, int positionY, boolean isWhiterBind[]) {
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        if (mGameBoard.mBoard[positionY][positionX] != 'E') {
            return;
        }
        // 标记邻接棋子颜色
        if ((positionX - 1 >= 0) && (mGameBoard.mBoard[positionY][positionX - 1] == 'W')) {
            isWhiterBind[0] = true;
        } else if ((positionX + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY][positionX + 1] == 'W')) {
            isWhiterBind[0] = true;
        } else if ((positionY - 1 >= 0) && (mGameBoard.mBoard[positionY - 1][positionX] == 'W')) {
            isWhiterBind[0] = true;
        } else if ((positionY + 1 <= mBoardSize - 1) && (mGameBoard.mBoard[positionY + 1][positionX] == 'W')) {
            isWhiterBind[0] = true;
        } else {
            // 转义空位置
            mGameBoard.mBoard[positionY][positionX] = 'e';
            // 递归判断邻接空位置
            whiteAreaHelper(positionX - 1, positionY, isWhiterBind);
            whiteAreaHelper(positionX + 1, positionY, isWhiterBind);
            whiteAreaHelper(positionX, positionY - 1, isWhiterBind);
            whiteAreaHelper(positionX, positionY + 1, isWhiterBind);
        }
    }

    /**
     * 判定双活区域
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private void changeToMutualLifeArea(int positionX, int positionY) {
        // Flood fill on the counting board: each reachable 'E' point becomes 'm', and stones or
        // points already marked end the branch, so the fill covers the empty region the test
        // flooded on the game board.
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        // 转义空位置
        if (mCountingBoard.mBoard[positionY][positionX] == 'E') {
            mCountingBoard.mBoard[positionY][positionX] = 'm';
        } else {
            return;
        }
        // 递归转义邻接空位置
        changeToMutualLifeArea(positionX - 1, positionY);
        changeToMutualLifeArea(positionX + 1, positionY);
        changeToMutualLifeArea(positionX, positionY - 1);
        changeToMutualLifeArea(positionX, positionY + 1);
    }

    /**
     * 判定黑空区域
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private void changeToBlackArea(int positionX, int positionY) {
        // The same fill as the shared-area one, writing 'b'; on a region already turned 'm' it
        // stops at its first point and changes nothing.
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        // 转义空位置
        if (mCountingBoard.mBoard[positionY][positionX] == 'E') {
            mCountingBoard.mBoard[positionY][positionX] = 'b';
        } else {
            return;
        }
        // 递归转义邻接空位置
        changeToBlackArea(positionX - 1, positionY);
        changeToBlackArea(positionX + 1, positionY);
        changeToBlackArea(positionX, positionY - 1);
        changeToBlackArea(positionX, positionY + 1);
    }

    /**
     * 判定白空区域
     *
     * @param positionX 横坐标
     * @param positionY 竖坐标
     */
    private void changeToWhiteArea(int positionX, int positionY) {
        // The same fill writing 'w'.
        if (positionX < 0 || positionY < 0 || positionX > (mBoardSize - 1) || positionY > (mBoardSize - 1)) {
            return;
        }
        // 转义空位置
        if (mCountingBoard.mBoard[positionY][positionX] == 'E') {
            mCountingBoard.mBoard[positionY][positionX] = 'w';
        } else {
            return;
        }
        // 递归转义邻接空位置
        changeToWhiteArea(positionX - 1, positionY);
        changeToWhiteArea(positionX + 1, positionY);
        changeToWhiteArea(positionX, positionY - 1);
        changeToWhiteArea(positionX, positionY + 1);
    }

    /**
     * 对弈结束后计目
     */
    public final void counting() {
        // 遍历计目棋盘上的空点
        for (int i = 0; i < mBoardSize; i++) {
            for (int j = 0; j < mBoardSize; j++) {
                // Once a region has been filled, its other points are no longer 'E' and are
                // skipped, so each region is tested once; a region bordered by no stone, as on an
                // empty board, passes no test and stays 'E'.
                if (mCountingBoard.mBoard[i][j] != 'E') {
                    continue;
                }
                // 空点所在区域，有可能属于双活区域
                if (mutualLife(j, i)) {
                    changeToMutualLifeArea(j, i);
                }
                // 空点所在区域，有可能属于黑空区域
                if (blackArea(j, i)) {
                    changeToBlackArea(j, i);
                }
                // 空点所在区域，有可能属于白空区域
                if (whiteArea(j, i)) {
                    changeToWhiteArea(j, i);
                }
            }
        }
    }

    /**
     * Point (j, i) is looked up as Intersection(j, i) and stored at [i][j]; a live chain of color
     * -1 becomes 'W' and of color 1 becomes 'B'.
     */
    public CountingScore(Game game) {
        mBoardSize = game.getBoardSize();
        mGameBoard = new Board(mBoardSize, mBoardSize);
        // 将游戏数据转换为CountingScore认可的数据
        for (int i = 0; i < mBoardSize; i++) {
            for (int j = 0; j < mBoardSize; j++) {
                Chain chain = game.getChain(new Intersection(j, i));
                if (chain != null && chain.isAlive()) {
                    switch (chain.getColor()) {
                        // A live chain with any other color matches no case, and the point keeps
                        // the 'E' set by the Board constructor.
                        case -1:
                            mGameBoard.mBoard[i][j] = 'W';
                            break;
                        case 1:
                            mGameBoard.mBoard[i][j] = 'B';
                            break;
                    }
                } else {
                    // Empty points and points of chains that are not alive both become 'E', so
                    // dead stones join the empty region around them and are scored as territory.
                    mGameBoard.mBoard[i][j] = 'E';
                }
            }
        }
        // The counting board starts as a copy so its fills stop at the same stones, and its marks
        // never reach the game board that the tests read.
        mCountingBoard = new Board(mGameBoard);
    }

}
