/*
 * Pager adapter that builds one page per drawable resource id in the list. Each page inflates
 * mainadapterback, shows its image, and is itself the key object. isViewFromObject compares the
 * page with that key, and destroyItem removes it from the container.
 */
package com.app.sesh.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.R;

import java.util.ArrayList;

public class MyAdapter extends PagerAdapter {
    private final Context context;
    Button button;
    TextView textView;

    private ArrayList<Integer> images;
    private LayoutInflater inflater;

    /**
     * getCount reads the list's size on every call, so any change to the list must be followed by
     * notifyDataSetChanged.
     */
    public MyAdapter(Context context, ArrayList<Integer> images){
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }



    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {

        View myImageLayout = inflater.inflate(R.layout.mainadapterback, view, false);
        ImageView myImage = (ImageView) myImageLayout
                .findViewById(R.id.image);

        myImage.setImageResource(images.get(position));


        // The page is inflated without attaching, then added here at index 0 of the container.
        view.addView(myImageLayout, 0);
        // The skip text is looked up in the container, not in the page. Each new page sets its
        // click listener again, and a click opens RegisterActivity.
        TextView button1 = (TextView) view.findViewById(R.id.textSkipp);


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context.getApplicationContext(), RegisterActivity.class);
                context.startActivity(i);

            }
        });

        // The page view is returned as the key that the pager passes to isViewFromObject and
        // destroyItem.
        return myImageLayout;
    }



    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
