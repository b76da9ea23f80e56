/*
 * Renders the home screen's vertical list of group cards from a GroupDetailPojo response, each
 * card able to hold a horizontal strip of members. The constructor builds the row list once. It
 * takes the response's video groups and splices in one extra entry: the broadcast group if the
 * response has one, otherwise a placeholder typed "create_broadcast". onCreateViewHolder captures
 * the context, screen size, fonts and preferences that MyViewHolder then relies on. onBind chooses
 * one of three layouts from each entry's group type. A tap on the create card calls back into the
 * HomeFragment to start a broadcast.
 */
package com.app.sesh.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.pojo.group_detail_pojo.GroupDetailPojo;
import com.app.sesh.pojo.group_detail_pojo.VideoArray;
import com.app.sesh.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.MyViewHolder> {

    private static final String TAG = "GroupAdapter";
    /**
     * Set in onCreateViewHolder from the parent view. MyViewHolder's constructor reads it to build
     * the member strip's layout manager, so it stays null until the first holder is created.
     */
    Context mContext;
    private GroupDetailPojo dataSet;
    /**
     * Screen size in pixels, read again each time a holder is created.
     */
    private int height;
    private int width;
    private SharedPreferences sharedPref;
    private RecyclerViewListener listener;
    private VideoArray arrayBroadcast;
    /**
     * Both fonts are loaded from assets each time a holder is created. typeDate is applied to the
     * date label of video cards.
     */
    public Typeface typeDate;
    public Typeface typename;

    /**
     * Rows in display order: the response's video groups plus the single broadcast or
     * create_broadcast entry added by the constructor.
     */
    private List<VideoArray> arrayGroup;
    /**
     * Shared by all holders and overwritten by every bind, so it only holds the most recently
     * bound entry. The click listeners look rows up in arrayGroup by position instead.
     */
    VideoArray item;
    HomeFragment fragment;

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Precondition: data and its response are non-null, because getResponse() is dereferenced
     * without checks. A null video list becomes an empty list so that the insertion below still
     * works.
     */
    public GroupAdapter(HomeFragment fragment, GroupDetailPojo data) {
        this.dataSet = data;
        this.fragment = fragment;

        Log.d(TAG, "GroupAdapter: "+dataSet.getResponse().getVideoArray());

        this.arrayGroup = dataSet.getResponse().getVideoArray();
        if (this.arrayGroup == null) {
            this.arrayGroup = new ArrayList();
        }
        this.arrayBroadcast = dataSet.getResponse().getBroadcastArray();
        // The extra entry goes at index 4, the fifth row, when at least five groups exist, and is
        // appended otherwise. For example, with seven video groups it lands between the fourth and
        // fifth. With three groups it becomes the fourth and last row.
        if (this.arrayBroadcast != null) {
            if (this.arrayGroup.size() < 5) {
                this.arrayGroup.add(this.arrayBroadcast);
            } else {
                this.arrayGroup.add(4, this.arrayBroadcast);
            }
        } else {
            // If the response has no broadcast, a bare entry with only its group type set becomes
            // the card for creating one. onBind recognises this card by that type alone.
            VideoArray videoArray = new VideoArray();
            videoArray.setGroupType("create_broadcast");
            if (this.arrayGroup.size() < 5) {
                this.arrayGroup.add(videoArray);
            } else {
                this.arrayGroup.add(4, videoArray);
            }
        }

    }

    @Override
    public GroupAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // Must be assigned before MyViewHolder is constructed below, because the holder's
        // constructor builds its LinearLayoutManager from mContext.
        mContext = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(mContext);

        View view = inflater.inflate(R.layout.group_member_recycler_layout, parent, false);

        GroupAdapter.MyViewHolder myViewHolder = new GroupAdapter.MyViewHolder(view);
        // The parent's context is cast to Activity to read the display size. This adapter must
        // therefore sit in a RecyclerView whose context is an Activity; otherwise the cast throws
        // ClassCastException.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        typename = Typeface.createFromAsset(mContext.getAssets(), "Aileron-Bold.otf");
        typeDate = Typeface.createFromAsset(mContext.getAssets(), "arial.ttf");


        sharedPref = CommonUtil.getSharedPref(mContext);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(GroupAdapter.MyViewHolder holder, int listPosition) {
        holder.onBind(listPosition);
    }

    /**
     * Returning the position makes every row its own view type. RecyclerView pools holders by
     * type, so a holder bound at one position is never reused at another, and visibility changes
     * made for one group type cannot carry into other rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return arrayGroup.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerMember;
        TextView txtGroupName;
        TextView txtLive;
        TextView txtDate;
        LinearLayout llItem;
        LinearLayout llBroadcastTitle;
        View vDivider;
        LinearLayout llSafety;
        LinearLayout llInclude;
        LinearLayout llBody;
        LinearLayout llClick;

        /**
         * Members of each card are laid out in a single horizontal row.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            txtGroupName = (TextView) itemView.findViewById(R.id.txt_group_name);
            this.txtLive = (TextView) itemView.findViewById(R.id.txt_live);
            this.txtDate = (TextView) itemView.findViewById(R.id.txt_date);

            this.recyclerMember = (RecyclerView) itemView.findViewById(R.id.recycler_members);
            this.llBody = (LinearLayout) itemView.findViewById(R.id.ll_member_item_body);
            this.llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
            this.llBroadcastTitle = (LinearLayout) itemView.findViewById(R.id.ll_broadcast_title);
            this.vDivider = itemView.findViewById(R.id.v_divider);
            this.llSafety = (LinearLayout) itemView.findViewById(R.id.ll_safety);
            this.llClick = (LinearLayout) itemView.findViewById(R.id.ll_click);
            this.recyclerMember.setLayoutManager(
                    new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));



        }

        public void onBind(final int listPosition) {

            // Each bind re-attaches both click listeners. They capture listPosition, the position
            // at bind time.
            item = arrayGroup.get(listPosition);

            Log.d(TAG, "onBind: " + item.getGroupType());

            // The safety area is only visible on the create_broadcast card. A tap fades it to 70%
            // opacity and asks the fragment to create a broadcast.
            llSafety.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.7F);
                    llSafety.startAnimation(buttonClick);

                    fragment.createBroadcast("broadcast");

                }
            });

            // A tap fades the card and the safety area, then collects the QB id of every member of
            // this row's group into membersIds. For video groups it also logs the QB group id,
            // read from the response's video list at the same position.
            llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.7F);
                    llItem.startAnimation(buttonClick);
                    llSafety.startAnimation(buttonClick);

                    ArrayList<Integer> membersIds = new ArrayList<>();
                    for (int i = 0; i < arrayGroup.get(listPosition).getVideoMember().size(); i++) {
                        membersIds.add(Integer.valueOf(arrayGroup.get(listPosition).getVideoMember().get(i).getMemberInfo().getQbId()));
                    }

                    if (arrayGroup.get(listPosition).getGroupType().equalsIgnoreCase("video")) {

                        Log.d(TAG, "dialogueId dialogueId1" + dataSet.getResponse().getVideoArray().get(listPosition).getQbGId());

                    }

                }
            });


            // The group type is compared ignoring case, so "Video" also takes this branch. Video
            // cards show a white header with the name, the date or live label, and a divider.
            if (item.getGroupType().equalsIgnoreCase("video")) {
                llItem.setBackgroundColor(Color.WHITE);
                llBroadcastTitle.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                // setMargins takes pixels, so these are raw pixel offsets for the member strip
                // (left 15, top 25, bottom 10), not dp.
                int marginInXDimen = 15;
                int marginInYDimen = 25;
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                marginParams.setMargins(marginInXDimen, marginInYDimen, 0, 10);
                recyclerMember.setLayoutParams(marginParams);
                txtGroupName.setText(item.getGroupName());

                // A live flag of exactly 1 swaps the date for the live label; any other value
                // shows the date.
                if (dataSet.getResponse().getVideoArray().get(listPosition).getGroupLive() == 1) {
                    txtDate.setVisibility(View.GONE);
                    txtLive.setVisibility(View.VISIBLE);
                } else {
                    txtDate.setVisibility(View.VISIBLE);
                    txtLive.setVisibility(View.GONE);
                }

                txtDate.setText(item.getStrdate());
                txtDate.setTypeface(typeDate);
                // A new MemberAdapter is built on every bind from this row's members.
                MemberAdapter adapter = new MemberAdapter(arrayGroup.get(listPosition).getVideoMember());
                recyclerMember.setAdapter(adapter);
                vDivider.setVisibility(View.VISIBLE);
            } else if (item.getGroupType().equalsIgnoreCase("create_broadcast")) {
                this.txtGroupName.setVisibility(View.GONE);
                this.txtDate.setVisibility(View.GONE);
                this.txtLive.setVisibility(View.GONE);
                this.vDivider.setVisibility(View.GONE);
                this.llSafety.setVisibility(View.VISIBLE);
                this.llItem.setVisibility(View.GONE);
                llBody.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llSafety.bringToFront();
            } else {
                txtGroupName.setVisibility(View.GONE);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                int marginInXDimen = 20;
                int marginInYDimen = 10;
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                marginParams.setMargins(marginInXDimen, marginInYDimen, 0, 0);
                recyclerMember.setLayoutParams(marginParams);
                MemberAdapter adapter = new MemberAdapter(arrayGroup.get(listPosition).getVideoMember());
                recyclerMember.setAdapter(adapter);
            }

        }
    }

    /**
     * Picks a row index and collects its members' QB ids. position starts at 0 and changes only
     * when an entry of the response's video list equals the string "id". The loop does not break,
     * so the last such match wins. For video groups the QB group id at that position is logged.
     */
    public void startCall(String networkExitType, String calledType) {
        int position = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (dataSet.getResponse().getVideoArray().get(i).equals("id")) {
                position = i;
            }
        }
        ArrayList<Integer> membersIds = new ArrayList<>();
        for (int i = 0; i < arrayGroup.get(position).getVideoMember().size(); i++) {
            membersIds.add(Integer.valueOf(arrayGroup.get(position).getVideoMember().get(i).getMemberInfo().getQbId()));
        }
        if (arrayGroup.get(position).getGroupType().equalsIgnoreCase("video")) {
            Log.d(TAG, "dialogueId dialogueId1" + dataSet.getResponse().getVideoArray().get(position).getQbGId());
        }
    }

}
