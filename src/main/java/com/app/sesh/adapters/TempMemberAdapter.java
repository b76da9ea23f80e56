/*
 * Shows at most five member avatars, taken from the values of a map copied into a list at
 * construction and again on update(). Each bound row loads the member's image URL with Glide. If
 * the URL is null or empty, it first reads appusers/<qbid>/image/ once from the database, stores
 * the result on the member, and loads it only if the row still shows that member. The online value
 * from getIsOnline() decides whether the avatar is desaturated and, when not in safety-sesh mode,
 * its border colour. With more than five members, the fifth slot shows a "+N" counter instead of
 * an avatar, and row clicks go to the listener set through setInnerRVClick.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.utils.MyDataModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TempMemberAdapter extends RecyclerView.Adapter<TempMemberAdapter.MyViewHolder> {

    /**
     * Holds the map's values in the map's iteration order. The list is new, but the member objects
     * are the same references the caller holds.
     */
    private List<MyDataModel> dataSet;
    /**
     * Set in onCreateViewHolder before any holder exists, so loadImage can always reach it.
     */
    Context mContext;
    /**
     * Chooses between the two display modes in onBindNew, which differ only in whether border
     * colours are applied.
     */
    boolean isFromSafetySesh;
    /**
     * May stay null, in which case row clicks are only logged.
     */
    NewGroupAdapter.InnerRVClick innerRVClick;
    private static final String TAG = TempMemberAdapter.class.getSimpleName();

    /**
     * Copies the map values into a fresh list. Later additions to or removals from the map show
     * only after update() is called.
     */
    public TempMemberAdapter(Map<String, MyDataModel> list,boolean  isFromSafetySesh) {
        Collection<MyDataModel> mapValues = list.values();
        this.isFromSafetySesh=  isFromSafetySesh;
        dataSet = new ArrayList<MyDataModel>(mapValues);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        mContext = parent.getContext();
        // attachToRoot is false because the RecyclerView adds the row itself.
        View itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_member_layout, parent, false);

        // create ViewHolder
        MyViewHolder viewHolder = new MyViewHolder(itemLayoutView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.onBindNew(position);
    }

    @Override
    public int getItemCount() {

        // Caps the row count at five, whatever the list size. For example, 9 members give 5 rows:
        // four avatars and one counter slot.
        return dataSet.size()<=5 ? dataSet.size(): 5;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imgMember;
        TextView txt_count;

        public MyViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            imgMember = (CircleImageView) itemLayoutView.findViewById(R.id.img_member);
            txt_count = (TextView) itemLayoutView.findViewById(R.id.txt_count);
            // Attached once per inflated row. The listener field is read at click time, so a
            // listener set after the rows exist still receives clicks.
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("NewGroupAdapter", "onClick: itemview");
                    if (innerRVClick != null) {
                        innerRVClick.onInnerClick();
                    }
                }
            });


        }
        /**
         * Uses the application context, so the request is not bound to an activity lifecycle. The
         * placeholder icon shows until the image arrives.
         */
        private void loadImage(String url) {
            Glide.with(mContext.getApplicationContext())
                    .load(url)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .apply(new RequestOptions())
                    .placeholder(R.drawable.default_contact_icon)
                    .into(imgMember);

        }

        public void onBindNew(final int listPosition) {
            Log.e(TAG, "onBindNew: "+dataSet.get(listPosition));
            // A saturation of 0 makes the matrix a grayscale filter, which is later applied to
            // members who are not online.
            ColorMatrix matrix = new ColorMatrix();
            ColorMatrixColorFilter filter;
            matrix.setSaturation(0);

            // A null entry is logged and the method returns before touching any view.
            if (dataSet.get(listPosition) == null) {
                Log.e(TAG, "onBindNew: null member");
                return;
            }
            // A recycled view that was grayscale for an earlier member starts in colour again.
            imgMember.setColorFilter(null);

            // A present, non-empty URL is loaded directly, and no database read happens.
            if(dataSet.get(listPosition).getImage()!=null && !dataSet.get(listPosition).getImage().equals("")){
                loadImage(dataSet.get(listPosition).getImage());
            }else {
                // The path is built from the member's qbid. The listener reads that node once and
                // keeps it synced locally for later reads.
                String directorynames = "appusers/" + dataSet.get(listPosition).getQbid() + "/image/";
                // The member object is captured so the callback can tell whether this holder still
                // shows it.
                final MyDataModel member = dataSet.get(listPosition);
                DatabaseReference mbd = FirebaseDatabase.getInstance().getReference(directorynames);
                mbd.keepSynced(true);
                mbd.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("Image_url", "" + dataSnapshot.getValue());
                        // The value is concatenated with an empty string, so a missing node is
                        // stored as the text "null". Because that text is not empty, later binds
                        // of this member take the direct-load branch.
                        member.setImage("" + dataSnapshot.getValue());
                        int pos = getAdapterPosition();
                        // The reply can arrive after the holder has been recycled. For example, if
                        // the row is now at position 2 with a different member, the identity check
                        // fails and nothing is loaded.
                        if (pos != RecyclerView.NO_POSITION && pos < dataSet.size() && dataSet.get(pos) == member) {
                            loadImage(member.getImage());
                        }
                    }

                    // A failed read loads nothing into the row.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }

            // The full list size decides whether the fifth slot becomes the counter.
            if (isFromSafetySesh){
                  filter = new ColorMatrixColorFilter(matrix);
                  // With five or fewer members, every row is an avatar and the counter is hidden.
                  if (dataSet.size() <= 5) {
                      txt_count.setVisibility(View.GONE);
                      imgMember.setVisibility(View.VISIBLE);
                      if (dataSet.get(listPosition).getIsOnline() != null){

                          // Only "1" keeps the avatar in colour. "2" and every other non-null
                          // value get the grayscale filter, and a null value leaves the avatar in
                          // colour.
                          if (!dataSet.get(listPosition).getIsOnline().equals("1")) {
                              if (dataSet.get(listPosition).getIsOnline().equals("2")) {
                                  imgMember.setColorFilter(filter);
                              } else {
                                  imgMember.setColorFilter(filter);
                              }
                          }
                      }
                  } else {
                      // With more than five members, positions 0 to 3 are avatars and position 4
                      // becomes the counter.
                      if (listPosition <= 3) {
                          imgMember.setVisibility(View.VISIBLE);
                          txt_count.setVisibility(View.GONE);

                          if (dataSet.get(listPosition).getIsOnline() != null) {
                              if (!dataSet.get(listPosition).getIsOnline().equals("1")) {
                                  if (dataSet.get(listPosition).getIsOnline().equals("2")) {
                                      imgMember.setColorFilter(filter);

                                  } else {
                                      imgMember.setColorFilter(filter);

                                  }
                              }
                          }
                      } else {
                          // The avatar is hidden so that the counter takes its place in the slot.
                          imgMember.setVisibility(View.GONE);
                          if (listPosition > 4) {
                              txt_count.setVisibility(View.GONE);
                          } else {
                              txt_count.setVisibility(View.VISIBLE);
                              // Uses the full list size, so this reads the real number of members
                              // beyond the fourth.
                              txt_count.setText("+" + (dataSet.size() - 4));
                          }
                      }
                  }
              }else {
                filter = new ColorMatrixColorFilter(matrix);
               // getItemCount() is capped at 5, so only the avatar branch runs; border colour
               // marks the state: "1" green, "2" watching, anything else gray and desaturated.
               if (getItemCount() <= 5) {
                   txt_count.setVisibility(View.GONE);
                   imgMember.setVisibility(View.VISIBLE);
                   if (dataSet.get(listPosition).getIsOnline() != null) {

                       // The green border goes with no filter, because the filter was cleared
                       // earlier in this bind.
                       if (dataSet.get(listPosition).getIsOnline().equals("1")) {
                           imgMember.setBorderColorResource(R.color.green_circle);
                       } else {
                           if (dataSet.get(listPosition).getIsOnline().equals("2")) {
                               imgMember.setColorFilter(filter);
                               imgMember.setBorderColorResource(R.color.watching_circle);

                           } else {
                               imgMember.setColorFilter(filter);
                               imgMember.setBorderColorResource(R.color.gray_circle);
                           }
                       }
                   }
               } else {
                   if (listPosition <= 3) {
                       imgMember.setVisibility(View.VISIBLE);
                       txt_count.setVisibility(View.GONE);

                       if (dataSet.get(listPosition).getIsOnline() != null) {

                           if (dataSet.get(listPosition).getIsOnline().equals("1")) {
                               imgMember.setBorderColorResource(R.color.green_circle);
                           } else {
                               if (dataSet.get(listPosition).getIsOnline().equals("2")) {
                                   imgMember.setColorFilter(filter);
                                   imgMember.setBorderColorResource(R.color.watching_circle);

                               } else {
                                   imgMember.setColorFilter(filter);
                                   imgMember.setBorderColorResource(R.color.gray_circle);
                               }
                           }
                       }
                   } else {
                       imgMember.setVisibility(View.GONE);
                       if (listPosition > 4) {
                           txt_count.setVisibility(View.GONE);
                       } else {
                           txt_count.setVisibility(View.VISIBLE);
                           txt_count.setText("+" + (getItemCount() - 4));
                       }

                   }
               }

                Log.e("onBindNew", "onBindNew: " + listPosition);



                  // Runs after the branches above and overrides them: with more than five members,
                  // the fifth slot shows "+N" using the full list size, e.g. 9 members gives "+5".
                  if (listPosition == 4 && dataSet.size() > 5) {
                      imgMember.setVisibility(View.GONE);
                      txt_count.setVisibility(View.VISIBLE);
                      txt_count.setText("+" + (dataSet.size() - 4));
                  }
              }
            }
        }

    /**
     * One listener is shared by every row of this adapter.
     */
    public void setInnerRVClick (NewGroupAdapter.InnerRVClick innerRVClick){
        this.innerRVClick = innerRVClick;
    }


    /**
     * Replaces the list with a fresh copy, and notifyDataSetChanged rebinds every row. Image
     * lookups started before this load only if their row still holds the same member object.
     */
    public void update(Map<String, MyDataModel> list) {

        Collection<MyDataModel> mapValues = list.values();
        dataSet = new ArrayList<MyDataModel>(mapValues);

        notifyDataSetChanged();
    }
}
