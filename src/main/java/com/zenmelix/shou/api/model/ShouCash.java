/*
 * Describes one in-app cash product and holds the fixed list of product ids offered for sale.
 * Instances keep product details such as price, currency and title as strings. They cross Android
 * Parcels through writeToParcel and the protected Parcel constructor, which must keep the same
 * seven-field order. toString prints every field for logging.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class ShouCash implements Parcelable {

    public static final String SKU_CASH_1    = "shoucash1";
    public static final String SKU_CASH_2    = "shoucash2";
    public static final String SKU_CASH_5    = "shoucash5";
    public static final String SKU_CASH_10   = "shoucash10";
    public static final String SKU_CASH_20   = "shoucash20";
    public static final String SKU_CASH_35   = "shoucash35";
    public static final String SKU_CASH_50   = "shoucash50";
    public static final String SKU_CASH_100  = "shoucash100";

    /**
     * This is a fixed-size list from Arrays.asList. set works, but add or remove throws
     * UnsupportedOperationException, and every caller shares this one instance.
     */
    public static final List<String> mSkuProductIdList =
            Arrays.asList(SKU_CASH_1,SKU_CASH_2,SKU_CASH_5,SKU_CASH_10,SKU_CASH_20,SKU_CASH_35,SKU_CASH_50,SKU_CASH_100);

    public String productId;
    public String type;
    public String price;
    public String price_amount_micros;
    public String price_currency_code;
    public String title;
    public String description;

    /**
     * Returns the shared list itself, not a copy, so a caller's set call changes it for everyone.
     */
    public static List<String> initSkuIdList(){
        return mSkuProductIdList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.type);
        dest.writeString(this.price);
        dest.writeString(this.price_amount_micros);
        dest.writeString(this.price_currency_code);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    public ShouCash() {
    }

    /**
     * Reads the strings in the exact order writeToParcel wrote them; a null that was written reads
     * back as null.
     */
    protected ShouCash(Parcel in) {
        this.productId = in.readString();
        this.type = in.readString();
        this.price = in.readString();
        this.price_amount_micros = in.readString();
        this.price_currency_code = in.readString();
        this.title = in.readString();
        this.description = in.readString();
    }

    @Override
    public String toString() {
        return "ShouCash{" +
                "productId='" + productId + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", price_amount_micros='" + price_amount_micros + '\'' +
                ", price_currency_code='" + price_currency_code + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Lets Android rebuild ShouCash objects, or arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<ShouCash> CREATOR = new Parcelable.Creator<ShouCash>() {
        public ShouCash createFromParcel(Parcel source) {
            return new ShouCash(source);
        }

        public ShouCash[] newArray(int size) {
            return new ShouCash[size];
        }
    };
}
