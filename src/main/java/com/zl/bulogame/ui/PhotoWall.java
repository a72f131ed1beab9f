/*
 * Shows one user's profile header above a grid of that user's photos, and lets the signed-in owner
 * add and remove photos. onCreate sets isOwner by comparing the Intent's Userinfo uid with the
 * global user's uid. initUI then fills the header and copies the user's photos into the shared
 * photos list that MyAdapter reads. A picked image goes from ImagePicker to pickerCallback and
 * then to uploadPhotoWall, which adds the new Photo to photos, to the global user and to the local
 * database. Removal uses the action bar item: the first tap sets editing, grid taps mark photos,
 * and a second tap calls deletePhoto, which sends the marked ids to the server and drops them
 * locally once the server confirms.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.event.PhotoUploader;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoWall extends BaseActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    TextView emptyText;
    GridView photoGrid;

    private TextView nicknameText;
    private TextView genderText;
    private TextView levelText;
    private TextView signText;

    private RelativeLayout headerLayout;
    private ImageView faceView;
    ImageView wallView;

    LinearLayout emptyLayout;
    MyAdapter adapter;
    /**
     * Raw list holding Photo objects, shared by the adapter, the click handlers, the upload and
     * the delete code. Its order is the grid order, and for the owner the index equal to its size
     * is the trailing add cell.
     */
    List photos;

    private ImagePicker imagePicker;
    ImagePicker.PickerOptions pickerOptions;

    /**
     * True between the first and second tap of the remove action item. It decides whether grid
     * taps toggle selection and whether getView shows the delete markers.
     */
    boolean editing;
    ImageView editIcon;
    TextView editText;
    int imageWidth;
    private DisplayImageOptions photoOptions;
    OfflineView offlineView;
    Dialog loadingDialog;
    TextView loadingText;
    private DisplayImageOptions faceOptions;
    /**
     * Set once in onCreate. It adds the trailing add cell in MyAdapter and keeps the grid visible
     * even when the owner has no photos.
     */
    private boolean isOwner;
    Userinfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_photo_wall);

        // Both option sets and the empty list must exist before initUI runs, because initUI builds
        // the adapter and loads images with them.
        photoOptions = buildImageOptions();
        faceOptions = buildFaceOptions();
        photos = new ArrayList<Photo>();
        imagePicker = new ImagePicker(this);
        // Crop and compress are off, so the callback receives the picked file's path as it is.
        pickerOptions = new ImagePicker.PickerOptions().setCropEnabled(false).setCompressEnabled(false).setCallback(pickerCallback);

        actionBar.setTitle("照片墙");
        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        genderText = (TextView) findViewById(R.id.txt_gender);
        signText = (TextView) findViewById(R.id.txt_sign);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        // Inflated without a parent and kept for later; the upload failure handler shows it when
        // the server reports code 2.
        offlineView = (OfflineView)getLayoutInflater()
                .inflate(R.layout.alert_offline_dialog, null);
        photoGrid = (GridView) findViewById(R.id.gv_photo_wall);
        photoGrid.setOnItemClickListener(this);

        faceView = (ImageView) findViewById(R.id.iv_face);
        headerLayout = (RelativeLayout) findViewById(R.id.layout_photowall_header);
        wallView = (ImageView) findViewById(R.id.iv_walls);

        levelText = (TextView) findViewById(R.id.tv_level);

        faceView.setOnClickListener(this);

        // One dialog is shared by upload and delete, each of which sets its own text in
        // loadingText before showing it.
        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View dialogView = View.inflate(this, R.layout.loading_data_dialog,
                null);
        loadingDialog.setContentView(dialogView);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingText = (TextView) dialogView.findViewById(R.id.show_tv);

        userInfo = getIntent().getParcelableExtra("Userinfo");
        Userinfo myInfo = Global.get().getUserinfo();
        // The viewer counts as owner only when both users are present and their uids match; if
        // either is null the page opens read-only. Only the owner gets the wall click listener,
        // while faceView listens for every viewer.
        if (userInfo != null && myInfo != null && userInfo.getUid() == myInfo.getUid()) {
            isOwner = true;
            wallView.setOnClickListener(this);
            emptyText.setText("你还没有添加任何照片");
            initUI();
        } else {
            isOwner = false;
            emptyText.setText("TA还没有添加任何照片");
            initUI();
        }
    }

    /**
     * Uses only the file path and ignores the bitmap. The upload handlers delete that file once
     * the upload finishes, whether it succeeded or failed.
     */
    ImagePicker.PickCallback pickerCallback = new ImagePicker.PickCallback() {
        @Override
        public void onBack(Bitmap image, String filePath) {
        	uploadPhotoWall(new File(filePath));
        }
    };

    /* 退出编辑模式 */
    final void unedit() {
        // Clearing editing and every selection, then redrawing, hides all delete markers. It runs
        // when a delete is aborted, fails, or cannot reach the network.
        editing = false;
        for (Photo photo : (List<Photo>) photos) {
            photo.setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The header and wall branches both open the skin image alone at position 0, and each does
        // nothing when the user has no skin URL.
        if (v == headerLayout) {
        	if (!TextUtils.isEmpty(userInfo.getSkin())) {
        		String[] photos = { userInfo.getSkin() };
        		Intent intent = new Intent();
        		intent.setClass(this, HDImagePreview.class);
        		intent.putExtra("images", photos);
        		intent.putExtra("position", 0);
        		startActivity(intent);
			}
        	return;
		}

        if (v == wallView) {
        	if (!TextUtils.isEmpty(userInfo.getSkin())) {
        		String[] photos = { userInfo.getSkin() };
        		Intent intent = new Intent();
        		intent.setClass(this, HDImagePreview.class);
        		intent.putExtra("images", photos);
        		intent.putExtra("position", 0);
        		startActivity(intent);
			}
        	return;
        }

        if (v == faceView) {
            // Only this branch checks userInfo for null before reading it.
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getFace())) {
                String[] photos = { userInfo.getFace() };
                Intent intent = new Intent();
                intent.setClass(this, HDImagePreview.class);
                intent.putExtra("images", photos);
                intent.putExtra("position", 0);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Outside edit mode, position equal to photos.size() is the add cell, which exists only
        // for the owner. Example with 3 photos: position 3 opens the picker, while position 1
        // opens the preview with all 3 URLs and starts at index 1.
        if (!editing) {
            if (photos.size() == position) {
                /* 最后一个Item，点击事件为增加图片 */
                imagePicker.setTitle("添加照片");
                imagePicker.show(pickerOptions);
            }
            else if (photos.size() > 0) {
                String[] photoes = new String[photos.size()];
                for (int i = 0; i < photos.size(); i++) {
                    photoes[i] = ((Photo) photos.get(i)).getUrl();
                }
                Intent intent = new Intent();
                intent.setClass(this, HDImagePreview.class);
                intent.putExtra("images", photoes);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        }
        else {
            // In edit mode the add cell is ignored. A photo tap updates its icon straight on the
            // tapped view's holder, without a full redraw.
            if (photos.size() != position) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Photo photo = (Photo) photos.get(position);

                // The icon is chosen from the state before the flip below, so it matches what
                // getView shows after the flip: unfollow_enable for selected and refresh_success
                // for unselected.
                if (photo.isSelected()) {
                    holder.deleteButton.setImageResource(R.drawable.refresh_success);
                }
                else {
                    holder.deleteButton.setImageResource(R.drawable.unfollow_enable);
                }

                photo.setSelected(!photo.isSelected());
            }
        }
    }

    void initUI() {
        if (userInfo != null) {
            nicknameText.setText(userInfo.getNickname());
            // The gender badge shows the age as its text; only its icon and background depend on
            // gender.
            genderText.setText(userInfo.getAge() + "");
            // Gender 1 gets the male styling, and any other value gets the female styling.
            if (userInfo.getGender() == 1) {
                // setCompoundDrawables draws using the drawable's bounds, so the bounds are set to
                // its intrinsic size first.
                Drawable drawable = this.getResources().getDrawable(
                        R.drawable.ic_user_male);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                genderText.setCompoundDrawablePadding(6);
                genderText.setCompoundDrawables(drawable, null, null, null);
                genderText.setBackgroundResource(R.drawable.bg_user_info_male);
                genderText.setPadding(10, 2, 10, 2);
            } else {
                Drawable drawable = this.getResources().getDrawable(
                        R.drawable.ic_user_famale);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                genderText.setCompoundDrawablePadding(6);
                genderText.setCompoundDrawables(drawable, null, null, null);
                genderText.setBackgroundResource(R.drawable.bg_user_info_famale);
                genderText.setPadding(10, 2, 10, 2);
            }

            int level;
            int resourceId;
            // A positive nutrition level takes priority and uses a fixed icon. Otherwise the
            // general level picks its icon from FaceResIds at index level minus one, so level 1
            // uses the first entry.
            if (userInfo.getNutritionLevel() > 0) {
                level = userInfo.getNutritionLevel();
                resourceId =  R.drawable.ic_level_nutrition;
            } else {
                level = userInfo.getLevel();
                resourceId =  FaceResIds.ids[userInfo.getLevel() - 1];
            }
            Drawable levelFont = this.getResources().getDrawable(resourceId);
            levelFont.setBounds(0, 0, levelFont.getIntrinsicWidth() - AppUtil.dipToPx(this.getApplicationContext(), 0), levelFont.getIntrinsicHeight()
                    - AppUtil.dipToPx(this.getApplicationContext(), 0));
            levelText.setCompoundDrawablePadding(6);
            levelText.setCompoundDrawables(levelFont, null, null, null);
            levelText.setPadding(AppUtil.dipToPx(this.getApplicationContext(), 5), 0, AppUtil.dipToPx(this.getApplicationContext(), 5), 0);
            levelText.setText("LV" + level);

            // An empty or null signature falls back to a placeholder line.
            if (TextUtils.isEmpty(userInfo.getSignature())) {
                signText.setText("这家伙很懒，什么也没留下～");
            } else {
                signText.setText(userInfo.getSignature());
            }

            if (!TextUtils.isEmpty(userInfo.getFace())) {
                ImageLoader.getInstance().displayImage(userInfo.getFace(),
                        faceView, faceOptions);
            }

            // The skin is loaded as a bitmap rather than shown in the view, because it is set as
            // wallView's background and not as its image content.
            if (!TextUtils.isEmpty(userInfo.getSkin())) {
                ImageSize imageSize = new ImageSize(wallView.getWidth(),
                        wallView.getHeight());
                ImageLoader.getInstance().loadImage(userInfo.getSkin(), imageSize,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {

                                wallView.setBackgroundDrawable(new BitmapDrawable(
                                        loadedImage));

                            }
                        });
            }
            // Clearing before addAll keeps a second call to initUI from duplicating photos.
            if (photos.size() > 0)
                photos.clear();

            photos.addAll(userInfo.getPhotos());
            // A fresh adapter is attached every time, so the grid reflects the list that was just
            // copied.
            adapter = new MyAdapter();
            photoGrid.setAdapter(adapter);

            // The owner always sees the grid because the add cell is in it. A visitor sees the
            // empty message only when the user has no photos.
            if (isOwner) {
                emptyLayout.setVisibility(View.GONE);
                photoGrid.setVisibility(View.VISIBLE);
            } else if (photos.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                photoGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Options for grid cells: the disc cache is on, decoding is subsampled by an integer factor,
     * and there are no placeholder images, so a reset cell stays blank until its photo loads.
     */
    private DisplayImageOptions buildImageOptions() {
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        return imageOptions;
    }

    /**
     * Same as the grid options, plus square stub and failure images for the avatar, shown while
     * loading, for an empty URI, or on error.
     */
    private DisplayImageOptions buildFaceOptions() {
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
        .cacheOnDisc()
        .showStubImage(R.drawable.ic_load_image_square_default)
        .showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
        .showImageOnFail(R.drawable.ic_load_image_square_fail)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        return imageOptions;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The picker gets the key first; when it consumes the key, the activity's default handling
        // is skipped.
        if (imagePicker.handleKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded so the picker can handle results of activities it started,
        // which is how a picked image reaches pickerCallback.
        if (imagePicker != null)
            imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared list, recycles the grid's views through ViewUtil and asks the VM to
        // collect garbage.
        if (photos != null)
            photos.clear();
        ViewUtil.recycleView(photoGrid);
        System.gc();
    }

    public void uploadPhotoWall(final File file) {
    	PhotoUploader uploader = new PhotoUploader(this);
    	uploader.upload(file, new PhotoUploader.UploadListener() {

			@Override
			public void start() {
				loadingText.setText("正在上传...");
                loadingDialog.show();
			}

			@Override
			public void success(Photo photo) {

				// On success the same Photo is appended to the on-screen list, the global user's
				// list and the database, so all three hold the new photo.
				photos.add(photo);

				Userinfo userinfo = Global.get().getUserinfo();
				userinfo.getPhotos().add(photo);

				UserinfoDao dao = new UserinfoDao(PhotoWall.this);
				dao.savePhoto(photo);

				// If the empty state had hidden the grid, it is shown again before the redraw.
				if (photoGrid.getVisibility() == View.GONE) {
	                photoGrid.setVisibility(View.VISIBLE);
	                emptyLayout.setVisibility(View.GONE);
	            }

	            adapter.notifyDataSetChanged();

	            ToastUtil.show(PhotoWall.this, "上传成功");
                loadingDialog.dismiss();

    			// The uploaded file is removed after success. The failure handler removes it too,
    			// so a picked file never outlives its upload attempt.
    			if (file != null && file.exists()) {
    				file.delete();
    			}
			}

			@Override
			public void failure(int code, String message) {
				if (file != null && file.exists()) {
    				file.delete();
    			}

				// Code -1 shows a network message and code 2 shows the offline view. Any other
				// code only closes the dialog.
				if (code == -1) {
					ToastUtil.show(PhotoWall.this, "网络不给力额..");
				} else if (code == 2) {	/* 掉线状态 */
               	 	offlineView.show();
                }
				loadingDialog.dismiss();
			}
    	});
    }

    public void deletePhoto() {
        if (AppUtil.isNetworkAvailable(this)) {
            // Builds a pipe-separated id list with a trailing separator: selected ids 12 and 40
            // give "12|40|".
            StringBuilder builder = new StringBuilder();
            for (Photo photo : (List<Photo>) photos) {
                if (photo.isSelected())
                    builder.append(photo.getPhotoId()).append("|");
            }

            // Nothing selected means no request is sent; edit state is cleared and a message is
            // shown.
            if (builder.length() == 0) {
                unedit();
                ToastUtil.show(PhotoWall.this, "移除失败,您还没有选中一张图片");
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // The global cookie store carries the user's session with the request.
            client.setCookieStore(Global.get().getCookie());
            RequestParams params = new RequestParams();
            params.put("id", builder.toString());
            client.setCookieStore(Global.get().getCookie());
            client.get("http://app.example/user/photo/delphotow", params,
                    new JsonHttpResponseHandler() {
                // Stays -1 unless the server returns ret 0. done() uses it to choose between
                // refreshing and leaving edit mode.
                int deleteSucceeded = -1;
                @Override
                public void onStart() {
                    loadingText.setText("正在删除...");
                    loadingDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                    try {
                        // ret 0 means the server deleted the photos, 2 means the session is
                        // offline and shows nothing here, and any other value shows a failure
                        // toast. If ret is missing, the exception is swallowed and the flag stays
                        // -1, so done() clears edit mode.
                        int ret = response.getInt("ret");
                        switch (ret) {
                            case 0:
                                /* 判断list中被选中的图片 */
                                SparseArray<Photo> toDelete = new SparseArray<Photo>();
                                for (int i = 0; i < photos.size(); i++) {
                                    if (((Photo) photos.get(i)).isSelected())
                                        toDelete.put(((Photo) photos.get(i))
                                                .getPhotoId(),
                                                (Photo) photos.get(i));
                                }

                                /* 删除 photos 中被选中的图片 */
                                for (int i = photos.size() - 1; i >= 0; i--) {
                                    if (toDelete.indexOfKey(((Photo) photos.get(i))
                                            .getPhotoId()) >= 0)
                                        photos.remove(i);
                                }

                                /* 从数据库中移除 */
                                FinalDb db = FinalDb.create(getApplicationContext());
                                // Each deleted photo is also removed from the FinalDb table by its
                                // photoId.
                                for (int i = 0; i < toDelete.size(); i++) {
                                    db.deleteByWhere(Photo.class, "photoId ="
                                            + toDelete.valueAt(i).getPhotoId());
                                }
                                deleteSucceeded = 0;
                                break;
                            case 2:
                                /* 掉线 */
                                break;
                            default:
                                Toast.makeText(PhotoWall.this, "图片删除失败.",
                                        Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                    }
                    // done() runs after every parsed response, whatever the ret value.
                    done();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(PhotoWall.this, "无法连接到网络，请检查网络配置",
                            Toast.LENGTH_SHORT).show();
                    // A transport failure also goes through done(), so the dialog always closes
                    // and edit state is cleared.
                    done();
                }

                // async-http 1.4.4 calls onFinish before the parsed JSON arrives
                private void done() {
                    loadingDialog.dismiss();
                    // On success the action tap has already set editing to false, so a redraw is
                    // enough to hide the markers, since the selected photos are gone. On any
                    // failure unedit also clears the leftover selections.
                    if (deleteSucceeded == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        unedit();
                    }
                }
            });
        } else {
        	// With no network, nothing is sent and all selections are cleared.
        	ToastUtil.show(this, "网络不给力额..");
            unedit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Visitors get no remove item. Returning true still lets the menu show, only without
        // entries.
        if (userInfo == null || userInfo.getUid() != Global.get().getUid()) {
            /* 不是自己的Userinfo页时，不显示删除菜单 */
            return true;
        }

        getMenuInflater().inflate(R.menu.delete_menu, menu);

        View v = MenuItemCompat.getActionView(menu.findItem(R.id.action_edit2));
        editIcon = (ImageView) v.findViewById(R.id.iv_edit);
        editText = (TextView) v.findViewById(R.id.tv_edit);
        editText.setText("移除");
        editIcon.setVisibility(View.GONE);

        // The touch listener only swaps the pressed background and returns false, so the click
        // listener below still fires.
        v.setOnTouchListener(new View.OnTouchListener() {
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
                return false;
            }
        });

        v.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the text is visible the screen is not in edit mode: the first tap enters
                // edit mode and redraws to show markers. The next tap leaves edit mode and sends
                // the delete for whatever was selected.
                if (editText.getVisibility() == View.VISIBLE) {
                    /* "移除"按钮 */
                    if (userInfo.getUid() == Global.get().getUid()) {
                        editIcon.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.GONE);
                        editing = true;
                        /* 重绘 */
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        actionBar.setTitle("移除");
                    }
                }
                else {
                    editIcon.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    // editing is cleared before deletePhoto, but the selections stay until the
                    // request finishes and done() or unedit runs.
                    editing = false;

                    deletePhoto();
                    actionBar.setTitle("照片墙");
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The owner gets one extra cell after the last photo for adding. Example: 4 photos
            // give 5 cells for the owner and 4 for a visitor.
            return isOwner ? photos.size() + 1 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            // For the owner the add cell's position returns a blank Photo; every other position
            // returns the stored photo.
            return isOwner ? position == photos.size() ? new Photo() : (Photo) photos
                    .get(position) : photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position, and its holder is stored as the tag that
            // onItemClick reads.
            View view = LayoutInflater.from(PhotoWall.this).inflate(
                    R.layout.photo_wall_item, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            // All three parts are reset first, then only those the cell needs are shown.
            holder.addLayout.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);

            // Only reachable for the owner, since a visitor's count never includes this position.
            if (position == photos.size()) {
                /* 最后一个Item */
                holder.addLayout.setVisibility(View.VISIBLE);
                holder.photoView.setImageBitmap(null);
            } else {
                Photo photo = (Photo) photos.get(position);

                ImageLoader.getInstance().displayImage(photo.getUrl(),
                        holder.photoView, photoOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                ImageView imageView = (ImageView) view;
                                int width = loadedImage.getWidth();

                                // A bitmap at least imageWidth wide is cropped to fill the cell,
                                // and a narrower one is centred without scaling.
                                if (width >= imageWidth) {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                } else {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                }

                                // The bitmap is set again here, after the scale type change, so
                                // the new type applies to it.
                                imageView.setImageBitmap(loadedImage);
                            }
                        });

                // Every rebuild sets the icon from the photo's selection state. The delete button
                // shows only in edit mode.
                holder.deleteButton
                        .setImageResource(photo.isSelected() ? R.drawable.unfollow_enable : R.drawable.refresh_success);

                if (editing)
                    holder.deleteButton.setVisibility(View.VISIBLE);
                else
                    holder.deleteButton.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Caches the photo, delete marker and add-cell views of one grid row.
     */
    class ViewHolder {
        ImageView photoView;
        ImageView deleteButton;
        LinearLayout addLayout;

        public ViewHolder(View view) {
            photoView = (ImageView) view.findViewById(R.id.iv_photo);
            deleteButton = (ImageView) view.findViewById(R.id.btn_del);
            addLayout = (LinearLayout) view.findViewById(R.id.layout_add);
        }

    }

    /**
     * onCreateActionMode returns false, so an action mode started with these callbacks would be
     * cancelled at once.
     */
    private ActionMode.Callback uploadCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		public void onDestroyActionMode(ActionMode mode) { }

    };
}
