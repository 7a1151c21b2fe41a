/* Stand-in for the image preview library (com.previewlibrary), which no registry serves. */
package com.previewlibrary;

/** One image of the preview. */
public interface PreviewItem {
    String getUrl();
}
