/*
 * A square-or-not grid of chars indexed [row][column] with every cell starting as 'E'; the copy
 * constructor copies each row so the new board can change without touching the source.
 */
package cn.garlavik.aq.appcloud.common;

public class Board {

    // 棋盘大小
    int mRow, mCol;
    // 棋盘
    char[][] mBoard;

    public Board(int row, int col) {
        mRow = row;
        mCol = col;
        mBoard = new char[mRow][mCol];
        for (int i = 0; i < mRow; i++) {
            for (int j = 0; j < mCol; j++) {
                mBoard[i][j] = 'E';
            }
        }
    }

    public Board(Board board) {
        mRow = board.mRow;
        mCol = board.mCol;
        mBoard = new char[mRow][mCol];
        for (int i = 0; i < mRow; i++) {
            System.arraycopy(board.mBoard[i], 0, mBoard[i], 0, mCol);
        }
    }


}
