/*
 * Stand-in for the hybrid-app engine's module base class (the engine is a host program that no
 * registry serves): the members the project's modules call, working against the host window.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public abstract class UZModule {

    private final UZWebView mWebView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UZModule(UZWebView webView) {
        mWebView = webView;
        webView.addModule(this);
    }

    public final Context context() {
        return mWebView.getContext();
    }

    public final Activity activity() {
        return mWebView.getActivity();
    }

    public final void startActivity(Intent intent) {
        activity().startActivity(intent);
    }

    /** The result comes back through the web view to {@link #onActivityResult}. */
    public final void startActivityForResult(Intent intent, int requestCode) {
        activity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }

    public final void dispatchClean() {
        onClean();
    }

    public final boolean runOnUiThread(Runnable action) {
        return mHandler.post(action);
    }

    /** Puts the view over the page; the stand-in has one frame, so fixedOn and fixed change nothing. */
    public final void insertViewToCurWindow(View view, ViewGroup.LayoutParams params, String fixedOn, boolean fixed) {
        ViewGroup content = activity().findViewById(android.R.id.content);
        content.addView(view, params);
    }

    public final void removeViewFromCurWindow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /** Maps the page's fs:// scheme to a folder in the app's files. */
    public final String makeRealPath(String path) {
        if (path == null || !path.startsWith("fs://")) {
            return path;
        }
        File root = new File(context().getFilesDir(), "fs");
        root.mkdirs();
        return root.getAbsolutePath() + File.separator + path.substring("fs://".length());
    }
}
