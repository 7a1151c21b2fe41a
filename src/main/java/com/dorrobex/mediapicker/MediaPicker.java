/*
 * Exposes image picking, video picking and image preview to the hybrid web view as a module whose
 * jsmethod_ entry points are called from script. chooseImage and chooseVideo start the album
 * selector activity, the custom camera activity or the system video recorder. They go straight to
 * it when exactly one source type is given and show an action sheet otherwise. onActivityResult
 * then reads the result by request code and answers the saved uzContext with paths, sizes and, on
 * request, thumbnails or video metadata. imagePath and videoPath carry the planned capture file
 * from the launch to the result, so starting another capture replaces the pending path.
 * previewImage opens a zoomable gallery whose images come through the global image loader set up
 * in the constructor.
 */
package com.dorrobex.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.dorrobex.CameraActivity;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.skyline.widget.dialog.ActionDialog;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import os.arvin.selector.SelectorHelper;
import os.arvin.selector.data.Media;
import os.arvin.selector.data.MediaType;
import os.arvin.selector.data.SelectorParams;
import os.arvin.selector.engines.ImageEngine;
import os.arvin.selector.uis.SelectorActivity;

public class MediaPicker extends UZModule {
    /**
     * Shared by the album selector and the custom camera, so onActivityResult tells the two apart
     * only by whether imagePath is set.
     */
    public static final int REQUEST_CODE_IMAGE_CUSTOM = 3;
    private String TYPE_VIDEO = "video";
    private String TYPE_IMAGE = "image";
    private Bitmap bitmap;
    /**
     * Request code of the system camera capture in takePhoto; its result goes through the same
     * branch as the custom code.
     */
    private int REQUEST_CODE_IMAGE = 0x01;
    private int REQUEST_CODE_VIDEO = 0x02;
    /**
     * Request code of the system video recorder; its output file is read from videoPath, not from
     * the result intent.
     */
    private int REQUEST_CODE_VIDEO_SHOOT = 10000;
    /**
     * Target file of the pending photo. takePhoto sets it, and it is cleared after its result is
     * sent or the capture is cancelled. While it is non-null, any image result is answered with
     * this file.
     */
    private File imagePath = null;
    /**
     * Set by each shootVideo call and never cleared; read when the recorder returns.
     */
    private File videoPath = null;
    /**
     * Context of the latest chooseImage or chooseVideo call, which all activity results answer. A
     * second call made before the first returns takes over the callback.
     */
    private UZModuleContext uzContext;
    ImageEngine imageEngine;

    /**
     * Gives the selector library a Glide-based loader for its thumbnails; Glide is bound to the
     * application context rather than to one activity.
     */
    private void initImageEngine() {
        imageEngine = new ImageEngine() {
            @Override
            public void loadImage(ImageView imageView, Uri uri) {
                Glide.with(context().getApplicationContext())
                        .load(uri).into(imageView);
            }
        };
        // Has to run before any SelectorActivity starts, which is why the constructor calls it.
        SelectorHelper.init(imageEngine);
    }

    /**
     * Both loaders are set up once per module instance, before any script method can run on it.
     */
    public MediaPicker(UZWebView webView) {
        super(webView);
        initImageEngine();
        initImageLoader();
    }

    /**
     * Configures the process-wide ImageLoader singleton used by the preview gallery. Decoded
     * images are held in a weak-reference memory cache at most 480 by 800, and LIFO order loads
     * the most recently requested image first. Every download goes through AuthImageDownloader.
     */
    public void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context())
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSizePercentage(13)
                .memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new AuthImageDownloader(context()))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Passes the output path as a plain string under EXTRA_OUTPUT, not as a content Uri, together
     * with the watermark settings. The photo is expected at outputFile when the activity returns
     * RESULT_OK.
     */
    public void openCamera(CameraActivity.WaterMarkInfo watermarkInfo, File outputFile) {
        Intent intent = new Intent(context(), CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile.getAbsolutePath());
        intent.putExtra("waterMark", watermarkInfo);
        this.startActivityForResult(intent, REQUEST_CODE_IMAGE_CUSTOM);
    }

    /**
     * Script parameters: count (default 9) limits album picks, sourceType chooses album or camera,
     * and watermark styles camera photos. A sourceType of exactly one entry skips the action
     * sheet, while a missing array or any other length shows it. A single entry other than album
     * or camera matches no case, so nothing opens and no callback is sent.
     */
    public void jsmethod_chooseImage(UZModuleContext uzContext) {
        this.uzContext = uzContext;
        int selectImageSize = uzContext.optInt("count", 9);
        JSONArray sourceTypes = uzContext.optJSONArray("sourceType");
        JSONObject watermarkJsonObject = uzContext.optJSONObject("watermark");
        // Built even without a watermark object so the camera always gets one; its fields then
        // keep their defaults.
        CameraActivity.WaterMarkInfo waterMark = new CameraActivity.WaterMarkInfo();
        if (watermarkJsonObject != null) {
            waterMark.text = watermarkJsonObject.optString("text");
            // Colour defaults to white given as CSS text, which the host utility parses; alpha
            // defaults to 0.5 below.
            waterMark.color = UZUtility.parseCssColor(watermarkJsonObject.optString("color", "#fff"));
            waterMark.position = watermarkJsonObject.optInt("position");
            waterMark.font = watermarkJsonObject.optInt("font");
            waterMark.alpha = (float) watermarkJsonObject.optDouble("alpha", 0.5);
        }
        if (sourceTypes != null && sourceTypes.length() == 1) {
            String source = sourceTypes.optString(0);
            switch (source) {
                case "album":
                    Intent intentI = new Intent(context(), SelectorActivity.class);
                    SelectorParams paramsI = new SelectorParams();
                    paramsI.mediaType = MediaType.IMAGE;
                    paramsI.chooseSize = selectImageSize;
                    intentI.putExtra(SelectorActivity.KEY_PARAMS, paramsI);
                    startActivityForResult(intentI, REQUEST_CODE_IMAGE_CUSTOM);
                    break;
                case "camera":
                    takePhoto(CameType.CUSTOM, waterMark);
                    break;
            }

        } else {
            // Take photo is listed first and album second, matching positions 0 and 1 in the
            // listener.
            ActionDialog actionSheet = new ActionDialog(context());
            actionSheet.setActions(new String[]{context().getResources().getString(R.string.media_picker_take_photo),
                    context().getResources().getString(R.string.media_picker_album)});
            actionSheet.setCancelVisible(true);
            actionSheet.setEventListener(new ActionDialog.OnEventListener() {
                @Override
                public void onActionItemClick(ActionDialog dialog, ActionDialog.ActionItem actionItem, int position) {
                    if (position == 1) {
                        Intent intent = new Intent(context(), SelectorActivity.class);
                        SelectorParams params = new SelectorParams();
                        params.mediaType = MediaType.IMAGE;
                        params.chooseSize = selectImageSize;
                        intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                        startActivityForResult(intent, REQUEST_CODE_IMAGE_CUSTOM);
                    }
                    if (position == 0) {
                        takePhoto(CameType.CUSTOM, waterMark);
                    }
                }

                // Cancelling the sheet sends no callback to script.
                @Override
                public void onCancelItemClick(ActionDialog actionDialog) {

                }
            });
            actionSheet.show();
        }
    }

    /**
     * SYSTEM uses the platform capture intent; CUSTOM uses the watermarking camera activity.
     */
    public enum CameType {
        SYSTEM,
        CUSTOM
    }

    /**
     * Names the photo after the current millisecond in the cache images folder and stores it in
     * imagePath before launching. The result intent is not read for the file, because
     * onActivityResult returns imagePath instead.
     */
    public void takePhoto(CameType cameType, CameraActivity.WaterMarkInfo waterMarkInfo) {
        String folder = context().getCacheDir().getAbsolutePath();
        String fileName = System.currentTimeMillis() + ".jpg";
        imagePath = new File(folder + "/MediaPicker/images/", fileName);
        if (!imagePath.getParentFile().exists()) {
            imagePath.getParentFile().mkdirs();
        }
        switch (cameType) {
            case SYSTEM:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("return-data", true);
                // The capture app writes from another process, so it gets a content Uri for the
                // file from the host utility rather than a raw cache path.
                Uri uri = UZUtility.getUriForFile(context(), imagePath);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, REQUEST_CODE_IMAGE);
                break;
            case CUSTOM:
                openCamera(waterMarkInfo, imagePath);
                break;
        }
    }

    /**
     * Does its work only when resultCode is RESULT_OK. The image, album-video and recorded-video
     * branches each answer uzContext with a success callback when their data can be read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_IMAGE_CUSTOM) {
                // Read even for a camera result; the list is used only when imagePath is null.
                List<Media> selectMediaList = SelectorHelper.getMediaDataFromIntent(data);
                boolean isOrigin = SelectorHelper.getMediaIsOriginalImage(data);

                Log.d("xDebug >>>", "isOriginalImage: " + isOrigin);
                JSONObject result = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // A pending camera photo takes precedence over an album selection
                if (imagePath != null) {
                    File file = imagePath;
                    Log.d("xDebug >>>", "file: " + file.getAbsolutePath());
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("fileName", file.getName());
                        jsonObject.put("filePath", file.getAbsolutePath());
                        // fileSize is File.length in bytes, which is 0 if the file does not exist.
                        jsonObject.put("fileSize", file.length());
                        // A thumbnail is made only when script set returnThumbnail and the file
                        // exists. When compressBmp returns null, JSONObject.put with a null value
                        // leaves thumbPath out.
                        if (uzContext.optBoolean("returnThumbnail")) {
                            if (file.exists()) {
                                String thumbFilePath = compressBmp(file.getAbsolutePath(), generateFilePath());
                                jsonObject.put("thumbPath", thumbFilePath);
                            }
                        }
                        jsonArray.put(jsonObject);
                        result.put("localIds", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent even if building the JSON failed, carrying whatever had been put so
                    // far.
                    uzContext.success(result, false);
                    // Cleared so that the next album result is not mistaken for this photo.
                    imagePath = null;
                } else {
                    try {
                        // An empty or missing selection sends no callback.
                        if (selectMediaList != null && selectMediaList.size() > 0) {
                            for (Media media : selectMediaList) {
                                // If resolving any one file throws, the exception stops the loop
                                // and the callback carries no localIds.
                                File file = new File(UriUtils.getPathForUri(context(), media.getUri()));
                                Log.d("xDebug >>>", "file: " + file.getAbsolutePath());
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("fileName", file.getName());
                                jsonObject.put("filePath", file.getAbsolutePath());
                                jsonObject.put("fileSize", file.length());
                                if (uzContext.optBoolean("returnThumbnail")) {
                                    if (file.exists()) {
                                        String thumbFilePath = compressBmp(file.getAbsolutePath(), generateFilePath());
                                        jsonObject.put("thumbPath", thumbFilePath);
                                    }
                                }
                                jsonArray.put(jsonObject);
                            }
                            result.put("localIds", jsonArray);
                            uzContext.success(result, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing file still produces one callback for the album result.
                        uzContext.success(result, false);
                    }
                }
            }
            // Only the first selected video is used; the selector was opened with chooseSize 1.
            if (requestCode == REQUEST_CODE_VIDEO) {
                List<Media> selectMediaList = SelectorHelper.getMediaDataFromIntent(data);
                SelectorHelper.getMediaIsOriginalImage(data);
                if (selectMediaList != null && selectMediaList.size() > 0) {
                    Media media = selectMediaList.get(0);
                    File file = new File(UriUtils.getPathForUri(context(), media.getUri()));

                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    JSONObject jsonObject = new JSONObject();
                    String path = file.getAbsolutePath();
                    try {
                        retr.setDataSource(path);
                        jsonObject.put("filePath", path);
                        String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // METADATA_KEY_DURATION is in milliseconds, so integer division gives
                        // whole seconds, truncated: 15900 ms becomes 15.
                        jsonObject.put("duration", Long.valueOf(duration) / 1000);
                        // Video results use the key size, whereas image results use fileSize.
                        jsonObject.put("size", file.length());
                        jsonObject.put("height", Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                        jsonObject.put("width", Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));

                        uzContext.success(jsonObject, false);
                        retr.release();
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            // shootVideo set videoPath before the recorder started and pointed the recorder at it
            // through EXTRA_OUTPUT.
            if (requestCode == REQUEST_CODE_VIDEO_SHOOT) {
                File file = videoPath;
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                JSONObject jsonObject = new JSONObject();
                String path = file.getAbsolutePath();
                try {
                    retr.setDataSource(path);
                    jsonObject.put("filePath", path);
                    String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    jsonObject.put("duration", Long.valueOf(duration) / 1000);
                    jsonObject.put("size", file.length());
                    jsonObject.put("height", Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    jsonObject.put("width", Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    uzContext.success(jsonObject, false);
                    retr.release();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_IMAGE_CUSTOM) {
            // A cancelled photo must not be returned by a later album selection
            imagePath = null;
        }
    }

    /**
     * The name is the current time in milliseconds and a random UUID, so each thumbnail, even of
     * the same millisecond in the album loop, gets a file of its own.
     */
    public String generateFilePath() {
        File file = new File(context().getCacheDir() + "/thumb/", System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
        // Creates the thumb folder on first use, so the FileOutputStream in compressBmp can open a
        // file inside it.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes a JPEG at quality 20 of the decoded image and returns its path. It returns null when
     * the source cannot be decoded or the target cannot be written.
     */
    public String compressBmp(String oldFilePath, String newFilePath) {
        // Decodes at full size with no sampling, so the whole image is in memory before it is
        // recompressed.
        Bitmap bitmap = BitmapFactory.decodeFile(oldFilePath);
        String newPath = null;
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(newFilePath);
                // Width and height stay unchanged; only the JPEG quality makes the file smaller.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                fos.close();
                newPath = newFilePath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newPath;
    }

    /**
     * maxDuration is in seconds, default 15, and reaches the recorder as EXTRA_DURATION_LIMIT;
     * album selection allows one video. Source handling follows chooseImage: one sourceType entry
     * goes straight to the album or the camera, otherwise an action sheet is shown.
     */
    public void jsmethod_chooseVideo(UZModuleContext uzContext) {
        this.uzContext = uzContext;
        int maxDuration = uzContext.optInt("maxDuration", 15);
        JSONArray sourceTypes = uzContext.optJSONArray("sourceType");
        if (sourceTypes != null && sourceTypes.length() == 1) {
            String source = sourceTypes.optString(0);
            switch (source) {
                case "album":
                    Intent intentV = new Intent(context(), SelectorActivity.class);
                    SelectorParams paramsV = new SelectorParams();
                    paramsV.mediaType = MediaType.VIDEO;
                    paramsV.chooseSize = 1;
                    intentV.putExtra(SelectorActivity.KEY_PARAMS, paramsV);
                    startActivityForResult(intentV, REQUEST_CODE_VIDEO);
                    break;
                case "camera":
                    shootVideo(maxDuration);
                    break;
            }

        } else {
            ActionDialog actionSheet = new ActionDialog(context());
            // Position 0 records a video and position 1 opens the album.
            actionSheet.setActions(new String[]{context().getResources().getString(R.string.media_picker_take_video),
                    context().getResources().getString(R.string.media_picker_album)});
            actionSheet.setCancelVisible(true);
            actionSheet.setEventListener(new ActionDialog.OnEventListener() {
                @Override
                public void onActionItemClick(ActionDialog dialog, ActionDialog.ActionItem actionItem, int position) {
                    if (position == 1) {
                        Intent intent = new Intent(context(), SelectorActivity.class);
                        SelectorParams params = new SelectorParams();
                        params.mediaType = MediaType.VIDEO;
                        params.chooseSize = 1;
                        intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }
                    if (position == 0) {
                        shootVideo(maxDuration);
                    }
                }

                @Override
                public void onCancelItemClick(ActionDialog actionDialog) {

                }
            });
            actionSheet.show();
        }
    }

    /**
     * Quality 1 is the high setting of EXTRA_VIDEO_QUALITY. The file is named after the current
     * millisecond in the cache videos folder.
     */
    public void shootVideo(int maxDuration) {
        Intent shootIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // set video quality
        shootIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        shootIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        // 100 * 1024 * 1024 = 104857600 bytes; the L suffix makes it a long, the type the
        // size-limit extra takes.
        shootIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100L * 1024 * 1024);
        String folder = context().getCacheDir().getAbsolutePath();
        String fileName = System.currentTimeMillis() + ".mp4";
        // Stored before launching so that onActivityResult reads the recording from the same path.
        videoPath = new File(folder + "/MediaPicker/videos/", fileName);
        if (!videoPath.getParentFile().exists()) {
            videoPath.getParentFile().mkdirs();
        }
        Uri uri = UZUtility.getUriForFile(context(), videoPath);
        shootIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(shootIntent, REQUEST_CODE_VIDEO_SHOOT);
    }

    /**
     * Installs a fresh preview loader on each call with the current cookies and token. It then
     * opens the gallery at the url equal to current, or at the first url if none matches. Script
     * gets status true when at least one url was given and false for an empty array.
     */
    public void jsmethod_previewImage(UZModuleContext moduleContext) {
        String accessToken = moduleContext.optString("yht_access_token");
        String cookies = moduleContext.optString("cookies");
        ZoomMediaLoader.getInstance().init(new PreViewImageLoader(cookies, accessToken));
        List<PreviewImageInfo> previewImageInfos = new ArrayList<>();
        JSONArray urlsJsonArray = moduleContext.optJSONArray("urls");
        int index = 0;
        for (int i = 0; i < urlsJsonArray.length(); i++) {
            String url = urlsJsonArray.optString(i);
            Log.i("xDebug","preview path: "+url.replace("https://", ""));
            PreviewImageInfo imageInfo = new PreviewImageInfo(url);
            previewImageInfos.add(imageInfo);
            // The loop keeps going after a match, so among duplicate urls the last one wins: urls
            // [a, b, a] with current a give index 2.
            if (url.equals(moduleContext.optString("current"))) {
                index = i;
            }
        }
        if (previewImageInfos.size() > 0) {
            // context() is cast to Activity because the gallery is started from an activity.
            GPreviewBuilder.from((Activity)context())
                    .setData(previewImageInfos)
                    .setCurrentIndex(index)
                    .setSingleFling(true)
                    .setDrag(false)
                    .setType(GPreviewBuilder.IndicatorType.Dot)
                    .start();
            // true means only that the gallery was started, not that any image loaded.
            callbackForPreview(moduleContext, true);
        } else {
            callbackForPreview(moduleContext, false);
        }
    }

    /**
     * If building the JSON fails, no callback is sent.
     */
    public void callbackForPreview(UZModuleContext moduleContext, boolean status) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            moduleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
