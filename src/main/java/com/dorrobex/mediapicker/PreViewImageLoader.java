/*
 * Feeds images to the zoom preview gallery by handing each path to the global ImageLoader and
 * signalling the gallery's target when loading ends. Still and GIF requests take the same route.
 * Success and failure both call onResourceReady, so the gallery stops waiting either way.
 * clearMemory empties the loader's memory cache, and onStop does nothing.
 */
package com.dorrobex.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

/**
 * Adapts the preview library to the global ImageLoader. The cookies and token are held here and
 * AuthImageDownloader sends them with each request of the preview.
 */
public class PreViewImageLoader implements IZoomMediaLoader {
    /**
     * Set once in the constructor; no method of this class reads either value.
     */
    public String mCookies;
    public String mYhtAccessToken;


    public PreViewImageLoader(String cookies, String yhtAccessToken) {
        this.mCookies = cookies;
        this.mYhtAccessToken = yhtAccessToken;
    }

    @Override
    public void onStop(Fragment fragment) {

    }

    @Override
    public void displayImage(Fragment fragment, String path, ImageView imageView, final MySimpleTarget simpleTarget) {
        // Start and cancel are ignored, so a cancelled load never calls onResourceReady.
        ImageLoader.getInstance().displayImage(path, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Failure reports ready as well, so the gallery leaves its loading state even when
                // the image could not be fetched.
                simpleTarget.onResourceReady();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                simpleTarget.onResourceReady();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public void displayGifImage(Fragment fragment, String path, ImageView imageView, final MySimpleTarget simpleTarget) {
        // Handled exactly like displayImage: the GIF path goes through the same bitmap loader and
        // listener.
        ImageLoader.getInstance().displayImage(path, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                simpleTarget.onResourceReady();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                simpleTarget.onResourceReady();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public void clearMemory(Context c) {
        // Clears the whole process-wide memory cache, which holds more than the preview's images.
        ImageLoader.getInstance().clearMemoryCache();
    }


}
