/*
 * Builds a floating overlay with two image buttons on top of a Unity activity and sends their taps
 * to the Unity object GameManager as JSON. add2RelativeLayout creates a full-screen transparent
 * layer and the button row once. SetFloatActionButtonState shows or hides that layer, and
 * setFloatBtnState picks which buttons are visible. refreshBtnState keeps button visibility in
 * step with the lockHome and lockShop flags, which the tap listeners check before acting. Calls
 * from outside are posted to the UI thread through UnityPlayer.currentActivity.
 */
package com.dordania.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dordania.layout.DragViewGroup;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBackButtonHelper {
    private final Activity m_oActivity;
    /**
     * Package name and resources are used together in getIdentifier lookups, so strings and
     * drawables are found by name at run time.
     */
    private final String m_packageName;
    private final Resources m_resources;
    private RelativeLayout mBaseLayout;
    private ImageView homeBtn;
    private ImageView shopBtn;
    /**
     * Next view id to hand out: createBtnLinearLayout gives the home button 10000 and the shop
     * button 10001, which leaves the counter at 10002.
     */
    private int resourceId = 10000;
    /**
     * Set while the matching button is hidden; the click listeners return early on these, so a tap
     * on a locked button does nothing.
     */
    private boolean lockShop = false;
    private boolean lockHome = false;
    /**
     * Button codes applied now and requested: "1" is the home button, "2" the shop button. Both
     * arrays start equal, so refreshBtnState changes nothing until a different set arrives, and
     * both buttons start visible and unlocked.
     */
    private String[] curState = new String[] {"1", "2"};
    private String[] tarState = new String[] {"1", "2"};

    public CreateBackButtonHelper(Activity activity) {
        this.m_oActivity = activity;
        this.m_packageName = activity.getApplication().getPackageName();
        this.m_resources = activity.getResources();
    }

    // 创建浮动按钮
    public void add2RelativeLayout(){
        // Creation happens once per helper; a second pass would add another overlay and another
        // pair of buttons.
        if(mBaseLayout != null){
            return;
        }
        mBaseLayout = createBaseRelativeLayout();
        LinearLayout btnLayout = createBtnLinearLayout();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the button row to the top-left corner of the full-screen layer.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mBaseLayout.addView(btnLayout, layoutParams);

        homeBtn.setX(0);
        shopBtn.setX(0);

        // The home tap does not notify Unity directly; Unity hears of it only after the user
        // confirms in the dialog.
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 首页按钮锁定无效
                if (lockHome) {
                    return;
                }

                showConfirmDialog();
            }
        });
        shopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 充值按钮锁定无效
                if (lockShop) {
                    return;
                }

                // A shop tap goes straight to Unity with result 2, with no confirmation, while the
                // home button sends result 1 only after the dialog's OK.
                JSONObject resultObject = new JSONObject();
                try {
                    resultObject.put("result",2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 打开关闭
                UnityPlayer.UnitySendMessage("GameManager", "OnClickFloatActionButton",resultObject.toString());  //调用unity的 objectName.methodName(param)

            }
        });
    }

    // 设置悬浮球状态
    public void SetFloatActionButtonState(int state){
        // 显示和隐藏
        // unity调用此函数 在主线程
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating the layer here lets Unity show the buttons without a separate setup
                // call. A new layer is already visible, so state 0 hides it right after creation.
                if(null == mBaseLayout){
                    add2RelativeLayout();
                }
                // Case 1 has no break and falls into default, which only returns, so every state
                // other than 0 and 1 is ignored.
                switch (state){
                    case 0:{
                        // 隐藏悬浮球
                        hideLayout();
                        return;
                    }
                    case 1:{
                        // Refreshing before showing applies any button set that was requested
                        // while the overlay did not exist.
                        refreshBtnState();
                        // 显示悬浮球
                        showLayout();
                    }
                    default:{
                        // 不处理
                        return;
                    }
                }
            }
        });
    }

    // 确认 点击首页
    private void showConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_oActivity);
        // Title, message and both button labels are string resource ids looked up by name.
        dialog.setTitle(m_resources.getIdentifier("confirmTitle","string", m_packageName));
        dialog.setMessage(m_resources.getIdentifier("confirmText","string", m_packageName));
        dialog.setPositiveButton(m_resources.getIdentifier("ok","string", m_packageName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                JSONObject resultObject = new JSONObject();
                try {
                    resultObject.put("result",1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 打开关闭
                UnityPlayer.UnitySendMessage("GameManager", "OnClickFloatActionButton",resultObject.toString());  //调用unity的 objectName.methodName(param)
            }
        });
        dialog.setNegativeButton(m_resources.getIdentifier("cancel","string", m_packageName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    // 显示按钮
    public void showLayout() {
        if(null != mBaseLayout){
            mBaseLayout.setVisibility(View.VISIBLE);
            // bringToFront lifts the overlay above content views that were added to the same
            // parent after it.
            mBaseLayout.bringToFront();
        }
    }

    // 隐藏按钮
    public void hideLayout() {
        if(null != mBaseLayout){
            mBaseLayout.setVisibility(View.INVISIBLE);
        }
    }

    // 外部接口，设置Float按钮状态
    public void setFloatBtnState(String[] state) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The array is stored as given and applied on the UI thread, the same thread on
                // which the click listeners read the lock flags.
                tarState = state;
                refreshBtnState();
            }
        });
    }

    // 刷新按钮状态
    private void refreshBtnState() {
        // Before the overlay exists there are no buttons to change; tarState keeps the request,
        // and SetFloatActionButtonState applies it after creating the layer.
        if (mBaseLayout == null) {
            return;
        }

        if (Arrays.equals(curState, tarState)) {
            return;
        }

        // Both buttons are locked first, then only the listed ones are unlocked. For example,
        // tarState {"2"} hides home with lockHome true and shows shop. An empty array hides both,
        // unknown codes are skipped, and a repeated code just unlocks twice.
        lockShopBtn();
        lockHallBtn();

        for (String it : tarState) {
            switch (it) {
                case "1":
                    unlockHallBtn();
                    break;
                case "2":
                    unlockShopBtn();
                    break;

                default:
                    break;
            }
        }

        // 更新当前状态
        curState = tarState;
    }

    // 锁定隐藏充值按钮
    private void lockShopBtn() {
        lockShop = true;
        setLocked(shopBtn);
    }

    // 取消锁定显示充值按钮
    private void unlockShopBtn() {
        lockShop = false;
        setUnlocked(shopBtn);
    }

    // 锁定隐藏首页按钮
    private void lockHallBtn() {
        lockHome = true;
        setLocked(homeBtn);
    }

    // 取消锁定显示首页按钮
    private void unlockHallBtn() {
        lockHome = false;
        setUnlocked(homeBtn);
    }

    // 隐藏按钮
    private void setLocked(ImageView view) {
        if (null != view) {
            // GONE rather than INVISIBLE frees the button's space, so the other button moves into
            // it within the row.
            view.setVisibility(View.GONE);
        }
    }

    // 显示按钮
    private void setUnlocked(ImageView view) {
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }
    }

    // 创建全屏透明基础布局
    private RelativeLayout createBaseRelativeLayout(){
        RelativeLayout baseHardLayout = new RelativeLayout(m_oActivity);
        RelativeLayout.LayoutParams baseHardLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // addContentView places the layer over the activity's existing content at full size, and
        // the zero-alpha background keeps the game visible beneath it.
        m_oActivity.addContentView(baseHardLayout, baseHardLayoutParams);
        baseHardLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        return baseHardLayout;
    }

    // 创建横向布局
    private LinearLayout createBtnLinearLayout(){
        // 横布局，行为控制按钮
        LinearLayout hardLayout = new DragViewGroup(m_oActivity);
        homeBtn = new ImageView(m_oActivity);
        homeBtn.setImageResource(m_resources.getIdentifier("an_fh","drawable", m_packageName));
        homeBtn.setId(resourceId++);
        hardLayout.addView(homeBtn);
        shopBtn = new ImageView(m_oActivity);
        shopBtn.setImageResource(m_resources.getIdentifier("an_cz","drawable", m_packageName));
        shopBtn.setId(resourceId++);
        hardLayout.addView(shopBtn);
        // Gravity places the buttons at the left and bottom of the row's own bounds.
        hardLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        hardLayout.setPadding(0, 0, 0, 0);
        hardLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        return hardLayout;
    }
}
