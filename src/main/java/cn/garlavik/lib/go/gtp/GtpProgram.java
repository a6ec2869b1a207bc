/*
 * Drives an engine process over its stdin and stdout. send writes one command line, queues a Reply
 * and blocks on the Reply's latch until the stdout reader thread completes it. Two daemon threads
 * per process read stdout and stderr, and the stdout thread assembles responses while passing
 * everything else to parseMessage. mReplies is the lock for the process, the writer and the queue,
 * and every reader checks that its process is still the current one before it touches replies.
 * connect replaces any running process, and stopProcess releases all waiting senders with an empty
 * answer.
 */
package cn.garlavik.lib.go.gtp;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

/**
 * A GTP engine run as a child process. Responses are matched to commands in the order the commands
 * were written. Every other output line, such as analysis "info" lines and all of the engine's
 * stderr, goes to parseMessage.
 */
public abstract class GtpProgram extends GtpClient {

    protected OnSuspendListener mOnSuspendListener;

    /**
     * Set by subclasses when the engine reports that its weights cannot be used.
     */
    protected volatile boolean mIsLoadFailed;

    /**
     * Guards mProcess and mWriter, and holds the commands still waiting for a response.
     */
    private final Queue<Reply> mReplies = new LinkedList<>();
    private Process mProcess;
    private Writer mWriter;

    public abstract File getExecutableFile();

    /**
     * Starts the executable with the options as its arguments, in the executable's directory. The
     * engine counts as connected once it answers "name"; an engine that exits first, like Leela
     * Zero with unreadable weights, gives a non-zero result after its stderr has been parsed.
     */
    @Override
    public ConnectResult connect(String... options) {
        // Any earlier process is stopped first, which also releases the commands still waiting on
        // it.
        stopProcess();
        // Cleared for each attempt, so a failure reported by an earlier engine does not carry over
        // to this one.
        mIsLoadFailed = false;
        File executable = getExecutableFile();
        List<String> command = new ArrayList<>();
        command.add(executable.getAbsolutePath());
        command.addAll(Arrays.asList(options));
        Process process;
        try {
            // Running in the executable's directory lets the engine resolve relative file paths
            // against that directory.
            process = new ProcessBuilder(command).directory(executable.getParentFile()).start();
        } catch (IOException e) {
            e.printStackTrace();
            return new ConnectResult(2, e.toString());
        }
        // Set under the lock so that exchange and the reader threads see the new process and the
        // new writer together.
        synchronized (mReplies) {
            mProcess = process;
            mWriter = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }
        // Both readers start before the first command, so the engine's output pipes are drained
        // from the start and stderr reaches parseMessage from its first line.
        Thread errorReader = read(process, process.getErrorStream(), false);
        read(process, process.getInputStream(), true);
        // The name check goes through exchange rather than send, so it fires no listener or log
        // callbacks.
        if (!success(exchange(GtpCommand.NAME.build()))) {
            try {
                // Waiting up to one second lets the stderr thread hand the engine's last error
                // lines to parseMessage, where a subclass can set mIsLoadFailed, before the
                // process is destroyed.
                errorReader.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopProcess();
            return new ConnectResult(3, executable.getName() + " did not answer");
        }
        return super.connect(options);
    }

    /**
     * Same contract as the base send, with the engine's raw response, e.g. "= D4\n\n". Analysis
     * commands return at their first line ("=\n") while their output keeps streaming to
     * parseMessage until the next command. Without a running engine the response is "".
     */
    @Override
    public String send(String cmd) {
        if (mCommandListener != null) {
            mCommandListener.onCommandStart(this, cmd);
        }
        mLastCommand = cmd;
        notifyLogUpdated(new Pair<>(cmd, 1));
        String ret = exchange(cmd);
        notifyLogUpdated(new Pair<>(ret, 2));
        if (mCommandListener != null) {
            mCommandListener.onCommandComplete(this, cmd, ret);
        }
        return ret;
    }

    @Override
    public void disconnect() {
        // The process is stopped before the base disconnect, which releases any sender blocked in
        // exchange.
        stopProcess();
        super.disconnect();
    }

    private String exchange(String cmd) {
        // A command whose first word ends with "analyze", such as "lz-analyze 50", is marked as
        // streaming.
        Reply reply = new Reply(cmd.trim().split("\\s+")[0].endsWith("analyze"));
        synchronized (mReplies) {
            // mWriter is null before connect and after stopProcess, so in that case the command is
            // dropped with an empty answer and nothing is queued.
            if (mWriter == null) {
                return "";
            }
            try {
                // Writing and queueing happen under one lock, so the queue order always matches
                // the order in which the lines reached the engine, and that is what lets responses
                // be matched first in, first out.
                mWriter.write(cmd + "\n");
                mWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            mReplies.add(reply);
        }
        try {
            // The wait happens outside the lock so the reader thread can complete it. If
            // stopProcess runs or the engine exits, the latch is counted down while mText is still
            // "".
            reply.mDone.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early: the interrupt flag is restored and the text so
            // far, normally "", is returned.
            Thread.currentThread().interrupt();
        }
        return reply.mText;
    }

    private Thread read(final Process process, final InputStream in, final boolean responses) {
        Thread thread = new Thread("GtpProgram") {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Holds the response being collected, and is null between responses.
                    StringBuilder response = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!responses) {
                            parseMessage(line);
                        } else if (response != null) {
                            // A response ends with an empty line.
                            response.append(line).append('\n');
                            if (line.trim().isEmpty()) {
                                complete(process, response.toString());
                                response = null;
                            }
                        } else if (line.startsWith("=") || line.startsWith("?")) {
                            // A line starting with = or ? opens a response. For a streaming reply
                            // only this first line is returned, and the analysis lines after it go
                            // to parseMessage.
                            response = new StringBuilder(line).append('\n');
                            if (streams(process)) {
                                complete(process, response.toString());
                                response = null;
                            }
                        } else if (!line.trim().isEmpty()) {
                            // Blank lines between responses are dropped, and any other line
                            // outside a response is an engine message.
                            parseMessage(line);
                        }
                    }
                } catch (IOException e) {
                    // The stream was closed by disconnect.
                }
                if (responses) {
                    // The engine has exited: nothing answers the commands still waiting.
                    synchronized (mReplies) {
                        // The reader of a process that has already been replaced must not release
                        // the replies queued for the new process.
                        if (mProcess == process) {
                            releaseReplies();
                        }
                    }
                }
            }
        };
        // As daemon threads, these readers do not keep the JVM alive if the engine's streams never
        // close.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private boolean streams(Process process) {
        synchronized (mReplies) {
            // Only the oldest queued reply matters, since responses arrive in command order. For a
            // process that has been replaced this is always false.
            return mProcess == process && !mReplies.isEmpty() && mReplies.peek().mStreams;
        }
    }

    private void complete(Process process, String text) {
        Reply reply;
        synchronized (mReplies) {
            // A response from a process that has been replaced is discarded rather than handed to
            // a newer command.
            reply = mProcess == process ? mReplies.poll() : null;
        }
        if (reply != null) {
            // The text is set before countDown, and the latch makes that write visible to the
            // waiting sender.
            reply.mText = text;
            reply.mDone.countDown();
        }
    }

    private void releaseReplies() {
        // Called with mReplies held. Each released sender wakes with its mText still empty.
        for (Reply reply : mReplies) {
            reply.mDone.countDown();
        }
        mReplies.clear();
    }

    private void stopProcess() {
        Process process;
        synchronized (mReplies) {
            process = mProcess;
            mProcess = null;
            mWriter = null;
            // Releasing here wakes every blocked sender before the process is destroyed.
            releaseReplies();
        }
        if (process != null) {
            // destroy runs outside the lock. Once the process ends, its reader threads reach end
            // of stream or an IOException and exit.
            process.destroy();
        }
    }

    private static class Reply {

        /**
         * Analysis commands are answered at their first line; the lines after it are messages.
         */
        final boolean mStreams;
        final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Stays "" unless a matching response arrives.
         */
        String mText = "";

        Reply(boolean streams) {
            mStreams = streams;
        }
    }
}
