/*
 * Shows a full-screen pager of pictures whose URLs arrive in the launching Intent's "picture"
 * list, opening at the index given by "position". onCreate calls init, which builds one ImageView
 * and one PictureFragment per URL in parallel lists, so index i in imageViews, fragments and
 * pictureUrls always refers to the same picture. The pager asks FragmentAdapter for fragments by
 * index. Each PictureFragment reads the activity's lists to load its URL into its ImageView and
 * returns that view as its page. The ImageViews belong to the activity, and a fragment detaches
 * its ImageView when its view is destroyed, so the same ImageView can be shown again when the page
 * returns.
 */
package com.zl.bulogame.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;

import java.util.ArrayList;
import java.util.List;

public class HDPictureBrowse extends BaseActionBarActivity implements View.OnLongClickListener {
    public final static String TAG = HDPictureBrowse.class.getSimpleName();
    private FragmentAdapter adapter;
    private ViewPager viewPager;
    /**
     * Prebuilt PictureFragments, one per URL, which FragmentAdapter.getItem returns as they are.
     */
    private List fragments;
    /**
     * ImageViews owned by the activity; the PictureFragment at the same index uses one as its
     * whole page view.
     */
    private List imageViews;
    private List pictureUrls;
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdpicture_browse);
        adapter = new FragmentAdapter(getSupportFragmentManager());
        fragments = new ArrayList();
        imageViews = new ArrayList();
        displayOptions = buildImageOptions();
        // Must be set before init, which loops over its size, so the Intent has to carry the
        // "picture" extra.
        pictureUrls = getIntent().getStringArrayListExtra("picture");
        init();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // The adapter is attached first so the requested index exists; with no "position" extra
        // the pager opens on the first picture.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0), true);
        actionBar.hide();
    }

    @Override
    public boolean onLongClick(View view) {

        return false;
    }

    /**
     * Transparent placeholders cover loading, failure and an empty URI. resetViewBeforeLoading
     * clears an ImageView before a new load. IN_SAMPLE_INT lets the loader decode large pictures
     * at a reduced integer sample size.
     */
    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.transparent)
                .showImageOnFail(R.color.transparent)
                .showImageForEmptyUri(R.color.transparent)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    private void init() {
        for (int i = 0; i < pictureUrls.size(); i++) {
            //构建imageView
            ImageView imageView = new ImageView(this);
            // Each ImageView fills its parent and reports long presses to this activity.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setOnLongClickListener(this);
            imageViews.add(imageView);
            // The fragment stores only the index i and finds its URL and ImageView through the
            // activity at that same index.
            fragments.add(PictureFragment.newInstance(i));
        }
    }

    /**
     * Pages come from the prebuilt fragments. As a FragmentStatePagerAdapter it may destroy and
     * later recreate the views of pages away from the current one, which is why PictureFragment
     * detaches its ImageView in onDestroyView.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Only delegates to the superclass, adding a log line each time a page is
            // instantiated.
            Object obj = super.instantiateItem(container, position);
            Logger.log(TAG, "FragmentAdapter's instantiateItem");
            return obj;
        }
    }

    /**
     * One page showing one picture; its index travels in the arguments Bundle so it is available
     * again if the system recreates the fragment.
     */
    public static class PictureFragment extends Fragment {
        private int position;

        static PictureFragment newInstance(int position) {
            PictureFragment pf = new PictureFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            pf.setArguments(args);
            return pf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.log(TAG, "AdvertFragment onCreate");
            // newInstance stores the index under "position", and arguments are kept when the
            // system recreates a fragment, so this read works in both cases.
            position = getArguments().getInt("position");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Starts loading the URL for this index into the activity's ImageView, then returns
            // that same ImageView as the page view instead of inflating a new one.
            ImageLoader.getInstance().displayImage((String) ((HDPictureBrowse) getActivity()).pictureUrls.get(position),
                    (ImageView) ((HDPictureBrowse) getActivity()).imageViews.get(position), ((HDPictureBrowse) getActivity()).displayOptions);
            return (ImageView) ((HDPictureBrowse) getActivity()).imageViews.get(position);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Logger.log(TAG, "AdvertFragment onActivityCreated");
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Logger.log(TAG, "Fragment's onDestroyView");
            // getActivity can be null once the fragment is detached, and then there is nothing to
            // clean up.
            HDPictureBrowse hdPictureBrowse = (HDPictureBrowse) getActivity();
            if (hdPictureBrowse == null) {
                return;
            }
            if (hdPictureBrowse.imageViews.get(position) == null) {
                return;
            }
            // A View can have only one parent, so the ImageView is removed from its container
            // here; otherwise adding it again when the page is recreated would fail.
            if (((ImageView) hdPictureBrowse.imageViews.get(position)).getParent() != null) {
                ((ViewGroup) ((ImageView) hdPictureBrowse.imageViews.get(position)).getParent()).removeView((ImageView) hdPictureBrowse.imageViews.get(position));
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("position", position);
        }
    }
}
