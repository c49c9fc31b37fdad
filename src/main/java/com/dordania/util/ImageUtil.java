/*
 * Static image helpers for a photo picker and for saving to the gallery. openPhotoAlbum launches
 * the system picker; the URI it returns can be turned into a file path with getImagePath and
 * decoded with getDiskBitmap. Byte arrays and Bitmaps convert both ways as JPEG. saveToPhotoAlbum
 * decodes bytes and writes them under DCIM/Camera, through MediaStore from Android Q on and as a
 * plain file before it.
 */
package com.dordania.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {
    /**
     * A null scheme or a file: URI gives its path directly; a content: URI is looked up through
     * its DATA column; any other scheme gives null.
     */
    public static String getImagePath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }

        String imagePath = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            imagePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            imagePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
                // Throws IllegalArgumentException if the provider has no DATA column. No cursor or
                // no row gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            }
        }

        return imagePath;
    }

    /**
     * Null when the file is missing or cannot be decoded; exceptions, such as a null path, are
     * swallowed and also give null.
     */
    public static Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static Bitmap byteToBitmap(byte[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    /**
     * Encodes as JPEG at quality 70, which drops any alpha channel.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    public static Bitmap streamToBitmap(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        return BitmapFactory.decodeStream(inputStream);
    }

    public static void openPhotoAlbum(Activity activity) {
        Intent picker = new Intent(Intent.ACTION_PICK, null);
        picker.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image comes back to the activity's onActivityResult under
        // REQUEST_CODE_PHOTO_PATH.
        activity.startActivityForResult(picker, Constants.REQUEST_CODE_PHOTO_PATH);
    }

    public static boolean saveToPhotoAlbum(Activity context, byte[] array) {
        Context targetContext = context.getApplicationContext();
        Bitmap saveBit = byteToBitmap(array);
        // Before Q the app writes to external storage itself, so WRITE_EXTERNAL_STORAGE must
        // already be granted; without it nothing is written and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!isGranted(targetContext)) {
                return false;
            }

            return saveToPhotoAlbumBeforeQ(targetContext, saveBit);
        } else {
            // The name is the current time in milliseconds plus .jpg.
            String filename = System.currentTimeMillis() + ".jpg";
            /**判断状态*/
            String state = Environment.getExternalStorageState();
            /**获取需要插入的URI*/
            Uri insertUri = state.equals(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
            // IS_PENDING=1 keeps the new item hidden from other apps until the bytes are written;
            // it is reset to 0 after the stream closes.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri saveUri = targetContext.getContentResolver().insert(insertUri, values);
            if (saveUri == null) {
                return false;
            }

            try (OutputStream outputStream = targetContext.getContentResolver().openOutputStream(saveUri)) {
                // If the bytes did not decode, saveBit is null and compress throws; the catch then
                // deletes the pending row and returns false.
                boolean saveSucc = saveBit.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                if (outputStream != null) {
                    // Closing before the update makes sure all bytes are flushed before the item
                    // is published.
                    outputStream.close();
                }

                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                targetContext.getContentResolver().update(saveUri, values, null, null);

                return saveSucc;
            } catch (Exception e) {
                e.printStackTrace();
                targetContext.getContentResolver().delete(saveUri, null, null);
                return false;
            }
        }
    }

    /**
     * Writes saveBit as a JPEG at quality 80 into DCIM/Camera on external storage, creating that
     * one directory level if needed. It then asks the media scanner to index the file so the
     * gallery shows it.
     */
    public static boolean saveToPhotoAlbumBeforeQ(Context context, Bitmap saveBit) {
        String dir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        String filename = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(dirFile, filename);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            boolean success = saveBit.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

            Uri uri = Uri.fromFile(imageFile);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runtime check of WRITE_EXTERNAL_STORAGE only; it never requests the permission.
     */
    private static boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
