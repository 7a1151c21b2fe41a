/* Stand-in for the engine SDK; the engine is the host program that loads this module and no registry serves it. */
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;

public class UZUtility {

    /** "#rgb", "#rrggbb" or a colour name as an ARGB int. */
    public static int parseCssColor(String css) {
        String color = css.trim();
        if (color.length() == 4 && color.charAt(0) == '#') {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                    + color.charAt(3) + color.charAt(3);
        }
        return Color.parseColor(color);
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
