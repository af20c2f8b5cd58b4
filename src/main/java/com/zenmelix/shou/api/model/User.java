/*
 * Models a user account profile: counts, flags, linked social tokens, a Preference, images and
 * cast lists, with Android Parcel support. The protected Parcel constructor and writeToParcel form
 * one pair. Each field is written and read back in exactly the same order and with the same type.
 * Adding, removing or reordering a field in one method must be mirrored in the other, or every
 * later field is read from the wrong bytes. isChecked is the only field left out of the parcel, so
 * it is false on the receiving side.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class User implements Parcelable {
	public String id;
	public String web_url;
	public String created_at;
	public String updated_at;
	public String username;
	public String display_name;
	public String email;
	public String gender;
	public String birthday;
	public String biography;
	public String location;
	public String playback_url;
	public String authentication_token;
	public Cast cast;
	public String followed_at;
	public int views_count;
	public int likes_count;
	public int coins_amount;
	public boolean is_new;
	public int followers_count;
	public int score;
	public long stream_milliseconds;
	public int casts_count;
	public boolean is_followed_by;
	public boolean is_following;
	public String relationship;
	/**
	 * archive_casts and is_cash_enabled default to true for new User(); the Parcel constructor
	 * overwrites both with the values that were written.
	 */
	public boolean archive_casts = true;
	public boolean is_cash_enabled = true;
	public String role;
	public List<App> apps;
	public String firebase_jwt;
	public boolean is_verified;
	
	public String google_url;
	public String google_id_token;
	public String facebook_url;
	public String facebook_id_token;
	public String password;
	public int following_count;
	public boolean is_live;
	public boolean is_channel_live;
	public Preference preference;

	public Image avatar;

	public Image cover;

	public List<Cast> casts;

	/**
	 * UI used field
	 */
	public transient boolean isChecked;

	public User() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. Nested Image, Cast and Preference
	 * objects are read with their own class loaders, and the two lists are built with their
	 * element CREATORs.
	 */
	protected User(Parcel in) {
		id = in.readString();
		authentication_token = in.readString();
		email = in.readString();
		password = in.readString();
		username = in.readString();
		display_name = in.readString();
		gender = in.readString();
		birthday = in.readString();
		biography = in.readString();
		location = in.readString();
		web_url = in.readString();
		playback_url = in.readString();
		created_at = in.readString();
		updated_at = in.readString();
		followed_at = in.readString();
		role = in.readString();
		views_count = in.readInt();
		casts_count = in.readInt();
		likes_count = in.readInt();
		coins_amount = in.readInt();
		followers_count = in.readInt();
		following_count = in.readInt();
		// stream_milliseconds is the only long; it must stay readLong to match writeLong.
		stream_milliseconds = in.readLong();
		relationship = in.readString();
		// Six booleans follow, each stored as a single byte where any nonzero value reads as true.
		is_followed_by = in.readByte() != 0;
		is_following = in.readByte() != 0;
		is_live = in.readByte() != 0;
		is_channel_live = in.readByte() != 0;
		archive_casts = in.readByte() != 0;
		is_new = in.readByte() != 0;
		// readParcelable returns null when writeParcelable was given null, so a missing avatar,
		// cast, preference or cover survives the round trip as null.
		avatar = in.readParcelable(Image.class.getClassLoader());
		cast = in.readParcelable(Cast.class.getClassLoader());
		preference = in.readParcelable(Preference.class.getClassLoader());
		// createTypedArrayList returns null when writeTypedList wrote a null list, and otherwise
		// returns a new ArrayList.
		casts = in.createTypedArrayList(Cast.CREATOR);
		apps = in.createTypedArrayList(App.CREATOR);
		google_id_token = in.readString();
		google_url = in.readString();
		facebook_id_token = in.readString();
		facebook_url = in.readString();
		firebase_jwt = in.readString();
		is_cash_enabled = in.readByte() != 0;
		is_verified = in.readByte() != 0;
		score = in.readInt();
		// cover is the last value in the parcel. A field added after it must also be written last
		// in writeToParcel.
		cover = in.readParcelable(Image.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(authentication_token);
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(username);
		dest.writeString(display_name);
		dest.writeString(gender);
		dest.writeString(birthday);
		dest.writeString(biography);
		dest.writeString(location);
		dest.writeString(web_url);
		dest.writeString(playback_url);
		dest.writeString(created_at);
		dest.writeString(updated_at);
		dest.writeString(followed_at);
		dest.writeString(role);
		dest.writeInt(views_count);
		dest.writeInt(casts_count);
		dest.writeInt(likes_count);
		dest.writeInt(coins_amount);
		dest.writeInt(followers_count);
		dest.writeInt(following_count);
		dest.writeLong(stream_milliseconds);
		dest.writeString(relationship);
		dest.writeByte((byte) (is_followed_by ? 1 : 0));
		dest.writeByte((byte) (is_following ? 1 : 0));
		dest.writeByte((byte) (is_live ? 1 : 0));
		dest.writeByte((byte) (is_channel_live ? 1 : 0));
		dest.writeByte((byte) (archive_casts ? 1 : 0));
		dest.writeByte((byte) (is_new ? 1 : 0));
		dest.writeParcelable(avatar, 0);
		dest.writeParcelable(cast, 0);
		dest.writeParcelable(preference, 0);
		dest.writeTypedList(casts);
		dest.writeTypedList(apps);
		dest.writeString(google_id_token);
		dest.writeString(google_url);
		dest.writeString(facebook_id_token);
		dest.writeString(facebook_url);
		dest.writeString(firebase_jwt);
		dest.writeByte((byte) (is_cash_enabled ? 1 : 0));
		// Uses the same encoding as the other booleans: 1 for true and 0 for false.
		dest.writeByte(is_verified ? (byte) 1 : 0);
		dest.writeInt(score);
		dest.writeParcelable(cover, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this to rebuild a User, or an array of them, from a Parcel.
	 */
	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
