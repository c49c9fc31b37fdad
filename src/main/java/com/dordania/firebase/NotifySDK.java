/*
 * Posts local notifications described by a NotifyBean, first fetching a background image and an
 * icon with Glide where the bean gives http URLs. show records the context and, if given, the
 * bean's RemoteMessage, then sends the bean by type: Default goes through sendDefault, JustImg
 * fetches the background, and TxtAndImg fetches the background and then the icon. Every path that
 * posts ends in send, which builds the tap intent, picks custom RemoteViews below Android 12 or a
 * BigPictureStyle from 12 on, makes sure the channel exists and posts. The shared context field is
 * read at post time, which can be inside a later Glide callback.
 */
package com.dordania.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.dordania.activity.MainActivity;
import com.dordania.notify.NotifyBean;
import com.dordania.util.MsgUtils;
import com.dordania.util.SystemUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NotifySDK
{

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built object.
     */
    private static volatile NotifySDK instance;
    /**
     * Holds the context from the latest show() call. send() reads it when it posts, which may be
     * after a later show() has replaced it.
     */
    private Context context;
    /**
     * The counter gives each posted notification and its PendingIntent their own id, so new
     * notifications do not replace earlier ones.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * The message that came with each bean, read by send() when that bean's notification is posted,
     * so a later show() can't give it another message's data; the two-argument show() adds none. A
     * bean that nothing holds drops out.
     */
    private final Map<NotifyBean, RemoteMessage> remoteMessages = Collections.synchronizedMap(new WeakHashMap<>());

    //必须的私有化构造方法
    private NotifySDK()
    {

    }

    /**
     * The outer null check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each building one.
     */
    public static NotifySDK getInstance()
    {
        if (instance == null)
        {
            synchronized (NotifySDK.class)
            {
                if (instance == null)
                {
                    instance = new NotifySDK();
                }
            }
        }
        return instance;
    }

    private static int getID()
    {
        // The first id is 1; after Integer.MAX_VALUE the increment wraps to negative values.
        return idCounter.incrementAndGet();
    }


    /**
     * 显示通知
     *
     * @param notify  通知
     */
    public void show(Context context, NotifyBean notify)
    {
        // The context must be stored before the dispatch, because every helper below reads it
        // through getResourceId, Glide and send.
        this.context = context;
        switch (notify.msgType)
        {
            case NotifyBean.MsgType.Default:
                sendDefault(null, null, notify);
                break;
            case NotifyBean.MsgType.JustImg:
                justImg(notify);
                break;
            case NotifyBean.MsgType.TxtAndImg:
                textStyle(notify);
                break;
            default:
                sendDefault(null, null, notify);
                break;
        }
    }

    public void show(Context context, NotifyBean notify, RemoteMessage message)
    {
        // The message is stored before dispatching so that send, even when it runs later from a
        // download callback, can find it under this bean.
        remoteMessages.put(notify, message);
        this.context = context;
        switch (notify.msgType)
        {
            case NotifyBean.MsgType.Default:
                sendDefault(null, null, notify);
                break;
            case NotifyBean.MsgType.JustImg:
                justImg(notify);
                break;
            case NotifyBean.MsgType.TxtAndImg:
                textStyle(notify);
                break;
            default:
                sendDefault(null, null, notify);
                break;
        }
    }

    /**
     * 只显示背景图
     *
     * @param notify
     */
    private void justImg(NotifyBean notify)
    {
        // A background that is empty or not an http URL falls back to the default style, but only
        // when there is a title; otherwise nothing is posted.
        if (TextUtils.isEmpty(notify.getUrlBackground()) || !notify.getUrlBackground().startsWith("http"))
        {
            if (!TextUtils.isEmpty(notify.getTitle()))
            {
                sendDefault(null, null, notify);
            }

        } else
        {
            // The memory and disk caches are both skipped, so each notification downloads its
            // image again. A successful load posts with no icon bitmap, and a failed load posts
            // nothing, since onLoadFailed only calls super.
            Glide.with(context).asBitmap().load(notify.getUrlBackground()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                {
                    send(null, resource, notify);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable)
                {
                    super.onLoadFailed(errorDrawable);
                }
            });
        }
    }

    /**
     * 显示图文
     *
     * @param notify
     */
    private void textStyle(NotifyBean notify)
    {
        // A text-and-image bean whose background cannot be downloaded drops to the plain style at
        // once.
        if (TextUtils.isEmpty(notify.getUrlBackground()) || !notify.getUrlBackground().startsWith("http"))
        {
            sendDefault(null, null, notify);
        } else
        {
            downloadBackImg(notify);
        }
    }

    /**
     * 下载背景图
     *
     * @param notify
     */
    private void downloadBackImg(NotifyBean notify)
    {
        // This chain yields the background first and then, if the icon is an http URL, the icon,
        // so send gets either both bitmaps or just the background.
        Glide.with(context).asBitmap().load(notify.getUrlBackground()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new CustomTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                    {
                        if (TextUtils.isEmpty(notify.getDefaultIcon()) || !notify.getDefaultIcon().startsWith("http"))
                        {
                            send(null, resource, notify);
                        } else
                        {
                            downloadIcon(null, resource, notify);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                    {
                        super.onLoadFailed(errorDrawable);
                        // If the background download fails, a plain default notification is still
                        // posted, so the text is not lost.
                        sendDefault(null, null, notify);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder)
                    {

                    }
                });
    }

    /**
     * At the call site shown, bitmap is always null; if the icon download fails, the notification
     * is still posted with the background alone.
     */
    private void downloadIcon(Bitmap bitmap, Bitmap backImgBitmap, NotifyBean notify)
    {
        if (TextUtils.isEmpty(notify.getDefaultIcon()) || !notify.getDefaultIcon().startsWith("http"))
        {
            send(bitmap, backImgBitmap, notify);
        } else
        {
            Glide.with(context).asBitmap().load(notify.getDefaultIcon()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap iconBitmap, @Nullable Transition<? super Bitmap> transition)
                        {
                            send(iconBitmap, backImgBitmap, notify);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            super.onLoadFailed(errorDrawable);
                            send(null, backImgBitmap, notify);
                        }
                    });
        }
    }


    /**
     * Called only from sendDefault, so the type is already Default. A non-http icon value posts
     * with no icon bitmap.
     */
    private void downloadDefaultIcon(NotifyBean notify)
    {
        if (TextUtils.isEmpty(notify.getDefaultIcon()) || !notify.getDefaultIcon().startsWith("http"))
        {
            send(null, null, notify);
        } else
        {
            Glide.with(context).asBitmap().load(notify.getDefaultIcon()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            send(resource, null, notify);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            super.onLoadFailed(errorDrawable);
                            // Since sendDefault has just set the type to Default, this check
                            // passes on every path shown and the fallback post happens.
                            if (!notify.msgType.equals(NotifyBean.MsgType.JustImg))
                            {
                                send(null, null, notify);
                            }
                        }
                    });
        }
    }

    /**
     * Setting the type to Default makes send and getContentView take the plain branch even for
     * beans that started as image types. Any non-empty icon string is routed through
     * downloadDefaultIcon, which sorts out http from non-http values.
     */
    private void sendDefault(Bitmap deFaultBitmap, Bitmap backgroundBitmap, NotifyBean notify)
    {
        notify.setMsgType(NotifyBean.MsgType.Default);
        if (!TextUtils.isEmpty(notify.getDefaultIcon()))
        {
            downloadDefaultIcon(notify);
        } else
        {
            send(deFaultBitmap, backgroundBitmap, notify);
        }
    }

    private void send(Bitmap icon, Bitmap background, NotifyBean notify)
    {
        // CLEAR_TOP brings back an existing MainActivity instance rather than stacking a new one
        // on top of it.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = getID();
        // Only beans that came through the three-argument show have an entry here; for the others
        // the intent carries no extras and Unity gets no message.
        RemoteMessage remoteMessage = remoteMessages.get(notify);
        if (remoteMessage != null)
        {
            for (String key : remoteMessage.getData().keySet())
            {
                // Appending the empty string turns a null value into the text "null" instead of
                // storing a null extra.
                intent.putExtra(key, remoteMessage.getData().get(key) + "");
            }
            // Unity is told when the notification is posted, not when the user taps it.
            MsgUtils.SendIntentMsgToUnity("OnFirebaseMsgReceived", intent);
        }
        PendingIntent pendingIntent;
        // Both branches ask for an immutable PendingIntent; below Android 12 any earlier intent
        // with the same request code is also cancelled. Because the id is unique each time, each
        // notification keeps its own extras.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        } else
        {
            pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        switch (notify.msgType)
        {
            case NotifyBean.MsgType.TxtAndImg:
            case NotifyBean.MsgType.JustImg:
                notificationBuilder = new NotificationCompat.Builder(context, "fcm_default_channel").setSmallIcon(getResourceId("notify_icon", "mipmap")).setAutoCancel(true).setSound(defaultSoundUri)
                        .setOngoing(false).setContentIntent(pendingIntent);
                // Below Android 12 the picture goes in the custom layouts from getContentView;
                // from 12 on it uses the system BigPictureStyle.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                {
                    RemoteViews notificationLayout = getContentView(context, notify, icon, background);
                    notificationBuilder.setCustomContentView(notificationLayout).setCustomBigContentView(notificationLayout);
                } else
                {
                    String title = notify.getTitle();
                    String content = notify.getContent();
                    // Passing null to bigLargeIcon hides the large icon when the notification is
                    // expanded, while setLargeIcon below still shows the background as a thumbnail
                    // when it is collapsed.
                    NotificationCompat.BigPictureStyle style = (new NotificationCompat.BigPictureStyle()).bigPicture(background).bigLargeIcon((Bitmap) null);
                    if (!title.isEmpty())
                    {
                        style.setBigContentTitle(title);
                        notificationBuilder.setContentTitle(title);
                    }
                    if (!content.isEmpty())
                    {
                        style.setSummaryText(content);
                        notificationBuilder.setContentText(content);
                    }
                    notificationBuilder.setStyle(style).setLargeIcon(background);
                }
                break;
            case NotifyBean.MsgType.Default:
            default:
                // For the plain style, the large icon is decoded from the same notify_icon mipmap
                // used as the small icon, and the bean's icon bitmap is not used here.
                notificationBuilder = new NotificationCompat.Builder(context, "fcm_default_channel").setSmallIcon(getResourceId("notify_icon", "mipmap"))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getResourceId("notify_icon", "mipmap")))
                        .setContentTitle(notify.getTitle()).setContentText(notify.getContent()).setColorized(true).setAutoCancel(true).setOngoing(false).setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                break;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel has to exist from Android 8 on before a notification can be posted to it;
        // creating it again with the same id leaves its existing settings alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("fcm_default_channel", context.getResources().getString(getResourceId("notify_name", "string")), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = notificationBuilder.build();
        //设置角标
        BadegUtil.getInstance().showBdage(context, notification);

        // Posting with the fresh id adds a new entry rather than updating an earlier one.
        notificationManager.notify(id, notification);
    }


    /**
     * Picks a layout by whether an icon bitmap is present and by device brand: a xiaomi device
     * whose model string contains "9" gets the mi layouts, honor gets the hw layouts, and all
     * others get the generic ones.
     */
    private RemoteViews getContentView(Context context, NotifyBean notify, Bitmap icon, Bitmap background)
    {
        int layoutResId;
        if (icon == null || icon.isRecycled())
        {
            switch (SystemUtil.getDeviceBrand())
            {
                case "xiaomi":
                    if (SystemUtil.getSystemModel().contains("9"))
                    {
                        layoutResId = getResourceId("layout_sdk_notify_mi_noicon", "layout");
                    } else
                    {
                        layoutResId = getResourceId("layout_sdk_notify_noicon", "layout");
                    }
                    break;
                case "honor":
                    layoutResId = getResourceId("layout_sdk_notify_hw_noicon", "layout");
                    break;
                default:
                    layoutResId = getResourceId("layout_sdk_notify_noicon", "layout");
                    break;
            }
        } else
        {
            switch (SystemUtil.getDeviceBrand())
            {
                case "xiaomi":
                    if (SystemUtil.getSystemModel().contains("9"))
                    {
                        layoutResId = getResourceId("layout_sdk_notify_mi", "layout");
                    } else
                    {
                        layoutResId = getResourceId("layout_sdk_notify", "layout");
                    }
                    break;
                case "honor":
                    layoutResId = getResourceId("layout_sdk_notify_hw", "layout");
                    break;
                default:
                    layoutResId = getResourceId("layout_sdk_notify", "layout");
                    break;
            }
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
        // For a background-only bean the title and content views are hidden and only the image is
        // set; if the background is missing, the layout is returned with nothing filled in.
        if (TextUtils.equals(notify.getMsgType(), NotifyBean.MsgType.JustImg))
        {
            if (background != null && !background.isRecycled())
            {
                remoteViews.setViewVisibility(getResourceId("notify_title", "id"), View.GONE);
                remoteViews.setViewVisibility(getResourceId("notify_content", "id"), View.GONE);
                remoteViews.setImageViewBitmap(getResourceId("notify_background", "id"), background);
            }
        } else
        {
            if (background != null && !background.isRecycled())
            {
                remoteViews.setImageViewBitmap(getResourceId("notify_background", "id"), background);
            }
            if (icon != null && !icon.isRecycled())
            {
                remoteViews.setImageViewBitmap(getResourceId("notify_icon", "id"), icon);
            } else
            {
                // Without an icon the icon view is hidden, so that no empty space is left in the
                // layout.
                remoteViews.setViewVisibility(getResourceId("notify_icon", "id"), View.GONE);
            }
            if (!TextUtils.isEmpty(notify.getTitle()))
            {
                remoteViews.setTextViewText(getResourceId("notify_title", "id"), notify.getTitle());
            }
            if (!TextUtils.isEmpty(notify.getContent()))
            {
                remoteViews.setTextViewText(getResourceId("notify_content", "id"), notify.getContent());
            }
        }
        return remoteViews;
    }

    /**
     * Resources are looked up by name at runtime from the app's own package. getIdentifier gives 0
     * for an unknown name, and -1 is returned only when the package itself cannot be found.
     */
    private int getResourceId(String name, String defType)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try
        {
            Resources resources = packageManager.getResourcesForApplication(packageName);
            return resources.getIdentifier(name, defType, packageName);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
}
