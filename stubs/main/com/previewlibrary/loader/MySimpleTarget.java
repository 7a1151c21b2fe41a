/* Stand-in for the image preview library (com.previewlibrary), which no registry serves. */
package com.previewlibrary.loader;

/** Told when a page's picture is ready, or has failed, so the page stops showing its progress. */
public interface MySimpleTarget {
    void onResourceReady();
}
