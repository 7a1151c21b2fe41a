/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One chosen item, by its content Uri. */
public class Media implements Parcelable {
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(Uri.parse(in.readString()));
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    private final Uri uri;

    public Media(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri.toString());
    }
}
