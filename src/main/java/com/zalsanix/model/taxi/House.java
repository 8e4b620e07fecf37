package com.zalsanix.model.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

/**
 * A house number on a street. Id and name are both the house number, for example "5"; a house
 * cleared by the user has "" for both.
 */
public class House implements Parcelable {

    private String id;
    private String name;

    public House() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True while no house is chosen, that is, while the id is null or empty.
     */
    public boolean isNew() {
        return Strings.isNullOrEmpty(id);
    }

    /**
     * True when there is no house number, as for a geocoded street without a house.
     */
    public boolean isEmpty() {
        return Strings.isNullOrEmpty(name);
    }

    /**
     * Lists show the name.
     */
    @Override
    public String toString() {
        return name;
    }

    private House(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<House> CREATOR = new Parcelable.Creator<House>() {

        @Override
        public House createFromParcel(Parcel in) {
            return new House(in);
        }

        @Override
        public House[] newArray(int size) {
            return new House[size];
        }
    };
}
