/*
 * Shows a list of notifications as rows, each naming the user who triggered it. Binding a row
 * first blanks it and sets its background from the notification's status. It then starts a
 * one-time read of that user's record through FirebaseListeners.getUsersData. When the read
 * returns, and only if the row still holds the same notification, the text is built as the user's
 * bolded appname followed by the message and, when present, the group name; the avatar is loaded
 * with Glide and the time is shown. The list is the caller's own object, read at each bind and at
 * each count.
 */
package com.app.sesh.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.model.NotificationModel;
import com.app.sesh.utils.FirebaseListeners;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {

    Context mContext;
    List<NotificationModel> memberList;
    private String TAG = NotificationsAdapter.class.getSimpleName();

    public NotificationsAdapter(Context mActivity, List<NotificationModel> mList) {
        this.mContext = mActivity;
        this.memberList = mList;

    }

    /**
     * Looks up the row's four views once per inflated layout, so later binds do not search the
     * view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txt_contact_name;
        private CircleImageView circleImgGroup;
        private LinearLayout mainlayout;
        private TextView tvAdmin;

        public MyViewHolder(View view) {
            super(view);
            circleImgGroup = (CircleImageView) view.findViewById(R.id.circleImgGroup);
            txt_contact_name = (TextView) view.findViewById(R.id.txt_contact_name);
            tvAdmin = (TextView) view.findViewById(R.id.tv_admin);
            mainlayout = (LinearLayout) view.findViewById(R.id.ll_main_outer);
        }

        @Override
        public void onClick(View v) {

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Runs for each position shown; the holder may still show the notification it was last bound
     * to, so every view is reset before the asynchronous read starts.
     */
    public void onBindViewHolder(final MyViewHolder holder, int listPosition) {
        final NotificationModel member = memberList.get(listPosition);
        Log.e(TAG, "onBindViewHolder: " + member.toString());
        // The notification object itself is the tag, and the callback compares by identity, so
        // even an equal notification bound later counts as a different row.
        holder.itemView.setTag(member);
        // The blank text and default icon stay in place if the read fails, is cancelled or finds
        // no user.
        holder.txt_contact_name.setText("");
        holder.tvAdmin.setText("");
        holder.circleImgGroup.setImageResource(R.drawable.default_contact_icon);

        // A non-empty status gives white, while null or an empty string gives light gray; for
        // example status "1" gives white and "" gives light gray.
        if (member.getStatus() != null && !member.getStatus().equals("")) {
            holder.mainlayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.mainlayout.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        }
        String id = member.getDoneBy();
        DatabaseReference mFirebaseDatabase;

        // The record read is the one for getDoneBy, the user who did the action.
        mFirebaseDatabase = FirebaseListeners.getUsersData(id);
        // The callback can arrive after the holder is recycled for another position, so it
        // writes nothing unless the holder is still bound to this member.
        mFirebaseDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (holder.itemView.getTag() != member) {
                    return;
                }
                try {
                    // Both fields are cast to String, so a non-string value throws
                    // ClassCastException, which the catch below absorbs.
                    String profile_Image = (String) dataSnapshot.child("image").getValue();
                    String appname = (String) dataSnapshot.child("appname").getValue();

                    // Nothing is written when the user node is missing, so the row keeps the
                    // blank state set at bind time.
                    if (dataSnapshot.getValue() != null) {

                        // The literal text "null" marks a notification with no group; for example
                        // appname "Ann", message " added you to " and group "Team" give "Ann added
                        // you to Team" with characters 0 to 3 bold.
                        if (!member.getGroupName().equals("null")) {

                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(appname + member.getMessage() + member.getGroupName());
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, appname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.txt_contact_name.setText(spannableStringBuilder);

                        } else {

                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(appname + member.getMessage());
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, appname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.txt_contact_name.setText(spannableStringBuilder);
                        }
                        // Prefixing an empty string passes a null image on as the text "null"; the
                        // default icon shows as placeholder while Glide loads.
                        Glide.with(mContext)
                                .load("" + profile_Image)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_contact_icon)
                                .into(holder.circleImgGroup);

                        // getTime is shown as it comes, with no formatting here.
                        holder.tvAdmin.setText(member.getTime());

                    }


                } catch (Exception e) {
                    // Any failure while building the row is only printed, leaving whatever was
                    // already set.
                    e.printStackTrace();

                }

            }

            // A cancelled read changes nothing, so the row keeps its blank bind-time state.
            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });


    }


    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so the caller must notify the adapter after changing
        // that list.
        return memberList.size();
    }
}
