/*
 * Turns a list of FirebaseGroup objects into rows for a RecyclerView owned by a HomeFragment. Rows
 * are laid out by group type: "video" groups show name, a live label or date, and a sorted member
 * strip; the "create_broadcast" placeholder shows only the safety button; other types show only
 * the member strip. Each bound row that has a qbid attaches a Firebase value listener under the
 * current user's groups node to keep its badge and date text current, and badgeListeners records
 * each one so they can all be detached when the adapter leaves the RecyclerView. Methods that add
 * to, move within or replace the list call adjustSafetySeshPosition so the placeholder stays at
 * index 5, or last on short lists. onCreateViewHolder sets mContext, the typefaces and sharedPref,
 * which the holder constructor, bind and click code read afterwards.
 */
package com.app.sesh.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class newFBGroupsAdapter extends RecyclerView.Adapter<newFBGroupsAdapter.MyViewHolder> {

    Context mContext;
    /**
     * The constructor and updateGroups keep the caller's list reference, so add, remove and set
     * calls here change that same list object.
     */
    List<FirebaseGroup> dataSet = new ArrayList<>();
    public Typeface typename;
    public Typeface typeDate;

    private RecyclerViewListener listener;
    String userPath;

    /**
     * Keyed by listener, so one reference may appear under several listeners; each entry is the
     * pair that removeListeners later detaches.
     */
    Map<ValueEventListener, DatabaseReference> badgeListeners = new HashMap<>();
    private static final String TAG = "GroupAdapter";
    private VideoArray arrayBroadcast;
    HomeFragment fragment;
    private SharedPreferences sharedPref;
    private int height;
    private int width;

    public newFBGroupsAdapter(HomeFragment fragment, List<FirebaseGroup> list) {
        this.dataSet = list;
        this.fragment = fragment;
        Log.d(TAG, "GroupAdapter: " + dataSet);
        // Built once per adapter, ending in a slash; getUserGroupRefPath resolves it and rows
        // append their group qbid. getCurrentUser must return a user here, because getId is called
        // on it directly.
        userPath = "appusers/" + CommonUtil.getCurrentUser(fragment.getContext()).getId() + "/groups/";
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llItem, llClick;
        LinearLayout llInclude, llBody;
        LinearLayout llSafety, llBroadcastTitle;
        View vDivider;

        TextView tvBadge, txtDate, txtGroupName, txtLive;

        RecyclerView recyclerMember;
        DatabaseReference badgeRef;
        ValueEventListener badgeListener;

        public MyViewHolder(View v) {
            super(v);
            tvBadge = (TextView) v.findViewById(R.id.txt_badge);
            txtGroupName = (TextView) v.findViewById(R.id.txt_group_name);
            txtLive = (TextView) v.findViewById(R.id.txt_live);
            txtDate = (TextView) v.findViewById(R.id.txt_date);
            recyclerMember = (RecyclerView) v.findViewById(R.id.recycler_members);
            llBody = (LinearLayout) v.findViewById(R.id.ll_member_item_body);

            llItem = (LinearLayout) v.findViewById(R.id.ll_item);
            llBroadcastTitle = (LinearLayout) v.findViewById(R.id.ll_broadcast_title);
            vDivider = (View) v.findViewById(R.id.v_divider);
            llSafety = (LinearLayout) v.findViewById(R.id.ll_safety);
            llClick = (LinearLayout) v.findViewById(R.id.ll_click);

            // mContext is the parent's context, assigned in onCreateViewHolder just before this
            // constructor runs.
            recyclerMember.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));


        }

        /**
         * Holders are recycled across groups of different types, so every call sets visibility,
         * margins and adapters again for the current group. The position argument is not read.
         */
        public void onBind(int position, FirebaseGroup dbModel) {
            // The listener this row added for its earlier group is detached first. The placeholder
            // row and rows without a qbid get no badge listener. getGroupType must not be null here.
            if (badgeRef != null) {
                badgeRef.removeEventListener(badgeListener);
                badgeListeners.remove(badgeListener);
                badgeRef = null;
            }
            if (!dbModel.getGroupType().equals("create_broadcast") && dbModel.getGroupQbid() != null) {
                DatabaseReference ref = getUserGroupRefPath().child(dbModel.getGroupQbid());
                // The listener is live from this point; its callbacks fill the badge and may
                // replace the date text set further down.
                badgeListener = addListeners(tvBadge, txtDate, ref);
                badgeRef = ref;
            }
            Log.e("GroupStatus", "group name:" + dbModel.getGroupName() + ", status ," + dbModel.getIsOnline());

            Log.d(TAG, "onBind: " + dbModel);

            // Tapping the safety area asks the fragment to start creating a broadcast.
            llSafety.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
                    llSafety.startAnimation(buttonClick);
                    fragment.createBroadcast("broadcast");
                }
            });
            llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
                    llItem.startAnimation(buttonClick);
                    llSafety.startAnimation(buttonClick);
                    ArrayList<String> qbIds = new ArrayList<>();
                    // The group is looked up by layout position at tap time rather than from
                    // dbModel, so a row that moved after binding opens the group now shown there.
                    final FirebaseGroup dmodel = dataSet.get(getLayoutPosition());
                    // Collects each member's qbid as text, in the key iteration order of the
                    // members map; a group without members yields an empty list.
                    if (dmodel.getMembers() != null) {
                        Set<String> set = dmodel.getMembers().keySet();
                        Iterator<String> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            qbIds.add(String.valueOf(dmodel.getMembers().get(key).getQbid()));
                        }
                    }

                    // Only video groups open the detail screen, and tapping any other type does
                    // nothing beyond the animation. The uid falls back to an empty string when it
                    // is missing from sharedPref.
                    if (dmodel.getGroupType().equalsIgnoreCase("video")) {
                        Log.d("GroupAdapter", "dialogueId dialogueId1" + dmodel.getGroupQbid());
                        // The group qbid is passed twice, once as the dialog id and once as the
                        // qbid argument.
                        fragment.startDetailFragment(dmodel.getGroupQbid(), sharedPref.getString("uid", ""), qbIds, dmodel.getGroupName(), dmodel.getGroupQbid(), dmodel.getIsOnline(), dmodel, dmodel.getColorCode(), false);
                    }
                    
                }
            });


            if (dbModel.getGroupType().equalsIgnoreCase("video")) {
                llItem.setBackgroundColor(Color.WHITE);
                llBroadcastTitle.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                // setMargins takes pixels, so these values are pixel offsets, not dp.
                layoutParams.setMargins(15, 25, 0, 10);
                recyclerMember.setLayoutParams(layoutParams);
                txtGroupName.setText(dbModel.getGroupName());

                // getIsOnline must be non-null. "online" puts the live label in place of the date;
                // any other value shows the date.
                if (dbModel.getIsOnline().equals("online")) {
                    txtDate.setVisibility(View.GONE);
                    txtLive.setVisibility(View.VISIBLE);
                } else {
                    txtDate.setVisibility(View.VISIBLE);
                    txtLive.setVisibility(View.GONE);
                }
                // This raw time string is what shows until the badge listener delivers a non-zero
                // date, which overwrites it with a formatted value.
                String time = dbModel.getTime();
                txtDate.setText(time);
                txtDate.setTypeface(typeDate);

                Map<String, MyDataModel> map = dbModel.getMembers();
                if (map != null) {
                    // Members are reordered by their online status before the strip adapter gets
                    // them.
                    Map<String, MyDataModel> maxMap = sortMembers(map);
                    TempMemberAdapter adapter = new TempMemberAdapter(maxMap, false);
                    recyclerMember.setAdapter(adapter);
                }
                vDivider.setVisibility(View.VISIBLE);

            } else if (dbModel.getGroupType().equalsIgnoreCase("create_broadcast")) {
                txtGroupName.setVisibility(View.GONE);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
                llSafety.setVisibility(View.VISIBLE);
                llItem.setVisibility(View.GONE);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llBody.setLayoutParams(param);
                llSafety.bringToFront();

            } else {
                txtGroupName.setVisibility(View.GONE);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
                llSafety.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
                // The member strip is the only visible part of these rows, so it gets its own
                // pixel margins.
                layoutParams.setMargins(20, 10, 0, 0);
                recyclerMember.setLayoutParams(layoutParams);

                Map<String, MyDataModel> map = dbModel.getMembers();
                if (map != null) {
                    Map<String, MyDataModel> maxMap = sortMembers(map);

                    if (dbModel.getIsOnline().equals("online")) {
                        TempMemberAdapter adapter = new TempMemberAdapter(maxMap, false);
                        recyclerMember.setAdapter(adapter);
                    } else {
                        TempMemberAdapter adapter = new TempMemberAdapter(maxMap, false);
                        recyclerMember.setAdapter(adapter);
                    }
                }
            }
        }
    }

    public void moveItem(String toQbid) {
    }

    public void startCall(String id, String callerName) {
    }

    /**
     * Repositioning runs without per-item notifications because notifyDataSetChanged follows. With
     * an empty list the placeholder is still inserted and announced.
     */
    public void updateGroups(List<FirebaseGroup> dataSet) {
        this.dataSet = dataSet;
        adjustSafetySeshPosition(false);
        notifyDataSetChanged();
    }

    /**
     * The group must be in the list: indexOf returns -1 otherwise and remove(-1) throws. Matching
     * uses FirebaseGroup.equals.
     */
    public void removeGroup(FirebaseGroup group) {
        Log.e("Group Adapter", "groups  size before :" + dataSet.size());
        int position = dataSet.indexOf(group);
        dataSet.remove(position);
        notifyItemRemoved(position);
        Log.e("Group Adapter", "groups:" + dataSet);
        Log.e("Group Adapter", "groups size:" + dataSet.size());
    }

    /**
     * The incoming object replaces the stored one that equals matches, and that row is rebound.
     * Nothing happens when no match exists.
     */
    public void updateAGroup(FirebaseGroup group) {
        if (dataSet.contains(group)) {
            int index = dataSet.indexOf(group);
            dataSet.set(index, group);
            notifyItemChanged(index);
        }
    }

    /**
     * After the move, notifyItemChanged(0) rebinds the row with the new object. Moving a group to
     * the top shifts the placeholder down one slot: with eight rows and the placeholder at 5,
     * moving row 7 to 0 puts it at 6, and adjustSafetySeshPosition returns it to 5. The adjustment
     * also runs when the group is absent.
     */
    public void moveToFirst(FirebaseGroup group) {
        if (dataSet.contains(group)) {
            int index = dataSet.indexOf(group);
            dataSet.remove(group);
            dataSet.add(0, group);
            notifyItemMoved(index, 0);
            notifyItemChanged(dataSet.indexOf(group));
        }
        adjustSafetySeshPosition(true);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public newFBGroupsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // mContext is refreshed on each holder creation; the cast below requires it to be an
        // Activity.
        mContext = parent.getContext();
        // create a new view
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.group_member_recycler_layout, parent, false);

        newFBGroupsAdapter.MyViewHolder vh = new MyViewHolder(v);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        // Both typefaces are loaded again from assets for every new holder.
        typename = Typeface.createFromAsset(mContext.getAssets(), "Aileron-Bold.otf");
        typeDate = Typeface.createFromAsset(mContext.getAssets(), "arial.ttf");

        sharedPref = CommonUtil.getSharedPref(mContext);
        return vh;
    }

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        holder.onBind(position, dataSet.get(position));

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }


    public void addGroup(FirebaseGroup blog) {
        dataSet.add(0, blog);
        notifyItemInserted(0);
        adjustSafetySeshPosition(true);
    }

    @Override
    public int getItemViewType(int position) {
        // Types are 1 for video, 2 for broadcast, 3 for create_broadcast and 0 for the rest,
        // matched case-insensitively, and getGroupType must be non-null. Every type inflates the
        // same layout, so the types only keep holders in separate recycling pools.
        if (dataSet.get(position).getGroupType().equalsIgnoreCase("video")) {
            return 1;
        } else if (dataSet.get(position).getGroupType().equalsIgnoreCase("broadcast")) {
            return 2;
        } else if (dataSet.get(position).getGroupType().equalsIgnoreCase("create_broadcast")) {
            return 3;
        } else {
            return 0;
        }

    }


    /**
     * Picks the value at the given position in the map's key iteration order. An index outside
     * 0..size-1 throws, and the value must be a FirebaseGroup or the cast fails.
     */
    public FirebaseGroup getElementByIndex(Map map, int index) {
        return (FirebaseGroup) map.get(map.keySet().toArray()[index]);
    }

    /**
     * Each call builds a new reference to the user's groups node. keepSynced(true) makes Firebase
     * keep that whole node cached and updated locally.
     */
    public DatabaseReference getUserGroupRefPath() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference(userPath);
        myRef.keepSynced(true);
        return myRef;
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        removeListeners();
    }

    /**
     * Attaches a listener that reads the "badge" and "date" children of the group node on each
     * change and writes them into the given views. It returns the listener so the holder can
     * remove it when it is rebound.
     */
    private ValueEventListener addListeners(TextView tvBadge, TextView txtDate, DatabaseReference reference) {
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("Badge", "snapshot: " + snapshot);
                long badgeCount = 0, timeLong = 0;

                if (snapshot.child("badge").getValue() != null) {
                    // The cast needs whole numbers in the database: Firebase returns Long for
                    // those, and a decimal value would arrive as Double and fail the cast.
                    badgeCount = (long) snapshot.child("badge").getValue();
                }
                if (snapshot.child("date").getValue() != null) {
                    Log.e("TimeStamp", "date: " + snapshot.child("date").getValue());
                    timeLong = (long) snapshot.child("date").getValue();
                }

                // A missing or zero date leaves the current text. The value is read as seconds, so
                // a stored 90 becomes 90000 ms before formatting.
                if (timeLong != 0) {
                    String formattedTime = getTimeInLocal(getDateCurrentTimeZone(timeLong));
                    txtDate.setText(formattedTime);
                    txtDate.setTypeface(typeDate);
                }

                Log.e("Badge", "badge: " + badgeCount);

                // The count is a long, so the string is never empty; 0 hides the badge and 3 shows
                // "3".
                String badgeValue = String.valueOf(badgeCount);
                if (TextUtils.isEmpty(badgeValue) || badgeValue.equals("0")) {
                    tvBadge.setVisibility(View.GONE);
                } else {
                    tvBadge.setText(badgeValue);
                    tvBadge.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        reference.addValueEventListener(listener);
        // The listener is recorded with its reference so removeListeners can detach it.
        badgeListeners.put(listener, reference);
        return listener;
    }

    private void removeListeners() {
        // Clearing after the loop lets a later bind start a fresh set of entries.
        if (badgeListeners == null || badgeListeners.isEmpty()) return;
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : badgeListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        badgeListeners.clear();
    }

    /**
     * Turns a seconds timestamp into a Date by multiplying by 1000. No zone shift is applied,
     * because a Date is an instant and the zone only matters when it is formatted. Any exception
     * yields the current time.
     */
    public Date getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            Log.d("Time zone: ", tz.getDisplayName());
            calendar.setTimeInMillis(timestamp * 1000);
            Log.d(TAG, "before time: " + calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            Date currenTimeZone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + currenTimeZone);
            return currenTimeZone;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getDateCurrentTimeZone: " + e);
        }
        return new Date();
    }

    /**
     * Unlike getDateCurrentTimeZone, this adds the default zone's offset to the instant itself. At
     * UTC+2 that is 7,200,000 ms later. Any exception yields the current time.
     */
    public Date timeStampToLocalDate(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);

            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            Date currenTimeZone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + sdf.format(currenTimeZone));
            return currenTimeZone;
        } catch (Exception e) {
            android.util.Log.e(TAG, "timeStampToLocalDate :" + e);
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * The parse pattern holds only hour, minute and AM/PM, so the parsed Date carries no calendar
     * day of its own. Results are formatted in UTC, and a parse failure returns the fixed fallback
     * string.
     */
    private String getDate(String timestamp) {
        String result = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            formatter.setTimeZone(TimeZone.getDefault());

            Date date = formatter.parse(timestamp);

            if (DateUtils.isToday(date.getTime())) {
                SimpleDateFormat formatterLocal = new SimpleDateFormat("hh:mm a");
                formatterLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = formatterLocal.format(date);
            } else if (DateTimeUtils.isYesterday(date)) {
                result = "Yesterday";
            } else {
                SimpleDateFormat formatterLocal = new SimpleDateFormat("MMMM dd, yyyy");
                formatterLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = formatterLocal.format(date);
            }

            Log.d(TAG, "getDate: " + result);
            Log.e(TAG, "date: " + date);
        } catch (Exception e) {
            e.printStackTrace();
            result = "00-00-0000 00:00";
        }
        return result;
    }

    /**
     * Today's dates show as hour:minute with AM/PM in the default zone, yesterday's as
     * "Yesterday", and older ones as the full month name, two-digit day and year.
     */
    private String getTimeInLocal(Date date) {

        boolean isToday = DateTimeUtils.isToday(date);
        boolean isYesterday = DateTimeUtils.isYesterday(date);
        Log.d(TAG, "getTimeInLocal " + date);

        if (isToday) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            String time = sdf.format(date);
            return time;
        } else if (isYesterday) {
            return "Yesterday";
        } else {
            return DateTimeUtils.formatWithPattern(date, "MMMM dd, yyyy");
        }


    }

    /**
     * Sorts members ascending by getIsOnline parsed as an integer, so "0" comes before "1". If
     * either value fails to parse, the pair compares as equal, and since Collections.sort is
     * stable such members keep their map order. The LinkedHashMap keeps the sorted order for the
     * strip adapter.
     */
    private Map<String, com.app.sesh.utils.MyDataModel> sortMembers(Map<String, com.app.sesh.utils.MyDataModel> unsortMap) {
        Set<Map.Entry<String, com.app.sesh.utils.MyDataModel>> datas = unsortMap.entrySet();
        Comparator<Map.Entry<String, com.app.sesh.utils.MyDataModel>> comparator = new Comparator<Map.Entry<String, com.app.sesh.utils.MyDataModel>>() {

            @Override
            public int compare(Map.Entry<String, com.app.sesh.utils.MyDataModel> first, Map.Entry<String, com.app.sesh.utils.MyDataModel> second) {
                com.app.sesh.utils.MyDataModel firstModel = (com.app.sesh.utils.MyDataModel) first.getValue();
                com.app.sesh.utils.MyDataModel secondModel = (com.app.sesh.utils.MyDataModel) second.getValue();
                try {
                    Integer firstStatus = Integer.valueOf((firstModel.getIsOnline()));
                    Integer secondStatus = Integer.valueOf((secondModel.getIsOnline()));
                    Log.e("comapreResult", "" + firstStatus.compareTo(secondStatus));
                    return firstStatus.compareTo(secondStatus);
                } catch (Exception e) {
                    Log.e(TAG, "comapreResult :" + e.toString());
                }
                return 0;
            }
        };
        List<Map.Entry<String, com.app.sesh.utils.MyDataModel>> listData = new ArrayList<>(datas);
        Collections.sort(listData, comparator);
        LinkedHashMap<String, com.app.sesh.utils.MyDataModel> sortedHashmap = new LinkedHashMap<>(listData.size());

        for (Map.Entry<String, com.app.sesh.utils.MyDataModel> entry : listData) {
            Log.e("sorted", entry.getKey());
            sortedHashmap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashmap;
    }

    private void adjustSafetySeshPosition(boolean isNotify) {
        // contains and indexOf find the placeholder by FirebaseGroup.equals against this probe.
        // When found, the probe replaces the stored instance.
        FirebaseGroup sc = new FirebaseGroup();
        sc.setGroupType("create_broadcast");
        sc.setGroupQbid("create_broadcast");

        if (dataSet.contains(sc)) {
            int index = dataSet.indexOf(sc);
            // With more than five rows the placeholder is moved to position 5, which is the sixth
            // row. With fewer rows it is moved to the end unless it is already last.
            if (dataSet.size() > 5) {
                // Any index other than 5 is moved: with eight rows and the placeholder at 7, it is
                // removed and reinserted at 5, and notifyItemMoved(7, 5) follows.
                if (index < 5 || index > 5) {
                    dataSet.remove(index);
                    dataSet.add(5, sc);
                    if (isNotify) {
                        notifyItemMoved(index, 5);
                    }
                }
            } else {
                // With five or fewer rows, a placeholder at 1 in a four-row list moves to 3.
                if (!(index == (dataSet.size() - 1))) {
                    dataSet.remove(index);
                    dataSet.add(sc);
                    if (isNotify) {
                        notifyItemMoved(index, dataSet.size() - 1);
                    }
                }
            }


        } else {
            // Only an empty list gets the placeholder, and this insert is announced even when
            // isNotify is false. A non-empty list without it stays without it.
            if (dataSet.size() < 1) {
                dataSet.add(sc);
                notifyItemInserted(dataSet.indexOf(sc));
            }
        }
    }

}
