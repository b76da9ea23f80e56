/*
 * Shows a live feed of chat events in a RecyclerView where every row removes itself after a short
 * time. For each ChatModel the code string picks one of five sub-layouts (start, join, leave,
 * message, watching) and hides the rest. The row then slides in, and the bound ChatModel is stored
 * as the view tag under R.id.ll_main_chat. deleteafterSomeTime then schedules a fade-out and a
 * removal on a Handler of the binding thread. The list given to the constructor is kept by
 * reference and shrinks as timers fire, so getItemCount follows it. The timer and animation fields
 * are shared by all rows and overwritten on every bind.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.model.ChatModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MainChatAdapter extends RecyclerView.Adapter<MainChatAdapter.MyViewHolder> {

    private static final String TAG = "LiveAdapter";
    Context mContext;
    ArrayList<ChatModel> dataSet;
    Fragment fragment;
    AnimationSet animationSet;
    /**
     * Holds the animation loaded most recently, either a slide-in from a bind or a fade-out from a
     * timer; each user reads it right after assigning it.
     */
    private Animation animation;
    /**
     * Delay in milliseconds before a bound row fades out, set per code in onBindViewHolder and
     * passed straight to deleteafterSomeTime: 4000 for chat messages (code "3") and 1500 for the
     * other known codes.
     */
    private long timer;

    /**
     * The list is kept by reference, so the removals in deleteafterSomeTime also change the
     * caller's list.
     */
    public MainChatAdapter(Fragment fragment, Context mContext, ArrayList<ChatModel> data) {
        this.fragment = fragment;
        this.mContext = mContext;

        this.dataSet = data;
    }

    public MainChatAdapter() {
    }

    /**
     * One row layout contains all five event sections; onBindViewHolder shows exactly one of them
     * per entry, or none for an unknown code.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llMessage, llStart, llJoin, llLeave, llWatching, llMainLayout;
        TextView tvName, tvMessage, tvStart, tvJoin, tvLeave, tvWatching;
        CircleImageView iv_user_image;


        public MyViewHolder(View itemView) {
            super(itemView);
            this.iv_user_image = (CircleImageView) itemView.findViewById(R.id.iv_image);
            tvStart = itemView.findViewById(R.id.tv_start);
            tvJoin = itemView.findViewById(R.id.tv_join);
            tvLeave = itemView.findViewById(R.id.tv_leave);
            tvName = itemView.findViewById(R.id.tv_name);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvWatching = itemView.findViewById(R.id.tv_watching);
            llMainLayout = itemView.findViewById(R.id.ll_main_chat);
            llMessage = itemView.findViewById(R.id.ll_message);
            llStart = itemView.findViewById(R.id.ll_start);
            llJoin = itemView.findViewById(R.id.ll_join);
            llLeave = itemView.findViewById(R.id.ll_leave);
            llWatching = itemView.findViewById(R.id.ll_watching);


        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every code uses the same layout, so viewType is ignored and switching visibility does
        // the work.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_chat_main_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {
        final int position = listPosition;
        Log.e(TAG, "onBindViewHolder: main adapter  position = " + holder.getPosition());
        Log.e(TAG, "onBindViewHolder: data size = " + dataSet.size());
        Log.e(TAG, "onBindViewHolder: data = " + dataSet.toString());
        // getCode() must not be null; codes are compared as exact strings, so "3" and "03" are
        // different codes.
        if (dataSet.get(position).getCode().equals("0")) {
            // Each branch sets all five section visibilities, because the holder may be recycled
            // from a row with another code.
            timer = 1500;
            holder.llStart.setVisibility(View.VISIBLE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);

            // Start rows show only the message in bold, with no name.
            holder.tvStart.setText(Html.fromHtml("<b>" + dataSet.get(position).getMessage() + "</b>"));
        } else if (dataSet.get(position).getCode().equals("1")) {
            timer = 1500;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.VISIBLE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);
            // Join, leave and watching rows show the name in bold, then two spaces, then the
            // message, all parsed as HTML.
            holder.tvJoin.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
        } else if (dataSet.get(position).getCode().equals("2")) {
            timer = 1500;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.VISIBLE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);
            holder.tvLeave.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
        } else if (dataSet.get(position).getCode().equals("3")) {
            // Chat messages stay 4000 ms, longer than the 1500 ms used for event rows.
            timer = 4000;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.VISIBLE);
            holder.llWatching.setVisibility(View.GONE);

            holder.tvName.setText(dataSet.get(position).getName());
            holder.tvMessage.setText(dataSet.get(position).getMessage());


            // An empty colour code leaves the border and name colours as the recycled holder last
            // had them; a value that Color.parseColor rejects falls back to black for both.
            if (!dataSet.get(position).getColorcode().equals("")) {
                try {
                    Log.e(TAG, "onBindViewHolder: color code " + dataSet.get(position).getColorcode());
                    holder.iv_user_image.setBorderColor(Color.parseColor(dataSet.get(position).getColorcode()));
                    holder.tvName.setTextColor(Color.parseColor(dataSet.get(position).getColorcode()));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.iv_user_image.setBorderColor(Color.parseColor("#000000"));
                    holder.tvName.setTextColor(Color.parseColor("#000000"));
                }
            }


            try {
                Log.e(TAG, "Main imageUrl is:" + dataSet.get(position).getImageurl());
                // dontAnimate skips Glide's transition, DiskCacheStrategy.ALL caches the image on
                // disk, and the placeholder shows until the image arrives; exceptions thrown while
                // starting the load are only logged.
                Glide.with(mContext).load("" + dataSet.get(position).getImageurl()).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_contact_icon).into(holder.iv_user_image);
            } catch (Exception e) {
                Log.e(TAG, "exception:" + e);
            }

        } else if (dataSet.get(position).getCode().equals("4")) {
            timer = 1500;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.VISIBLE);
            holder.tvWatching.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
        } else if (dataSet.get(position).getCode().equals("9")) {
            timer = 1500;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.VISIBLE);
            holder.tvWatching.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
        }
        else if (dataSet.get(position).getCode().equals("10")) { //leave
            // Unlike code "2", this leave row shows only the message in bold, without a name.
            timer = 1500;
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.VISIBLE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);
            holder.tvLeave.setText(Html.fromHtml("<b>" + dataSet.get(position).getMessage() + "</b>"));
        } else {
            // An unknown code hides every section and does not set timer, so the removal delay is
            // whatever the previous bind left, or 0 before any bind has set it.
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);
        }

        // A new slide-in animation is loaded for each bind, so rows do not share one running
        // instance.
        animation = AnimationUtils.loadAnimation(mContext, R.anim.chat_from_bottom);
        // A recycled view may have been set GONE by an earlier removal, so it is made visible
        // again before animating.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.startAnimation(animation);
        // The tag ties the view to this exact ChatModel instance; the timers compare it by
        // reference to tell whether the view has since been rebound.
        holder.itemView.setTag(R.id.ll_main_chat, dataSet.get(position));
        // Every bind schedules a new timer, rebinds included, so one entry can have several
        // pending timers at once.
        deleteafterSomeTime(holder.itemView, timer);


        // The listener is attached in the same pass as startAnimation, before any frame runs the
        // animation, so onAnimationEnd still fires and clears the finished slide-in.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.itemView.clearAnimation();
            }
        });
    }

    // After the delay, fades the view out and then removes the entry that was bound to it.
    private void deleteafterSomeTime(final View view, long timer) {
        Log.e(TAG, "deleteafterSomeTime: called");
        // Captured because inside the anonymous Runnable below, this refers to the Runnable rather
        // than the adapter.
        final MainChatAdapter adapter = this;
        Log.e(TAG, "deleteafterSomeTime: datasize =  " + dataSet.size());
        // new Handler() uses the Looper of the calling thread, the one that binds rows, so both
        // runnables run on that thread.
        Handler handler = new Handler();
        // Read right after onBindViewHolder set the tag, so item is the entry bound when this
        // timer was scheduled.
        final Object item = view.getTag(R.id.ll_main_chat);
        // Each bound row schedules its own timer, and the removal drops the entry that was bound
        // when the timer was scheduled; an entry already removed is skipped.
        handler.postDelayed(() -> {

            Log.e(TAG, "deleteafterSomeTime: animation");
            // A view already set to GONE by an earlier timer, or bound to another entry since, is
            // skipped, so no second fade or removal is started from it.
            if (view.getVisibility() == View.VISIBLE && view.getTag(R.id.ll_main_chat) == item) {
                // The fade-out is stored in the shared field and its duration is read below, so
                // the removal runs as the fade ends.
                animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
                view.startAnimation(animation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "deleteafterSomeTime: removing");

                        // If the view was rebound during the fade, it now shows another entry and
                        // stays visible, but the captured entry is still removed below.
                        if (view.getTag(R.id.ll_main_chat) == item) {
                            view.setVisibility(View.GONE);
                            view.clearAnimation();
                        }

                        // The index is looked up now instead of using the bind position, because
                        // earlier removals shift entries: with A, B, C bound at 0, 1, 2 and A
                        // removed first, B is found at 0.
                        int removeIndex = dataSet.indexOf(item);
                        if (removeIndex < 0) return;
                        dataSet.remove(removeIndex);
                        // Notifying with the current index keeps the RecyclerView's positions in
                        // step with dataSet.
                        adapter.notifyItemRemoved(removeIndex);
                    }
                }, animation.getDuration());

            }
        }, timer);
    }


    @Override
    public int getItemCount() {
        // Counts the shared list, which shrinks as the timed removals run.
        return dataSet.size();
    }
}
