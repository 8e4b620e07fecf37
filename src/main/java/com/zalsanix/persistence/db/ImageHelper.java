/*
 * Stores image bytes as files named by id and extension, such as 42.jpg, in an images folder under
 * the app's external storage, with no index: every lookup lists the folder and matches on the id.
 * The content type exists only as the extension, so createOrUpdate maps it to a suffix and
 * queryForId maps the suffix back. Only JPEG, PNG and GIF are accepted; others throw
 * RuntimeException. IO failures are logged rather than thrown, so callers see a null image or an
 * unchanged file.
 */
package com.zalsanix.persistence.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalsanix.model.Image;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ImageHelper {

  private static final String TAG = "ImageHelper";

  private static final String IMAGE_FOLDER_NAME = "images";

  private final Context context;

  public ImageHelper(final Context ctx) {
    // A null context fails here with NullPointerException rather than later, when paths are built.
    context = Preconditions.checkNotNull(ctx);
  }

  /**
   * Returns null when no file matches the id or its bytes cannot be read; a matching file with an
   * unknown suffix throws RuntimeException before any read.
   */
  public Image queryForId(final int id) {
    String path = findImagePathById(id);
    Image image = null;
    if (!Strings.isNullOrEmpty(path)) {
      image = new Image();
      image.setId(id);
      image.setContentType(getMimeTypeByFileName(path));

      try {
        final byte[] data = Files.toByteArray(new File(path));
        image.setData(data);
      } catch (IOException e) {
        Log.e(TAG, "cannot load image with id = " + image.getId(), e);
        image = null;
      }
    }

    return image;
  }

  public void createOrUpdate(final Image image) {
    try {
      // The target name is computed first, so an unsupported content type throws before anything
      // on disk changes; only IOException is caught below.
      final File outFile = new File(createPathForImage(image));
      final String oldPath = findImagePathById(image.getId());
      // The new data is written only after the old file, whatever its extension, is removed. If
      // that delete fails, the image keeps its old content and the error is only logged.
      if (oldPath != null && !new File(oldPath).delete()) {
        Log.e(TAG, "cannot remove old image with id = " + image.getId());
      } else {
        // A null oldPath means no file existed for the id yet; Files.write replaces any file
        // already at outFile.
        Files.write(image.getData(), outFile);
      }
    } catch (IOException e) {
      Log.e(TAG, "cannot save image with id = " + image.getId(), e);
    }
  }

  public void deleteById(final int id) {
    final String path = findImagePathById(id);
    if (!Strings.isNullOrEmpty(path)) {
      final File imgFile = new File(path);
      // The exists() check skips the delete and its error log when the file is gone by the time it
      // is checked.
      if (imgFile.exists() && !imgFile.delete()) {
        Log.e(TAG, "cannot remove image with id = " + id);
      }
    }
  }

  /**
   * Removes only the entries directly inside the folder; a non-empty subdirectory fails to delete
   * and is only logged. listFiles gives null when the path is not a listable directory.
   */
  public void deleteAll() {
    final String path = getImageFolder();
    final File imgDir = new File(path);
    final File[] sourceFiles = imgDir.listFiles();
    if (sourceFiles != null) {
      for (File file : sourceFiles) {
        if (!file.delete()) {
          Log.e(TAG, "cannot remove image with path: " + file.getAbsolutePath());
        }
      }
    } else {
      Log.e(TAG, "found files were null for image folder: " + path);
    }
  }

  private String createPathForImage(final Image image) {
    // Example: id 42 with image/png gives 42.png.
    final String fileName = String.format("%s.%s", image.getId(), getFormatNameByMimeType(image.getContentType()));
    return getImageFolder() + File.separator + fileName;
  }

  /**
   * Matching the id plus a dot keeps id 4 from matching 42.jpg. When one id has files with several
   * extensions, the first one listFiles returns is used, and its order is unspecified. Returns
   * null when nothing matches or the folder cannot be listed.
   */
  private String findImagePathById(final int id) {
    final String path = getImageFolder();
    final File imgDir = new File(path);
    File[] files = imgDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File file, String fileName) {
        return fileName.startsWith(id + ".");
      }
    });

    return files != null && files.length > 0 ? files[0].getAbsolutePath() : null;
  }

  private String getImageFolder() {
   // Recomputed on every call, so each operation also creates the folder again if it is missing.
   File folder =  new File(Environment.getExternalStorageDirectory(),  "/Android/data/" + context.getPackageName() + "/files/");
    String path = folder + File.separator + IMAGE_FOLDER_NAME;
    final File imgDir = new File(path);
    if (!imgDir.exists()) {
      // mkdir creates one level only and fails if the parent files directory does not exist; the
      // path then falls back to the relative name images, resolved against the process working
      // directory.
      if (!imgDir.mkdir()) {
        path = IMAGE_FOLDER_NAME;
      }
    }
    return path;
  }

  private String getFormatNameByMimeType(final String mimeType) {
    String formatName;
    if ("image/jpeg".equals(mimeType)) {
      formatName = "jpg";
    } else if ("image/png".equals(mimeType)) {
      formatName = "png";
    } else if ("image/gif".equals(mimeType)) {
      formatName = "gif";
    } else {
      throw new RuntimeException("unsupported image mime type: " + mimeType);
    }
    return formatName;
  }

  private String getMimeTypeByFileName(final String fileName) {
    String mimeType;
    // The suffix is tested without its dot, so 42.jpg matches, while a .jpeg file throws.
    if (fileName.endsWith("jpg")) {
      mimeType = "image/jpeg";
    } else if (fileName.endsWith("png")) {
      mimeType = "image/png";
    } else if (fileName.endsWith("gif")) {
      mimeType = "image/gif";
    } else {
      throw new RuntimeException("unsupported image mime type with file name: " + fileName);
    }
    return mimeType;
  }
}
