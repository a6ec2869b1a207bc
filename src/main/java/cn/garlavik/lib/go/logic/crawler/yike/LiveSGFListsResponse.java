/*
 * Outer JSON envelope of one page of the game list, with a status code, a message and a result;
 * the list parser reads only the result, so status and message are ignored there.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;

/**
 * 对弈列表响应
 */
public class LiveSGFListsResponse implements Serializable {

    private static final long serialVersionUID = 42L;

    private int Status;
    private LiveSGFListsResult Result;
    private String Message;

    public void setStatus(int status) {
        Status = status;
    }

    public int getStatus() {
        return Status;
    }

    public void setResult(LiveSGFListsResult result) {
        Result = result;
    }

    public LiveSGFListsResult getResult() {
        return Result;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getMessage() {
        return Message;
    }

}
