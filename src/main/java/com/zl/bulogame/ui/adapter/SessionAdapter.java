package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.ui.DT_Session;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;

import java.util.List;

/**
 * Binds session rows whose content slides left inside a HorizontalScrollView to reveal a delete
 * area. The list and the open-row state are shared with the listener classes in this package.
 */
public class SessionAdapter extends BaseAdapter {
    Context context;
    DisplayImageOptions displayOptions;
    private ListView listView;
    ImageLoader imageLoader;
    private int screenWidth;
    /**
     * Held by reference, not copied. SessionDeleteListener removes rows from this same list, so
     * the caller sees the removal.
     */
    List sessions;

    /**
     * Last row scroll view touched. The swipe listeners read it to close a row left open.
     */
    View swipedView;
    /**
     * Receives message 3 after a session is deleted.
     */
    DT_Session.MyHandler handler;

    static class ViewHolder {
        public final ImageView faceView;
        public final TextView nameView;
        public final TextView dateView;
        public final TextView contentView;
        public final TextView unreadView;
        public final RelativeLayout contentLayout;
        public final HorizontalScrollView scrollView;
        public final RelativeLayout rightLayout;

        public ViewHolder(View v) {
            faceView = (ImageView) v.findViewById(R.id.member_face_iv);
            nameView = (TextView) v.findViewById(R.id.name_tv);
            dateView = (TextView) v.findViewById(R.id.date_tv);
            contentView = (TextView) v.findViewById(R.id.content_tv);
            unreadView = (TextView) v.findViewById(R.id.unread_iv);
            contentLayout = (RelativeLayout) v.findViewById(R.id.layout_content);
            scrollView = (HorizontalScrollView) v.findViewById(R.id.hsv_session);
            rightLayout = (RelativeLayout) v.findViewById(R.id.rl_right);
        }
    }

    public SessionAdapter(Context paramContext, ListView paramListView, List paramList, DT_Session.MyHandler handler) {
        this.context = paramContext;
        this.sessions = paramList;
        this.imageLoader = ImageLoader.getInstance();
        this.displayOptions = createDisplayOptions();
        this.listView = paramListView;
        WindowManager wm = (WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE);
        // Display width in pixels, read once here, so later rows keep this value.
        this.screenWidth = wm.getDefaultDisplay().getWidth();

        this.handler = handler;
    }

    private DisplayImageOptions createDisplayOptions() {
        // Reset before loading clears a recycled row's old face. The stub shows while loading, and
        // the fail image covers both an empty URI and a failed load.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory().cacheOnDisc().showStubImage(R.drawable.ic_load_image_square_default)
                .showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
                .showImageOnFail(R.drawable.ic_load_image_square_fail).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public int getCount() {
        return this.sessions.size();
    }

    public Object getItem(int paramInt) {
        return this.sessions.get(paramInt);
    }

    public long getItemId(int paramInt) {
        // Ids are positions, so they shift when a session is deleted.
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewHolder viewHolder;

        if (null == paramView) {
            paramView = LayoutInflater.from(this.context).inflate(R.layout.dynamic_sms_list_item, null);
            viewHolder = new ViewHolder(paramView);
            paramView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) paramView.getTag();
        }

        SessionBean sessionBean = (SessionBean) this.sessions.get(paramInt);
        // With no face URL nothing is loaded and a placeholder is picked by gender: 1 gets the
        // goatee portrait, any other value the lip one.
        if (TextUtils.isEmpty(sessionBean.getFace())) {
            if (sessionBean.getGender() == 1) viewHolder.faceView
                    .setImageResource(R.drawable.portrait_goatee_rounded);
            else
                viewHolder.faceView.setImageResource(R.drawable.portrait_lip_rounded);
        } else {
            viewHolder.faceView.setTag(sessionBean.getGender());
            ImageLoader.getInstance().displayImage(sessionBean.getFace(), viewHolder.faceView,
                    this.displayOptions, new SessionFaceLoadingListener(this, sessionBean));
        }
        if (sessionBean.getUnreadCount() > 0) {
            viewHolder.unreadView.setVisibility(View.VISIBLE);
            // The badge text is capped, so 12 shows "9+" and 3 shows "3". Zero or less hides the
            // badge.
            if (sessionBean.getUnreadCount() > 9) {
                viewHolder.unreadView.setText("9+");
            } else {
                viewHolder.unreadView.setText(sessionBean.getUnreadCount() + "");
            }
        } else {
            viewHolder.unreadView.setVisibility(View.GONE);
        }
        viewHolder.nameView.setText(sessionBean.getNickname());
        viewHolder.dateView.setText(AppUtil.formatRelativeTime(this.context, sessionBean.getDateline(), false));
        viewHolder.contentView.setText(FaceTextUtils.buildFaceText(context, sessionBean.getContent(), AppUtil.dipToPx(context, 22.0F)));
        // 更改内容宽度设置
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.contentLayout.getLayoutParams();
        // Screen-wide content pushes rightLayout past the right edge, so it appears only when the
        // row is scrolled.
        layoutParams.width = screenWidth;
        // 滑动控制
        viewHolder.scrollView.setOnTouchListener(new SessionSwipeTouchListener(this));
        // 初始化横向scrollview为关闭状态
        if (viewHolder.scrollView.getScrollX() != 0) {
            // A recycled row may still be scrolled open from its previous item, so it is reset to
            // closed.
            viewHolder.scrollView.scrollTo(0, 0);
        }
        // 设置关闭其他的滑动控制
        viewHolder.contentLayout.setOnTouchListener(new SwipeCloseTouchListener(this, viewHolder));
        viewHolder.contentLayout.setOnClickListener(new SessionClickListener(this, sessionBean, viewHolder));
        // SessionDeleteListener reads the bean back from this tag.
        viewHolder.rightLayout.setTag(sessionBean);
        viewHolder.rightLayout.setOnClickListener(new SessionDeleteListener(this));
        Logger.debug("SessionAdapter", "getview position:" + paramInt);
        return paramView;
    }
}
