/* Stand-in for the engine SDK; the engine is the host program that loads this module and no registry serves it. */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The Activity that hosts the page. */
    public Context context() {
        return webView.getContext();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) context()).startActivityForResult(intent, requestCode);
    }

    /** The engine forwards here the results of the screens that the module started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
