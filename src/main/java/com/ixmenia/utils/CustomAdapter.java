/*
 * Backs a ViewPager with one inflated pager_item per position, showing images[position] and
 * texts[position]. The page count comes from images alone, so texts must be at least as long. Each
 * page view is itself the key returned by instantiateItem, which is why isViewFromObject compares
 * identity and destroyItem removes that same view.
 */
package com.ixmenia.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.R;

/**
 * Pages of the home screen's instruction pager: one image with its text each.
 */
public class CustomAdapter extends PagerAdapter {
    Context context;
    Integer[] images;
    String[] texts;

    public CustomAdapter(Context context, Integer[] images, String[] texts) {
        this.context = context;
        this.images = images;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and added by hand, since instantiateItem must both add
        // the page to the container and return it.
        View page = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false);
        ((ImageView) page.findViewById(R.id.page_image)).setImageResource(images[position]);
        ((TextView) page.findViewById(R.id.page_text)).setText(texts[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
