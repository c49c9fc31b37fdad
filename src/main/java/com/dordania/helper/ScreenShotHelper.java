/*
 * Watches the device's image store for new images. When the app is in the foreground and a new
 * image's path looks like a screenshot, it loads the image and sends it to the Unity object
 * GameManager as Base64 text. init starts a background HandlerThread and registers an observer for
 * the internal and for the external image URI, so change callbacks run on that thread; unRegister
 * removes both and stops the thread. On each change it queries the newest row, checks that the row
 * was added within about a second of now and that its path holds a screenshot keyword, then
 * decodes it through ImageUtil.
 */
package com.dordania.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Base64;

import com.dordania.util.ImageUtil;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.Locale;

public class ScreenShotHelper {
    /**
     * Lower-case substrings matched against the lowered file path in checkScreenShot. Spaced,
     * underscored and hyphenated forms are listed because path separators vary.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };
    /**
     * Columns read from the newest row: the id builds its content URI, DATA is the file path,
     * DATE_TAKEN orders the query, and DATE_ADDED, in seconds, is compared with now.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    private Activity activity;
    private ContentObserver mExternalObserver;
    private ContentObserver mInternalObserver;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Starts true, so every change is ignored until the owner marks the app as being in the
     * foreground.
     */
    public boolean isOnBack = true;    // 是否在后台

    public ScreenShotHelper(Activity context){
        activity = context;
        init();
    }

    public void init(){
        // Observer callbacks arrive on this thread's looper, which keeps the query, the polling
        // sleep and the bitmap decoding off the UI thread.
        mHandlerThread = new HandlerThread("Screenshot_Observer");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);
        // With notifyForDescendants set to true, inserts under each collection URI also trigger
        // onChange, not only changes to the URI itself.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    public void unRegister() {
        activity.getContentResolver().unregisterContentObserver(mInternalObserver);
        activity.getContentResolver().unregisterContentObserver(mExternalObserver);
        // quitSafely lets callbacks that are already queued finish before the looper stops.
        mHandlerThread.quitSafely();
    }

    private class MediaContentObserver extends ContentObserver {
        private Uri mContentUri;

        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // 后台
            if(isOnBack){
                return;
            }

            // mContentUri is the collection this observer was registered for, not the URI of the
            // changed item; the newest row is looked up from it.
            handleMediaContentChange(mContentUri);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reports changes made through this app's own resolver.
            return true;
        }
    }


    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Before Android R the one-row limit is appended to the sort-order string. From R on,
            // the same descending DATE_TAKEN sort and one-row limit are passed as query-argument
            // Bundle keys.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                cursor = activity.getContentResolver().query(
                        contentUri,
                        MEDIA_PROJECTIONS,
                        null,
                        null,
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " desc limit 1"
                );
            } else {
                Bundle bundle = new Bundle();
                String[] strs = new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN};
                bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, strs);
                bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = activity.getContentResolver().query(contentUri, MEDIA_PROJECTIONS, bundle, null);
            }

            if (cursor == null) {
                return;
            }

            // Only the first row, the newest by DATE_TAKEN, is examined; an empty result does
            // nothing.
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                String data = cursor.getString(dataIndex);
                long dateTaken = cursor.getLong(dateTakenIndex);
                long dateAdded = cursor.getLong(dateAddedIndex);

                long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                // The item's content URI is needed from Q on, where the image is opened through
                // the resolver instead of by its path.
                Uri mediaUri = ContentUris.withAppendedId(contentUri, _id);

                handleMediaRowData(data, dateTaken, dateAdded, mediaUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void handleMediaRowData(String data, long dateTaken, long dateAdded, Uri mediaUri) {
        // Drops rows that were not added within a second of now.
        if (!isTimeVaild(dateAdded)) {
            return;
        }

        int totalTime = 0;
        // Polls in 100 ms steps while totalTime is at most 500. That gives up to six sleeps, about
        // 600 ms on the observer thread, before the final check.
        while (!checkScreenShot(data, dateTaken) && totalTime <= 500) {
            totalTime += 100;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (checkScreenShot(data, dateTaken)) {
            Bitmap bitmap = null;

            // From Q on, the image is read as a stream from its content URI, and
            // try-with-resources closes the stream. Earlier versions decode straight from the file
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                try (InputStream inputstream = resolver.openInputStream(mediaUri)) {
                    bitmap = ImageUtil.streamToBitmap(inputstream);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                bitmap = ImageUtil.getDiskBitmap(data);
            }

            if(null == bitmap){
                return;
            } else {
                // 传给unity
                UnityPlayer.UnitySendMessage("GameManager", "GetDisScreenShotCallback",Base64.encodeToString(ImageUtil.bitmapToBytes(bitmap), Base64.DEFAULT));  //调用unity的 objectName.methodName(param)
            }
        }
    }

    private boolean isTimeVaild(long dateImageAdded) {
        // Both values are in seconds: DATE_ADDED is stored in seconds, so the millisecond clock is
        // divided by 1000. If now is 1000, an image added at 999 or 1001 passes with a difference
        // of 1, and one added at 998 fails with a difference of 2.
        long now = System.currentTimeMillis() / 1000;
        long diff = now - dateImageAdded;
        if (Math.abs(diff) < 2) {
            return true;
        }
        return false;
    }

    private boolean checkScreenShot(String data, long dateTaken) {
        if (data == null) {
            return false;
        }

        // The path is lowered with the default locale and then substring-matched. A path such as
        // /Pictures/Screenshots/Screenshot_1.png matches "screenshot", and a null path never
        // matches.
        data = data.toLowerCase(Locale.getDefault());

        for (String keyWork : KEYWORDS) {
            if (data.contains(keyWork)) {
                return true;
            }
        }
        return false;
    }
}
