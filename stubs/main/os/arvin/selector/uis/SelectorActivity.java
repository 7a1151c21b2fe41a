/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector.uis;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import os.arvin.selector.SelectorHelper;
import os.arvin.selector.data.Media;
import os.arvin.selector.data.MediaType;
import os.arvin.selector.data.SelectorParams;

/**
 * Lists the images or the videos of the media store, newest first; a tap chooses or unchooses an
 * item, up to chooseSize; done returns the chosen items in the order tapped, back returns nothing.
 */
public class SelectorActivity extends Activity {
    public static final String KEY_PARAMS = "selector.params";
    public static final String KEY_MEDIA = "selector.media";
    public static final String KEY_ORIGINAL = "selector.original";

    private final ArrayList<Media> chosen = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectorParams params = (SelectorParams) getIntent().getSerializableExtra(KEY_PARAMS);
        Uri collection = params.mediaType == MediaType.VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        CheckBox original = new CheckBox(this);
        original.setText("Original image");
        root.addView(original);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(KEY_MEDIA, chosen)
                    .putExtra(KEY_ORIGINAL, original.isChecked()));
            finish();
        });
        root.addView(done);
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                Media media = new Media(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                ImageView item = new ImageView(this);
                item.setPadding(8, 8, 8, 8);
                item.setOnClickListener(v -> {
                    if (chosen.remove(media)) {
                        item.setBackgroundColor(Color.TRANSPARENT);
                    } else if (chosen.size() < params.chooseSize) {
                        chosen.add(media);
                        item.setBackgroundColor(Color.BLUE);
                    }
                });
                items.addView(item, new LinearLayout.LayoutParams(240, 240));
                SelectorHelper.getImageEngine().loadImage(item, media.getUri());
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(items);
        root.addView(scroll);
        setContentView(root);
    }
}
