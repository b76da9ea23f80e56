/*
 * Binds a list of contacts (MyDataModel) into selectable rows showing a photo, name, number, a
 * registered or unregistered badge and a check mark. The photo source is chosen from the image
 * string: a content URI decoded through MediaStore, an http URL loaded by Picasso, or the default
 * icon. Tapping a row flips its selection in both the check mark and the model, then reports the
 * row to the RecyclerViewListener. setData replaces the list without refreshing the view, while
 * updateList refreshes it.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GroupDetailAdapter extends RecyclerView.Adapter<GroupDetailAdapter.MyViewHolder> {

    private static final String TAG = "GroupDetailAdapter";
    RecyclerViewListener listener;
    Bitmap bitmap = null;
    String image_uri = "";
    public SharedPreferences sharedPref;
    Context mContext;
    private ArrayList<MyDataModel> dataSet;



    /**
     * Leaves dataSet and sharedPref null. setData or updateList must supply a list before
     * RecyclerView calls getItemCount. onBindViewHolder also dereferences sharedPref for
     * registered contacts.
     */
    public GroupDetailAdapter(Context context)
    {
        this.mContext = context;
    }

    /**
     * Reads the shared preferences once. onBindViewHolder uses them to find the signed-in user's
     * id.
     */
    public GroupDetailAdapter(Context context, ArrayList<MyDataModel> data)
    {
        this.mContext = context;
        this.dataSet = data;
        sharedPref = CommonUtil.getSharedPref(mContext);
    }

    /**
     * Swaps the list without notifying, so the caller must trigger a refresh itself; updateList
     * does both.
     */
    public void setData(ArrayList<MyDataModel> data)
    {
        this.dataSet = data;
    }

    public void setListener(RecyclerViewListener listener)
    {
        this.listener  = listener;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imgRegistered;
        ImageView imgSelected;
        CircleImageView imgContactImage;
        TextView txtName;
        TextView txtNumber;
        LinearLayout layMain;
        LinearLayout llMain;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.imgRegistered = (ImageView) itemView.findViewById(R.id.img_registered);
            this.imgSelected = (ImageView) itemView.findViewById(R.id.img_selected);
            this.imgContactImage = (CircleImageView) itemView.findViewById(R.id.img_contact);
            this.txtName = (TextView) itemView.findViewById(R.id.txt_contact_name);
            this.txtNumber = (TextView) itemView.findViewById(R.id.txt_contact_number);
            this.layMain = (LinearLayout) itemView.findViewById(R.id.lay_main);
            this.llMain = (LinearLayout) itemView.findViewById(R.id.ll_main);
        }
    }

    @Override
    public GroupDetailAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.recycler_contacts_layout, parent, false);
        return new GroupDetailAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

        // Stores the bind-time position on the clickable layout.
        holder.layMain.setTag(listPosition);

        // image_uri and bitmap are adapter fields shared by all rows. A failed content load resets
        // bitmap and shows the default icon.
        image_uri = dataSet.get(listPosition).getImage();
        Log.d(TAG, "onBindViewHolder: ]"+ dataSet.get(listPosition).getName()+"  "+dataSet.get(listPosition).getQbid());
        // Only for registered users: the row of the signed-in user, matched on QB id against the
        // stored "user_id", is hidden. Unregistered rows are always shown.
        if (dataSet.get(listPosition).getIsRegistered() == 1) {
            if (String.valueOf(dataSet.get(listPosition).getQbid()).equals(sharedPref.getString("user_id", ""))) {
                holder.llMain.setVisibility(View.GONE);
            } else {
                holder.llMain.setVisibility(View.VISIBLE);
            }

        } else {
            holder.llMain.setVisibility(View.VISIBLE);
        }
        // The checks use contains, not a scheme match. Any string containing "content" is tried as
        // a content URI first, even if it also contains "http".
        if (image_uri.contains("content")) {
            bitmap = null;
            try {
                // getBitmap decodes the full image synchronously, on the same thread that binds
                // the row.
                bitmap = MediaStore.Images.Media
                        .getBitmap(mContext.getContentResolver(), Uri.parse(image_uri));
                Log.d(TAG, "contacts: "+bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                holder.imgContactImage.setImageBitmap(bitmap);
            } else {
                holder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
            }
        } else if (image_uri.contains("http")) {
            // Picasso loads the image asynchronously and shows the default icon until the download
            // completes.
            Picasso.with(mContext)
                    .load(image_uri)
                    .placeholder(R.drawable.default_contact_icon)
                    .into(holder.imgContactImage);
        }else
        {
            holder.imgContactImage.setImageResource(R.drawable.default_contact_icon);
        }

        holder.txtName.setText(dataSet.get(listPosition).getName());
        // The displayed number is the stored value with a "+" prefix added.
        holder.txtNumber.setText("+"+dataSet.get(listPosition).getNumber());

        if (dataSet.get(listPosition).getIsRegistered() == 1)
        {
            Picasso.with(mContext)
                    .load(R.drawable.registered_user)
                    .into(holder.imgRegistered);
        }
        else
        {
            // The unregistered badge is loaded bypassing Picasso's memory and network caches, and
            // it falls back to the same drawable on error.
            Picasso.with(mContext)
                    .load(R.drawable.unregistered_user)
                    .error(R.drawable.unregistered_user)
                    .networkPolicy(NetworkPolicy.NO_CACHE).skipMemoryCache().memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(holder.imgRegistered);
        }

        // Visibility is set explicitly in both branches, so a recycled holder cannot keep the
        // previous row's check mark.
        if (dataSet.get(listPosition).getIsSelected()) {
            holder.imgSelected.setVisibility(View.VISIBLE);
        }  else {
            holder.imgSelected.setVisibility(View.GONE);
        }

        // The click reads the current state from the check mark's visibility, which this bind set
        // from the model, and flips both together. listener is called without a null check, so
        // setListener must run before any tap. With an empty list the tap does nothing.
        holder.layMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataSet.size() != 0) {
                    if (holder.imgSelected.getVisibility() == View.GONE) {
                        holder.imgSelected.setVisibility(View.VISIBLE);
                        dataSet.get(listPosition).setIsSelected(true);
                    } else {
                        holder.imgSelected.setVisibility(View.GONE);
                        dataSet.get(listPosition).setIsSelected(false);
                    }

                    listener.onItemClick(view, listPosition, dataSet.get(listPosition));
                }
            }
        });
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void updateList(ArrayList<MyDataModel> list){
        dataSet = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

}
