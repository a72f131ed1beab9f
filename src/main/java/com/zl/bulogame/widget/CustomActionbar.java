/*
 * A custom action bar that inflates its own layout and shows an up area, a logo, a title and a row
 * of menu item views added at runtime. Clicks from the up area and from every item go through the
 * single onClick, which tells them apart by view id. Each item view carries its Item as its tag,
 * so the listener receives the Item rather than the view. One shared touch listener gives both
 * kinds of view a pressed background. Every constructor calls init before anything else, because
 * all setters rely on the views it looks up.
 */
package com.zl.bulogame.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A custom implementation of an Actionbar
 */
public class CustomActionbar extends RelativeLayout implements View.OnClickListener {
    /**
     * Values for the type argument of add: TYPE_TEXT also shows the item's title text,
     * TYPE_NO_ICON hides the icon, and any other value, such as TYPE_DEFAULT, shows only the icon.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_TEXT = 1;
    public static int TYPE_NO_ICON = 2;

    private LinearLayout itemsLayout; // menu items layout
    private LinearLayout upLayout; // the clickable 'home as up' layout
    private ImageView ivUp; // the 'home as up' icon
    private ImageView ivLogo; // the Logo
    private TextView tvTitle; // the TextView of title
    private ImageView ivSide; // the side indicator

    /**
     * Maps each added Item to its view; Item does not override equals, so keys match by identity
     * and adding the same Item twice replaces its entry while both views stay in the layout.
     */
    private Map itemViews; // menu items container
    private OnItemClickListener itemClickListener; // menu items click listener
    private View.OnClickListener homeUpListener; // the home as up listener

    /**
     * While true, the up area always acts on click; while false, onClick acts only when ivSide is
     * visible.
     */
    private boolean displayHomeAsUpEnabled = true;
    /**
     * Every menu item view gets this same id, so onClick recognises items by id and tells them
     * apart only by their tag.
     */
    private static final int MENU_ITEM_ID = -100;
    private static final String TAG = "CustomActionbar";

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundResource(R.color.transparent);
                break;
            default:
                break;
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires after the background swap.
            return false;
        }
    };

    /**
     * Menu item click listener
     */
    public interface OnItemClickListener {
        public void onItemClick(Item item);
    }

    public CustomActionbar(Context context) {
        super(context);
        init(context);
    }

    public CustomActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomActionbar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.log(TAG, "CustomActionbaronAttachedToWindow");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.log(TAG, "CustomActionbaronFinishInflate");
    }

    private void init(Context context) {
        // Attaches the inflated layout to this view, which must happen before findViews can locate
        // the children.
        inflate(context, R.layout.custom_actionbar, this);
        itemViews = new ConcurrentHashMap();
        findViews();
        setListeners();
    }

    private void findViews() {
        itemsLayout = (LinearLayout) findViewById(R.id.layout_actionbar_items);
        upLayout = (LinearLayout) findViewById(R.id.layout_actionbar_up);
        ivUp = (ImageView) findViewById(R.id.iv_actionbar_up);
        ivLogo = (ImageView) findViewById(R.id.iv_actionbar_logo);
        tvTitle = (TextView) findViewById(R.id.tv_actionbar_title);
        ivSide = (ImageView) findViewById(R.id.iv_actionbar_side);

    }

    public ImageView getIvSide() {
        return ivSide;
    }

    private void setListeners() {
        upLayout.setOnClickListener(this);
        upLayout.setOnTouchListener(touchListener);
    }

    /**
     * Set the listener to be used when the user selects the home/up affordance
     * in the action bar.
     */
    public void setHomeUpListener(android.view.View.OnClickListener listener) {
        this.homeUpListener = listener;
    }

    /**
     * Set an {@link OnItemClickListener} to respond to menu item click events.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Set whether home should be displayed as an "up" affordance. Set this to
     * true if selecting "home" returns up by a single level in your UI rather
     * than back to the top level or front page.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        this.displayHomeAsUpEnabled = enabled;
        if (!displayHomeAsUpEnabled) {
            // Removes only the pressed feedback; the click listener stays, and onClick then checks
            // ivSide before acting.
            upLayout.setOnTouchListener(null);
            MarginLayoutParams marginParams = (MarginLayoutParams) ivLogo.getLayoutParams();
            // Adds a 7dp left margin to the logo, because ivUp is set to GONE just below and the
            // logo would otherwise sit at the very edge.
            marginParams.leftMargin = AppUtil.dipToPx(getContext(), 7);
            ivLogo.setLayoutParams(marginParams);
        }
        ivUp.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the ActionBar's logo
     */
    public void setLogo(int resId) {
        ivLogo.setBackgroundResource(resId);
    }

    /**
     * Set the ActionBar's title
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * Add an {@link Item} for the menu items, this method can be called
     * multiple times to add more items.
     */
    public void add(Item item, int type) {
        // Inflated without a parent, so its layout params come from the addView call below.
        View itemView = View.inflate(getContext(), R.layout.actionbar_item, null);
        itemView.setTag(item);
        itemView.setId(MENU_ITEM_ID);
        itemView.setOnClickListener(this);
        itemView.setOnTouchListener(touchListener);

        TextView tv = (TextView) itemView.findViewById(R.id.tv_actionbar_item);
        // The title is made visible only for TYPE_TEXT; for other types the text view keeps
        // whatever visibility the layout gives it.
        if (type == TYPE_TEXT) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(item.getTitile());
        }
        ImageView iv = (ImageView) itemView.findViewById(R.id.iv_actionbar_item);
        if (type == TYPE_NO_ICON) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setImageResource(item.getIcon());
            String flag = item.getFlag();
            // An item flagged "more" shows its background view and, when a user with a non-empty
            // face URL is logged in, loads that image into the icon view; the item's own icon
            // shows while loading, on failure or for an empty URL, and the image is drawn with a
            // rounded corner radius of 90.
            if ("more".equals(flag)) {
            	// 代表[更多]，显示背景区域
            	View iv_actionbar_item_bg = itemView.findViewById(R.id.iv_actionbar_item_bg);
            	iv_actionbar_item_bg.setVisibility(View.VISIBLE);
            	
                // 下载头像，设置给item
                if (Global.get().getUserinfo() != null) {
                    String face = Global.get().getUserinfo().getFace();
                    if (!TextUtils.isEmpty(face)) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
                                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc().showStubImage(item.getIcon())
                                .showImageForEmptyUri(item.getIcon()).showImageOnFail(item.getIcon())
                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new RoundedBitmapDisplayer(90))
                                .build();
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(face, iv, options);
                    }
                }
            }
        }
        // Every item is a fixed 57dp by 57dp square, whatever its type.
        itemsLayout.addView(itemView, new LinearLayout.LayoutParams(AppUtil.dipToPx(this.getContext(), 57.0f), AppUtil.dipToPx(
                this.getContext(), 57.0f)));
        itemViews.put(item, itemView);
    }

    /**
     * Create a new item
     */
    public static Item newItem() {
        return new Item();
    }

    /**
     * Action menu item
     */
    public static class Item {
        private String title; // title
        private int icon; // icon
        private String flag; // a flag identifying the item

        public String getTitile() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public Item setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public String getFlag() {
            return flag;
        }

        public Item setFlag(String flag) {
            this.flag = flag;
            return this;
        }

    }

    /**
     * Listen for the click events of menu items and 'up' icon
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case MENU_ITEM_ID:
            if (itemClickListener != null) {
                // The tag was set in add, so this cast gets back the Item passed there.
                itemClickListener.onItemClick((Item) view.getTag());
            }
            break;
        case R.id.layout_actionbar_up: // 如果按下回退按钮
            if (displayHomeAsUpEnabled) {
                if (homeUpListener == null) {
                    back();
                } else {
                    homeUpListener.onClick(view);
                }
            } else {
                // With up disabled the click counts only while the side arrow is shown; it then
                // takes the same listener-or-back path as the enabled case.
                if (ivSide.getVisibility() == View.VISIBLE) { // 再次确认此箭头可见
                    if (homeUpListener == null) {
                        back();
                    } else {
                        homeUpListener.onClick(view);
                    }
                }
            }

            break;
        default:
            break;
        }

    }

    /**
     * Does nothing when the view's context is not an Activity.
     */
    private void back() {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

}
