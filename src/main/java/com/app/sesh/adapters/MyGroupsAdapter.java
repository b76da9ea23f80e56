/*
 * Shows the user's groups as RecyclerView rows, and each group type gets its own layout. A "video"
 * group shows its name, a date or live label and a horizontal member strip. A "create_broadcast"
 * row shows only a tappable safety block, and any other type shows just the member strip. Row
 * order is the iteration order of a LinkedHashMap keyed by group key, and positions are resolved
 * by walking its key set. Each bound row that has a group id and is not a broadcast attaches a
 * Firebase listener under the current user's group path, which keeps its badge and date text
 * current; all such listeners are tracked in badgeListeners and detached when the adapter leaves
 * the RecyclerView.
 */
package com.app.sesh.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.pojo.group_detail_pojo.VideoArray;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.MyDataModel;
import com.github.thunder413.datetimeutils.DateTimeUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class MyGroupsAdapter extends RecyclerView.Adapter<MyGroupsAdapter.MyViewHolder> {
    private static final String TAG = "GroupAdapter";
    /**
     * Screen size in pixels, refreshed each time a holder is created.
     */
    private int height;
    private int width;
    Context mContext;
    /**
     * Loaded from assets in onCreateViewHolder, so both stay null until the first holder exists;
     * typeDate is also applied by the badge listener when it rewrites the date text.
     */
    public Typeface typename, typeDate;
    /**
     * Insertion order is row order: position n is the n-th key. The constructor keeps the caller's
     * map itself, while updateGroups swaps in a copy.
     */
    Map<String, FirebaseGroup> dataSet = new LinkedHashMap<>();
    private RecyclerViewListener listener;
    private SharedPreferences sharedPref;
    /**
     * Firebase path of the current user's group entries, ending in a slash; built once from the
     * user id, so every reference made by getUserGroupRefPath belongs to that user.
     */
    String userPath;
    /**
     * Each bind adds a new listener here with its reference; rebinding a row detaches and drops
     * the listener that row added before.
     */
    Map<ValueEventListener, DatabaseReference> badgeListeners = new HashMap<>();
    HomeFragment fragment;
    private VideoArray arrayBroadcast;
    AgoraUser currentUser;

    /**
     * Reads the current user once through the fragment's context; userPath is derived from that
     * user's id.
     */
    public MyGroupsAdapter(HomeFragment fragment, Map<String, FirebaseGroup> dataSet) {
        this.dataSet = dataSet;
        List<String> selectCallMemberIds = new ArrayList<>();
        this.fragment = fragment;
        Log.d(TAG, "GroupAdapter: " + this.dataSet);
        currentUser = CommonUtil.getCurrentUser(fragment.getContext());
        userPath = "appusers/" + currentUser.getId() + "/groups/";
    }

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // mContext must be set before the holder is built below, because the holder's constructor
        // hands it to the member strip's LinearLayoutManager. The cast to Activity requires the
        // RecyclerView to live in an Activity context.
        mContext = parent.getContext();
        View v = LayoutInflater.from(mContext).inflate(R.layout.group_member_recycler_layout, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        // Typefaces and preferences are reloaded for each new holder; with one view type per
        // position this happens once per row.
        typename = Typeface.createFromAsset(mContext.getAssets(), "Aileron-Bold.otf");
        typeDate = Typeface.createFromAsset(mContext.getAssets(), "arial.ttf");
        sharedPref = CommonUtil.getSharedPref(mContext);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // The group is found by position through the map's key order, which copies the key set on
        // every bind.
        holder.onBind(position, getElementByIndex(dataSet, position));
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public void updateGroups(Map<String, FirebaseGroup> dataList) {
        // Copies the given map so later changes to the caller's map do not alter the rows; the
        // copy keeps the caller's iteration order, so a map iterating a, b, c gives rows 0, 1, 2
        // in that order.
        dataSet = new LinkedHashMap<>(dataList);
        notifyDataSetChanged();
    }

    // +++++++++++++++++++Remove Item+++++++++++++++++//

    public void removeGroup(String key) {
        Log.e("Group Adapter", "groups  size before :" + dataSet.size());
        // The index has to be read before the key is removed, because afterwards getItemIndexByKey
        // no longer finds it and returns -1. A key that was never present also yields -1 here, and
        // that value is what notifyItemRemoved receives.
        int position = getItemIndexByKey(key);
        dataSet.remove(key);
        notifyItemRemoved(position);
        Log.e("Group Adapter", "groups:" + dataSet);
        Log.e("Group Adapter", "groups size:" + dataSet.size());
    }

    // +++++++++++++++++++Update Single Item+++++++++++++++++//

    public void updateAGroup(String key, FirebaseGroup group) {
        // An existing key keeps its row because LinkedHashMap does not reorder on replace; a new
        // key is appended as the last row. Every row is then rebound.
        dataSet.put(key, group);
        notifyDataSetChanged();
    }

    // +++++++++++++++++++Get Item By Index+++++++++++++++++//

    public FirebaseGroup getElementByIndex(Map map, int index) {
        // Turns the key set into an array and picks the key at index, so index must lie in 0 to
        // size-1 or an ArrayIndexOutOfBoundsException is thrown. For keys g1, g2, g3, index 1
        // returns the group stored under g2.
        FirebaseGroup group = (FirebaseGroup) map.get(map.keySet().toArray()[index]);
        return group;
    }

    // Get DatabaseReference for group path
    public DatabaseReference getUserGroupRefPath() {
        // keepSynced(true) asks the Firebase client to keep this path cached and up to date even
        // when no listener is active.
        DatabaseReference getRefPath = FirebaseDatabase.getInstance().getReference(userPath);
        getRefPath.keepSynced(true);
        return getRefPath;
    }

    public void startCall(String id, String name) {

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaches every badge listener still registered, so no Firebase callback writes into
        // views of a RecyclerView that no longer uses this adapter.
        removeListeners();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerMember;
        TextView tvBadge, txtDate, txtGroupName, txtLive;
        LinearLayout llBroadcastTitle, llBody, llItem, llClick, llSafety, llInclude;
        View vDivider;
        /**
         * Reference and listener attached by this holder's last bind; badgeRef is null when the
         * last bound group got no listener, which tells onBind there is nothing to detach.
         */
        DatabaseReference badgeRef;
        ValueEventListener badgeListener;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.txt_badge);
            txtGroupName = itemView.findViewById(R.id.txt_group_name);
            txtLive = itemView.findViewById(R.id.txt_live);
            txtDate = itemView.findViewById(R.id.txt_date);
            recyclerMember = itemView.findViewById(R.id.recycler_members);
            llBody = itemView.findViewById(R.id.ll_member_item_body);
            llItem = itemView.findViewById(R.id.ll_item);
            llBroadcastTitle = itemView.findViewById(R.id.ll_broadcast_title);
            vDivider = itemView.findViewById(R.id.v_divider);
            llSafety = itemView.findViewById(R.id.ll_safety);
            llClick = itemView.findViewById(R.id.ll_click);
            recyclerMember.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        }

        public void onBind(final int position, final FirebaseGroup group) {

            TempMemberAdapter adapter;
            // Detach the previous group's listener first; otherwise a reused row would keep
            // receiving the old group's badge and date updates alongside the new one's.
            if (badgeRef != null) {
                badgeRef.removeEventListener(badgeListener);
                badgeListeners.remove(badgeListener);
                badgeRef = null;
            }
            // Broadcast rows and groups without an id get no listener, leaving badgeRef null for
            // the next bind.
            if (!group.getGroupType().equals("create_broadcast") && group.getGroupQbid() != null) {
                DatabaseReference ref = getUserGroupRefPath().child(group.getGroupQbid());
                badgeListener = addListeners(tvBadge,txtDate,ref);
                badgeRef = ref;
            }
            Log.e("GroupStatus", "group name:" + group.getGroupName() + ", status ," + group.getIsOnline());
            Log.d(TAG, "onBind: " + group);

            // The safety block is only visible on create_broadcast rows, where a tap asks the
            // fragment to create a broadcast.
            llSafety.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
                    llSafety.startAnimation(buttonClick);
                    fragment.createBroadcast("broadcast");
                }
            });

            llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
                    llItem.startAnimation(buttonClick);
                    llSafety.startAnimation(buttonClick);

                    ArrayList<String> selectCallMemberIds = new ArrayList<>();
                    // The group is read again from the current layout position instead of the
                    // captured position, so the tap acts on whatever group the row shows at that
                    // moment.
                    FirebaseGroup firebaseGroup = getElementByIndex(dataSet, getLayoutPosition());
                    if (firebaseGroup.getMembers() != null) {
                        for (String key : firebaseGroup.getMembers().keySet()) {
                            // A group with no members leaves the id list empty.
                            selectCallMemberIds.add(String.valueOf(firebaseGroup.getMembers().get(key).getQbid()));
                        }
                    }

                    // Only "video" groups open the detail screen; on other types the tap just
                    // plays the fade. The group id is passed both as the dialog id and as the
                    // group id.
                    if (firebaseGroup.getGroupType().equalsIgnoreCase("video")) {
                        Log.d(TAG, "dialogueId dialogueId1" + firebaseGroup.getGroupQbid());
                        fragment.startDetailFragment(firebaseGroup.getGroupQbid(), sharedPref.getString("uid", ""),
                                selectCallMemberIds, firebaseGroup.getGroupName(), firebaseGroup.getGroupQbid(), firebaseGroup.getIsOnline(), firebaseGroup,firebaseGroup.getColorCode(),false);
                    }
                }
            });

            if (group.getGroupType().equalsIgnoreCase("video")) {
                llItem.setBackgroundColor(Color.WHITE);
                llBroadcastTitle.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                // Margins here are raw pixel values passed straight to setMargins.
                marginLayoutParams.setMargins(15, 25, 0, 10);
                recyclerMember.setLayoutParams(marginLayoutParams);
                txtGroupName.setText(group.getGroupName());
                // Any isOnline value other than "online" counts as offline and shows the date
                // instead of the live label.
                if (group.getIsOnline().equals("online")) {
                    txtDate.setVisibility(View.GONE);
                    txtLive.setVisibility(View.VISIBLE);
                } else {
                    txtDate.setVisibility(View.VISIBLE);
                    txtLive.setVisibility(View.GONE);
                }
                String timeStamp = group.getTime();
                // Initial date text comes from the group object; the badge listener replaces it
                // once it sees a non-zero stored date.
                txtDate.setText(timeStamp);
                txtDate.setTypeface(typeDate);

                if (group.getMembers() != null) {
                    Map<String, MyDataModel> sortedMap = sortMembers(group.getMembers());
                    if (!group.getIsOnline().equals("online")) {
                        // For offline groups, the current user's entry is removed and put back so
                        // that it lands last in the LinkedHashMap. Example: sorted b(0), me(0),
                        // a(1) becomes b, a, me. If the current user is not a member, get returns
                        // null and a null entry is appended under that key.
                        String key = String.valueOf(currentUser.getId());
                        MyDataModel myDataModel = sortedMap.get(key);
                        sortedMap.remove(key);
                        sortedMap.put(key, myDataModel);
                    }
                    // Each bind builds a fresh member adapter from the reordered map.
                    adapter = new TempMemberAdapter(sortedMap, false);
                    recyclerMember.setAdapter(adapter);
                }
                vDivider.setVisibility(View.VISIBLE);
            } else if (group.getGroupType().equalsIgnoreCase("create_broadcast")) {
                txtGroupName.setVisibility(View.GONE);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
                llSafety.setVisibility(View.VISIBLE);
                llItem.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llBody.setLayoutParams(params);
                llSafety.bringToFront();
            } else {
                // Remaining types show only the member strip with smaller margins; name and date
                // stay hidden, and a tap opens no detail screen.
                txtGroupName.setVisibility(View.GONE);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                marginLayoutParams.setMargins(20, 10, 0, 0);
                recyclerMember.setLayoutParams(marginLayoutParams);
                // As in the video branch, members are null-checked here.
                if (group.getMembers() != null) {
                    Map<String, MyDataModel> sortedMap = sortMembers(group.getMembers());
                    // Same reordering as in the video branch, so offline groups list the current
                    // user last.
                    if (!group.getIsOnline().equals("online")) {
                        String key = String.valueOf(currentUser.getId());
                        MyDataModel myDataModel = sortedMap.get(key);
                        sortedMap.remove(key);
                        sortedMap.put(key, myDataModel);
                    }
                    adapter = new TempMemberAdapter(sortedMap, false);
                    recyclerMember.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Creates a listener that mirrors the group entry's badge and date fields into the given
     * views, registers it on the reference and in badgeListeners, and returns it so the holder can
     * detach it on rebind. Because the listener keeps the view references, it must be detached
     * before those views show another group.
     */
    private ValueEventListener addListeners(final TextView tvBadge, final TextView txtDate, DatabaseReference value) {
        ValueEventListener badgeListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                long badge = 0;
                Log.e("Badge", "snapshot: " + dataSnapshot);
                if (dataSnapshot.child("badge").getValue() != null) {
                    // The cast needs badge stored as a whole number, which Firebase delivers as
                    // Long; a missing field leaves it at 0.
                    badge = (long) dataSnapshot.child("badge").getValue();
                }
                long timeStamp = 0;
                if (dataSnapshot.child("date").getValue() != null) {
                    Log.e("TimeStamp", "date: " + dataSnapshot.child("date").getValue());
                    // date is read as seconds since the epoch; getDateCurrentTimeZone multiplies
                    // it by 1000.
                    timeStamp = (long) dataSnapshot.child("date").getValue();
                }
                // A missing or zero date leaves the text that onBind set untouched.
                if (timeStamp != 0) {
                    String time = getTimeInLocal(getDateCurrentTimeZone(timeStamp));
                    txtDate.setText(time);
                    txtDate.setTypeface(typeDate);
                }

                Log.e("Badge", "badge: " + badge);
                String badgeValue = String.valueOf(badge);
                // A badge of 0, which includes a missing field, hides the counter; a badge of 3
                // shows "3".
                if (TextUtils.isEmpty(badgeValue) || badgeValue.equals("0")) {
                    tvBadge.setVisibility(View.GONE);
                } else {
                    tvBadge.setText(badgeValue);
                    tvBadge.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        value.addValueEventListener(badgeListener);
        badgeListeners.put(badgeListener,value);
        return badgeListener;
    }

    private void removeListeners() {
        // Returns at once when nothing is registered, as on a second detach after clear.
        if (badgeListeners == null ||badgeListeners.isEmpty())
            return;

        for (Map.Entry<ValueEventListener, DatabaseReference> entry : badgeListeners.entrySet()) {
            DatabaseReference ref = entry.getValue();
            ValueEventListener listener = entry.getKey();
            // Every pair still in the map is detached.
            ref.removeEventListener(listener);
        }
        // Clearing after the loop instead of inside it avoids changing the map while its entry set
        // is being iterated.
        badgeListeners.clear();
    }

    @SuppressLint("SimpleDateFormat")
    public Date getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            String timeZone = TimeZone.getDefault().getDisplayName();
            Log.d("Time zone: ", timeZone);
            calendar.setTimeInMillis(timestamp * 1000);
            Log.d(TAG, "before time: " + calendar.getTime());
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
            Date currentTimeZone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + currentTimeZone);
            return currentTimeZone;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getDateCurrentTimeZone: " + e);
        }
        return new Date();
    }

    /**
     * Unlike getDateCurrentTimeZone, adds the default zone's offset at that instant to the
     * milliseconds before returning; at an offset of +2 hours, 7,200,000 ms are added. The
     * formatter only feeds the log line.
     */
    public Date timeStampToLocalDate(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            Date currentTimeZone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + sdf.format(currentTimeZone));
            return currentTimeZone;
        } catch (Exception e) {
            Log.e(TAG, "timeStampToLocalDate :" + e);
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Parses a time string of the form hh:mm a in the default zone. It returns the time of day in
     * UTC if the parsed instant is today, "Yesterday" if it falls yesterday, and otherwise month,
     * day and year in UTC. A parse failure is caught and leaves the placeholder string as the
     * result.
     */
    private String getDate(String timeStamp) {
        Date date;
        String strDate = "00-00-0000 00:00";
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("hh:mm a");
            sourceFormat.setTimeZone(TimeZone.getDefault());
            date = sourceFormat.parse(timeStamp);
            if (DateUtils.isToday(date.getTime())) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                strDate = simpleDateFormat.format(date);
            } else if (DateTimeUtils.isYesterday(date)) {
                strDate = "Yesterday";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                strDate = simpleDateFormat.format(date);
            }
            Log.d(TAG, "getDate: " + strDate);
            Log.e(TAG, "date: " + date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDate;
    }

    public int getItemIndexByKey(String key) {
        // Copies the keys into a list to find the position; the result is -1 when the key is
        // absent.
        int position = new ArrayList<String>(dataSet.keySet()).indexOf(key);
        return position;
    }

    /**
     * Chooses the label for a date, using the DateTimeUtils library for the today and yesterday
     * checks. Today gives the time of day in hh:mm a form, yesterday gives "Yesterday", and
     * anything else gives the full month name, day and year.
     */
    private String getTimeInLocal(Date timeStamp) {
        boolean isToday = false;
        boolean isYesterday = false;
        isToday = DateTimeUtils.isToday(timeStamp);
        isYesterday = DateTimeUtils.isYesterday(timeStamp);
        String strDate = "00-00-0000 00:00";
        Log.d(TAG, "getTimeInLocal " + timeStamp);
        if (isToday) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
            strDate = simpleDateFormat.format(timeStamp);
        } else if (isYesterday) {
            strDate = "Yesterday";
        } else {
            strDate = DateTimeUtils.formatWithPattern(timeStamp, "MMMM dd, yyyy");
        }
        return strDate;
    }

    // sort member of group based on it's status
    private Map<String, MyDataModel> sortMembers(Map<String, MyDataModel> unsortMap) {
        // Sorts members by isOnline, parsed as an integer, in ascending order and rebuilds a
        // LinkedHashMap in that order. Example: a="1", b="0", c="0" gives b, c, a, because
        // Collections.sort is stable and keeps b ahead of c.
        Set<Map.Entry<String, MyDataModel>> entrySet = unsortMap.entrySet();
        Comparator<Map.Entry<String, MyDataModel>> valueComparator = new Comparator<Map.Entry<String, MyDataModel>>() {
            @Override
            public int compare(Map.Entry<String, MyDataModel> e1, Map.Entry<String, MyDataModel> e2) {
                MyDataModel status1 = e1.getValue();
                MyDataModel status2 = e2.getValue();
                try {
                    Integer integer1 = Integer.valueOf(status1.getIsOnline());
                    Integer integer2 = Integer.valueOf(status2.getIsOnline());
                    int comapreResult = integer1.compareTo(integer2);
                    Log.e("comapreResult", "" + comapreResult);
                    return comapreResult;

                } catch (Exception e) {
                    // A value that does not parse as an integer makes the pair compare as equal.
                    Log.e(TAG, "comapreResult :" + e.toString());
                    return 0;
                }
            }
        };

        List<Map.Entry<String, MyDataModel>> listOfEntry = new ArrayList<>(entrySet);
        Collections.sort(listOfEntry, valueComparator);
        // Sized to the entry count; the insertion order here is the sorted order.
        LinkedHashMap<String, MyDataModel> sortedByValue
                = new LinkedHashMap<>(listOfEntry.size());

        for (Map.Entry<String, MyDataModel> entry : listOfEntry) {
            Log.e("sorted", entry.getKey());
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        return sortedByValue;
    }

    private void moveToFirst(String key) {

    }

    public void moveItem(String key) {

    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only reuses a holder at the same
        // position and creates one holder per row.
        return position;
    }
}
