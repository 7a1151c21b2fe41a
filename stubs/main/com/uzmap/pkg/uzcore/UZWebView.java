/* Stand-in for the engine SDK; the engine is the host program that loads this module and no registry serves it. */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

/** The page's web view, made over the Activity that hosts it. */
public class UZWebView extends WebView {

    public UZWebView(Activity activity) {
        super(activity);
    }
}
