/*
 * Backs a ViewPager of stored pictures, where each page is a vertical layout with an "n/total"
 * counter above the decoded image. Tapping a page opens the full-size screen with that picture's
 * bytes and row id. The two lists run in parallel, so index i of the id list belongs to index i of
 * the picture list. The page count is captured once when the adapter is built, so a caller that
 * changes the pictures builds a new adapter instead of changing the lists.
 */
package com.ralviro.servicecall.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralviro.servicecall.documentLineExtensionUtility.PictureFullSizeActivity;

import java.util.ArrayList;

public class PicturesPagerAdapter extends PagerAdapter {

    private Context _context;
    private ArrayList<byte[]> picturesList = new ArrayList<>();
    private ArrayList<Integer> picturesIDList = new ArrayList<>();
    private int NumberOfPages;

    public PicturesPagerAdapter(Context context, ArrayList<byte[]> picturesList, ArrayList<Integer> picturesIDList) {
        this._context = context;
        this.picturesList = picturesList;
        this.picturesIDList = picturesIDList;
        this.NumberOfPages = picturesList.size();
    }

    @Override
    public int getCount() {
        return NumberOfPages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        TextView textView = new TextView(_context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(30);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Positions are zero-based, so the first of three pages reads "1/3".
        textView.setText(String.valueOf(position + 1) + "/" + String.valueOf(getCount()));

        ImageView imageView = new ImageView(_context);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(picturesList.get(position), 0, picturesList.get(position).length));

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);

        LinearLayout layout = new LinearLayout(_context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params1);

        layout.addView(textView);
        layout.addView(imageView);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(_context, PictureFullSizeActivity.class);
                // The id lets the full-size screen delete the matching DocumentExtensions row.
                i.putExtra("id", picturesIDList.get(position));
                i.putExtra("pic", picturesList.get(position));
                _context.startActivity(i);
            }
        });

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the LinearLayout added in instantiateItem, so removing it detaches
        // that page from the pager.
        container.removeView((LinearLayout) object);
    }
}
