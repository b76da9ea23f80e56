/*
 * Shows a selectable list of contacts, each row with an avatar, a name, a "+"-prefixed number and
 * a check mark driven by the model's isSelected flag. The avatar first comes from the model's own
 * image value when it looks like a web address, and is the default icon otherwise. For registered
 * contacts, a one-time Firebase read of "appusers/<qbid>/image/" then replaces it if the row still
 * shows that contact. A tap on a row flips the check mark and the model flag and reports the row
 * to the RecyclerViewListener, which setListener must supply before any tap. setData swaps the
 * list and rebinds everything.
 */
package com.app.sesh.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.utils.CommonUtil;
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

public class SelectSeshAdaptor extends RecyclerView.Adapter<SelectSeshAdaptor.MyViewHolder> {

    private static final String TAG = "SelectSeshAdaptor";
    private ArrayList<MyDataModel> dataSet;
    Bitmap bitmap = null;
    Context mContext;
    public SharedPreferences sharedPref;
    RecyclerViewListener listener;


    public SelectSeshAdaptor(ArrayList<MyDataModel> data, Context context) {
        this.dataSet = data;
        mContext = context;
        this.sharedPref = CommonUtil.getSharedPref(context);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(ArrayList<MyDataModel> data) {
        Log.e(TAG, "setData: " );
        this.dataSet = data;
        notifyDataSetChanged();
    }

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_participants_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        Log.e(TAG, "onBindViewHolder: ");
        String img_url = dataSet.get(position).getImage();
        if (!TextUtils.isEmpty(img_url)) {
            if (!img_url.contains("content")) {
                String image_url = "" + img_url;
                if (!TextUtils.isEmpty(image_url)) {
                    // Only values containing "http" are loaded here, since every "https" value
                    // also contains "http"; other values get the default icon.
                    if (image_url.contains("http") || image_url.contains("https")) {
                        Glide.with(mContext).load(image_url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_contact_icon).into(viewHolder.imgContactImage);
                    } else {
                        viewHolder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
                    }
                }
            } else {
                viewHolder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
            }
        } else {
            // Each branch sets the image because holders are recycled and would otherwise keep a
            // previous contact's avatar.
            viewHolder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
        }


        viewHolder.txtName.setText(dataSet.get(position).getName());
        // The number is shown with "+" prepended to whatever getNumber returns.
        viewHolder.txtNumber.setText("+" + dataSet.get(position).getNumber());

        // Only contacts flagged 1 get the Firebase read; others keep the avatar chosen above.
        if (dataSet.get(position).getIsRegistered() == 1) {
            // Captured so the reply can check whether the holder still shows this contact.
            final int mCurrentUserid = dataSet.get(position).getQbid();
            String userPath = "appusers/" + mCurrentUserid + "/image/";
            final DatabaseReference mFirebaseDatabaseReference3 = FirebaseDatabase.getInstance().getReference(userPath);
            // Keeps the path synced locally so later binds of the same contact can be answered
            // from cache.
            mFirebaseDatabaseReference3.keepSynced(true);
            ValueEventListener pathValueEventListener3 = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.e(TAG, "" + dataSnapshot.getValue());
                    // Example: a holder bound to qbid 7 and recycled to a row with qbid 12 finds
                    // 12 at its current position and drops the reply for 7. Replies are also
                    // dropped at NO_POSITION or when setData has shortened the list.
                    int currentPos = viewHolder.getAdapterPosition();
                    if (currentPos == RecyclerView.NO_POSITION || currentPos >= dataSet.size()
                            || dataSet.get(currentPos).getQbid() != mCurrentUserid) {
                        return;
                    }

                    // Appending "" turns a missing node into the URL "null"; the placeholder is
                    // shown while Glide loads.
                    Glide.with(mContext)
                            .load(dataSnapshot.getValue() + "")
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(viewHolder.imgContactImage);


                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            mFirebaseDatabaseReference3.addListenerForSingleValueEvent(pathValueEventListener3);
        }
        // Set from the model on every bind so recycled holders show the right check mark.
        if (dataSet.get(position).getIsSelected()) {
            viewHolder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgSelected.setVisibility(View.GONE);
        }

        viewHolder.layMain.setOnClickListener(view -> {
            if (dataSet.size() != 0) {
                // The toggle reads the check mark's visibility, which this bind set from
                // isSelected, and writes the new state back to the model.
                if (viewHolder.imgSelected.getVisibility() == View.GONE) {
                    viewHolder.imgSelected.setVisibility(View.VISIBLE);
                    dataSet.get(position).setIsSelected(true);
                } else {
                    viewHolder.imgSelected.setVisibility(View.GONE);
                    dataSet.get(position).setIsSelected(false);
                }
                Log.e(TAG, "contact onClick: "+ dataSet.get(position).toString());
                // The listener must have been set by now; the position passed is the one captured
                // at this bind.
                listener.onItemClick(view, position, dataSet.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        Log.e(TAG, "getItemCount: " + (dataSet != null ? dataSet.size() : 0));
        // Returns 0 when the list is null, so the adapter can be attached before data arrives.
        return dataSet != null ? dataSet.size() : 0;

    }

    /**
     * Looks its views up once per holder; layout ids differ from field names, for example
     * img_contact for the avatar.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgContactImage;
        TextView txtName, txtNumber;
        LinearLayout layMain, llMain;
        ImageView imgSelected, imgRegistered;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.imgSelected = itemView.findViewById(R.id.img_selected);
            this.imgContactImage = (CircleImageView) itemView.findViewById(R.id.img_contact);
            this.txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
            this.txtNumber = (TextView) itemView.findViewById(R.id.txt_contact_number);
            this.layMain = itemView.findViewById(R.id.lay_main);
            this.llMain = itemView.findViewById(R.id.ll_main);

        }
    }

}
