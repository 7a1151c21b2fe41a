package com.dorrobex.mediapicker;

import com.previewlibrary.PreviewItem;

/** One image of previewImage, as GPreviewBuilder.setData takes it. */
public class PreviewImageInfo implements PreviewItem {
    private final String url;

    /**
     * The url goes to the preview exactly as given.
     */
    public PreviewImageInfo(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
