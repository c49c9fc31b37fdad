package com.dordania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Base64;

import com.dordania.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaTest extends AppTestBase {
    private MediaProvider media;
    private byte[] png;

    /** The device's media store: image rows with their files, newest first. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(ImageColumns._ID, rows.size() + 1L);
            row.put(ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            row.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            rows.add(0, row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            rows.get(rows.size() - (int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        Uri add(String path, byte[] bytes) throws Exception {
            ContentValues values = new ContentValues();
            values.put(ImageColumns.DATA, path);
            Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Files.write(file(uri).toPath(), bytes);
            return uri;
        }
    }

    @Before
    public void registerMediaStore() throws Exception {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        png = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/an_fh.png"));
    }

    /** What the change sends within a second (the helper gives up on a name after 600 ms). */
    private List<String> screenshotsAfterChange(Activity activity, String path, long ageSeconds) throws Exception {
        ShadowLog.clear();
        media.add(path, png);
        media.rows.get(0).put(ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - ageSeconds);
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        List<String> texts = sent("GetDisScreenShotCallback");
        for (int i = 0; i < 20 && texts.isEmpty(); i++) {
            Thread.sleep(50);
            texts = sent("GetDisScreenShotCallback");
        }
        return texts;
    }

    @Test
    public void newScreenshotInTheForegroundIsSentAndOtherImagesAreNot() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        List<String> texts = screenshotsAfterChange(controller.get(), "/sdcard/Pictures/Screenshots/Screenshot_20261216.png", 0);
        assertEquals(1, texts.size());
        assertTrue(Base64.decode(texts.get(0), Base64.DEFAULT).length > 0);

        assertTrue(screenshotsAfterChange(controller.get(), "/sdcard/DCIM/Camera/IMG_1.jpg", 0).isEmpty());
        assertTrue(screenshotsAfterChange(controller.get(), "/sdcard/Pictures/Screenshots/Screenshot_old.png", 10).isEmpty());
        controller.pause().stop();
        assertTrue(screenshotsAfterChange(controller.get(), "/sdcard/Pictures/Screenshots/Screenshot_2.png", 0).isEmpty());
    }

    @Test
    public void pickedImageIsSentAsBytesAndAnEmptyResultSendsNothing() throws Exception {
        MainActivity activity = launch();
        activity.openPhotoAlbum();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertTrue(sent("GetImageBytes").isEmpty());
        Uri image = media.add("/sdcard/DCIM/Camera/IMG_2.png", png);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        List<String> texts = sent("GetImageBytes");
        assertEquals(1, texts.size());
        assertTrue(Base64.decode(texts.get(0), Base64.DEFAULT).length > 0);

        sdk(28);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/IMG_2.png"), sent("GetImagePath"));
    }

    @Test
    public void saveToPhotoAlbumWritesADcimCameraEntry() throws Exception {
        assertTrue(launch().saveToPhotoAlbum(png));
        ContentValues row = media.rows.get(0);
        assertEquals("DCIM/Camera", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertTrue(media.file(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)).length() > 0);
        assertFalse(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).isEmpty());

        // Below Android Q the file goes straight to DCIM/Camera, with the storage permission only.
        sdk(28);
        MainActivity activity = launch();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.saveToPhotoAlbum(png));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.getParentFile().mkdirs();
        assertTrue(activity.saveToPhotoAlbum(png));
        assertEquals(1, camera.listFiles().length);
    }
}
