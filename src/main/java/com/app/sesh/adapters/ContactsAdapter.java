/*
 * Lists device contacts (MyDataModel) in a RecyclerView with a photo, name, number, registration
 * badge and a selection tick, and toggles selection when a row is tapped. The photo is taken from
 * a content URI decoded through MediaStore, or from an http(s) URL through Glide, or else the
 * default icon is used. For registered contacts the image value stored in Firebase under
 * "appusers/<qbid>/image/" is then fetched and replaces that photo. Selection state lives in the
 * model items, so each bind re-reads it. setListener must be called before any row is tapped,
 * because the click handler calls the listener directly.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {

    private static final String TAG = "ContactsAdapter";
    static ParticipantsAdapter participantsAdapter = new ParticipantsAdapter();
    RecyclerViewListener listener;
    /**
     * Read only for "user_id", which identifies the current user's own contact row.
     */
    public SharedPreferences sharedPref;
    Context mContext;
    /**
     * One field is shared by all binds, which is why each content-URI bind resets it to null
     * before decoding.
     */
    Bitmap bitmap = null;
    /**
     * Starts as an empty list, so an adapter built with the one-argument constructor reports zero
     * items until a list is set.
     */
    private ArrayList<MyDataModel> dataSet = new ArrayList<>();

    public ContactsAdapter(Context mContext) {
        this.mContext = mContext;
        sharedPref=CommonUtil.getSharedPref(mContext);
    }

    public ContactsAdapter(Context mContext, ArrayList<MyDataModel> dataSet) {
        this.mContext = mContext;
        this.dataSet = dataSet;
        sharedPref=CommonUtil.getSharedPref(mContext);
    }

    /**
     * Swaps the list without notifying the RecyclerView; updateList does the same swap and also
     * triggers a full refresh.
     */
    public void setData(ArrayList<MyDataModel> dataSet) {
        this.dataSet = dataSet;
    }

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_contacts_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        // The tag is set to the holder's adapter position as known at bind time.
        holder.layMain.setTag(holder.getAdapterPosition());

        //gets image uri if available
        String image_uri = dataSet.get(listPosition).getImage();
        Log.e(TAG, "onBindViewHolder: ]" + dataSet.get(listPosition).getName() + "  " + dataSet.get(listPosition).getQbid());

        // Only the value 1 counts as registered; any other value is treated as unregistered.
        if (dataSet.get(listPosition).getIsRegistered() == 1) {

            // A registered contact whose Qbid equals the stored user_id is the current user and is
            // hidden; an unset preference compares against "" and hides nothing.
            if (String.valueOf(dataSet.get(listPosition).getQbid()).equals(sharedPref.getString("user_id",""))) {

                holder.llMain.setVisibility(View.GONE);
            }else {

                holder.llMain.setVisibility(View.VISIBLE);
            }
        } else {
            // Set explicitly because a recycled holder may have been hidden for the current user.
            holder.llMain.setVisibility(View.VISIBLE);
        }

        //image uri if contains content
        if (!TextUtils.isEmpty(image_uri) && image_uri.contains("content")) {

            // Without this reset, a failed decode would show the bitmap from the previously bound
            // row.
            bitmap = null;
            try {
                // FileNotFoundException and IOException leave the bitmap null, and the row falls
                // back to the default icon.
                bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(image_uri));
                Log.d(TAG, "contacts: " + bitmap);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "contacts image: " + e);
            } catch (IOException e) {
                Log.e(TAG, "contacts image: " + e);
                e.printStackTrace();
            }
            if (bitmap != null)
                holder.imgContactImage.setImageBitmap(bitmap);
            else
                holder.imgContactImage.setImageResource(R.drawable.default_contact_icon);

        } else if (!TextUtils.isEmpty(image_uri) && !image_uri.contains("content")) {

            image_uri = "" + image_uri;
            if (!TextUtils.isEmpty(image_uri) && (image_uri.contains("http") || image_uri.contains("https")))
                Glide.with(mContext).
                        load(image_uri).
                        dontAnimate().
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        placeholder(R.drawable.default_contact_icon)
                        .into(holder.imgContactImage);
            else
                holder.imgContactImage.setImageResource(R.drawable.default_contact_icon);

        } else {
            holder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
        }
        Log.e(TAG, "image_uri =  " + image_uri);
        holder.txtName.setText(dataSet.get(listPosition).getName());
        // The stored number gets a plus sign in front, so "15551234567" is shown as
        // "+15551234567".
        holder.txtNumber.setText("+" + dataSet.get(listPosition).getNumber());

        //gets firebase user's image
        if (dataSet.get(listPosition).getIsRegistered() == 1) {

            // The stored Firebase image overrides the local photo once it arrives. The callback
            // skips the load if this holder was rebound meanwhile; a missing value loads the
            // string "null".
            String dbRefPath = "appusers/" + dataSet.get(listPosition).getQbid() + "/image/";
            final MyDataModel item = dataSet.get(listPosition);
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(dbRefPath);
            // Keeps this path cached and synced locally, so repeat binds can answer from the local
            // copy.
            databaseReference.keepSynced(true);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    Log.e(TAG, dataSnapshot.getValue() + "");

                    int position = holder.getAdapterPosition();
                    // The item is compared by reference, so after the list is replaced even an
                    // equal item counts as a different row and the load is skipped.
                    if (position == RecyclerView.NO_POSITION || position >= dataSet.size() || dataSet.get(position) != item) return;
                    Glide.with(mContext).
                            load(dataSnapshot.getValue() + "").
                            dontAnimate().
                            diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_contact_icon)
                            .into(holder.imgContactImage);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            Picasso.with(mContext).load(R.drawable.registered_user).into(holder.imgRegistered);
        } else {

            // The unregistered badge skips both memory and network caches and uses the same
            // drawable as its error image.
            Picasso.with(mContext)
                    .load(R.drawable.unregistered_user)
                    .error(R.drawable.unregistered_user)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .skipMemoryCache()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(holder.imgRegistered);
        }

        // The tick is restored from the model on every bind, so selection survives recycling.
        if (dataSet.get(listPosition).getIsSelected()) {
            holder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelected.setVisibility(View.GONE);
        }

        holder.layMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty list makes the tap a no-op, so the listener is not called.
                if (dataSet.size() != 0) {
                    // The toggle follows the tick's current visibility and writes the matching
                    // flag to the model, which keeps the view and the model in step.
                    if (holder.imgSelected.getVisibility() == View.GONE) {
                        holder.imgSelected.setVisibility(View.VISIBLE);
                        // Indexes the list with the position this row was bound with.
                        dataSet.get(listPosition).setIsSelected(true);
                    } else {
                        holder.imgSelected.setVisibility(View.GONE);
                        dataSet.get(listPosition).setIsSelected(false);
                    }

                    Log.e(TAG, "contact onClick: " + dataSet.get(listPosition).toString());
                    // The listener runs after the flag is updated, so it receives the item with
                    // its new selection state.
                    listener.onItemClick(v, listPosition, dataSet.get(listPosition));
                }

            }
        });
    }

    public void updateList(ArrayList<MyDataModel> dataSet) {

        this.dataSet = dataSet;
        // Rebinds every visible row, which also starts a new Firebase image read for each
        // registered contact.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Returns the live list, so changes made through it affect what the adapter binds.
     */
    public ArrayList<MyDataModel> getDataSet() {
        return dataSet;
    }

    public void setDataSet(ArrayList<MyDataModel> dataSet) {
        this.dataSet = dataSet;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {



        /**
         * layMain receives the clicks and the position tag; llMain is the view hidden for the
         * current user's own contact.
         */
        LinearLayout layMain,llMain;
        ImageView imgRegistered;
        ImageView imgSelected;
        CircleImageView imgContactImage;
        TextView txtName;
        TextView txtNumber;

        public MyViewHolder(View itemView) {
            super(itemView);

            imgRegistered = (ImageView) itemView.findViewById(R.id.img_registered);
            imgSelected = (ImageView) itemView.findViewById(R.id.img_selected);
            imgContactImage = (CircleImageView) itemView.findViewById(R.id.img_contact);
            txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
            txtNumber = (TextView) itemView.findViewById(R.id.txt_contact_number);
            layMain = (LinearLayout) itemView.findViewById(R.id.lay_main);
            llMain = (LinearLayout) itemView.findViewById(R.id.ll_main);

        }
    }

}
