/*
 * Stands in for a person as a GTP client. The game thread and the UI thread meet in synchronized
 * methods over mGenMoveColor, mMove and mSession, with wait and notifyAll on this object. A
 * genmove registers the colour it expects and then sleeps, a matching play fills mMove and wakes
 * it, and disconnect raises mSession so that any sleeper gives up.
 */
package cn.garlavik.lib.go.gtp;

import android.util.Pair;

import java.util.List;

/**
 * The player's side of a GtpGame. It keeps no board: "genmove c" blocks until the UI sends
 * "play c v" for the same colour through playMove, then answers "= v". A play with no genmove of
 * its colour pending (such as the opponent's move relayed by GtpGame) and every other command
 * just answer "= ". disconnect() wakes a waiting genmove with the answer "= ".
 */
public class GtpHuman extends GtpClient {

    private String mGenMoveColor;
    private String mMove;
    /**
     * Counts disconnects, so a genmove waiting from before one ends even if the client has been
     * connected again since.
     */
    private int mSession;

    @Override
    public String send(String cmd) {
        List<String> params = GtpCommand.PLAY.decompose(cmd);
        // Only a two-word genmove such as "genmove b" waits. A bare "genmove", or one with extra
        // words, is answered "= " at once.
        boolean genMove = GtpCommand.GEN_MOVE.belongsTo(cmd) && params.size() == 2;
        // The genmove is registered before the listener hears of it, so a move that the listener
        // hands in at once is not lost.
        int session = genMove ? expectMove(params.get(1)) : 0;
        // A play that answers this client's own pending genmove is that genmove's reply, so the
        // listener hears it only as the genmove's completion: the move reaches a game record once,
        // when GtpGame relays it to the other client.
        if (!genMove && GtpCommand.PLAY.belongsTo(cmd) && params.size() == 3
                && answerGenMove(params.get(1), params.get(2))) {
            return "= ";
        }
        if (mCommandListener != null) {
            mCommandListener.onCommandStart(this, cmd);
        }
        mLastCommand = cmd;
        notifyLogUpdated(new Pair<>(cmd, 1));
        String ret = "= ";
        if (genMove) {
            // Blocks until a move arrives, a disconnect happens or the thread is interrupted. The
            // session number taken at registration is what lets a later disconnect end this wait.
            ret = waitForMove(session);
        }
        notifyLogUpdated(new Pair<>(ret, 2));
        if (mCommandListener != null) {
            mCommandListener.onCommandComplete(this, cmd, ret);
        }
        return ret;
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            // The counter is raised under the same lock the waiters use, and then notifyAll wakes
            // every waiter so that each one sees its session is over.
            mSession++;
            notifyAll();
        }
        super.disconnect();
    }

    private synchronized int expectMove(String color) {
        mGenMoveColor = color;
        // Clearing mMove drops any vertex left over from an earlier genmove, so only a play sent
        // after this registration can answer it.
        mMove = null;
        return mSession;
    }

    private synchronized String waitForMove(int session) {
        while (mMove == null && session == mSession && !mIsDisconnect) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        mGenMoveColor = null;
        // For example, a play of "b Q16" gives "= Q16", and with no move the answer is "= ".
        // Clearing mGenMoveColor makes later plays of this colour ordinary commands again.
        return mMove == null ? "= " : "= " + mMove;
    }

    private synchronized boolean answerGenMove(String color, String vertex) {
        // equalsIgnoreCase lets "B" answer a genmove for "b", and a null mGenMoveColor never
        // matches. The mMove == null test means only the first matching play answers, and any
        // later one is handled as an ordinary command.
        if (mMove == null && color.equalsIgnoreCase(mGenMoveColor)) {
            mMove = vertex;
            notifyAll();
            return true;
        }
        return false;
    }
}
