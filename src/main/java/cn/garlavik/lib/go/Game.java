/*
 * Keeps a Go position and its history. Stones sit in an [x][y] array, and every change ends in
 * rebuildChains, which flood-fills a fresh chain map and chain list so that callers read chains
 * and liberties without computing them. addStone places a stone, lifts the adjacent enemy chains
 * left without a liberty, records them in a Move together with the earlier ko point, and then sets
 * the new ko point; undo reverses exactly that from the Move. Whose turn it is comes from the last
 * history entry, so setup stones placed with forceAddStone never change it.
 */
package cn.garlavik.lib.go;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rules engine: the stones on the board, their chains, the move history, captures and ko.
 * Colours are 1 for black and -1 for white. It is used from the UI thread and from GTP callback
 * threads, so every public method is synchronized.
 */
public class Game {

    /**
     * The four orthogonal steps; diagonal points never connect stones or count as liberties.
     */
    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final int mBoardSize;

    private final float mKomi;

    /**
     * Any value above zero makes white move first while the history is empty.
     */
    private final int mHandicap;

    private final GameInfo mGameInfo = new GameInfo();

    /** Stones indexed [x][y]; null for an empty point. */
    private Stone[][] mStones;

    /** The chain of each point, rebuilt after every change so each chain is one shared object. */
    private Chain[][] mChainMap;

    /**
     * Replaced as a whole by rebuildChains, so a list handed out earlier keeps describing the
     * board it came from.
     */
    private List<Chain> mChains = new ArrayList<>();

    /**
     * The moves up to the current one. undo() drops the last move, so no move after the current
     * one is ever kept.
     */
    private final List<Move> mHistory = new ArrayList<>();

    /** The point where an immediate recapture of a single stone would repeat the position. */
    private Intersection mKo;

    /**
     * Raised by the stones captured in addStone and lowered again by undo; forced removals never
     * count.
     */
    private int mBlacksCaptures;

    private int mWhitesCaptures;

    public Game(int boardSize, float komi, int handicap) {
        mBoardSize = boardSize;
        mKomi = komi;
        mHandicap = handicap;
        // reset builds the empty arrays, so the getters work from construction on.
        reset();
    }

    public int getBoardSize() {
        return mBoardSize;
    }

    public float getKomi() {
        return mKomi;
    }

    public int getHandicap() {
        return mHandicap;
    }

    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    /**
     * The side to move: the opposite of the current move's colour. Before any move it is black,
     * or white in a handicap game, whose handicap stones are black.
     */
    public synchronized byte getNextColor() {
        Move move = getCurrentMove();
        if (move != null) {
            return move.getStone().color == 1 ? (byte) -1 : (byte) 1;
        }
        return mHandicap > 0 ? (byte) -1 : (byte) 1;
    }

    /**
     * The colour of the current (last played) move, so a chain of this colour in atari can be
     * captured by the side to move.
     */
    public synchronized byte getCurrentColor() {
        // Negating works because colours are 1 and -1: a next colour of -1 gives 1.
        return (byte) -getNextColor();
    }

    public synchronized byte getColor(Intersection p) {
        // Off-board points, pass and resign included, read as 0, the same as an empty point.
        return isOnBoard(p) && mStones[p.x][p.y] != null ? mStones[p.x][p.y].color : 0;
    }

    public synchronized boolean occupied(Intersection p) {
        return isOnBoard(p) && mStones[p.x][p.y] != null;
    }

    public synchronized Chain getChain(Intersection p) {
        // Also null for an empty point, since only stones get a chain in the map.
        return isOnBoard(p) ? mChainMap[p.x][p.y] : null;
    }

    public synchronized List<Chain> getChains() {
        // The list is replaced, never changed, when the board changes.
        return mChains;
    }

    /**
     * Whether the side to move may play at p: a pass always, otherwise an empty board point that
     * is neither the ko point nor suicide.
     */
    public synchronized boolean isLegal(Intersection p) {
        if (Go.isPass(p)) {
            return true;
        }
        if (!isOnBoard(p) || mStones[p.x][p.y] != null || p.equals(mKo)) {
            return false;
        }
        byte color = getNextColor();
        // Returns on the first neighbour that proves the new stone keeps a liberty or captures; if
        // no neighbour does, the move is suicide and false follows.
        for (int[] d : NEIGHBOURS) {
            int x = p.x + d[0];
            int y = p.y + d[1];
            if (!isOnBoard(x, y)) {
                continue;
            }
            Chain chain = mChainMap[x][y];
            if (chain == null) {
                // An empty neighbour is a liberty for the new stone at once.
                return true;
            }
            int liberties = chain.getLiberties().size();
            // Joining an own chain that keeps another liberty, or taking an enemy chain's last one.
            if ((chain.getColor() == color) == (liberties > 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays a stone of its own colour, removes the enemy chains left without liberties and adds
     * them to captured. Moves are not refused, so recorded games replay as written; a move that
     * leaves its own chain without liberties keeps it on the board.
     */
    public synchronized void addStone(Stone stone, Collection<Chain> captured) {
        Intersection p = stone.intersection;
        // Pass and resign have negative coordinates, so both are only added to the history and the
        // board is not touched.
        if (!isOnBoard(p)) {
            addPassStone(stone);
            return;
        }
        // The Move keeps mKo before it is overwritten below, so undo can restore it.
        Move move = new Move(stone, mKo);
        // The stone is placed before the neighbouring chains are collected, so it has already
        // taken their liberty at p.
        mStones[p.x][p.y] = stone;
        int count = 0;
        Intersection lastCaptured = null;
        for (int[] d : NEIGHBOURS) {
            int x = p.x + d[0];
            int y = p.y + d[1];
            // A captured chain's stones are cleared at once, so a chain touching p on two sides is
            // found empty at its second neighbour and is counted only once.
            if (isOnBoard(x, y) && mStones[x][y] != null && mStones[x][y].color != stone.color) {
                Chain chain = collect(x, y, null);
                if (chain.getLiberties().isEmpty()) {
                    for (Stone s : chain.getStones()) {
                        mStones[s.intersection.x][s.intersection.y] = null;
                        // Only the last removed point is kept; it matters only when exactly one
                        // stone was captured.
                        lastCaptured = s.intersection;
                    }
                    count += chain.size();
                    move.getCaptured().add(chain);
                }
            }
        }
        if (stone.color == 1) {
            mBlacksCaptures += count;
        } else {
            mWhitesCaptures += count;
        }
        // captured receives the same chain objects that the Move keeps.
        captured.addAll(move.getCaptured());
        // Rebuilt after the removals, so the new stone's chain counts the freed points as
        // liberties.
        rebuildChains();
        Chain own = mChainMap[p.x][p.y];
        // A single stone that took a single stone and now has that point as its only liberty.
        mKo = count == 1 && own.size() == 1 && own.getLiberties().size() == 1 ? lastCaptured : null;
        mHistory.add(move);
    }

    public synchronized void addPassStone(Stone stone) {
        // A pass ends any ko, and the Move still keeps the old point for undo.
        mHistory.add(new Move(stone, mKo));
        mKo = null;
    }

    /** A setup stone: no capture, no history and no change of turn. */
    public synchronized void forceAddStone(Stone stone) {
        if (isOnBoard(stone.intersection)) {
            mStones[stone.intersection.x][stone.intersection.y] = stone;
            // Setup changes the position, so the earlier ko point no longer applies.
            mKo = null;
            rebuildChains();
        }
    }

    /** Empties the stone's point, whatever its colour. */
    public synchronized void forceRemoveStone(Stone stone) {
        if (isOnBoard(stone.intersection)) {
            mStones[stone.intersection.x][stone.intersection.y] = null;
            mKo = null;
            rebuildChains();
        }
    }

    /**
     * Takes back the current move: its stone is lifted and the chains it captured are put back.
     * Returns null when no move was played.
     */
    public synchronized Move undo() {
        if (mHistory.isEmpty()) {
            return null;
        }
        // Only the newest move is taken back, so the points of the stones it captured are still
        // empty.
        Move move = mHistory.remove(mHistory.size() - 1);
        Stone stone = move.getStone();
        // Passes and resigns leave the board as it is; only the ko point is restored for them.
        if (!move.isPassMove() && isOnBoard(stone.intersection)) {
            mStones[stone.intersection.x][stone.intersection.y] = null;
            int count = 0;
            for (Chain chain : move.getCaptured()) {
                for (Stone s : chain.getStones()) {
                    // The very Stone objects removed in addStone go back, with their fields
                    // unchanged.
                    mStones[s.intersection.x][s.intersection.y] = s;
                }
                count += chain.size();
            }
            if (stone.color == 1) {
                mBlacksCaptures -= count;
            } else {
                mWhitesCaptures -= count;
            }
            rebuildChains();
        }
        // Restored for every kind of move, passes included.
        mKo = move.mKoBefore;
        return move;
    }

    public synchronized Move getCurrentMove() {
        return mHistory.isEmpty() ? null : mHistory.get(mHistory.size() - 1);
    }

    public synchronized List<Move> getHistory() {
        // A copy, so callers cannot change the history.
        return new ArrayList<>(mHistory);
    }

    /** Stones captured by black. */
    public synchronized int getBlacksCaptures() {
        return mBlacksCaptures;
    }

    /** Stones captured by white. */
    public synchronized int getWhitesCaptures() {
        return mWhitesCaptures;
    }

    /** True when no move has been played. */
    public synchronized boolean isEmpty() {
        return mHistory.isEmpty();
    }

    public synchronized void reset() {
        // A new array drops every stone, setup stones included.
        mStones = new Stone[mBoardSize][mBoardSize];
        mHistory.clear();
        mKo = null;
        mBlacksCaptures = 0;
        mWhitesCaptures = 0;
        rebuildChains();
    }

    private boolean isOnBoard(Intersection p) {
        // A null point counts as off the board.
        return p != null && isOnBoard(p.x, p.y);
    }

    private boolean isOnBoard(int x, int y) {
        return x >= 0 && y >= 0 && x < mBoardSize && y < mBoardSize;
    }

    /** Flood-fills the chain at (x, y), marking its points in map when one is given. */
    private Chain collect(int x, int y, Chain[][] map) {
        // Precondition: (x, y) holds a stone.
        byte color = mStones[x][y].color;
        Chain chain = new Chain(color);
        // Only stones that are pushed get marked, so each stone enters the chain once.
        boolean[][] seen = new boolean[mBoardSize][mBoardSize];
        ArrayList<int[]> todo = new ArrayList<>();
        todo.add(new int[]{x, y});
        seen[x][y] = true;
        while (!todo.isEmpty()) {
            // Taking from the end makes the list a stack, a depth-first order; the resulting chain
            // is the same whatever the order.
            int[] q = todo.remove(todo.size() - 1);
            Stone stone = mStones[q[0]][q[1]];
            chain.addStone(stone);
            if (map != null) {
                map[q[0]][q[1]] = chain;
            }
            for (int[] d : NEIGHBOURS) {
                int nx = q[0] + d[0];
                int ny = q[1] + d[1];
                if (!isOnBoard(nx, ny) || seen[nx][ny]) {
                    continue;
                }
                Stone next = mStones[nx][ny];
                if (next == null) {
                    // Empty points are never marked seen, so a liberty shared by two stones is met
                    // twice, and the HashSet keeps one copy because Intersection compares by
                    // value.
                    chain.addLiberty(new Intersection(nx, ny));
                } else if (next.color == color) {
                    seen[nx][ny] = true;
                    todo.add(new int[]{nx, ny});
                }
            }
        }
        return chain;
    }

    private void rebuildChains() {
        Chain[][] map = new Chain[mBoardSize][mBoardSize];
        List<Chain> chains = new ArrayList<>();
        for (int x = 0; x < mBoardSize; x++) {
            for (int y = 0; y < mBoardSize; y++) {
                // A point already in the map belongs to a chain collected earlier in the scan, so
                // each chain is collected once, from its first point in column order.
                if (mStones[x][y] != null && map[x][y] == null) {
                    chains.add(collect(x, y, map));
                }
            }
        }
        // Assigned only once the new objects are complete, so references returned earlier still
        // point to the old ones.
        mChainMap = map;
        mChains = chains;
    }
}
