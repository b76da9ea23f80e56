/*
 * Shows the members of a group, labelling the signed-in user as "You" and marking admins.
 * Unregistered members are drawn straight from the model as invited, with their number. Registered
 * members get their photo, name and app name from a one-time Firebase read of their user node. A
 * tap reaches the OnItemLongClickListener only while the current user is admin and the tapped
 * member is not the current user. changeAdminStatus and setMeAdmin both update admin state, but
 * only changeAdminStatus redraws.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.MyViewHolder> {
    private String TAG = "GroupInfoAdapter";
    Context mContext;
    /**
     * Replaced by the constructor's list; updateAdapter swaps it for another list and redraws.
     */
    List<MyDataModel> memberList = new ArrayList<>();
    OnItemLongClickListener onItemLongClickListener;
    private AgoraUser currentUser;
    /**
     * Gates tap callbacks in MyViewHolder.onClick. setMeAdmin changes it without redrawing any
     * rows.
     */
    boolean isMeAdmin;
    boolean isFromSettingScreen = false;

    /**
     * currentUser may be null for isAvailableForSelection, but isUserMe needs it to be non-null.
     */
    public GroupInfoAdapter(Context mContext, List<MyDataModel> memberList, OnItemLongClickListener onIteamViewClicked, AgoraUser currentUser, boolean isAdmin , boolean isFromSettingScreen) {

        this.mContext = mContext;
        this.memberList = memberList;
        isMeAdmin = isAdmin;
        this.currentUser = currentUser;
        this.isFromSettingScreen = isFromSettingScreen;
        this.onItemLongClickListener = onIteamViewClicked;
    }

    public boolean isMeAdmin() {
        return isMeAdmin;
    }

    public void setMeAdmin(boolean meAdmin) {
        isMeAdmin = meAdmin;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView circleImgGroup;
        private TextView txt_contact_name, txt_contact_number , tvAdmin;

        public MyViewHolder(View itemView) {
            super(itemView);
            circleImgGroup = (CircleImageView) itemView.findViewById(R.id.circleImgGroup);
            txt_contact_name = (TextView) itemView.findViewById(R.id.txt_contact_name);
            txt_contact_number = (TextView) itemView.findViewById(R.id.txt_contact_number);
            tvAdmin = itemView.findViewById(R.id.tv_admin);
            // The whole row is the tap target, and the holder itself handles the click.
            itemView.setOnClickListener(this);


        }


        @Override
        public void onClick(View view) {
            // getLayoutPosition() can be NO_POSITION (-1) during layout changes; such taps are ignored.
            if (getLayoutPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Both checks must pass: the member must not be the current user, and the current user
            // must be admin. Otherwise the tap is dropped silently.
            if (isAvailableForSelection(memberList.get(getLayoutPosition())))
            {
                if (isMeAdmin) {
                    onItemLongClickListener.onItemLongClick(memberList.get(getLayoutPosition()), getLayoutPosition());
                }
            }
        }
    }

    /**
     * Marks as admin the first member whose QB id, as text, equals qbid. Any later duplicates keep
     * their old flag, and the list is redrawn even when nothing matched.
     */
    public void changeAdminStatus(String qbid)
    {

        for (int i = 0; i < memberList.size(); i++) {

            if (String.valueOf(memberList.get(i).getQbid()).equals(qbid)) {
                memberList.get(i).setIsAdmin(true);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_info, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        Log.e(TAG, "onBindViewHolder: " );
        MyDataModel models = memberList.get(position);
        // The model becomes the tag that the Firebase callback compares by identity, to tell
        // whether this holder still shows the same member.
        holder.itemView.setTag(models);

        Log.e(TAG, "onBindViewHolder: " + models.toString() );
        if (models.getIsRegistered() == 0)
        {
            // Invited rows show the stored name with a suffix and the number after "~". A name
            // containing the text "null" anywhere is replaced by "+" and the number, as in
            // "+<number> (invited)".
            holder.txt_contact_name.setText(models.getName() + " (invited)");
            holder.txt_contact_number.setText("~"+models.getNumber());

            if (models.getName().contains("null"))
            {
                holder.txt_contact_name.setText("+"+models.getNumber() + " (invited)");
            }
            holder.circleImgGroup.setImageResource(R.drawable.default_contact_icon);
        }
        else
        {
            // A registered member's details load asynchronously from Firebase. The callback skips
            // the holder it captured if that view has since been bound to another member.
            FirebaseListeners.getUserPath(String.valueOf(models.getQbid())).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (holder.itemView.getTag() != models) {
                        return;
                    }
                    try {
                        Log.e(TAG, "onDataChange: getUserPath " + snapshot.toString());

                        // These casts throw ClassCastException when the stored types differ. The
                        // catch below shows the member's own model data instead.
                        Long qbid = (Long) snapshot.child("qbid").getValue();
                        String image = (String) snapshot.child("image").getValue();
                        String number = (String) snapshot.child("number").getValue();
                        String app_name = (String) snapshot.child("appname").getValue();

                        // A missing user node gives a null value, and the row then keeps what it
                        // showed before the read.
                        if (snapshot.getValue() != null)
                        {

                            // Concatenating with "" turns a null image into the text "null" before
                            // it reaches Glide. Loading through the application context ties the
                            // request to the application rather than to mContext.
                            Glide.with(mContext.getApplicationContext())
                                    .load(image+"")
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.drawable.default_contact_icon)
                                    .into(holder.circleImgGroup);


                            Log.e("GroupInfoAdapter", "group image: " + snapshot.getValue());

                            // The current user's own row reads "You". Other rows use the model's
                            // name, or "+" and the Firebase number when that name contains "null".
                            // Both show the app name from Firebase.
                            if (isUserMe(String.valueOf(qbid))) {
                                holder.txt_contact_name.setText("You");
                                holder.txt_contact_number.setText("~" + app_name);

                            } else {

                                holder.txt_contact_name.setText(models.getName());
                                holder.txt_contact_number.setText("~" + app_name );
                                if (models.getName().contains("null"))
                                {
                                    holder.txt_contact_name.setText("+"+number);
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.txt_contact_name.setText(models.getName());
                        holder.txt_contact_number.setText("~" + models.getNumber());
                        holder.circleImgGroup.setImageResource(R.drawable.default_contact_icon);
                    }
                }

                // A cancelled read leaves the row exactly as it was bound.
                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }

        // The admin label follows the model's flag and is set synchronously, independent of the
        // Firebase read.
        if (models.getIsAdmin()) {
            holder.tvAdmin.setVisibility(View.VISIBLE);
        } else {
            holder.tvAdmin.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * True when there is no current user, or when the current user's id does not equal the
     * member's QB id.
     */
    protected boolean isAvailableForSelection(MyDataModel user){
        return currentUser == null || !currentUser.getId().equals(user.getQbid());
    }

    /**
     * Unlike isAvailableForSelection, this needs a non-null currentUser.
     */
    private boolean isUserMe(String userID){
        return currentUser.getId().equals(userID);
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void updateAdapter(List<MyDataModel> memberList){
        this.memberList = memberList;
        notifyDataSetChanged();
    }

    //Callback for member clicks, implemented by the calling class
    public interface OnItemLongClickListener {
        void onItemLongClick(MyDataModel user, int position);
    }


}
