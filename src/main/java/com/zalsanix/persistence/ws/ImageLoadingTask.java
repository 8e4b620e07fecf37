/*
 * Downloads one image's bytes by id, wraps them in an Image model and stores it through the image
 * helper before returning it.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.Image;
import com.zalsanix.persistence.db.DatabaseHelper;

import java.util.concurrent.Callable;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class ImageLoadingTask extends AbstractWsLoadingTask<Image> {

    private static final String TAG = "ImageLoadingTask";

    private final int imageId;

    public ImageLoadingTask(final Context context, final DatabaseHelper dbHelper, final int imageId) {
        super(context, dbHelper, TAG);
        this.imageId = imageId;
    }

    @Override
    public Image doCall() throws Exception {
        Log.d(TAG, "loading image with id: " + imageId + " from server");
        RestTemplate restTemplate = createTemplate();
        // Added so the response can be converted into a ByteArrayResource.
        restTemplate.getMessageConverters().add(new ResourceHttpMessageConverter());

        ByteArrayResource response = restTemplate.getForObject(
                getServiceUrl() + "/image/{id}",
                ByteArrayResource.class,
                imageId);

        Log.d(TAG, "image was loaded from server");
        final Image image = new Image();
        image.setId(imageId);
        // The content type is set here and not taken from the response headers.
        image.setContentType("image/png");
        image.setData(response.getByteArray());
        // The save goes through callInTx with a Callable. createOrUpdate means that loading the
        // same id again overwrites the stored row instead of adding a duplicate.
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveImage(image);
                return null;
            }
        });
        Log.d(TAG, "loading image with id: " + imageId + " from server completed");
        return image;
    }

    private void saveImage(final Image image) {
        getDbHelper().getImageHelper().createOrUpdate(image);
    }
}
