/*
 * Lists the members of a safety session, each row showing an avatar, a name and an icon that
 * reports the member through OnItemLongClickListener. A bind tags the row with its UsersDataModel,
 * clears the icon's click handler and reads the member's user node once through
 * FirebaseListeners.getUserPath. When the reply maps to a MyDataModel and the row still holds the
 * same member, the image, name, hidden number and icon handler are set. updateAdapter swaps the
 * list and rebinds every row.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.UsersDataModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SafetySeshDependantsAdapter extends RecyclerView.Adapter<SafetySeshDependantsAdapter.MyViewHolder> {
    List<UsersDataModel> memberList = new ArrayList<>();
    Context mContext;
    /**
     * Invoked from a plain click on the admin icon, not from a long press.
     */
    OnItemLongClickListener onItemLongClickListener;

    public SafetySeshDependantsAdapter(Context mContext, List<UsersDataModel> memberList, OnItemLongClickListener clickListener) {
        this.mContext = mContext;
        // Stores the caller's list by reference.
        this.memberList = memberList;
        onItemLongClickListener = clickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.safety_sesh_depandants, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        UsersDataModel member = memberList.get(position);
        // The model object itself is the tag, compared by identity when the reply arrives.
        holder.itemView.setTag(member);
        // Cleared first so a recycled row's icon cannot report the previous member while the read
        // is pending.
        holder.tvAdmin.setOnClickListener(null);
        // The name, the hidden number and the click handler are set only after the read returns a
        // model, so until then a recycled row shows the previous member's name and image.
        FirebaseListeners.getUserPath(String.valueOf(member.getQbid()))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Identity check: once updateAdapter supplies new model objects, a pending
                        // reply for an equal but different object is dropped too.
                        if (holder.itemView.getTag() != member) {
                            return;
                        }
                        // Maps the snapshot's fields onto MyDataModel; a missing node gives null,
                        // and the row is left as it was.
                        MyDataModel myDataModel = dataSnapshot.getValue(MyDataModel.class);
                        if (myDataModel != null) {
                            Glide.with(mContext)
                                    .load(myDataModel.getImage() + "")
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.drawable.default_contact_icon)
                                    .into(holder.circleImgGroup);
                            Log.e("devlog1", "group image: " + dataSnapshot.getValue());
                            // The name comes from the bound member, not from the snapshot.
                            holder.txt_contact_name.setText(member.getName());
                            holder.txt_contact_number.setVisibility(View.GONE);
                            holder.tvAdmin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Looks the member up by the bind-time position in whatever
                                    // list is current when the icon is tapped.
                                    onItemLongClickListener.onItemLongClick(memberList.get(position), position);
                                }
                            });
                        }
                    }

                    // A failed read is ignored, so the row keeps what it showed and the icon stays
                    // without a handler.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    public void updateAdapter(List<UsersDataModel> memberList) {

        this.memberList = memberList;
        // Needed because binds read memberList directly; without it, visible rows would keep the
        // old members.
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CircleImageView circleImgGroup;
        private TextView txt_contact_name;
        private TextView txt_contact_number;
        private ImageView tvAdmin;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            circleImgGroup = itemView.findViewById(R.id.circleImgGroup);
            txt_contact_name = itemView.findViewById(R.id.txt_contact_name);
            txt_contact_number = itemView.findViewById(R.id.txt_contact_number);
            tvAdmin = itemView.findViewById(R.id.tv_admin);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Receives the tapped member and its bind-time position.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(UsersDataModel item, int position);
    }
}
