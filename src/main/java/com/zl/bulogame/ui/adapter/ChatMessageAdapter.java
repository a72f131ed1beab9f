/*
 * Binds a list of ChatMessage objects to ListView rows, choosing one of two row layouts by
 * isComMsg(). Each bind resets the send-state indicator, the optional relative time, the sender's
 * face and either emoticon-expanded text or a picture. The picture's size is clamped by
 * fitImageSize, and the picture is loaded asynchronously through ChatImageLoadingListener. Content
 * taps go to MessageContentClickListener and picture taps go to ImagePreviewClickListener2. Long
 * presses open a MessageMenuPopup whose copy and resend entries depend on the message's state and
 * type.
 */
package com.zl.bulogame.ui.adapter;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.ChatSessionExp;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.widget.BetterPopupWindow;

import java.util.List;

/**
 * 聊天详情列表适配器
 */
public class ChatMessageAdapter extends BaseAdapter implements
        OnLongClickListener {

    /**
     * Application context, used to format times, to build face text and as the Intent source for
     * the profile screens in MessageContentClickListener.
     */
    Context context;
    /**
     * Owning activity, used for resources and the clipboard service, and to start the preview and
     * detail screens from the click listeners.
     */
    ChatSessionExp activity;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Held by reference rather than copied, so the owner's changes appear after a notify. It is a
     * raw list, and every element is cast to ChatMessage.
     */
    private List messages;
    private DisplayImageOptions contentImageOptions, faceImageOptions;
    /**
     * Pixel size of the chat photo dimension. fitImageSize uses it as the upper bound for each
     * picture side and half of it as the lower bound.
     */
    private int photoSize;
    /**
     * Square target size handed to the image loader when decoding pictures.
     */
    private ImageSize photoImageSize;

    public ChatMessageAdapter(ChatSessionExp activity, ListView listView,
                              List messages) {

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.messages = messages;
        this.listView = listView;
        inflater = LayoutInflater.from(activity
                .getApplicationContext());
        // Options and sizes are built once and shared by every row bind.
        contentImageOptions = buildContentImageOptions();
        faceImageOptions = buildFaceImageOptions();
        photoSize = this.activity.getResources().getDimensionPixelSize(
                R.dimen.chatroom_photo_size);
        photoImageSize = new ImageSize(photoSize, photoSize);
    }

    /**
     * Pictures use ARGB_8888 bitmaps, disk caching, integer subsampling on decode and a
     * RoundedBitmapDisplayer with a 30 px corner radius.
     */
    private DisplayImageOptions buildContentImageOptions() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(30)).build();
    }

    /**
     * resetViewBeforeLoading clears a recycled row's old face before the new one loads, so the
     * previous sender's face is not shown meanwhile.
     */
    private DisplayImageOptions buildFaceImageOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is for isComMsg() messages and type 1 for the rest. Because getViewTypeCount returns
     * 2, the ListView only passes back a convertView inflated for the same type, so getView can
     * pick the layout only when convertView is null.
     */
    @Override
    public int getItemViewType(int position) {
        return ((ChatMessage) messages.get(position)).isComMsg() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View convertView2 = null;
        ViewHolder holder;
        final ChatMessage message = (ChatMessage) messages.get(position);
        // New row: the right layout is used when isComMsg() is true and the left one otherwise.
        // Every child view is looked up once into a ViewHolder kept as the row's tag.
        if (convertView == null) {

            if (message.isComMsg()) {
                convertView2 = inflater.inflate(
                        R.layout.chatroom_msg_item_right, null);
            } else {
                convertView2 = inflater.inflate(
                        R.layout.chatroom_msg_item_left, null);
            }

            holder = new ViewHolder();
            holder.faceView = (ImageView) convertView2.findViewById(R.id.face_iv);
            holder.dateView = (TextView) convertView2
                    .findViewById(R.id.date_tv);
            holder.nicknameView = (TextView) convertView2
                    .findViewById(R.id.txt_nickname);
            holder.contentView = (TextView) convertView2
                    .findViewById(R.id.content_tv);
            holder.imageView = (ImageView) convertView2
                    .findViewById(R.id.image_iv);
            holder.sendingProgress = (ProgressBar) convertView2
                    .findViewById(R.id.ProgressBar);
            holder.resendIconView = (ImageView) convertView2
                    .findViewById(R.id.iv_msg_resend);
            holder.moreLayout = (RelativeLayout) convertView2
                    .findViewById(R.id.layout_get_more);
            holder.loadButton = (Button) convertView2
                    .findViewById(R.id.btn_load);
            holder.loadProgress = (ProgressBar) convertView2
                    .findViewById(R.id.pb_load);

            holder.notifyLayout = (RelativeLayout) convertView2
                    .findViewById(R.id.rl_notify);
            holder.rightLayout = (RelativeLayout) convertView2
                    .findViewById(R.id.right_ll);
            // The nickname is hidden at creation and never shown again by this adapter, although
            // its text is still set on each bind.
            holder.nicknameView.setVisibility(View.GONE);
            convertView2.setTag(holder);
        } else {
            convertView2 = convertView;
            holder = (ViewHolder) convertView2.getTag();
        }

        // State 1 shows the progress spinner and state 2 the resend icon. Any other state hides
        // both and attaches the preview listener to the picture view.
        if (message.inMsgState == 1) {
            holder.sendingProgress.setVisibility(View.VISIBLE);
            holder.resendIconView.setVisibility(View.GONE);
        } else if (message.inMsgState == 2) {
            holder.sendingProgress.setVisibility(View.GONE);
            holder.resendIconView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setOnClickListener(imageClickListener);
            holder.sendingProgress.setVisibility(View.GONE);
            holder.resendIconView.setVisibility(View.GONE);
        }


        // Every visibility is set on each bind because a recycled row keeps whatever the previous
        // message left.
        holder.notifyLayout.setVisibility(View.GONE);
        holder.rightLayout.setVisibility(View.VISIBLE);

        if (message.inShowTime) {
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        holder.moreLayout.setVisibility(View.GONE);
        // The time text is set even when the date view is hidden.
        holder.dateView.setText(AppUtil.formatRelativeTime(context, message.getDateline(), false));
        holder.nicknameView.setText(message.getNickname());

        // showType 1 is text, 2 is a picture, and any other value shows a fixed placeholder text.
        if (message.getShowType() == 1) {
            // content or status

            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            // Content is expanded by FaceTextUtils with 22dp converted to pixels as the size. The
            // message is kept as the tag so onLongClick can recover it.
            holder.contentView.setText(FaceTextUtils.buildFaceText(context,
                    message.getContent(), AppUtil.dipToPx(context, 22)));
            holder.contentView.setTag(message);
            holder.contentView.setOnLongClickListener(this);
        } else if (message.getShowType() == 2) {
            // image
            holder.imageView.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            // The message tag lets onLongClick find the message, but for state 0 the tag is
            // replaced just below.
            holder.imageView.setTag(message);
            holder.imageView.setOnLongClickListener(this);
            if (message.inMsgState == 0) {
                // With the URL as tag, ImagePreviewClickListener2 reads it for preview and
                // ChatImageLoadingListener compares against it to drop stale loads. A long press
                // on this picture then opens no popup, because onLongClick needs a ChatMessage
                // tag.
                holder.imageView.setTag(message.getPicture());
                ImageSize imageFixedSize = fitImageSize(message.getWidth(),
                        message.getHeight());
                // The existing LayoutParams are resized to the clamped size before loading, so the
                // row takes its final size before the bitmap arrives.
                LayoutParams layoutParams = holder.imageView.getLayoutParams();
                layoutParams.width = imageFixedSize.getWidth();
                layoutParams.height = imageFixedSize.getHeight();
                // A listener is used instead of displayImage so the bitmap is applied only if the
                // view's tag still equals this URL when loading ends.
                ImageLoader.getInstance().loadImage(
                        message.getPicture(),
                        photoImageSize,
                        contentImageOptions,
                        new ChatImageLoadingListener(this, holder.imageView));
            } else {
                // In states other than 0 no picture is loaded. Clearing the drawable keeps a
                // recycled row from showing an earlier message's picture.
                holder.imageView.setImageDrawable(null);
            }
        } else {
            // other type
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText("[不能识别的类型]");
            // A null tag makes onLongClick ignore this row.
            holder.contentView.setTag(null);
        }

        // face
        String face = message.getFace();
        // The face is loaded straight into its view for every message type.
        ImageLoader.getInstance().displayImage(face, holder.faceView,
                faceImageOptions);

        // A new listener is attached on each bind so it always refers to the message now shown in
        // the row.
        holder.contentView.setOnClickListener(new MessageContentClickListener(this, message));

        return convertView2;
    }

    /**
     * Opens the popup only for views tagged with a ChatMessage, skipping a state-0 picture. It
     * always returns true, so the long press counts as handled.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) (v.getTag());
            if (message != null
                    && (message.inMsgState != 0 || message
                    .getShowType() != 2)) {
                // The popup is anchored to the pressed view, with 0 and half the view's height
                // passed as the position arguments.
                new MessageMenuPopup(v, message).showLikeQuickAction(0,
                        v.getHeight() / 2);
            }
        }
        return true;
    }

    /**
     * 控制图片大小
     */
    public ImageSize fitImageSize(int width, int height) {
        // Each side is clamped on its own to the range photoSize/2 to photoSize, so aspect ratio
        // is not kept. With photoSize 200, a width of 50 becomes 100, 300 becomes 200 and 150
        // stays. The integer division means an odd photoSize such as 201 gives a lower bound of
        // 100.
        if (width < photoSize / 2) {
            width = photoSize / 2;
        } else if (width > photoSize) {
            width = photoSize;
        }
        if (height < photoSize / 2) {
            height = photoSize / 2;
        } else if (height > photoSize) {
            height = photoSize;
        }
        return new ImageSize(width, height);
    }

    /**
     * Long-press menu for one message. Its buttons come from popup_oper, and updateButtons sets
     * which of them are visible.
     */
    private class MessageMenuPopup extends BetterPopupWindow implements
            OnClickListener {
        View copyView, resendView;
        private ChatMessage message;

        public MessageMenuPopup(View anchor, ChatMessage message) {
            super(anchor);
            this.message = message;
            // 控制显示哪些按钮
            updateButtons();
        }

        /**
         * Uses the anchor's context so the popup layout is inflated for the screen it appears on,
         * and routes both buttons to this popup's onClick.
         */
        @Override
        protected void onCreate() {
            // get the LayoutInflater for inflating the customView
            LayoutInflater inflater = (LayoutInflater) anchor.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the customView using the inflater
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_oper,
                    null);

            copyView = root.findViewById(R.id.txt_copy);
            resendView = root.findViewById(R.id.layout_resend);

            copyView.setOnClickListener(this);
            resendView.setOnClickListener(this);

            setContentView(root);
        }

        /**
         * 消息提示框
         */
        void updateButtons() {

            // State 0 shows copy only. State 2 shows resend only for pictures, and both copy and
            // resend for other types. Any other state leaves both buttons as the layout inflated
            // them.
            if (message.inMsgState == 0) {
                copyView.setVisibility(View.VISIBLE);
                resendView.setVisibility(View.GONE);
            } else if (message.inMsgState == 2) {
                if (message.getShowType() == 2) {
                    copyView.setVisibility(View.GONE);
                    resendView.setVisibility(View.VISIBLE);
                } else {
                    copyView.setVisibility(View.VISIBLE);
                    resendView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Copy puts getContent() on the clipboard, using ClipData on Honeycomb and later and the
         * older text ClipboardManager before that. Every click, copy or not, ends by dismissing
         * the popup.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txt_copy) {
                if (message != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.content.ClipboardManager cmb = (android.content.ClipboardManager) activity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label",
                                message.getContent());
                        cmb.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager cmb = (android.text.ClipboardManager) activity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(message.getContent());
                    }
                }
            }
            this.dismiss();
        }

    }

    /**
     * Child views of one row, stored as its tag so later binds skip findViewById.
     */
    public static class ViewHolder {
        public boolean enabled = true;
        public ImageView faceView;
        public TextView dateView;
        public TextView nicknameView;
        public TextView contentView;

        public ImageView imageView;
        public ProgressBar sendingProgress;
        public ImageView resendIconView;
        public RelativeLayout moreLayout;
        public ProgressBar loadProgress;
        public Button loadButton;

        public RelativeLayout notifyLayout;
        public RelativeLayout rightLayout;

    }

    /**
     * One instance serves all rows, since it reads the picture URL from the tapped view's tag.
     */
    View.OnClickListener imageClickListener = new ImagePreviewClickListener2(this);

}
