/*
 * Stand-in for the hybrid-app engine's web view (the engine is a host program that no registry
 * serves). It only binds modules to the Activity that plays the page's window, and routes the
 * results of activities that a module started back to that module.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.util.ArrayList;
import java.util.List;

public class UZWebView {

    private final Activity mWindow;
    private final List<UZModule> mModules = new ArrayList<>();

    public UZWebView(Activity window) {
        mWindow = window;
    }

    public Context getContext() {
        return mWindow;
    }

    public Activity getActivity() {
        return mWindow;
    }

    public void addModule(UZModule module) {
        mModules.add(module);
    }

    /** The host window calls this from its onActivityResult, as the engine does. */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (UZModule module : mModules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Closing the page cleans every module bound to it. */
    public void destroy() {
        for (UZModule module : mModules) {
            module.dispatchClean();
        }
        mModules.clear();
    }
}
