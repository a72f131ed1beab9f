/*
 * Full-screen swipeable viewer for an array of image URLs passed in the intent. It opens at a
 * given position and shows a page/total counter. Each page is inflated from a layout, or reused
 * from a pool of destroyed pages. The page is loaded through the shared image loader with disk and
 * memory caching and shows a percentage while loading. Destroyed pages are recycled and pooled for
 * the next instantiateItem.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 高清图片查看
 *
 */
public class HDImagePreview extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private ViewPager pager;
	private TextView pageText;
	private int position;
	/**
	 * URLs from the 'images' extra. An entry that fails the URL check is rewritten in place when
	 * its page is first shown.
	 */
	private String[] images;
	/**
	 * Pool of page views returned by destroyItem; instantiateItem reuses the last one before
	 * inflating a new page.
	 */
	private List<View> recycledViews;
	private int screenWidth;
	private DisplayImageOptions displayOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hd_image_preview);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		images = this.getIntent().getStringArrayExtra("images");
		// Starting page, 0 when the extra is absent. The counter shows it one-based, e.g. position
		// 2 of 5 images reads 3/5.
		position = getIntent().getIntExtra("position", 0);
		displayOptions = buildImageOptions();
		
		recycledViews = new ArrayList<View>(images.length);
		
		pageText = (TextView) findViewById(R.id.txt_page);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new ViewPagerAdapter());
        pager.setCurrentItem(position);
        pager.setOnPageChangeListener(this);
		pageText.setText((position + 1) + "/" + images.length);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ViewUtil.recycleView(pager);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		Logger.log("HDImagePreview", "图片预览对象回收了");
	}
	
	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageSelected(int position) {
		pageText.setText((position + 1) + "/" + images.length);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}
	
	private DisplayImageOptions buildImageOptions() {
		// Loading, empty-URI and failure states all show a transparent background. The view is
		// reset before each load, so a reused page does not show its previous image. Images are
		// decoded at ARGB_8888 with integer sample-size downscaling.
		return new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnLoading(R.drawable.transparent_background)
			.showImageForEmptyUri(R.drawable.transparent_background)
			.showImageOnFail(R.drawable.transparent_background)
			.build();
	}

    class ViewPagerAdapter extends PagerAdapter{

        private ViewPagerAdapter() {
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	final View imageView;
        	// Reuses the most recently pooled page when there is one, taking it from the end of
        	// the list.
        	if (recycledViews.size() > 0) {
        		imageView = recycledViews.remove(recycledViews.size() - 1);
        	} else {
        		imageView = LayoutInflater.from(HDImagePreview.this).inflate(R.layout.photo_preview_item, null);
        	}
        	
        	ImageView img = (ImageView) imageView.findViewById(R.id.iv_photo);
        	final TextView rateView = (TextView) imageView.findViewById(R.id.txt_rate);
        	// An invalid URL is replaced in the array itself, so later visits to this page skip
        	// the rewrite.
        	if (!ToastUtil.isValidUrl(images[position]))
        		images[position] = ViewUtil.fixUrl(images[position]);
            ImageLoader.getInstance().displayImage(
        		images[position], 
        		img, 
        		displayOptions, 
        		new MyImageLoadingListener(rateView) {
			        @Override
			        public void onLoadingStarted(String imageUri, View view) {
			        	getTextView().setVisibility(View.VISIBLE);
			        }
			        @Override
			        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        	getTextView().setVisibility(View.GONE);
			        }
        		},
        		new MyImageLoadingProgressListener(rateView) {
        			// Each page load gets a new listener, so this progress state starts again at 0
        			// for every page.
        			private int lastPercent = 0;
        			private int percent = 0;
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Percent uses integer math, e.g. 512 of 2048 bytes gives 25. The text
						// updates only when the percent rises, and a finished download always
						// shows 100%.
						percent = current * 100 / total;
						if (total == current) {
							lastPercent = 100;
							getTextView().setText(lastPercent + "%");
						}
						else if (percent > lastPercent) {
							lastPercent = percent;
							getTextView().setText(lastPercent + "%");
						}
					}
        		});
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// The view is removed from the pager, passed to ViewUtil.recycleView, then added to
        	// the pool that instantiateItem draws from.
        	View view = (View) object;
        	container.removeView(view);
            ViewUtil.recycleView(view);
            recycledViews.add(view);
        }
     
    }
}
