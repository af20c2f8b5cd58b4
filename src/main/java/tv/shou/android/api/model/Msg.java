/*
 * Models a chat message with sender details, type and role, usable with the Firebase Realtime
 * Database and as a Parcelable. The transient id is what equals and hashCode compare, created_at
 * is a nullable Long, and getCreated_at hands out the server-timestamp placeholder. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, starting with id.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.ServerValue;

import java.util.Map;

public class Msg implements Parcelable {
    public String text;
    public String platform;
    public Long   created_at;

    public String user_id;
    public String user_name;
    public String user_display_name;
    public String user_avatar_url;
    public String user_web_url;
    public String type;
    public String role;

    /** Unique identifier for each message */
    public transient String id;

    @Override
    public boolean equals(Object obj) {
        // A null id never equals anything, even another Msg with a null id, and only objects of
        // the exact same class compare, not subclasses.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return id != null && id.equals(((Msg) obj).id);
    }

    @Override
    public int hashCode() {
        // Without an id the object falls back to identity hashing, consistent with equals treating
        // such messages as distinct.
        return id != null ? id.hashCode() : super.hashCode();
    }

    /**
     * Returns ServerValue.TIMESTAMP, a placeholder the Firebase Realtime Database replaces with
     * the server's time on write, instead of the stored created_at.
     */
    public Map<String, String> getCreated_at() {
        return ServerValue.TIMESTAMP;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.text);
        dest.writeString(this.platform);
        // writeValue and readValue keep a null created_at intact, which writeLong on the unboxed
        // value could not.
        dest.writeValue(this.created_at);
        dest.writeString(this.user_id);
        dest.writeString(this.user_name);
        dest.writeString(this.user_display_name);
        dest.writeString(this.user_avatar_url);
        dest.writeString(this.user_web_url);
        dest.writeString(this.type);
        dest.writeString(this.role);
    }

    public Msg() {
    }

    private Msg(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.platform = in.readString();
        this.created_at = (Long) in.readValue(Long.class.getClassLoader());
        this.user_id = in.readString();
        this.user_name = in.readString();
        this.user_display_name = in.readString();
        this.user_avatar_url = in.readString();
        this.user_web_url = in.readString();
        this.type = in.readString();
        this.role = in.readString();
    }

    public static final Creator<Msg> CREATOR = new Creator<Msg>() {
        @Override
        public Msg createFromParcel(Parcel in) {
            return new Msg(in);
        }

        @Override
        public Msg[] newArray(int size) {
            return new Msg[size];
        }
    };
}
