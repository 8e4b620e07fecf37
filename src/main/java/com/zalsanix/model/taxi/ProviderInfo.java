/*
 * Taxi provider settings for one city, stored as one row per city in taxi_provider with cityId as
 * the primary key, read from JSON and passed between Android components as a Parcelable. The logo
 * object is neither a column nor written to the parcel; only logoId is, so a copy rebuilt from a
 * parcel or loaded from the database has logo null. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them: cityId, codeName, discount, logoId.
 */
package com.zalsanix.model.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsanix.model.Image;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

@DatabaseTable(tableName = "taxi_provider")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProviderInfo implements Parcelable {

    @DatabaseField(id = true, dataType = DataType.INTEGER, canBeNull = false)
    private int cityId;

    @DatabaseField(dataType = DataType.STRING, canBeNull = true)
    @JsonProperty("codeName")
    private String codeName;

    /**
     * Nullable; BigDecimal is Serializable, which is why the parcel code moves it with
     * writeSerializable and readSerializable, and a null discount comes back as null.
     */
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC, canBeNull = true)
    @JsonProperty("discount")
    private BigDecimal discount;

    @JsonProperty("logo")
    private Image logo;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int logoId;

    public ProviderInfo() {
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public Image getLogo() {
        return logo;
    }

    public void setLogo(Image logo) {
        this.logo = logo;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    /**
     * Reads must mirror writeToParcel one for one; a field added to only one of the two shifts
     * every later read onto the wrong data.
     */
    private ProviderInfo(Parcel in) {
        cityId = in.readInt();
        codeName = in.readString();
        // readSerializable returns a plain Serializable, so the cast restores the BigDecimal that
        // writeToParcel stored.
        discount = (BigDecimal) in.readSerializable();
        logoId = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cityId);
        dest.writeString(codeName);
        dest.writeSerializable(discount);
        dest.writeInt(logoId);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances and
     * arrays from a parcel.
     */
    public static final Parcelable.Creator<ProviderInfo> CREATOR = new Parcelable.Creator<ProviderInfo>() {

        @Override
        public ProviderInfo createFromParcel(Parcel in) {
            return new ProviderInfo(in);
        }

        @Override
        public ProviderInfo[] newArray(int size) {
            return new ProviderInfo[size];
        }
    };
}
