/* Stand-in for the image preview library (com.previewlibrary), which no registry serves. */
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Opens the preview screen over the given images. */
public class GPreviewBuilder {
    /** How the screen marks the current image; Dot is a dot per image. */
    public enum IndicatorType {
        Dot
    }

    private final Activity activity;
    private final Intent intent;

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, PreviewActivity.class);
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public GPreviewBuilder setData(List<? extends PreviewItem> items) {
        ArrayList<String> urls = new ArrayList<>();
        for (PreviewItem item : items) {
            urls.add(item.getUrl());
        }
        intent.putStringArrayListExtra(PreviewActivity.KEY_URLS, urls);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(PreviewActivity.KEY_INDEX, index);
        return this;
    }

    /** With a single fling, one tap on the picture closes the screen. */
    public GPreviewBuilder setSingleFling(boolean singleFling) {
        intent.putExtra(PreviewActivity.KEY_SINGLE_FLING, singleFling);
        return this;
    }

    /** The screen has no drag-to-close gesture, as setDrag(false) asks. */
    public GPreviewBuilder setDrag(boolean drag) {
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        return this;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
