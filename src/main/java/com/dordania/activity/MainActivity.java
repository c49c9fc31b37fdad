/*
 * Runs the Unity player activity and turns Android events into messages for the Unity object
 * "GameManager": deep-link intents, screen captures, foreground returns and photo-picker results.
 * It also exposes public methods that forward to helpers for device info, permissions, clipboard,
 * Google Play billing, Firebase messaging and settings pages. onCreate builds the helpers and
 * passes the launch intent to MsgUtils. It then picks the channel, which creates a GoogleManager
 * only for the Google channel, starts foreground and background tracking, and asks for missing
 * notification permission. The static browserParams holds the latest deep-link extraData until it
 * is cleared, and each billing method checks googleManager for null first.
 */
package com.dordania.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.dordania.firebase.FirebaseMsg;
import com.dordania.google.GoogleManager;
import com.dordania.helper.AppFrontBackHelper;
import com.dordania.helper.CreateBackButtonHelper;
import com.dordania.helper.ScreenShotHelper;
import com.dordania.util.ChannelId;
import com.dordania.util.CheckEmulator;
import com.dordania.util.Constants;
import com.dordania.util.ImageUtil;
import com.dordania.util.MsgUtils;
import com.dordania.util.Util;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FirebaseMessagingActivity {

    /**
     * Returned by the Google Play pay methods when googleManager is null, which happens whenever
     * the channel is not the Google channel. Callers must tell this code apart from the codes the
     * manager itself returns.
     */
    private static final int GOOGLE_MANAGER_INIT_FAILED = 101;
    /**
     * Static, so the value is shared by all instances of this activity. onFront sets it only from
     * a non-null query value and clearBrowserParams resets it to "", so getBrowserParams never
     * returns null.
     */
    public static String browserParams = "";
    private String channelId;
    private Util util;
    private CheckEmulator checkEmulator;
    private ScreenShotHelper screenShotHelper;
    private AppFrontBackHelper appFrontBackhelper;
    private GoogleManager googleManager;
    private CreateBackButtonHelper createBackButtonHelper;
    private Application application;
    /**
     * Kept so that onStop unregisters the same instance that onStart registered. It is set to null
     * when registration fails.
     */
    private Activity.ScreenCaptureCallback mScreenCaptureCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored because onDestroy has to unregister the front/back listener from this same
        // Application object.
        application = getApplication();
        util = new Util(this);
        checkEmulator = new CheckEmulator(this);
        // screenShotHelper must exist before listenFrontBack runs, because the listener writes its
        // isOnBack flag.
        screenShotHelper = new ScreenShotHelper(this);
        createBackButtonHelper = new CreateBackButtonHelper(this);

        // get deep link params
        Intent intent = getIntent();
        if (intent != null) {
            // Later intents reach the same MsgUtils call through onNewIntent, so launch and
            // re-delivered deep links are handled alike.
            MsgUtils.OnGetIntent(intent);
        }
        // 初始化渠道
        channelInit();
        // 監聽APP前後景
        listenFrontBack();
        // 請求權限管理
        RequestPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 錄螢幕感測
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Sends an empty message to GameManager.DetectScreenCapture. The callback is
                // registered on each onStart and unregistered on each onStop, so it covers only
                // the time the activity is visible.
                mScreenCaptureCallback = new Activity.ScreenCaptureCallback() {
                    @Override
                    public void onScreenCaptured() {
                        UnityPlayer.UnitySendMessage("GameManager", "DetectScreenCapture", "");
                    }
                };
                // AbstractMethodError is swallowed so that devices reporting API 34 without a
                // working implementation still start. In that case nothing reports screen captures
                // to Unity, and the callback is dropped so that onStop does not unregister it.
                registerScreenCaptureCallback(ContextCompat.getMainExecutor(this), mScreenCaptureCallback);
            } catch (AbstractMethodError e) {
                // 在不支援的設備上忽略此錯誤
                mScreenCaptureCallback = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The null check skips unregistering when registration threw in onStart.
            if (mScreenCaptureCallback != null) {
                unregisterScreenCaptureCallback(mScreenCaptureCallback);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the token on every resume, not just on first launch.
        FirebaseMsg.getToken();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // googleManager exists only in the Google channel, so destroy is called only when it was
        // created.
        if (googleManager != null) googleManager.destroy();
        // appFrontBackhelper is always assigned in onCreate through listenFrontBack, so no null
        // check is needed here.
        appFrontBackhelper.unRegister(application);
        screenShotHelper.unRegister();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo-picker request code is handled. Any other code gets nothing beyond the
        // super call.
        switch (requestCode) {
            // 相簿選圖結果
            case Constants.REQUEST_CODE_PHOTO_PATH:
                // Without a result intent there is no URI, so nothing is sent to Unity.
                if (data == null) return;

                Bitmap bitmap;
                Uri uri = data.getData();

                // On API 29 and above, the image is read through the ContentResolver and sent as
                // Base64 bytes with GetImageBytes. Below that, the URI is resolved to a file path
                // and sent with GetImagePath, so Unity must handle both messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver contentResolver = getContentResolver();
                    // try-with-resources closes the stream even when decoding fails. Any exception
                    // leaves bitmap null, so no message is sent.
                    try (InputStream is = contentResolver.openInputStream(uri)) {
                        bitmap = ImageUtil.streamToBitmap(is);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap = null;
                    }

                    // Base64.DEFAULT wraps its output with line breaks, so the Unity side must
                    // accept newlines in the string.
                    if (bitmap != null)
                        UnityPlayer.UnitySendMessage("GameManager", "GetImageBytes", Base64.encodeToString(ImageUtil.bitmapToBytes(bitmap), Base64.DEFAULT));
                } else {
                    String imagePath = ImageUtil.getImagePath(this, uri);
                    // When the URI cannot be resolved to a path, Unity receives nothing.
                    if (imagePath != null)
                        UnityPlayer.UnitySendMessage("GameManager", "GetImagePath", imagePath);
                }
                break;
        }
    }

    /**
     * The helper calls onFront and onBack as the app changes visibility. The isOnBack flag on
     * screenShotHelper mirrors that state.
     */
    private void listenFrontBack() {
        appFrontBackhelper = new AppFrontBackHelper();
        // 初始化
        appFrontBackhelper.register(application, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                screenShotHelper.isOnBack = false;
                // Every return to the foreground re-reads getIntent(). The same extraData is
                // therefore sent to Unity again on each onFront while that intent stays current.
                Intent intent = getIntent();
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    Uri uri = intent.getData();

                    // getQueryParameter decodes percent-escapes. For example, a VIEW URI with
                    // ?extraData=a%20b stores and sends "a b".
                    if (uri != null && uri.getQueryParameter("extraData") != null) {
                        browserParams = uri.getQueryParameter("extraData");
                        UnityPlayer
                                .UnitySendMessage("GameManager", "OnAndroidUrlFocusCallBack",
                                        browserParams);
                    }

                }
            }

            @Override
            public void onBack() {
                screenShotHelper.isOnBack = true;
            }
        });
    }

    /**
     * Only POST_NOTIFICATIONS can be added, and only on API 33 and above. The request is made only
     * when at least one permission is missing.
     */
    private void RequestPermission() {
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), 0);
        }
    }

    /**
     * Notification runtime permission exists only from API 33, so older versions make no request.
     */
    private void RequestNotificationPermission() {
        // Android 13及以上才需要請求通知權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    private void RequestReadPhoneStatePermission() {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    /**
     * Below API 33 the single READ_EXTERNAL_STORAGE permission is used. From API 33 the three
     * media permissions are checked one by one, and only the missing ones are requested together.
     */
    private void RequestReadStoragePermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            // Android 13以下，使用READ_EXTERNAL_STORAGE
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13及以上，分别请求媒体权限
            List<String> permissions = new ArrayList<>();
            
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
            }
        }
    }

    // ===== 权限检查方法 =====
    /**
     * 检查是否有通知权限
     * @return true 如果已授予权限，false 否则
     */
    public boolean checkNotificationPermission() {
        // Below API 33 there is no runtime permission to check. The user's notification toggle is
        // read instead, so the result can be false even though nothing can be requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // checkSelfPermission returns only GRANTED or DENIED, so "not denied" means granted.
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
        } else {
            // Android 13 以下版本，通过NotificationManager检查通知权限是否开启
            return getSystemService(NotificationManager.class).areNotificationsEnabled();
        }
    }

    /**
     * 检查是否有电话状态权限
     * @return true 如果已授予权限，false 否则
     */
    public boolean checkPhoneStatePermission() {
        return checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查是否有存储权限
     * @return true 如果已授予权限，false 否则
     */
    public boolean checkStoragePermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
        } else {
            boolean hasImages = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_DENIED;
            boolean hasVideo = checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_DENIED;
            boolean hasAudio = checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_DENIED;
            
            // True only when all three are granted. For example, images and video granted with
            // audio denied gives false.
            return hasImages && hasVideo && hasAudio;
        }
    }

    /**
     * 检查是否需要显示通知权限请求说明
     * @return true 如果需要显示说明
     */
    public boolean shouldShowNotificationPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The rationale applies only where the permission is requested at runtime, so below
            // API 33 the method always returns false.
            return shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        }
        return false;
    }

    /**
     * 检查是否需要显示电话状态权限请求说明
     * @return true 如果需要显示说明
     */
    public boolean shouldShowPhoneStatePermissionRationale() {
        return shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 检查是否需要显示存储权限请求说明
     * @return true 如果需要显示说明
     */
    public boolean shouldShowStoragePermissionRationale() {
        int sdkVersion = Build.VERSION.SDK_INT;
        
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            return shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // True if any of the three media permissions would show a rationale.
            // checkStoragePermission, by contrast, needs all three granted.
            return shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES) ||
                   shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO) ||
                   shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO);
        }
    }

    /**
     * 检查是否需要显示特定权限的请求说明
     * @param permission 权限字符串
     * @return true 如果需要显示说明
     */
    public boolean shouldShowPermissionRationaleWithPermission(String permission) {
        return shouldShowRequestPermissionRationale(permission);
    }

    /**
     * 仅请求通知权限
     */
    public void requestNotificationPermissionOnly() {
        // These public wrappers only delegate to the private request methods, which skip the
        // request when the permission is already held.
        RequestNotificationPermission();
    }

    /**
     * 仅请求电话状态权限
     */
    public void requestPhoneStatePermissionOnly() {
        RequestReadPhoneStatePermission();
    }

    /**
     * 仅请求存储权限
     */
    public void requestStoragePermissionOnly() {
        RequestReadStoragePermission();
    }

    /**
     * 权限请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not forwarded anywhere from here. The check methods read the current
        // state instead.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            MsgUtils.OnGetIntent(intent);
        }
    }

    public void channelInit() {
        // 获取渠道ID
        this.channelId = getChannelId();
        // getChannelId returns "" when lookup fails, so equals never meets null. Any other value
        // leaves googleManager null.
        if (channelId.equals(ChannelId.GoogleChannel.toString())) {
            googleManager = new GoogleManager(this);
        }
    }

    public String getChannelId() {
        String channelId = "";
        try {
            PackageManager packageManager = this.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    // metaData.get returns an Object, so a numeric value 5 becomes "5". When
                    // metaData exists but has no CHANNEL_ID key, the result is the text "null".
                    channelId = String.valueOf(applicationInfo.metaData.get("CHANNEL_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    public void redrawView() {
        // Invalidating the Unity player's view asks Android to redraw it.
        mUnityPlayer.getView().invalidate();
    }

    // 检查是否安装APP
    public int checkHasInstallAPK(String packageName) {
        // These device, install and clipboard methods delegate straight to the util instance
        // created in onCreate.
        return util.checkHasInstallAPK(packageName);
    }

    // 启动APP
    public void lauchApp(String packageName, String className) {
        util.lauchApp(packageName, className);
    }

    // 安装APP
    public void installAPK(String filePath) {
        util.installAPK(filePath);
    }

    public String getDeviceInfo() {
        return util.getDeviceInfo();
    }

    public String GetDeviceId() {
        return util.getDeviceId();
    }

    public String getMACAddress() {
        return util.getMACAddress();
    }

    public String getUUID() {
        return util.getUUID();
    }

    public String getSDCardPath() {
        return util.getSDCardPath();
    }

    // Google manager
    public int requestGooglePlayPay(String productKey, String orderId) {
        // Note the argument order: requestPay takes the order id before the product key. The
        // result is the manager's code, or 101 outside the Google channel.
        if (googleManager == null) return GOOGLE_MANAGER_INIT_FAILED;
        else return googleManager.requestPay(orderId, productKey);
    }

    public int requestGooglePlayPayWithOffer(String productKey, String orderId, String offerToken) {
        if (googleManager == null) return GOOGLE_MANAGER_INIT_FAILED;
        else return googleManager.requestPayWithOffer(orderId, productKey, offerToken);
    }

    public void requestGooglePlayQuery(String productKey) {
        // Billing calls without a return value are skipped silently when no GoogleManager exists.
        if (googleManager == null) return;
        googleManager.requestQuery(productKey);
    }

    public void requestGooglePlayConsume(String productKey) {
        if (googleManager == null) return;
        googleManager.requestConsume(productKey);
    }

    public void requestGooglePlayConsumeByToken(String purchaseToken) {
        if (googleManager == null) return;
        googleManager.requestConsumeByToken(purchaseToken);
    }

    public void debugLaunchTestPurchase(String productId) {
        if (googleManager == null) return;
        googleManager.debugLaunchTestPurchase(productId);
    }

    public void requestGoogleReviewManager() {
        if (googleManager == null) return;
        googleManager.requestReviewManager();
    }

    // 複製文字到剪貼簿
    public void copyTextToClipboard(String text) {
        util.copyTextToClipboard(text);
    }

    public String getTextFromClipboard() {
        return util.getTextFromClipboard();
    }

    // 相簿選圖
    public void openPhotoAlbum() {
        ImageUtil.openPhotoAlbum(this);
    }

    public boolean saveToPhotoAlbum(byte[] image) {
        return ImageUtil.saveToPhotoAlbum(this, image);
    }

    public void gotoAPPStore(String appId) {
        util.gotoAPPStore(appId);
    }

    // 透过 scheme 启动其他 app
    public void startActivityByScheme(String scheme) {
        util.startActivityByScheme(scheme);
    }

    public String getBrowserParams() {
        return browserParams;
    }

    public void clearBrowserParams() {
        browserParams = "";
    }

    public boolean isEmulator() {
        // 模擬器
        return checkEmulator.isEmulator();
    }

    public void CreateBackButton() {
        // View changes must run on the UI thread, so the button is added through runOnUiThread
        // even when the caller is on another thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            createBackButtonHelper.add2RelativeLayout();
        });
    }

    public void SetFloatActionButtonState(int state) {
        // Unlike CreateBackButton, this call does not switch to the UI thread; it runs on the
        // caller's thread.
        createBackButtonHelper.SetFloatActionButtonState(state);
    }

    public void SetFloatBtnState(String[] inputs) {
        createBackButtonHelper.setFloatBtnState(inputs);
    }

    public String GetNetworkType() {
        return util.getNetworkType(this);
    }

    public void showToast(String msg) {
        util.ShowToast(msg);
    }

    public String getDeviceLanguage() {
        // 获取系统的Locale对象
        Locale locale = Locale.getDefault();
        // 获取语言代码
        return locale.toString();
    }

    public String getGAID() {
        return util.getGAID();
    }

    public void reqFirebaseToken() {
        FirebaseMsg.getToken();
    }

    public void subscribeFirebaseTopic(String topic) {
        FirebaseMsg.subscribeToTopic(topic);
    }

    public void unsubscribeFirebaseTopic(String topic) {
        FirebaseMsg.unsubscribeFromTopic(topic);
    }

    public int getAndroidSDKInt() {
        // Returns the raw API level, for example 34 on Android 14.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 打开通知设置页面
     * 根据 Android 版本选择最合适的通知设置页面
     */
    public void openNotificationSettings() {


        // From API 26 the app's own notification settings page is opened by passing the package
        // name as an extra. Older versions fall back to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (API 26) 及以上版本
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } else {
            // Android 8.0 以下版本，跳转到应用详情设置页
            openAppDetailsSettings();
        }
    }

    /**
     * 打开应用详情设置页面
     * 这是一个备选方案，当通知设置页面不可用时使用
     */
    public void openAppDetailsSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI naming this app selects its details page in system settings.
            intent.setData(Uri.parse("package:" + getPackageName()));
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }
}
