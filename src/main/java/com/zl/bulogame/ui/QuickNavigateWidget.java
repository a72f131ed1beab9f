/*
 * A full-screen navigation overlay. After inflation, init wires seven shortcut labels and a cancel
 * button to this view and wraps the view in a PopupWindow. show captures the host activity's
 * content view, shrinks and blurs the screenshot, opens the popup just below the status and action
 * bars, and uses the blurred image as this view's background. Touches swap each label's top icon
 * between pressed and default art through one shared pressed flag. Clicks launch the chosen
 * screen, often finish the current activity, and close the popup. dismiss closes the popup, clears
 * the background and recycles the bitmap that show made, so it expects a prior show.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.BlurUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ScreenshotUtil;

import java.lang.reflect.Field;

public class QuickNavigateWidget extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = QuickNavigateWidget.class.getSimpleName();

    /**
     * All seven labels share this flag. It is set on ACTION_DOWN, cleared on ACTION_UP and read by
     * obtainNavigateDrawable.
     */
    private boolean pressed; // 是否按下
    /**
     * Vertical offset for the popup, added to statusBarHeight in show.
     */
    private int actionBarHeight;
    private int statusBarHeight;
    /**
     * Host content view, cached on the first show; later calls reuse it and keep the popup size
     * set at that time.
     */
    private View parentView;
    /**
     * Blurred screenshot used as the background; recycled in dismiss.
     */
    private Bitmap blurredBitmap;
    /**
     * Created in init with this view as its content.
     */
    private PopupWindow popupWindow;

    private TextView orderView;
    private TextView homeView;
    private TextView consultView;
    private TextView communityView;
    private TextView mallView;
    private TextView mineView;
    private TextView quitView;

    private Button cancelButton;

    public QuickNavigateWidget(Context context) {
        super(context);
    }

    public QuickNavigateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickNavigateWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views exist only after inflation, so init's findViewById lookups run here. A widget
     * built in code without a layout never runs init and keeps null fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    /**
     * getContext() is cast to Activity and compared by class, so the widget must be inflated with
     * the activity itself as its context. Each branch dismisses the popup after starting its
     * target.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.tv_order:
                // The orders screen starts only when it is not already current; REORDER_TO_FRONT
                // brings an existing instance forward instead of creating another. The current
                // activity is not finished in this branch.
                if (getContext().getClass() != MyOrdersActivity.class) {
                    Intent intent = new Intent(getContext(), MyOrdersActivity.class);
                    // 设置Activity不重建
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(intent);
                }
                dismiss();
                break;
            case R.id.tv_home:
                // 跳转到主页
                Intent intent = new Intent();
                intent.setClass(getContext(), Plaza.class);
                // CLEAR_TOP together with SINGLE_TOP removes activities above an existing Plaza
                // and hands that instance the intent rather than building a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(intent);
                // Finishing from Plaza would close the destination itself, so only other screens
                // finish.
                if (getContext().getClass() != Plaza.class) {
                    ((Activity) getContext()).finish();
                }
                dismiss();
                break;
            case R.id.tv_consult:
                if (getContext().getClass() != Dietitian3.class) {
                    Intent i = new Intent(getContext(), MySeekActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(i);
                    ((Activity) getContext()).finish();
                }
                dismiss();
                break;
            case R.id.tv_community:
                // Same pattern as the other tabs: bring the target to the front, then finish the
                // current screen so it does not stay underneath.
                if (getContext().getClass() != FragmentCommunityActivity.class) {
                    Intent i = new Intent(getContext(), FragmentCommunityActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(i);
                    ((Activity) getContext()).finish();
                }
                dismiss();
                break;
            case R.id.tv_mall:
                // 跳转到健康商城: Plaza's tab 3 (购物)
                Intent mall = new Intent(getContext(), Plaza.class);
                mall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mall.putExtra("tab_index", 3);
                getContext().startActivity(mall);
                if (getContext().getClass() != Plaza.class) { // Plaza itself only turns to the tab (onNewIntent)
                    ((Activity) getContext()).finish();
                }
                dismiss();
                break;
            case R.id.tv_mine:
                if (getContext().getClass() != FragmentDiscoveryActivity.class) {
                    Intent i = new Intent(getContext(), FragmentDiscoveryActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(i);
                    ((Activity) getContext()).finish();
                }
                dismiss();
                break;
            case R.id.tv_quit:
                // Closes the popup first, then broadcasts the application_exit action to any
                // receivers registered for it.
                dismiss();
                getContext().sendBroadcast(new Intent("application_exit"));
                break;
        }
    }

    /**
     * Returns false so the view still handles the event and the click listener fires. The flag is
     * updated before the icon is chosen, so ACTION_DOWN shows the pressed art and ACTION_UP
     * restores the default; other actions such as MOVE keep the flag and reload the same icon.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                break;
        }

        switch (v.getId()) {
            case R.id.tv_order:
                orderView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_home:
                homeView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_consult:
                consultView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_community:
                communityView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_mall:
                mallView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_mine:
                mineView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
            case R.id.tv_quit:
                quitView.setCompoundDrawables(null, obtainNavigateDrawable(v.getId()), null, null);
                break;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Reads the bar heights once for positioning in show. Registers this widget as click and touch
     * listener on all seven labels; the cancel button gets a click listener only. The PopupWindow
     * is built last, holding this view as its content.
     */
    private void init() {
        // getDimension returns pixels as a float; the cast truncates any fraction.
        actionBarHeight = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height);
        statusBarHeight = getStatusBarHeight();

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        communityView = (TextView) findViewById(R.id.tv_community);
        communityView.setOnClickListener(this);
        communityView.setOnTouchListener(this);

        consultView = (TextView) findViewById(R.id.tv_consult);
        consultView.setOnClickListener(this);
        consultView.setOnTouchListener(this);

        homeView = (TextView) findViewById(R.id.tv_home);
        homeView.setOnClickListener(this);
        homeView.setOnTouchListener(this);

        mallView = (TextView) findViewById(R.id.tv_mall);
        mallView.setOnClickListener(this);
        mallView.setOnTouchListener(this);

        mineView = (TextView) findViewById(R.id.tv_mine);
        mineView.setOnClickListener(this);
        mineView.setOnTouchListener(this);

        orderView = (TextView) findViewById(R.id.tv_order);
        orderView.setOnClickListener(this);
        orderView.setOnTouchListener(this);

        quitView = (TextView) findViewById(R.id.tv_quit);
        quitView.setOnClickListener(this);
        quitView.setOnTouchListener(this);

        popupWindow = new PopupWindow(this);
    }

    /**
     * 获取图标
     */
    private Drawable obtainNavigateDrawable(int id) {
        // Picks pressed or default art from the view id and the shared pressed flag. Only the
        // seven label ids reach here, passed from onTouch.
        int res = 0;
        switch (id) {
            case R.id.tv_order:
                res = pressed ? R.drawable.ic_quick_navigate_order_pressed : R.drawable
                        .ic_quick_navigate_order_default;
                break;
            case R.id.tv_home:
                res = pressed ? R.drawable.ic_quick_navigate_home_pressed : R.drawable
                        .ic_quick_navigate_home_default;
                break;
            case R.id.tv_consult:
                res = pressed ? R.drawable.ic_quick_navigate_consult_pressed : R.drawable
                        .ic_quick_navigate_consult_default;
                break;
            case R.id.tv_community:
                res = pressed ? R.drawable.ic_quick_navigate_community_pressed : R.drawable
                        .ic_quick_navigate_community_default;
                break;
            case R.id.tv_mall:
                res = pressed ? R.drawable.ic_quick_navigate_mall_pressed : R.drawable
                        .ic_quick_navigate_mall_default;
                break;
            case R.id.tv_mine:
                res = pressed ? R.drawable.ic_quick_navigate_mine_pressed : R.drawable
                        .ic_quick_navigate_mine_default;
                break;
            case R.id.tv_quit:
                res = pressed ? R.drawable.ic_quick_navigate_quit_pressed : R.drawable
                        .ic_quick_navigate_quit_default;
                break;
        }
        Drawable drawable = getContext().getResources().getDrawable(res);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set here;
        // each icon becomes a 60 by 60 dp square, converted to pixels by AppUtil.dipToPx.
        drawable.setBounds(0, 0, AppUtil.dipToPx(getContext(), 60f), AppUtil.dipToPx(getContext(), 60f));
        return drawable;
    }

    /**
     * 显示带高斯模糊背景的PopupWindow
     */
    public void show(Activity host) {

        // 取界面根布局
        if (parentView == null) {
            // android.R.id.content is the activity's content frame. Its current size becomes the
            // popup size, so the first show must run after layout, or both sizes are zero.
            parentView = host.findViewById(android.R.id.content);
            popupWindow.setWidth(parentView.getWidth());
            popupWindow.setHeight(parentView.getHeight());
            Logger.debug(TAG, "parent为空");
            Logger.debug(TAG, "height" + parentView.getHeight());
        }

        // 进行高斯模糊处理
        Bitmap bitmap = ScreenshotUtil.capture(parentView);
        // Integer division by 7 shrinks each side, so the blur runs on a small image; for example,
        // a 1080 x 1920 capture becomes 154 x 274, about 1/49 of the pixels. Passing false as the
        // filter flag skips bilinear filtering.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 7, bitmap.getHeight
                () / 7, false);

        Logger.debug(TAG, "原bitmap大小 = " + bitmap.getByteCount());
        Logger.debug(TAG, "bitmap大小 = " + result.getByteCount());

        Logger.debug(TAG, "开始时间" + System.currentTimeMillis());
        // The blur works on the shrunken copy. As a background, the drawable is stretched back to
        // the view size, which softens it further.
        blurredBitmap = BlurUtil.blur(result, 1, false);
        Logger.debug(TAG, "结束时间" + System.currentTimeMillis());

        // With NO_GRAVITY, the offset is measured from the top-left. For example, a 96 px action
        // bar and a 72 px status bar put the popup's top at y = 168, just under both bars.
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, actionBarHeight +
                statusBarHeight);

        // setBackground exists from API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(new BitmapDrawable(getResources(), blurredBitmap));
        } else {
            setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(null);
        } else {
            setBackgroundDrawable(null);
        }
        // The bitmap is recycled only after the background is cleared, so no drawable still draws
        // the freed bitmap.
        blurredBitmap.recycle();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Starts from a 25 dp fallback, then reads the hidden status_bar_height resource id by
     * reflection on com.android.internal.R$dimen and resolves it to pixels. Any failure, such as a
     * missing class or field, is logged and the fallback is returned.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = AppUtil.dipToPx(getContext(), 25f);
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id; toString followed by parseInt turns the boxed value
            // into an int.
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            Logger.log(e);
        }
        return statusBarHeight;
    }
}
