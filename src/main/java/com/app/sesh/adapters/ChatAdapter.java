/*
 * Turns a list of ChatModel events from a live session into RecyclerView rows, and every row is
 * inflated from one layout that holds five alternative sub-layouts: start, join, leave, chat
 * message and watching. onCreateViewHolder inflates the row, and MyViewHolder looks up its views
 * once. onBindViewHolder then loads the avatar with Glide and uses the item's code to choose which
 * sub-layout is visible and which colours the name and avatar border get. Only the four-argument
 * constructor sets the list, and the adapter keeps it by reference, so getItemCount and every bind
 * read that same list.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.model.ChatModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    Fragment fragment;
    Context mContext;
    String colorCode;
    private static final String TAG = "LiveAdapter";
    Animation animation;
    private RecyclerViewListener listener;
    /**
     * Kept by reference, not copied, so items the caller adds to this list appear once the caller
     * notifies the adapter.
     */
    private ArrayList<ChatModel> dataSet;

    public ChatAdapter() {
    }

    public ChatAdapter(Fragment fragment, Context mContext, ArrayList<ChatModel> dataSet, String colorCode) {
        this.fragment = fragment;
        this.mContext = mContext;
        this.colorCode = colorCode;
        this.dataSet = dataSet;

    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_chat_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        Log.e(TAG, "onBindViewHolder: chatAdapter");

        // Any exception in this block ends in the catch below, for example a null date, a null
        // name on a join row, or an out-of-range position. The catch hides the row's content
        // instead of letting the exception escape the bind.
        try {
            Log.e(TAG, " Chat adpt imageUrl is:" + dataSet.get(position).getImageurl());
            // When the URL is null a null load is started, so the view falls back to the
            // placeholder instead of the previous row's picture.
            if (dataSet.get(position).getImageurl() != null) {
                // Concatenating "" onto a non-null URL leaves the text unchanged.
                // DiskCacheStrategy.ALL caches both the source image and the resized one, so rows
                // that scroll back in reload from disk.
                Glide.with(mContext).load(dataSet.get(position).getImageurl() + "").dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_contact_icon).into(holder.iv_user_image);
            } else {
                Glide.with(mContext).load((String) null).dontAnimate().placeholder(R.drawable.default_contact_icon).into(holder.iv_user_image);
            }


            // Log.e throws on a null message string, so the values are logged as concatenated
            // strings.
            Log.e("get code value is", "" + dataSet.get(position).getCode());
            Log.e("get color code is", "" + dataSet.get(position).getColorcode());
            // The code field picks which of the five row layouts is shown: "0" start, "1" join,
            // "2" leave, "3" chat message, "4" watching, "10" reuses the leave row. Every branch
            // sets all five layouts, because recycled holders keep the visibility left by their
            // previous item. A null code throws here and is swallowed by the catch below, which
            // hides all five layouts.
            if (dataSet.get(position).getCode().equals("0")) {

                holder.llStart.setVisibility(View.VISIBLE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.GONE);
                holder.llMessage.setVisibility(View.GONE);
                // The start row and the code "10" row share this green for the name and the avatar
                // border.
                holder.iv_user_image.setBorderColor(Color.parseColor("#00FF99"));
                holder.llWatching.setVisibility(View.GONE);
                holder.tvName.setTextColor(Color.parseColor("#00FF99"));
                // The message is parsed as HTML inside a bold tag, so any markup in the message is
                // also rendered. A null message becomes "<b>null</b>" and shows the word null.
                holder.tvStart.setText(Html.fromHtml("<b>" + dataSet.get(position).getMessage() + "</b>"));
                // toString() on a null date throws, and the catch then hides every sub-layout of
                // this row.
                holder.tvStartDate.setText(dataSet.get(position).getDate().toString());

            } else if (dataSet.get(position).getCode().equals("1")) {
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.VISIBLE);
                holder.llLeave.setVisibility(View.GONE);
                holder.llMessage.setVisibility(View.GONE);
                holder.llWatching.setVisibility(View.GONE);
                // Codes 0 to 4 and 10 each set both the name colour and the avatar border, so a
                // recycled holder never keeps the colour of its previous row.
                holder.tvName.setTextColor(Color.parseColor("#FF5B5B"));


                holder.iv_user_image.setBorderColor(Color.parseColor("#FF5B5B"));
                // The name is bold, then two spaces, then the plain message. For example, name "X"
                // and message "joined" give "<b>X</b>  joined".
                holder.tvJoin.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
                holder.tvJoinDate.setText(dataSet.get(position).getDate().toString());


            } else if (dataSet.get(position).getCode().equals("2")) {
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.VISIBLE);
                holder.llMessage.setVisibility(View.GONE);
                holder.llWatching.setVisibility(View.GONE);
                holder.tvName.setTextColor(Color.parseColor("#BFBFBF"));
                holder.iv_user_image.setBorderColor(Color.parseColor("#BFBFBF"));
                holder.tvLeave.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
                holder.tvLeaveDate.setText(dataSet.get(position).getDate().toString());
            } else if (dataSet.get(position).getCode().equals("3")) {
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.GONE);
                holder.llMessage.setVisibility(View.VISIBLE);
                holder.llWatching.setVisibility(View.GONE);
                // Only the chat-message branch sets tvName's text; the other branches only
                // recolour it.
                holder.tvName.setText(dataSet.get(position).getName());
                holder.tvMessage.setText(dataSet.get(position).getMessage());
                // Unlike the other branches, the date is passed to setText without toString().
                holder.tvMessageDate.setText(dataSet.get(position).getDate());
                // Only chat messages carry their own color; a missing or malformed value such as
                // "red1" keeps the layout's white, so the message is still shown.
                int color = Color.WHITE;
                try {
                    color = Color.parseColor(dataSet.get(position).getColorcode());
                } catch (Exception e) {
                    Log.e(TAG, " colorcode: " + e);
                }
                // The border and the name share one colour: the item's own colour when it parses,
                // otherwise white.
                holder.iv_user_image.setBorderColor(color);
                holder.tvName.setTextColor(color);
            } else if (dataSet.get(position).getCode().equals("4")) {
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.GONE);
                holder.llMessage.setVisibility(View.GONE);
                holder.tvName.setTextColor(Color.parseColor("#00CCFF"));
                holder.iv_user_image.setBorderColor(Color.parseColor("#00CCFF"));


                holder.llWatching.setVisibility(View.VISIBLE);
                // Uses the same bold-name-then-message format as the join and leave rows, but in
                // blue.
                holder.tvWatching.setText(Html.fromHtml("<b>" + dataSet.get(position).getName().toString() + "</b>" + "  " + dataSet.get(position).getMessage()));
                holder.tvWatchingDate.setText(dataSet.get(position).getDate().toString());
            }else if (dataSet.get(position).getCode().equals("10")) {
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.VISIBLE);
                holder.llMessage.setVisibility(View.GONE);
                holder.iv_user_image.setBorderColor(Color.parseColor("#00FF99"));
                holder.llWatching.setVisibility(View.GONE);
                holder.tvName.setTextColor(Color.parseColor("#00FF99"));
                holder.tvLeave.setText(Html.fromHtml("<b>" + dataSet.get(position).getMessage() + "</b>"));
                holder.tvLeaveDate.setText(dataSet.get(position).getDate().toString());
            }
            else {
                // An unknown code, for example "5", hides all five sub-layouts. The avatar has
                // already been loaded above and the name keeps its previous colour.
                holder.llStart.setVisibility(View.GONE);
                holder.llJoin.setVisibility(View.GONE);
                holder.llLeave.setVisibility(View.GONE);
                holder.llMessage.setVisibility(View.GONE);
                holder.llWatching.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e(TAG, " onbindView: " + e);
            // All five layouts are hidden on failure, so a recycled row does not show text left
            // from another item.
            holder.llStart.setVisibility(View.GONE);
            holder.llJoin.setVisibility(View.GONE);
            holder.llLeave.setVisibility(View.GONE);
            holder.llMessage.setVisibility(View.GONE);
            holder.llWatching.setVisibility(View.GONE);
        }


    }

    /**
     * Loads the pop_up animation and starts it on the given view, and stores the Animation in a
     * field. A position of -1, RecyclerView.NO_POSITION, is skipped.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > -1) {
            animation = AnimationUtils.loadAnimation(mContext, R.anim.pop_up);
            viewToAnimate.startAnimation(animation);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the same list that binding reads, so its size must match the positions the
        // RecyclerView asks for.
        return dataSet.size();
    }


    /**
     * Holds every sub-view of one inflated row, so binding reuses these references instead of
     * calling findViewById again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvStart, tvStartDate, tvJoin, tvJoinDate, tvLeave, tvLeaveDate, tvName, tvMessage, tvMessageDate, tvWatching, tvWatchingDate;
        LinearLayout llMainLayout, llMessage, llStart, llJoin, llLeave, llWatching;

        CircleImageView iv_user_image;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_user_image = (CircleImageView) itemView.findViewById(R.id.iv_image);

            tvStart = (TextView) itemView.findViewById(R.id.tv_start);
            tvStartDate = (TextView) itemView.findViewById(R.id.tv_start_date);
            tvJoin = (TextView) itemView.findViewById(R.id.tv_join);
            tvJoinDate = (TextView) itemView.findViewById(R.id.tv_date_join);
            tvLeave = (TextView) itemView.findViewById(R.id.tv_leave);
            tvLeaveDate = (TextView) itemView.findViewById(R.id.tv_date_leave);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_message);
            tvMessageDate = (TextView) itemView.findViewById(R.id.tv_date_message);
            tvWatching = (TextView) itemView.findViewById(R.id.tv_watching);
            tvWatchingDate = (TextView) itemView.findViewById(R.id.tv_date_watching);

            llMainLayout = (LinearLayout) itemView.findViewById(R.id.ll_main);
            llMessage = (LinearLayout) itemView.findViewById(R.id.ll_message);
            llStart = (LinearLayout) itemView.findViewById(R.id.ll_start);
            llJoin = (LinearLayout) itemView.findViewById(R.id.ll_join);
            llLeave = (LinearLayout) itemView.findViewById(R.id.ll_leave);
            llWatching = (LinearLayout) itemView.findViewById(R.id.ll_watching);

        }
    }


}
