/*
 * Shows each participant of a call as a grid cell that hosts that participant's own video view,
 * taken from AgoraUser.getView(). Cell height is the screen height divided by 1, 2 or 3 according
 * to how many participants the list holds, and it is recomputed at create and at every bind.
 * Status strings read from getTwitterId and getWebsite decide whether the profile image and the
 * mic indicator show; a getTwitterId of "2" also starts a one-time Firebase read of that user's
 * image. The list is changed through add, removeItem and updateAdapterData, each of which fires
 * notify calls so rows rebind and resize.
 */
package com.app.sesh.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.utils.DisplayScreen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class OpponentsFromCallAdapter extends RecyclerView.Adapter<OpponentsFromCallAdapter.ViewHolder> {

    private List<AgoraUser> opponents;
    private Context context;
    private LayoutInflater inflater;
    private final int itemWidth;
    private final int itemHeight;
    private final int recyclerViewHeight;
    private OnAdapterEventListener adapterListener;

    private static final String TAG = OpponentsFromCallAdapter.class.getSimpleName();

    public OpponentsFromCallAdapter(Context context, List<AgoraUser> opponents,
                                    int itemWidth, int itemHeight, int recyclerViewHeight) {

        this.context = context;
        this.opponents = opponents;
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.recyclerViewHeight = recyclerViewHeight;

        Log.d(TAG, "item width=" + this.itemWidth + ", item height=" + this.itemHeight);

    }

    public void setAdapterListener(OnAdapterEventListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    @Override
    public int getItemCount() {
        return opponents.size();
    }

    /**
     * Parses the user's id as an int, so every AgoraUser id must be a decimal integer string;
     * onBindViewHolder relies on the same rule.
     */
    public Integer getItem(int position) {
        return Integer.parseInt(opponents.get(position).getId());
    }

    public List<AgoraUser> getOpponents() {
        return opponents;
    }

    /**
     * Replaces the whole list but notifies only the row at key, so other rows keep their old
     * binding until something else rebinds them.
     */
    public void updateAdapterData(List<AgoraUser> list, int key) {
        this.opponents = list;

        notifyItemChanged(key);
    }

    /**
     * The range change over every remaining row makes each one rebind and recompute its height,
     * since the divisor depends on the count; for example dropping from 5 to 4 users changes each
     * cell from a third to half of the screen.
     */
    public void removeItem(final int position) {
        Log.d(TAG, "removeItem() at index :" + position + " user id : " + opponents.get(position).getId());
        opponents.remove(position);

        notifyItemRemoved(position);

        /**
         * call notifyItemRangeChanged() in order to update other Items
         **/
        notifyItemRangeChanged(0, opponents.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout's own root layout params are not applied and the
        // FrameLayout params below are set explicitly.
        View view = inflater.inflate(R.layout.list_item_opponent_from_call, null);

        // Divisor by count: 1 user gives 1, 2 to 4 users give 2, more than 4 give 3, and an empty
        // list falls through to 3; for 3 users and a screen height of 1920 each cell is 960 high.
        int total_size = 1;
        if (opponents.size() == 1) {
            total_size = 1;
        } else {
            total_size = 3;
        }
        if (opponents.size() <= 4 && opponents.size() >= 2) {
            total_size = 2;
        }
        if (opponents.size() > 4) {
            total_size = 3;
        }
        // context must be an Activity, as the cast here and in onBindViewHolder requires.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, DisplayScreen.getHeight((Activity) context) / total_size));
        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.showOpponentView(true);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d(TAG, "onBindViewHolder() for user " + opponents.get(position).getId());


        AgoraUser user = opponents.get(position);
        // Same divisor as in onCreateViewHolder, worked out again because the count may have
        // changed since the holder was created.
        int total_size = 1;
        if (opponents.size() == 1) {
            total_size = 1;
        } else {
            total_size = 3;
        }
        if (opponents.size() <= 4 && opponents.size() >= 2) {
            total_size = 2;
        }
        if (opponents.size() > 4) {
            total_size = 3;
        }

        Log.e(TAG, "onBindViewHolder: pasue status  =  " + opponents.get(position).getTwitterId());

        // Status "2" shows the image view and loads the profile picture, "3" hides it, and null or
        // any other value leaves the visibility the recycled holder already had.
        if (opponents.get(position).getTwitterId() != null) {
            if (opponents.get(position).getTwitterId().equalsIgnoreCase("2")) {
                holder.ivUser.setVisibility(View.VISIBLE);
                loadImage(holder, Integer.parseInt(opponents.get(position).getId()));
            } else if (opponents.get(position).getTwitterId().equalsIgnoreCase("3")) {
                holder.ivUser.setVisibility(View.GONE);
            }
        }

        Log.e(TAG, "onBindViewHolder: mute status  =  " + opponents.get(position).getWebsite());

        // mic icon visibility follows the mute status
        if (opponents.get(position).getWebsite() != null) {
            // Unlike the image status above, null hides the indicator here, while values other
            // than "2" and "3" leave it as it was.
            if (opponents.get(position).getWebsite().equalsIgnoreCase("2")) {
                holder.toggleButton.setVisibility(View.VISIBLE);
            } else if (opponents.get(position).getWebsite().equalsIgnoreCase("3")) {
                holder.toggleButton.setVisibility(View.GONE);
            }
        } else {
            holder.toggleButton.setVisibility(View.GONE);
        }


        // Height is set on every bind, so a recycled holder takes the size for the present count
        // rather than the count at creation.
        holder.itemView.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayScreen.getHeight((Activity) context) / total_size));
        // A view can have only one parent, so the holder's old video view, and this user's view
        // from a holder that showed it before, are removed before this user's view is added.
        holder.getOpponentView().removeAllViews();
        if (user.getView().getParent() != null) ((ViewGroup) user.getView().getParent()).removeView(user.getView());
        int cc = Integer.parseInt(user.getId());

        // The frame takes the numeric user id as its view id, and the holder keeps the same id
        // through setUserId.
        holder.getOpponentView().setId(Integer.parseInt(user.getId()));
        holder.getOpponentView().addView(user.getView());
        holder.setUserId(cc);
    }

    /**
     * An item already present, as judged by AgoraUser's equals, is moved to the end instead of
     * added twice; for [A, B, C], add(A) gives [B, C, A] and a move from 0 to 2. Both paths then
     * refresh every row so heights follow the new count.
     */
    public void add(AgoraUser item) {
        if (!opponents.contains(item)) {
            opponents.add(item);
            notifyItemInserted(opponents.indexOf(item));
            notifyItemRangeChanged(0, opponents.size());

        } else {
            int from = opponents.indexOf(item);
            opponents.remove(item);
            opponents.add(item);
            notifyItemMoved(from, opponents.indexOf(item));
            notifyItemRangeChanged(0, opponents.size());

        }
    }

    public void updateMuteStatus(final int position, final String status){

    }

    /**
     * Holds one cell's views; opponentView is the frame that receives a user's video view at bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout opponentView;
        TextView opponentsName;
        TextView connectionStatus;
        ImageView ivUser;
        ProgressBar progressBar;
        private int userId;
        TextView toggleButton;

        public ViewHolder(View view) {
            super(view);

            toggleButton = (TextView) view.findViewById(R.id.opponent_toggle_mic);
            opponentsName = (TextView) view.findViewById(R.id.opponentName);
            connectionStatus = (TextView) view.findViewById(R.id.connectionStatus);
            opponentView = (FrameLayout) view.findViewById(R.id.opponentView);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_adapter);
            ivUser = (ImageView) view.findViewById(R.id.iv_user);
        }

        public void setStatus(String status) {
            connectionStatus.setText(status);

        }

        public void setUserName(String userName) {
            opponentsName.setText(userName);

        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public ImageView getImageView() {
            return ivUser;
        }

        public FrameLayout getOpponentView() {
            return opponentView;
        }

        public void showOpponentView(boolean isShow) {
            Log.d(TAG, "show? " + isShow);

            opponentView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ids equal the current position, so an id does not stay with a user when rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnAdapterEventListener {

        void OnBindLastViewHolder(ViewHolder holder, int position);

        void onToggleButtonItemClick(int position, boolean isToggle);
    }


    /**
     * Returns the same list object as getOpponents, so changes made through it fire no notify
     * calls.
     */
    public List<AgoraUser> getUser() {
        return opponents;
    }

    /**
     * Tags the holder with the user's image path, reads that path once, and loads the value into
     * ivUser only if the holder still carries the same path; for user 42 the path is
     * "appusers/42/image/".
     */
    public void loadImage(final ViewHolder holder, int user_id) {
        try {
            String FB_DB_PATH = "appusers/" + user_id + "/image/";
            holder.itemView.setTag(FB_DB_PATH);

            DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance().getReference(FB_DB_PATH);
            // keepSynced keeps this path mirrored in the local Firebase cache, so later reads of
            // the same image can be answered from it.
            firebaseDatabase.keepSynced(true);

            firebaseDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!FB_DB_PATH.equals(holder.itemView.getTag())) {
                        return;
                    }
                    Log.e("Image_url", "" + dataSnapshot.getValue());

                    // The application context ties the Glide load to the app rather than to the
                    // screen's lifecycle; a null value arrives as the text "null".
                    Glide.with(context.getApplicationContext())
                            .load("" + dataSnapshot.getValue())
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(holder.ivUser);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled:" + databaseError);
                }
            });
        } catch (Exception e) {
            // Failures while setting up the read are only logged, and the image view keeps its
            // current content.
            Log.e(TAG, e.toString());
        }
    }
}
