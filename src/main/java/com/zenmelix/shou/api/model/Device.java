/*
 * Parcelable description of the device: CPU ABI, display size, build fingerprint, maker, platform
 * name, locale, release and SDK level, plus brand, product, hardware and model strings. It is
 * nested inside Account and Cast. writeToParcel and the private Parcel constructor must keep one
 * field order, because a Parcel is read back by position only.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {
    public String cpu_abi;
    public int display_height;
    public int display_width;
    public String fingerprint;
    public String manufacturer;

    public String platform;
    public String platform_locale;
    public String platform_release;
    public int platform_sdk_int;

    public String brand;
    public String product;
    public String hardware;
    public String model;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * display_height is written before display_width, and the constructor reads them in that same
     * order. Swapping one side alone would exchange the two values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cpu_abi);
        dest.writeInt(this.display_height);
        dest.writeInt(this.display_width);
        dest.writeString(this.fingerprint);
        dest.writeString(this.manufacturer);
        dest.writeString(this.platform);
        dest.writeString(this.platform_locale);
        dest.writeString(this.platform_release);
        dest.writeInt(this.platform_sdk_int);
        dest.writeString(brand);
        dest.writeString(product);
        dest.writeString(hardware);
        dest.writeString(model);
    }

    public Device() {
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them.
     */
    private Device(Parcel in) {
        this.cpu_abi = in.readString();
        this.display_height = in.readInt();
        this.display_width = in.readInt();
        this.fingerprint = in.readString();
        this.manufacturer = in.readString();
        this.platform = in.readString();
        this.platform_locale = in.readString();
        this.platform_release = in.readString();
        this.platform_sdk_int = in.readInt();
        this.brand = in.readString();
        this.product = in.readString();
        this.hardware = in.readString();
        this.model = in.readString();
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
