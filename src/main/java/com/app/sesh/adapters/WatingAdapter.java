/*
 * Lists members as rows of picture and name, with the invite icon always hidden. Each bind starts
 * one database read of the member's appusers/<qbid>/ node, and the views are filled when the reply
 * arrives. The node path is stored as the name view's tag, so a reply that comes back after the
 * row has been rebound to another member is dropped. The name is resolved through
 * GroupHistoryUtils from the stored number, together with a flag set when that number equals the
 * current user's phone. updateData swaps the list and user without notifying, so the caller must
 * notify the adapter itself.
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

public class WatingAdapter extends RecyclerView.Adapter<WatingAdapter.MyViewHolder> {

    /**
     * Kept by reference, not copied, so changes to the caller's list appear on the next bind.
     */
    private List<MyDataModel> dataSet;
    /**
     * Supplies the context used for the name lookup. Only the three-argument constructor sets it.
     */
    Fragment fragment;
    Context mContext;
    /**
     * Its phone is compared with each member's number to build the flag passed to the name lookup.
     */
    private AgoraUser currentUser;

    private static final String TAG = "LiveAdapter";

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llMainLayout;
        TextView tvName;
        CircleImageView iv_user_image;
        ImageView iv_invite;

        public MyViewHolder(View itemView) {
            super(itemView);

            this.iv_user_image = (CircleImageView) itemView.findViewById(R.id.iv_profile);
            this.tvName = (TextView) itemView.findViewById(R.id.tv_name);
            this.iv_invite  = (ImageView) itemView.findViewById(R.id.iv_invite);
            this.llMainLayout          = (LinearLayout) itemView.findViewById(R.id.ll_main);
        }
    }

    /**
     * Leaves dataSet null, so updateData must run before the adapter is attached, because
     * getItemCount reads the list.
     */
    public WatingAdapter() {
    }

    public void updateData(List<MyDataModel> dataSet, AgoraUser currentUser) {
        this.dataSet     = dataSet;
        this.currentUser = currentUser;
    }

    public WatingAdapter(Fragment fragment, List<MyDataModel> data, AgoraUser currentUser) {
        this.fragment    = fragment;
        this.dataSet     = data;
        this.currentUser = currentUser;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_groupchatdetail_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        // Kept for the Glide calls made later inside database callbacks.
        mContext = parent.getContext();
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {
        // Hidden on every bind, because recycled rows reuse the same view.
        holder.iv_invite.setVisibility(View.GONE);
        setImage(holder.iv_user_image,listPosition ,holder.tvName);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Loads the member's picture and display name from the database into the given views.
     */
    private void setImage(final CircleImageView ivImage, final int listPosition, final TextView txtName){
        // Reads the whole member node, since both the number and the image child are needed.
        final String directorynames ="appusers/"+dataSet.get(listPosition).getQbid()+"/";
        // The tag marks which member this row currently shows. Rebinding the row overwrites it.
        txtName.setTag(directorynames);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mbd = database.getReference(directorynames);
        mbd.keepSynced(true);

        mbd.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Log.e("Image_url",""+dataSnapshot.getValue());
                if (!directorynames.equals(txtName.getTag())) {
                    return;
                }
                String pNumber      = String.valueOf(dataSnapshot.child ("number").getValue ());
                // This runs outside the try below, so currentUser and its phone must be non-null.
                // A missing number arrives as the text "null" and simply fails the match.
                boolean isFromAdmin = currentUser.getPhone () .equals (pNumber);
                // The callback can arrive after the row has been recycled or the fragment
                // detached; the catch keeps a failure there from crashing, and a reply for a row
                // now bound to another member is ignored.
                try {
                    // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on
                    // disk. The placeholder shows until loading finishes.
                    Glide.with(mContext.getApplicationContext())
                            .load("" + dataSnapshot.child("image").getValue())
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(ivImage);

                    txtName.setText(GroupHistoryUtils.getContactDisplayNameByNumber(pNumber,fragment.getContext(), isFromAdmin));
                }catch (Exception e){
                    Log.e(TAG, "Database :" + e );
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }
}
