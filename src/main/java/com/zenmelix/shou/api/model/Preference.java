/*
 * Holds a user's video and audio capture settings and carries them across Android Parcels. The
 * private Parcel constructor must read the same six fields, in the same order and with the same
 * types, that writeToParcel writes.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Preference implements Parcelable {

	/**
	 * These defaults apply only to a Preference built with the no-arg constructor; the Parcel
	 * constructor overwrites every field.
	 */
	public int video_source_engine = 2;
	public int video_encoding_engine = 1;
	public int video_resolution = 480;
	public int video_bitrate = 1024;
	public boolean video_swap_uv = false;
	public int audio_source = 0;

	public Preference() {
	}

	private Preference(Parcel in) {
		video_source_engine = in.readInt();
		video_encoding_engine = in.readInt();
		video_resolution = in.readInt();
		video_bitrate = in.readInt();
		// The boolean travels as one byte: writeToParcel writes 1 for true and 0 for false, and
		// any nonzero byte reads back as true.
		video_swap_uv = in.readByte() != 0;
		audio_source = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(video_source_engine);
		parcel.writeInt(video_encoding_engine);
		parcel.writeInt(video_resolution);
		parcel.writeInt(video_bitrate);
		parcel.writeByte((byte) (video_swap_uv ? 1 : 0));
		parcel.writeInt(audio_source);
	}

	public static final Creator<Preference> CREATOR = new Creator<Preference>() {
		@Override
		public Preference createFromParcel(Parcel in) {
			return new Preference(in);
		}

		@Override
		public Preference[] newArray(int size) {
			return new Preference[size];
		}
	};
}
