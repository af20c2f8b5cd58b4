/*
 * Models one product offer built from billing product details plus a caller-supplied image
 * resource id. createShouCash copies the details into a new ShouCash, and the Parcelable methods
 * let that object travel in an Intent or Bundle. The four product ids are fixed constants, and
 * initSkuIdList exposes them as one shared list. writeToParcel and the Parcel constructor must
 * stay field-for-field in the same order, because a Parcel carries no field names.
 */
package tv.shou.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import tv.shou.android.utils.billing.ProductDetails;

public class ShouCash implements Parcelable {

    public static final   String          SKU_CASH_1         = "shoucash1";
    public static final   String          SKU_CASH_5         = "shoucash5";
    public static final   String          SKU_CASH_20        = "shoucash20";
    public static final   String          SKU_CASH_100       = "shoucash100";
    /**
     * Arrays.asList gives a fixed-size list backed by an array, so add or remove throws
     * UnsupportedOperationException; since this is one static instance, a set call would be seen
     * by every caller.
     */
    public static final   List<String>          mSkuProductIdList  = Arrays.asList(SKU_CASH_1, SKU_CASH_5, SKU_CASH_20, SKU_CASH_100);

    public               String          productId;
    public               String          type;
    public               String          price;
    public               long            price_amount_micros;
    public               String          price_currency_code;

    public               String          title;
    public               String          description;

    public               int             imageResId;


    /* STATIC */
    public static List<String> initSkuIdList() {
        // Returns the shared constant list itself rather than a copy, so callers should treat it
        // as read-only.
        return mSkuProductIdList;
    }

    /* PARCELABLE */
    // @formatter:off
    @Override public int describeContents() { return 0; }
    /**
     * The parameter named in is the destination Parcel; the eight values go in from productId to
     * imageResId, which is the order the Parcel constructor reads them back.
     */
    @Override public void writeToParcel(Parcel in, int flags) {
        in.writeString(this.productId);
        in.writeString(this.type);
        in.writeString(this.price);
        in.writeLong(this.price_amount_micros);
        in.writeString(this.price_currency_code);
        in.writeString(this.title);
        in.writeString(this.description);
        in.writeInt(this.imageResId);
    }
    /**
     * The no-argument constructor leaves every field null or zero, and createShouCash fills it in;
     * the protected one rebuilds an object for CREATOR.
     */
    public ShouCash() {} protected ShouCash(Parcel in) {
        this.productId              = in.readString();
        this.type                   = in.readString();
        this.price                  = in.readString();
        this.price_amount_micros    = in.readLong();
        this.price_currency_code    = in.readString();
        this.title                  = in.readString();
        this.description            = in.readString();
        this.imageResId             = in.readInt();
    }
    public static final Parcelable.Creator<ShouCash> CREATOR = new Parcelable.Creator<ShouCash>() {
        @Override public ShouCash createFromParcel(Parcel source) {return new ShouCash(source);}
        @Override public ShouCash[] newArray(int size) {return new ShouCash[size];}
    };
    // @formatter:on

    /* TRANSFORMATION METHODS. */
    /**
     * Creates a {@link ShouCash} object from product details and an image resource id.
     * @param productDetails {@link ProductDetails} object
     * @param imageResId image resource id
     *
     * @return {@link ShouCash} object
     */
    public static ShouCash createShouCash(ProductDetails productDetails, int imageResId) {
        // Only imageResId comes from the caller and every other field is copied from
        // productDetails, so a null productDetails throws NullPointerException on the first
        // getter.
        ShouCash shoucash = new ShouCash();
        //--- update data from ProductDetails
        shoucash.productId          = productDetails.getProductId();
        shoucash.type               = productDetails.getType();
        shoucash.price              = productDetails.getPrice();
        shoucash.price_amount_micros= productDetails.getPriceAmountMicros();
        shoucash.price_currency_code= productDetails.getPriceCurrencyCode();

        shoucash.title              = productDetails.getTitle();
        shoucash.description        = productDetails.getDescription();
        //---
        shoucash.imageResId         = imageResId;

        return shoucash;
    }


    /* DEBUG. */
    @Override
    public String toString() {
        return "ShouCash{" +
                "productId='" + productId + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", price_amount_micros=" + price_amount_micros +
                ", price_currency_code='" + price_currency_code + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", imageResId=" + imageResId +
                '}';
    }
}
