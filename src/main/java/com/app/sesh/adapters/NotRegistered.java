/*
 * Lists contacts who can be invited to a group. Each row shows a photo, a name and an invite
 * button that opens the device's SMS app with a prepared message naming the group and the sender.
 * Data comes through the constructor or updateData. While a row is bound with a number and a group
 * id, it watches that number's entry under the group's invitedmembers node; the reference and
 * listener are stored as a pair in the invite button's tag, which is how the next bind finds and
 * detaches them.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NotRegistered extends RecyclerView.Adapter<NotRegistered.MyViewHolder> {

    private static final String TAG = "LiveAdapter";
    /**
     * Null until set by the five-argument constructor or updateData; getItemCount reads its size,
     * so the no-argument constructor must be followed by updateData before the list is shown.
     */
    private List<MyDataModel> dataSet;
    Context mContext;
    OnSendSms onSendSms;
    String groupName ;
    String name;
    private String groupId;

    public NotRegistered() {
    }

    /**
     * Replaces the list and texts without notifying the RecyclerView, so the caller has to trigger
     * the refresh.
     */
    public void updateData(List<MyDataModel> chlidren,String groupName,String groupId,String name) {
        this.dataSet = chlidren;
        this.groupName = groupName;
        this.name = name;
        this.groupId = groupId;
    }

    public NotRegistered(OnSendSms onSendSms, List<MyDataModel> dataSet, String groupName,String groupId,String name) {
        this.onSendSms = onSendSms;
        this.dataSet = dataSet;
        this.groupName = groupName;
        this.name = name;
        this.groupId = groupId;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_groupchatdetail_layout, parent, false);

        MyViewHolder vh = new MyViewHolder(view);

        // Kept for Picasso and sendSms, which both run after a holder exists.
        mContext = parent.getContext();

        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        removeFirebaseListener(holder.iv_invite);
        // A row without a number, or bound while groupId is empty, gets no listener and keeps a
        // null tag.
        if (!TextUtils.isEmpty(dataSet.get(listPosition).getNumber())
                && !TextUtils.isEmpty(groupId)){
            // The listener from the previous bind of this row is removed first.
            setFirebasaeListener(holder.iv_invite,dataSet.get(listPosition).getNumber(),groupId);
        }

        if (!dataSet.get(listPosition).getIsSelected()) {
            holder.iv_invite.setVisibility(View.VISIBLE);
        } else {
            holder.iv_invite.setVisibility(View.VISIBLE);
        }

        holder.iv_invite.setImageResource(R.drawable.invite_btn);

        holder.tvName.setText(dataSet.get(listPosition).getName());

        try {
            // Picasso loads the image asynchronously and shows the default icon until it arrives;
            // any exception while building the request is only logged.
            Picasso.with(mContext.getApplicationContext())
                    .load(dataSet.get(listPosition).getImage())
                    .placeholder(R.drawable.default_profile_icon)
                    .into(holder.iv_user_image);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        holder.iv_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.click_animation);
                v.startAnimation(animation);
                // The number comes from listPosition as captured at bind time; each bind installs
                // a new click listener, so it matches the row.
                sendSms(dataSet.get(listPosition).getNumber());
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    void sendSms(String number){

        // The message joins the group name and sender name stored earlier. ACTION_SENDTO with an
        // smsto: URI targets messaging apps, and sms_body fills in the text.
        String msg = "We're hanging out right now on the " + "'" + groupName + "'" + "  video group on Sesh. Join in!\n" + "http://download.example/app" + " \n\n-"  + name;

        // Create Uri
                Uri smsUri = Uri.parse("smsto:" + number);

        // Create Intent
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);

        // Set Message
                intent.putExtra("sms_body", msg);

        // Start Activity
                mContext.startActivity(intent);
    }

    private void removeFirebaseListener(ImageView ivInvite) {
        // The tag holds Object[]{reference, listener} as set in setFirebasaeListener; anything
        // else, including null, means there is nothing to remove.
        Object tag = ivInvite.getTag();
        if (tag instanceof Object[]) {
            Object[] pair = (Object[]) tag;
            ((DatabaseReference) pair[0]).removeEventListener((ValueEventListener) pair[1]);
            ivInvite.setTag(null);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView iv_user_image;
        TextView tvName;
        ImageView iv_invite;
        LinearLayout llMainLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_user_image =  itemView.findViewById(R.id.iv_profile);
            tvName = itemView.findViewById(R.id.tv_name);
            iv_invite = itemView.findViewById(R.id.iv_invite);
            llMainLayout = itemView.findViewById(R.id.ll_main);
        }
    }

    public interface OnSendSms{
        void onSmsSend(String number,String groupId);
    }

    // Set firebase value listener for member
    private void setFirebasaeListener(final ImageView ivInvite, final String number, String groupId) {
        // The listener only deserializes the invited entry into MyDataModel and logs it; it
        // changes no view.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    MyDataModel invitedMember = dataSnapshot.getValue(MyDataModel.class);
                    try {
                        Log.e("invitedmember", String.valueOf(dataSnapshot.getValue()));
                        Log.e("invited member", String.valueOf(invitedMember));
                    } catch (Exception e) {
                        Log.e("Invite exception :", e.toString());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Database", databaseError.toString());
            }
        };
        // Path is the group node from FirebaseListeners, then groupId, invitedmembers, and the
        // phone number as the key.
        DatabaseReference ref = FirebaseListeners.getGroupPath()
                .child(groupId)
                .child("invitedmembers")
                .child(number);
        ref.addValueEventListener(listener);
        // Storing the pair on the view lets removeFirebaseListener detach it at this holder's next
        // bind.
        ivInvite.setTag(new Object[]{ref, listener});
        ref.keepSynced(true);
    }
}
