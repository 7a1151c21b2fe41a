/*
 * Lets one module call be tried from the command line. It builds the same Robolectric host as the
 * tests, parses the args system property as the call's JSON, invokes the jsmethod_ named by the
 * call property through reflection and prints every callback. Afterwards it prints the activity
 * started for a result, with its request code and extras, and notes whether a dialog appeared.
 */
package com.dorrobex.mediapicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dorrobex.mediapicker.device.MediaStoreProvider;
import com.dorrobex.mediapicker.device.ShadowJpegCamera;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the engine's part for one script call and prints the callbacks and what opened.
 * mvn -q test -Dtest=MediaPickerExample -Dcall=chooseImage -Dargs='{"sourceType":["album"],"count":2}'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerExample {

    @Test
    public void run() throws Exception {
        // Registers the fake media store so the picker's queries against MediaStore resolve.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPicker picker = new MediaPicker(new UZWebView(host));
        UZModuleContext context = new UZModuleContext(new JSONObject(System.getProperty("args", "{}")),
                result -> System.out.println("callback: " + result));
        // A name with no matching jsmethod_ throws NoSuchMethodException before anything opens.
        MediaPicker.class.getMethod("jsmethod_" + System.getProperty("call", "chooseImage"), UZModuleContext.class)
                .invoke(picker, context);
        // Null when the call opened only the action sheet or nothing at all.
        IntentForResult opened = shadowOf(host).getNextStartedActivityForResult();
        if (opened != null) {
            // Intents aimed at a class print its name; implicit ones, such as video capture, print
            // their action.
            System.out.println("opened: " + (opened.intent.getComponent() != null
                    ? opened.intent.getComponent().getClassName() : opened.intent.getAction())
                    + ", request code " + opened.requestCode);
            Bundle extras = opened.intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Objects such as WaterMarkInfo print each public field; java types and values
                // that are not Serializable, such as a Uri, print their toString.
                boolean fields = value instanceof Serializable && !value.getClass().getName().startsWith("java.");
                StringBuilder line = new StringBuilder("  " + key + " =" + (fields ? "" : " " + value));
                for (Field field : fields ? value.getClass().getFields() : new Field[0]) {
                    line.append(' ').append(field.getName()).append('=').append(field.get(value));
                }
                System.out.println(line);
            }
        }
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("opened: the action sheet");
        }
    }
}
