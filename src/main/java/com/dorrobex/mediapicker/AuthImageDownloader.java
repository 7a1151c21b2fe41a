package com.dorrobex.mediapicker;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.previewlibrary.ZoomMediaLoader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ImageLoader's downloader: each HTTP request carries the cookies and the token of the
 * PreViewImageLoader that the latest previewImage call installed, each only when not empty.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // With another loader installed, or none (null fails instanceof), requests go out with no
        // extra headers.
        if (ZoomMediaLoader.getInstance().getLoader() instanceof PreViewImageLoader) {
            PreViewImageLoader loader = (PreViewImageLoader) ZoomMediaLoader.getInstance().getLoader();
            // Null or empty values are not sent, so no empty Cookie or token header appears.
            if (!TextUtils.isEmpty(loader.mCookies)) {
                connection.setRequestProperty("Cookie", loader.mCookies);
            }
            if (!TextUtils.isEmpty(loader.mYhtAccessToken)) {
                connection.setRequestProperty("yht_access_token", loader.mYhtAccessToken);
            }
        }
        return connection;
    }
}
