/*
 * Lists participants by name and avatar and reports row taps to a RecyclerViewListener. The avatar
 * comes from the model's image string when it contains "http". An empty string, or one containing
 * "content", is instead looked up with a one-time read of "appusers/<qbid>/image/" in Firebase,
 * and any other string shows the default icon. Rows are built from dataSet, which setDataSet
 * replaces and refreshes.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.utils.MyDataModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.MyViewHolder> {


    private static final String TAG = "ParticipantsAdapter";
    /**
     * Null after the first two constructors; setDataSet must run before the list is shown, since
     * getItemCount and onBindViewHolder read it.
     */
    private ArrayList<MyDataModel> dataSet;
    Context mContext;
    private int lastPosition = -1;
    Fragment fragment;
    Bitmap bitmap = null;
    /**
     * Shared by every bind and overwritten each time; only the bind in progress reads it.
     */
    String image_uri = "";
    /**
     * Must be set before a row is tapped, as the click handler calls it without a null check.
     */
    private RecyclerViewListener listener;
    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txtParticipantName;
        CircleImageView imgParticipantImage;
        LinearLayout layMain;
        public MyViewHolder(View itemView) {
            super(itemView);
            imgParticipantImage =(CircleImageView) itemView.findViewById(R.id.img_participants);
            txtParticipantName = (TextView) itemView.findViewById(R.id.txt_participant_name);
            layMain = itemView.findViewById(R.id.lay_main);
        }
    }

    public ParticipantsAdapter() {

    }

    public ParticipantsAdapter(Fragment fragment, Context mContext) {
        this.fragment = fragment;
        this.mContext = mContext;
    }

    public ParticipantsAdapter(Fragment fragment, Context mContext, ArrayList<MyDataModel> dataSet){
        this.fragment = fragment;
        this.mContext = mContext;
        this.dataSet = dataSet;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recycler_participants_layout, parent, false);

        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder,final int listPosition) {

        // The position tag sits on the clickable layout, which is the view handed to onItemClick.
        holder.layMain.setTag(listPosition);
        final MyDataModel model = dataSet.get(listPosition);
        // The model itself is the tag and the Firebase callback compares by identity, so a result
        // for a holder since rebound to another model is dropped; setting it on every bind, even
        // in the Glide branch, ends any earlier read's claim on this holder.
        holder.txtParticipantName.setTag(model);
        image_uri = dataSet.get(listPosition).getImage();
        Log.e(TAG, "image onBindViewHolder: " + image_uri);
        // For example "pic.jpg" is non-empty and contains neither "content" nor "http", so it gets
        // the default icon, while "my_content.jpg" contains "content" and goes to the Firebase
        // lookup.
        if (!TextUtils.isEmpty(image_uri) && !image_uri.contains("content")) {
            image_uri = "" + image_uri;
            if (!TextUtils.isEmpty(image_uri) && (image_uri.contains("http") || image_uri.contains("https"))) {
                Glide.with(mContext)
                        .load("" + image_uri)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_contact_icon)
                        .into(holder.imgParticipantImage);

            } else {
                holder.imgParticipantImage.setImageResource(R.drawable.default_contact_icon);
            }
        } else {
            // no usable URL locally, look the image up in the user's profile
            String FB_DB_PATH = "appusers/" + dataSet.get(listPosition).getQbid() + "/image/";

            DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance().getReference(FB_DB_PATH);
            firebaseDatabase.keepSynced(true);

            firebaseDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (holder.txtParticipantName.getTag() != model) {
                        return;
                    }
                    Log.e("Image_url", "" + dataSnapshot.getValue());

                    // The value is loaded as text, so a missing image arrives as "null"; the
                    // default icon shows as placeholder meanwhile.
                    Glide.with(mContext)
                            .load("" + dataSnapshot.getValue())
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(holder.imgParticipantImage);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }

        holder.txtParticipantName.setText(dataSet.get(listPosition).getName());

        holder.layMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // listPosition is fixed at bind time, so a tap reports that position and its model
                // even if the list shifted without a rebind; the size check skips taps once the
                // list is empty.
                if(dataSet.size()!=0)
                 listener.onItemClick(v,listPosition,dataSet.get(listPosition));
            }
        });

    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public ArrayList<MyDataModel> getDataSet() {
        return dataSet;
    }

    /**
     * Replaces the list reference and rebinds every row; from then on the adapter reads the
     * caller's list directly.
     */
    public void setDataSet(ArrayList<MyDataModel> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }
}
