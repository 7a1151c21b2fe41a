/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector;

import android.content.Intent;

import java.util.List;

import os.arvin.selector.data.Media;
import os.arvin.selector.engines.ImageEngine;
import os.arvin.selector.uis.SelectorActivity;

public class SelectorHelper {
    private static ImageEngine imageEngine;

    /** The engine that the selector screen loads every picture with. */
    public static void init(ImageEngine engine) {
        imageEngine = engine;
    }

    public static ImageEngine getImageEngine() {
        return imageEngine;
    }

    /** The chosen items of a selector result, in the order they were tapped; null without one. */
    public static List<Media> getMediaDataFromIntent(Intent data) {
        return data == null ? null : data.getParcelableArrayListExtra(SelectorActivity.KEY_MEDIA, Media.class);
    }

    public static boolean getMediaIsOriginalImage(Intent data) {
        return data != null && data.getBooleanExtra(SelectorActivity.KEY_ORIGINAL, false);
    }
}
