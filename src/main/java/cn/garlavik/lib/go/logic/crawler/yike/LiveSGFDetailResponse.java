/*
 * Outer JSON envelope of a game detail request: a status code, a message and a result holding the
 * game and its branches. The content parser reads only the result, so status and message are
 * ignored there.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailResponse implements Serializable {

    private static final long serialVersionUID = 42L;

    private int Status;
    private LiveSGFDetailResult Result;
    private String Message;

    public void setStatus(int status) {
        Status = status;
    }

    public int getStatus() {
        return Status;
    }

    public void setResult(LiveSGFDetailResult result) {
        Result = result;
    }

    public LiveSGFDetailResult getResult() {
        return Result;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getMessage() {
        return Message;
    }

}
