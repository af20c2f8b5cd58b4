/*
 * Holds one cash record as public fields and carries it between Android components as a
 * Parcelable. created_at travels through the parcel as a nullable Long. getCreated_at ignores that
 * field and returns Firebase's server-timestamp placeholder.
 */
package tv.shou.android.ui.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.firebase.client.ServerValue;

import java.util.Map;

public class Cash implements Parcelable {

    public String shoucash;
    public Long created_at;
    public String platform;
    public String type;
    public String user_avatar_url;
    public String user_display_name;
    public String user_id;
    public String user_name;
    public String user_web_url;

    /**
     * Returns ServerValue.TIMESTAMP, a placeholder map that the Firebase server replaces with its
     * own time when the value is written. The stored created_at is never read here.
     */
    public Map<String, String> getCreated_at() {
        return ServerValue.TIMESTAMP;
    }

    public Cash() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing either order
     * alone would shift every later value.
     */
    private Cash(Parcel in) {
        shoucash = in.readString();
        // readValue, paired with writeValue, preserves a null created_at, which a primitive
        // readLong could not.
        created_at = (Long) in.readValue(Long.class.getClassLoader());
        platform = in.readString();
        type = in.readString();
        user_avatar_url = in.readString();
        user_display_name = in.readString();
        user_id = in.readString();
        user_name = in.readString();
        user_web_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shoucash);
        dest.writeValue(created_at);
        dest.writeString(platform);
        dest.writeString(type);
        dest.writeString(user_avatar_url);
        dest.writeString(user_display_name);
        dest.writeString(user_id);
        dest.writeString(user_name);
        dest.writeString(user_web_url);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Cash objects, and arrays of them, from
     * a Parcel.
     */
    public static final Parcelable.Creator<Cash> CREATOR = new Parcelable.Creator<Cash>() {
        public Cash createFromParcel(Parcel in) {
            return new Cash(in);
        }

        public Cash[] newArray(int size) {
            return new Cash[size];
        }
    };
}
