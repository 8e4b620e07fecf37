/*
 * Looks up one image by id through the image helper and returns it, or null when no row has that
 * id; both outcomes are only logged.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.zalsanix.model.Image;

public class CachedImageLoadingTask extends AbstractCachedLoadingTask<Image> {

    private static final String TAG = CachedImageLoadingTask.class.getSimpleName();
    private final int imageId;

    public CachedImageLoadingTask(DatabaseHelper dbHelper, int imageId) {
        super(dbHelper);
        this.imageId = imageId;
    }

    @Override
    protected Image doCall() throws Exception {
        Log.d(TAG, "loading image with id: " + imageId + " from db");
        Image imageFromDb = getDbHelper().getImageHelper().queryForId(imageId);
        // No thumbnail or related data is attached here; the row is returned as the image helper
        // gives it.
        if(imageFromDb != null) {
            Log.d(TAG, "image with id: " + imageId + " was loaded from db");
        } else {
            Log.d(TAG, String.format("Image with id = %d not found in db", imageId));
        }
        return imageFromDb;
    }


}
