/*
 * Drives MediaPicker through Robolectric as the engine would. Each test calls a jsmethod_ with
 * JSON args, finds the activity or dialog it opened, plays that screen (selector taps, camera
 * shutter, preview pager) and hands the screen's result back through onActivityResult. It then
 * checks the JSON objects gathered in callbacks. setUp runs before each test: it registers
 * MediaStoreProvider under the media store authority so inserted rows can be queried, and builds a
 * fresh host activity and picker. ShadowJpegCamera, installed through @Config, also produces the
 * fixture JPEGs, and native graphics mode lets their pixels be decoded and checked.
 */
package com.dorrobex.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorrobex.CameraActivity;
import com.dorrobex.mediapicker.device.MediaStoreProvider;
import com.dorrobex.mediapicker.device.ShadowJpegCamera;
import com.previewlibrary.PreviewActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import os.arvin.selector.data.MediaType;
import os.arvin.selector.data.SelectorParams;
import os.arvin.selector.uis.SelectorActivity;

/** Each job as the engine calls it: the script's call, the screen it opens, the result handed back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest {
    /**
     * Every result a call hands back, in arrival order; call() wires each context to this list.
     */
    private final List<JSONObject> callbacks = new ArrayList<>();
    private Activity host;
    private MediaPicker picker;

    @Before
    public void setUp() {
        // Rows inserted by image and insert land in this provider, so the album screens can list
        // them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new MediaPicker(new UZWebView(host));
    }

    @Test
    public void albumImagesComeBackInTapOrderWithThumbnailsAndCancelsCallNothingBack() throws Exception {
        File red = image("red.jpg", Color.RED);
        image("green.jpg", Color.GREEN);
        File blue = image("blue.jpg", Color.BLUE);
        // A cancelled camera here and a cancelled album below must both call nothing back, which
        // the assertion after them checks.
        picker.jsmethod_chooseImage(call("{'sourceType':['camera']}"));
        picker.onActivityResult(shadowOf(host).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        String album = "{'sourceType':['album'],'count':2,'returnThumbnail':true}";
        picker.jsmethod_chooseImage(call(album));
        picker.onActivityResult(selector(MediaType.IMAGE, 2).requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(callbacks.isEmpty());
        picker.jsmethod_chooseImage(call(album));
        // Three taps against a limit of two; the assertions expect exactly two entries back, red
        // first and blue second.
        pick(MediaType.IMAGE, 2, 2, 0, 1);
        JSONArray localIds = callbacks.get(0).getJSONArray("localIds");
        assertEquals(2, localIds.length());
        assertFile(red, localIds.getJSONObject(0));
        assertFile(blue, localIds.getJSONObject(1));
        // Thumbnails are checked at their pixel 320,240, whose channel for the image's color must
        // exceed 200.
        assertTrue(Color.red(middle(localIds.getJSONObject(0).getString("thumbPath"))) > 200);
        assertTrue(Color.blue(middle(localIds.getJSONObject(1).getString("thumbPath"))) > 200);
        // Each call gives a fresh path, so two photos never share a file.
        assertNotEquals(picker.generateFilePath(), picker.generateFilePath());
    }

    @Test
    public void albumVideoComesBackWithItsMetadata() throws Exception {
        // 15999 ms must report 15 seconds, so the duration is truncated, not rounded.
        File video = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(host.getCacheDir(), "clip.mp4"), 15999));
        picker.jsmethod_chooseVideo(call("{'sourceType':['album']}"));
        // Limit of one, tapping the first item.
        pick(MediaType.VIDEO, 1, 0);
        assertVideo(video, 15, callbacks.get(0));
    }

    @Test
    public void cameraPhotoComesBackWithTheWatermarkInItsCorner() throws Exception {
        // Position 3 is the bottom-right corner; alpha 1 draws the red fully opaque.
        picker.jsmethod_chooseImage(call("{'sourceType':['camera'],'returnThumbnail':true,"
                + "'watermark':{'text':'ABC','color':'#ff0000','position':3,'alpha':1}}"));
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        File photo = new File(started.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));
        // Photos go under the app's cache directory, in MediaPicker/images.
        assertEquals(new File(host.getCacheDir(), "MediaPicker/images"), photo.getParentFile());
        // Built from the started intent, so the screen reads the output path and watermark that
        // the picker put there.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        camera.findViewById(R.id.media_picker_camera_shutter).performClick();
        // The screen's own result code and data go back exactly as the engine would pass them.
        picker.onActivityResult(started.requestCode, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        JSONObject localId = callbacks.get(0).getJSONArray("localIds").getJSONObject(0);
        assertFile(photo, localId);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // More than 20 strongly red pixels in the bottom-right quarter, and none in the top-left,
        // place the text in its corner.
        assertTrue(redPixels(bitmap, w / 2, h / 2, w, h) > 20);
        assertEquals(0, redPixels(bitmap, 0, 0, w / 2, h / 2));
        assertNotNull(BitmapFactory.decodeFile(localId.getString("thumbPath")));
    }

    @Test
    public void cameraVideoComesBackFromTheFileItChose() throws Exception {
        picker.jsmethod_chooseVideo(call("{'sourceType':['camera'],'maxDuration':10}"));
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        // maxDuration reaches the recorder as EXTRA_DURATION_LIMIT, in seconds.
        assertEquals(10, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // Unlike the photo path, the video output is passed as a Uri rather than a string.
        File video = new File(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath());
        assertEquals(new File(host.getCacheDir(), "MediaPicker/videos"), video.getParentFile());
        // No recorder runs, so the test writes the 9800 ms file itself; 9800 ms must report 9
        // seconds.
        video(video, 9800);
        // The data intent is null, so the picker must rely on the path it chose before starting
        // the recorder.
        picker.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertVideo(video, 9, callbacks.get(0));
    }

    @Test
    public void actionSheetsOpenTheSourceTappedAndAnUnknownSourceNothing() throws Exception {
        // An unknown source opens neither a dialog nor an activity.
        picker.jsmethod_chooseImage(call("{'sourceType':['gallery']}"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Without sourceType the call shows the action sheet; count 4 carries through to the
        // selector's choose size.
        picker.jsmethod_chooseImage(call("{'count':4}"));
        tap("Album");
        selector(MediaType.IMAGE, 4);
        picker.jsmethod_chooseImage(call("{'count':4}"));
        tap("Take photo");
        assertEquals(CameraActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // For video the sheet offers Record video and Album, and the album selector takes one
        // item.
        picker.jsmethod_chooseVideo(call("{'sourceType':['album','camera']}"));
        tap("Record video");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(host).getNextStartedActivity().getAction());
        picker.jsmethod_chooseVideo(call("{'sourceType':['album','camera']}"));
        tap("Album");
        selector(MediaType.VIDEO, 1);
        // Opening screens alone never calls back.
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void previewLoadsEachImageWithTheCookiesAndToken() throws Exception {
        // An empty url list answers status false and starts nothing.
        picker.jsmethod_previewImage(call("{'urls':[]}"));
        assertEquals("{\"status\":false}", callbacks.remove(0).toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        List<Headers> requests = Collections.synchronizedList(new ArrayList<>());
        byte[] jpeg = ShadowJpegCamera.jpeg(Color.GREEN);
        // Port 0 lets the system pick a free port; the handler records each request's headers and
        // answers every path with the same green JPEG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            exchange.close();
        });
        server.start();
        String base = "'http://127.0.0.1:" + server.getAddress().getPort();
        picker.jsmethod_previewImage(call("{'urls':[" + base + "/a.jpg'," + base + "/b.jpg'],'current':" + base
                + "/b.jpg','cookies':'a=1; b=2','yht_access_token':'t0k'}"));
        assertEquals("{\"status\":true}", callbacks.get(0).toString());
        // visible() attaches the window so the pager lays out and creates its pages.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().visible().get();
        ViewPager pager = views(preview.getWindow().getDecorView(), ViewPager.class).get(0);
        // The current url, b.jpg, is the second in the list, so the pager opens at index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        List<ImageView> pages = views(pager, ImageView.class);
        // Pictures arrive asynchronously, so this polls until every page's ImageView has a
        // drawable.
        waitFor(() -> pages.stream().allMatch(page -> page.getDrawable() != null));
        server.stop(0);
        // At least one request per image; any extra request must carry the same headers too.
        assertTrue(requests.size() >= 2);
        for (Headers headers : requests) {
            assertEquals("a=1; b=2", headers.getFirst("Cookie"));
            assertEquals("t0k", headers.getFirst("yht_access_token"));
        }
    }

    private UZModuleContext call(String args) throws Exception {
        // Each context's callback appends its JSON to callbacks.
        return new UZModuleContext(new JSONObject(args), callbacks::add);
    }

    /** The selector that the call opened, checked for its media type and choose size. */
    private IntentForResult selector(MediaType type, int chooseSize) {
        // Takes the next activity started for a result, so each call consumes one entry.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        SelectorParams params = (SelectorParams) started.intent.getSerializableExtra(SelectorActivity.KEY_PARAMS);
        assertEquals(type, params.mediaType);
        assertEquals(chooseSize, params.chooseSize);
        return started;
    }

    /** Taps the selector's items, once their pictures show, and Done; hands the result back as the engine does. */
    private void pick(MediaType type, int chooseSize, int... taps) throws InterruptedException {
        IntentForResult started = selector(type, chooseSize);
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, started.intent).setup().get();
        List<ImageView> items = views(selector.getWindow().getDecorView(), ImageView.class);
        // Video items are tapped at once; image items wait until their pictures have loaded, up to
        // waitFor's limit.
        waitFor(() -> type == MediaType.VIDEO || items.stream().allMatch(item -> item.getDrawable() != null));
        for (int tap : taps) {
            // Indices follow the depth-first order of views, so they count every ImageView in the
            // window, not only grid items.
            items.get(tap).performClick();
        }
        button(selector.getWindow().getDecorView(), "Done").performClick();
        picker.onActivityResult(started.requestCode, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private void tap(String action) {
        // Taps an action sheet button by its label.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action).performClick();
    }

    private static Button button(View root, String text) {
        // findFirst().get() throws NoSuchElementException when no button has that label.
        return views(root, Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * Depth-first, root before children, so the list order follows the view tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; each round runs whatever has been posted
        // to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private File image(String name, int color) throws IOException {
        File file = new File(host.getCacheDir(), name);
        Files.write(file.toPath(), ShadowJpegCamera.jpeg(color));
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
    }

    private File insert(Uri collection, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // Only the DATA column is set; this path is what the picker must report back.
        host.getContentResolver().insert(collection, values);
        return file;
    }

    private static File video(File file, int millis) throws IOException {
        // 1234 zero bytes give the size the video assertions expect; the content is never decoded,
        // since ShadowMediaMetadataRetriever answers by path.
        Files.write(file.toPath(), new byte[1234]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        return file;
    }

    private static void assertFile(File file, JSONObject localId) throws Exception {
        assertEquals(file.getName(), localId.getString("fileName"));
        assertEquals(file.getAbsolutePath(), localId.getString("filePath"));
        // fileSize must match the file on disk, and the file must not be empty.
        assertEquals(file.length(), localId.getLong("fileSize"));
        assertTrue(file.length() > 0);
    }

    private static void assertVideo(File video, int seconds, JSONObject result) throws Exception {
        assertEquals(video.getAbsolutePath(), result.getString("filePath"));
        // Duration in whole seconds, size in bytes, and width and height from the metadata
        // registered in video().
        assertEquals(seconds, result.getInt("duration"));
        assertEquals(1234, result.getLong("size"));
        assertEquals(640, result.getInt("width"));
        assertEquals(480, result.getInt("height"));
    }

    private static int middle(String imagePath) {
        // Assumes the thumbnail is at least 321 by 241 pixels.
        return BitmapFactory.decodeFile(imagePath).getPixel(320, 240);
    }

    private static int redPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Strongly red means red above 180 with green and blue below 90, counted over the
                // half-open rectangle from left to right and top to bottom.
                count += Color.red(pixel) > 180 && Color.green(pixel) < 90 && Color.blue(pixel) < 90 ? 1 : 0;
            }
        }
        return count;
    }
}
