/*
 * Stand-in for the hybrid-app engine's call context (the engine is a host program that no
 * registry serves): the JSON arguments of one JS call, and the callbacks the module sends back,
 * recorded in order so the host can show them.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UZModuleContext {

    private final UZWebView mWebView;
    private final JSONObject mArgs;
    private final List<String> mCallbacks = new ArrayList<>();

    public UZModuleContext(UZWebView webView, JSONObject args) {
        mWebView = webView;
        mArgs = args;
    }

    public Context getContext() {
        return mWebView.getContext();
    }

    public String optString(String name) {
        return mArgs.optString(name);
    }

    public String optString(String name, String fallback) {
        return mArgs.optString(name, fallback);
    }

    public int optInt(String name) {
        return mArgs.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return mArgs.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return mArgs.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mArgs.optBoolean(name, fallback);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        mCallbacks.add("success " + ret);
    }

    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
        mCallbacks.add("error " + ret + " " + err);
    }

    /** Every callback so far, as "success {json}" or "error {ret} {err}". */
    public List<String> getCallbacks() {
        return mCallbacks;
    }
}
