/*
 * Holds one end of a taxi route as a street object, a house and a porch, and travels between
 * Android components as a Parcelable. writeToParcel writes the street object, house and porch in
 * that order, and CREATOR rebuilds an Address through the private constructor, which reads them
 * back in the same order.
 */
package com.zalsanix.model.taxi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One end of a taxi route: a street object, a house on it and the porch.
 */
public class Address implements Parcelable {

    private StreetObject streetObject;
    private House house;
    private String porch;

    public Address() {
    }

    public StreetObject getStreetObject() {
        return streetObject;
    }

    public void setStreetObject(StreetObject streetObject) {
        this.streetObject = streetObject;
    }

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public String getPorch() {
        return porch;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Address(Parcel in) {
        // The class loaders let readParcelable find the nested classes' CREATORs; a field that was
        // null comes back as null.
        streetObject = in.readParcelable(StreetObject.class.getClassLoader());
        house = in.readParcelable(House.class.getClassLoader());
        porch = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read in the constructor at the same position, or
        // every later field is misread.
        dest.writeParcelable(streetObject, flags);
        dest.writeParcelable(house, flags);
        dest.writeString(porch);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {

        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
