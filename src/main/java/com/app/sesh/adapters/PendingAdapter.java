/*
 * Lists group members for a chat-status screen, one row per MyDataModel, with an optional poke
 * button, an avatar and a display name. Each bind shows or hides the poke button from
 * isPokeEnable, then starts one Firebase read of "appusers/<qbid>". That read's reply fills the
 * avatar and name and writes the device token back into the model. A poke tap is handed to the
 * hosting fragment, which must be a GroupChatStatusFragment. The list, group id and current user
 * come from the four-argument constructor or from updateData, which must run before the adapter is
 * attached when the no-argument constructor is used.
 */
package com.app.sesh.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.fragment.GroupChatStatusFragment;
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

public class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.MyViewHolder> {
    private static final String TAG = "PendingAdapter";
    private List<MyDataModel> dataSet;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind; the poke
     * animation, Glide and the display-name lookup use it later.
     */
    Context mContext;
    /**
     * Only the four-argument constructor sets this; the poke handler casts it to
     * GroupChatStatusFragment.
     */
    Fragment fragment;
    /**
     * Its phone number is compared with each member's number to tell the display-name lookup
     * whether the row is the signed-in user.
     */
    private AgoraUser currentUser;
    private String groupId;

    public PendingAdapter() {
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<MyDataModel> dataSet, String groupId, AgoraUser currentUser) {
        this.dataSet = dataSet;
        this.groupId = groupId;
        this.currentUser = currentUser;
    }

    public PendingAdapter(Fragment fragment, List<MyDataModel> data_set, String groupId, AgoraUser currentUser) {
        this.fragment = fragment;
        this.dataSet = data_set;
        this.groupId = groupId;
        this.currentUser = currentUser;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_groupchatdetail_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        // Kept for the listeners in setImage and the poke handler, which run after this method
        // returns.
        mContext = parent.getContext();
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int listPosition) {

        Log.e(TAG, "onBindViewHolder:POKE   " + dataSet.get(listPosition));

        // Both branches set visibility because holders are recycled; without the else branch a row
        // could keep a previous member's poke button.
        if (dataSet.get(listPosition).isPokeEnable()) {
            holder.iv_invite.setVisibility(View.VISIBLE);
            holder.iv_invite.setImageResource(R.drawable.poke_icon);

            holder.iv_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding the button at once stops a second tap from poking the same member
                    // again until the row is rebound with poke enabled.
                    view.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.click_animation);
                    view.startAnimation(anim);
                    ((GroupChatStatusFragment) fragment).poke(
                            dataSet.get(listPosition).getQbid() + "",
                            dataSet.get(listPosition).getName());
                }
            });
        } else {
            holder.iv_invite.setVisibility(View.GONE);

        }


        // Passes the name TextView, which setImage also uses to carry its staleness tag.
        setImage(holder.iv_user_image, listPosition, holder.tvName);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }


    /**
     * Runs one asynchronous read per bind; a reply for a holder that has since been recycled for
     * another row is ignored.
     */
    private void setImage(@NonNull CircleImageView img_view, int position, TextView tvNumber) {
        // For a member with qbid 42 the read goes to "appusers/42".
        String userPath = "appusers/" + dataSet.get(position).getQbid();
        // Rebinding the holder overwrites this tag, which is how the reply check below recognises
        // a recycled row.
        tvNumber.setTag(userPath);
        final DatabaseReference userPathRef = FirebaseDatabase.getInstance().getReference(userPath);
        // Keeps the path's local copy synced so later reads of the same member can be answered
        // from cache.
        userPathRef.keepSynced(true);
        ValueEventListener pathValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Example: a holder bound to qbid 42 and then rebound to qbid 7 carries the tag
                // "appusers/7", so the late reply for "appusers/42" is dropped.
                if (!userPath.equals(tvNumber.getTag())) {
                    return;
                }
                Log.e(TAG, String.valueOf(dataSnapshot));

                // A missing user node leaves the row untouched.
                if (dataSnapshot.getValue() != null) {
                    try {
                        String deviceToken = (String) dataSnapshot.child("devicetoken").getValue();
                        final String image_url = (String) dataSnapshot.child("image").getValue();
                        String contactNumber = (String) dataSnapshot.child("number").getValue();
                        // True when the member's number is the signed-in user's own phone; the
                        // name lookup receives this as a flag.
                        boolean equals = currentUser.getPhone().equals(contactNumber);
                        Log.e(TAG, "Image_url " + image_url);
                        Glide.with(mContext.getApplicationContext())
                                .load(image_url)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_contact_icon)
                                .into(img_view);
                        // Stores the token on the model at the position captured at bind time, so
                        // the token travels with the model in the list the adapter was given.
                        dataSet.get(position).setToken(deviceToken);
                        tvNumber.setText(GroupHistoryUtils.getContactDisplayNameByNumber(contactNumber, mContext, equals));
                    } catch (Exception e) {
                        Log.e(TAG, "Database :" + e);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "DatabaseError :" + databaseError);
            }
        };
        // One read only; no listener stays on the path after it fires.
        userPathRef.addListenerForSingleValueEvent(pathValueEventListener);
    }


    @Override
    public void onViewDetachedFromWindow(@NonNull MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Looks its views up once per holder so binds do not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView iv_user_image;
        TextView tvName;
        ImageView iv_invite;
        LinearLayout llMainLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_user_image = itemView.findViewById(R.id.iv_profile);
            tvName = itemView.findViewById(R.id.tv_name);
            iv_invite = itemView.findViewById(R.id.iv_invite);
            llMainLayout = itemView.findViewById(R.id.ll_main);

        }
    }
}
