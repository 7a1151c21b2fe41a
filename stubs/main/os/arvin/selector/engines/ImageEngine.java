/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector.engines;

import android.net.Uri;
import android.widget.ImageView;

/** Loads the picture of one item into the selector's ImageView. */
public interface ImageEngine {
    void loadImage(ImageView imageView, Uri uri);
}
