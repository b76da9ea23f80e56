/*
 * Shows one row per data item with a profile image and a display name, both fetched from that
 * item's user record in the realtime database when the row is bound. The record path is also
 * stored as a tag on the name view, and the single-value read drops its reply if the tag has since
 * changed to another record. The display name is derived from the user's number and flagged when
 * that number equals the current user's phone.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class LiveAdapter extends RecyclerView.Adapter<LiveAdapter.MyViewHolder> {
    private static final String TAG = "LiveAdapter";
    Fragment fragment;
    Context mContext;
    private List<MyDataModel> dataSet;
    private AgoraUser currentUser;

    public LiveAdapter() {
    }

    public LiveAdapter(Fragment fragment, List<MyDataModel> data, AgoraUser currentUser) {
        this.fragment = fragment;
        dataSet = data;
        this.currentUser = currentUser;
    }

    /**
     * Swaps the data and the current user without notifying, so the caller must trigger a refresh
     * before the rows change.
     */
    public void updateData(List<MyDataModel> data, AgoraUser currentUser) {
        dataSet = data;
        this.currentUser = currentUser;
    }


    @Override
    public LiveAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_groupchatdetail_layout, parent, false);
        LiveAdapter.MyViewHolder myViewHolder = new LiveAdapter.MyViewHolder(view);
        // The image loader in later database callbacks uses this context, taken from the parent
        // when a holder is created.
        this.mContext = parent.getContext();
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final LiveAdapter.MyViewHolder holder, final int listPosition) {
        // The invite icon is hidden on every row.
        holder.iv_invite.setVisibility(View.GONE);
        // The lookup completes asynchronously. A recycled holder may briefly show another
        // position's image or name until its own response arrives.
        setImage(holder.iv_user_image, listPosition, holder.tvName);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llMainLayout;
        CircleImageView iv_user_image;
        TextView tvName;
        ImageView iv_invite;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.iv_user_image = (CircleImageView) itemView.findViewById(R.id.iv_profile);
            this.tvName = (TextView) itemView.findViewById(R.id.tv_name);
            this.iv_invite = (ImageView) itemView.findViewById(R.id.iv_invite);
            this.llMainLayout = (LinearLayout) itemView.findViewById(R.id.ll_main);
        }
    }

    private void setImage(final CircleImageView img_icon, final int position, final TextView tvName) {
        // The path built from the item's qbid doubles as the request's identity: it is stored on
        // the name view here and compared when the reply arrives.
        final String Node = "appusers/" + dataSet.get(position).getQbid() + "/";
        tvName.setTag(Node);
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(Node);
        // keepSynced keeps this path cached and synced locally, so later single reads of the same
        // user can be answered from the local copy.
        myRef.keepSynced(true);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A reply for any record other than the one last requested for this view is
                // ignored, so a recycled row is not overwritten with an older item's name or
                // image.
                if (!Node.equals(tvName.getTag())) {
                    return;
                }
                Log.e("Image_url", "" + dataSnapshot.getValue());
                // String.valueOf turns a missing number into the text "null", which then fails the
                // phone comparison and is passed to the name lookup.
                String userNumber = String.valueOf(dataSnapshot.child("number").getValue());
                final boolean isClientUser = currentUser.getPhone().equals(userNumber);
                // The image value is loaded with the default contact icon as placeholder, and
                // Glide's ALL strategy caches both the source and the transformed image on disk.
                Glide.with(mContext.getApplicationContext())
                        .load(dataSnapshot.child("image").getValue())
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_contact_icon)
                        .into(img_icon);
                // Any exception from the name lookup is printed, and the name view keeps whatever
                // text it already had.
                try {
                    tvName.setText(GroupHistoryUtils.getContactDisplayNameByNumber(userNumber, fragment.getContext(), isClientUser));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

}
