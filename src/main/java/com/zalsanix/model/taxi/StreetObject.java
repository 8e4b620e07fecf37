package com.zalsanix.model.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

/**
 * A street (HOUSE: a house number is chosen next) or a named object such as a station (OBJECT).
 * A new street object has no id until one is chosen.
 */
public class StreetObject implements Parcelable {

    public static enum Type {
        HOUSE,
        OBJECT
    }

    private String id;
    private String name;
    private Type type;

    public StreetObject() {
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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * True while no street object is chosen, that is, while the id is null or empty.
     */
    public boolean isNew() {
        return Strings.isNullOrEmpty(id);
    }

    /**
     * Lists show the name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Reads fields in the order writeToParcel writes them. A null type is kept as null.
     */
    private StreetObject(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = (Type) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeSerializable(type);
    }

    public static final Parcelable.Creator<StreetObject> CREATOR = new Parcelable.Creator<StreetObject>() {

        @Override
        public StreetObject createFromParcel(Parcel in) {
            return new StreetObject(in);
        }

        @Override
        public StreetObject[] newArray(int size) {
            return new StreetObject[size];
        }
    };
}
