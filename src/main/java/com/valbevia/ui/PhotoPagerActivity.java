/*
 * A ViewPager shows the pages, and its inner adapter builds each page on demand from the url list
 * read in onCreate. The adapter reads that list through the outer field, so the list must be set
 * before the adapter is attached, which onCreate does.
 */
package com.valbevia.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valbevia.R;
import com.valbevia.utils.Utils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Swipeable photo viewer. Extras: "photo_url" (ArrayList of image urls), "start_position" (the
 * index shown first) and "title_key" (the title shown on top). It returns no result.
 */
public class PhotoPagerActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; getCount and instantiateItem index into it by page position.
     */
    ArrayList<String> photoUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoUrls = getIntent().getStringArrayListExtra("photo_url");
        // A missing or empty list closes the screen before any layout is set, so the adapter never
        // sees a null or empty list.
        if (photoUrls == null || photoUrls.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_photo_pager);
        ((TextView) findViewById(R.id.photo_pager_title)).setText(getIntent().getStringExtra("title_key"));
        ViewPager viewPager = (ViewPager) findViewById(R.id.photo_pager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(getIntent().getIntExtra("start_position", 0));
    }

    /**
     * Pages are plain PhotoView instances created per position and removed when the pager drops
     * them, so only the pages the pager keeps are held in memory.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Each url goes through Utils.serverUrl before loading, and fit() with centerInside()
            // scales the image to the page without cropping it.
            Picasso.with(container.getContext()).load(Utils.serverUrl(photoUrls.get(position))).fit().centerInside().into(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so a page matches its key
            // by identity.
            return view == object;
        }
    }
}
