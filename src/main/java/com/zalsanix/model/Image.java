package com.zalsanix.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image with its raw bytes. It is not a table: ImageHelper keeps it as a file named after id and
 * contentType. In JSON the bytes are a base64 string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image {

    @JsonProperty(value = "id", required = true)
    private int id;

    /**
     * One of "image/jpeg", "image/png" and "image/gif".
     */
    @JsonProperty(value = "contentType", required = true)
    private String contentType;

    @JsonProperty(value = "data", required = true)
    private byte[] data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Decodes the data at full size. Null when the data cannot be decoded.
     */
    public Bitmap getBitmap() {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes the data scaled down by a whole-number sample size, so the bitmap is not much larger
     * than the requested size. For example, an 800x600 image requested at 400x300 is decoded at
     * 400x300.
     */
    public Bitmap getBitmap(int reqWidth, int reqHeight) {
        BitmapFactory.Options options = getBitmapOptions();
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Reads only the bounds of the image: outWidth and outHeight are set, no bitmap is decoded.
     */
    public BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    /**
     * The smaller of the two side ratios, so both sides stay at least as large as requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
