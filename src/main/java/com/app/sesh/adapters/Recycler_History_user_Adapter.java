/*
 * Shows one circular avatar per user id in a history screen. Each bind tags the row with
 * "appusers/<id>/image/", reads that path once from Firebase and loads the stored value into the
 * avatar with Glide. A reply is applied only if the row still carries the same tag, so recycled
 * rows are not overwritten with another user's picture.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.sesh.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Recycler_History_user_Adapter extends RecyclerView.Adapter<Recycler_History_user_Adapter.MyViewHolder> {
    String TAG = Recycler_History_user_Adapter.class.getSimpleName();
    Context context;
    /**
     * Replaced by the constructor's list.
     */
    ArrayList<String> userid = new ArrayList<>();

    public Recycler_History_user_Adapter(Context context, ArrayList<String> users_id) {
        this.context = context;
        // The caller's list is stored by reference, so items it adds or removes appear only after
        // the RecyclerView is notified.
        this.userid = users_id;

        // users_id must be non-null, since these log lines dereference it before anything else.
        Log.e(TAG, "userIds Size: " + users_id.size());
        Log.e(TAG, "userIds : " + users_id);
    }

    @NonNull
    @Override
    public Recycler_History_user_Adapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.historydetailuseritem, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {


        Log.d(TAG, "onBindViewHolder(): user id:" + userid.get(position));
        try {
            String userPath = "appusers/" + userid.get(position) + "/image/";
            // The tag records which user the row is bound to, for checking when the asynchronous
            // reply arrives.
            holder.itemView.setTag(userPath);
            final DatabaseReference mFirebaseDatabaseReference6 = FirebaseDatabase.getInstance().getReference(userPath);
            // Keeps a local synced copy of the image path so repeated binds can be served from
            // cache.
            mFirebaseDatabaseReference6.keepSynced(true);
            ValueEventListener pathValueEventListener6 = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Example: a row bound to id "a" and rebound to "b" holds "appusers/b/image/",
                    // so the reply for "a" is ignored.
                    if (!userPath.equals(holder.itemView.getTag())) {
                        return;
                    }
                    Log.e("Image_url", dataSnapshot.getValue() + "");

                    // The value is converted with + "", so a missing image node becomes the string
                    // "null" as the URL; the placeholder shows while Glide loads.
                    Glide.with(context.getApplicationContext())
                            .load(dataSnapshot.getValue() + "")
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(holder.user_history);


                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled:" + databaseError );
                }
            };
            mFirebaseDatabaseReference6.addListenerForSingleValueEvent(pathValueEventListener6);
        } catch (Exception e) {
           Log.e(TAG, e.toString());
        }
    }


    @Override
    public int getItemCount() {
        return userid.size();
    }

    /**
     * Holds only the avatar view of the row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView user_history;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            user_history = itemView.findViewById(R.id.user_history);
        }
    }
}
