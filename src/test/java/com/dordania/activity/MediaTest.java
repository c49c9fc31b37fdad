/*
 * Feeds images into Robolectric's media store and checks how MainActivity reacts: new screenshots
 * reach Unity as Base64 only in the foreground, picked images come back as bytes or, below Android
 * Q, as a file path, and saving writes a camera entry. add stores real PNG bytes from the
 * project's resources; screenshotsAfterChange adds an image, raises the store's change notice and
 * waits for the activity's reply.
 */
package com.dordania.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Base64;

import com.dordania.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MediaTest extends AppTestBase {
    private byte[] png;
    /**
     * Starts at the current time and add raises it by one for every image, so each image is taken
     * a millisecond after the last.
     */
    private long taken = System.currentTimeMillis();

    @Before
    public void readImage() throws Exception {
        // A real PNG from the app's own drawables, so the store holds a genuine image.
        png = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/an_fh.png"));
    }

    /** Adds an image to Robolectric's media store as a phone's screenshot or camera app does. */
    private Uri add(String folder, String name) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ImageColumns.DISPLAY_NAME, name);
        values.put(ImageColumns.MIME_TYPE, "image/png");
        values.put(ImageColumns.RELATIVE_PATH, folder);
        values.put(ImageColumns.DATE_TAKEN, ++taken);
        // The insert only creates the row; its file receives the bytes through the output stream
        // below.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(png);
        }
        return uri;
    }

    /** What the change sends within a second (the helper gives up on a name after 600 ms). */
    private List<String> screenshotsAfterChange(Activity activity, String folder, String name, long ageSeconds) throws Exception {
        // Clears earlier messages so only this change's replies are counted.
        ShadowLog.clear();
        Uri image = add(folder, name);
        if (ageSeconds > 0) {
            // The store stamps DATE_ADDED itself on insert, so an older image is made by an update.
            ContentValues added = new ContentValues();
            // DATE_ADDED counts seconds, not milliseconds: ageSeconds 10 stamps the image ten
            // seconds before now.
            added.put(ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - ageSeconds);
            activity.getContentResolver().update(image, added, null, null);
        }
        // Android's media store tells its observers of a new row; Robolectric's leaves that to the caller.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        List<String> texts = sent("GetDisScreenShotCallback");
        // The reply can come late, so the log is checked again every 50 ms, up to 20 times, about
        // one second in all.
        for (int i = 0; i < 20 && texts.isEmpty(); i++) {
            Thread.sleep(50);
            texts = sent("GetDisScreenShotCallback");
        }
        return texts;
    }

    // The store keeps its files under a folder named after the test, so the name holds no screenshot keyword.
    @Test
    public void newScreenImageInTheForegroundIsSentAndOtherImagesAreNot() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        // A screenshot folder and name, added in the foreground and new, gets exactly one reply
        // holding non-empty Base64 bytes.
        List<String> texts = screenshotsAfterChange(controller.get(), "Pictures/Screenshots", "Screenshot_20261216.png", 0);
        assertEquals(1, texts.size());
        assertTrue(Base64.decode(texts.get(0), Base64.DEFAULT).length > 0);

        // A camera image, an image added ten seconds ago, and a screenshot after the activity is
        // stopped all get no reply.
        assertTrue(screenshotsAfterChange(controller.get(), "DCIM/Camera", "IMG_1.png", 0).isEmpty());
        assertTrue(screenshotsAfterChange(controller.get(), "Pictures/Screenshots", "Screenshot_old.png", 10).isEmpty());
        controller.pause().stop();
        assertTrue(screenshotsAfterChange(controller.get(), "Pictures/Screenshots", "Screenshot_2.png", 0).isEmpty());
    }

    @Test
    public void pickedImageIsSentAsBytesAndAnEmptyResultSendsNothing() throws Exception {
        MainActivity activity = launch();
        activity.openPhotoAlbum();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // An OK result that carries no intent sends nothing.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertTrue(sent("GetImageBytes").isEmpty());
        Uri image = add("DCIM/Camera", "IMG_2.png");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        List<String> texts = sent("GetImageBytes");
        assertEquals(1, texts.size());
        assertTrue(Base64.decode(texts.get(0), Base64.DEFAULT).length > 0);

        // Below Android Q the same pick is sent as a path to a file, and that file holds exactly
        // the image bytes.
        sdk(Build.VERSION_CODES.P);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        texts = sent("GetImagePath");
        assertEquals(1, texts.size());
        assertArrayEquals(png, Files.readAllBytes(Paths.get(texts.get(0))));
    }

    @Test
    public void saveToPhotoAlbumWritesADcimCameraEntry() throws Exception {
        MainActivity saver = launch();
        assertTrue(saver.saveToPhotoAlbum(png));
        // IS_PENDING 0 shows the entry was finished rather than left pending, and the display name
        // is set.
        String[] columns = {ImageColumns._ID, ImageColumns.RELATIVE_PATH, ImageColumns.IS_PENDING, ImageColumns.DISPLAY_NAME};
        try (Cursor row = saver.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("DCIM/Camera", row.getString(1));
            assertEquals(0, row.getInt(2));
            assertFalse(row.getString(3).isEmpty());
            Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = saver.getContentResolver().openInputStream(saved)) {
                // Reading the saved entry back shows the bytes were written to it.
                assertTrue(in.readAllBytes().length > 0);
            }
        }

        // Below Android Q the file goes straight to DCIM/Camera, with the storage permission only.
        sdk(Build.VERSION_CODES.P);
        MainActivity activity = launch();
        // Without WRITE_EXTERNAL_STORAGE the save fails and returns false.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.saveToPhotoAlbum(png));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Only the parent is created here; the save itself must leave DCIM/Camera in place, and
        // before counts files already there.
        camera.getParentFile().mkdirs();
        int before = camera.exists() ? camera.list().length : 0;
        assertTrue(activity.saveToPhotoAlbum(png));
        assertEquals(before + 1, camera.list().length);
    }
}
