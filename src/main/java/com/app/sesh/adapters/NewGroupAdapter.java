package com.app.sesh.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class NewGroupAdapter extends RecyclerView.Adapter {

    private static final String TAG = "NewGroupAdapter";
    Map<DatabaseReference, ValueEventListener> badgeListeners = new HashMap<>();
    List<FirebaseGroup> dataSet = new ArrayList<>();
    Context mContext;
    public Typeface typename;
    public Typeface typeDate;
    HomeFragment fragment;
    AgoraUser currentUser;
    String userPath;

    public interface InnerRVClick{
        void onInnerClick();
    }

    private Map<String, FirebaseGroup> liveGroups =
            Collections.synchronizedMap(new LinkedHashMap<String, FirebaseGroup>());

    private String userName;
    private SharedPreferences sharedPref;
    //Location Updation
    private final int GPS_RESULT_CODE = 1212;
    private LocationManager locationManager;
    private VideoArray arrayBroadcast;
    private RecyclerViewListener listener;
    private int height, width;

    public void setListener(RecyclerViewListener listener) {
        this.listener = listener;
    }

    public NewGroupAdapter(HomeFragment nFragment, List<FirebaseGroup> data, Context ctx) {
        this.dataSet = data;
        this.fragment = nFragment;
        Log.d(TAG, "GroupAdapter: " + dataSet);
        currentUser = CommonUtil.getCurrentUser(ctx);
        userPath = "appusers/" + currentUser.getId() + "/groups/";
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder ret = null;
        // Captured here before any holder is built, because the holder constructors create their
        // LinearLayoutManager from mContext.
        mContext = parent.getContext();

        // View types come from getItemViewType: 0 is the create-video tile, 1 a video group, 2 a
        // broadcast group and 3 the create-broadcast tile.
        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.make_video_group_layout, parent, false);
                ret = new CreateVideoBroadcastViewHolder(v);
                break;

            case 1:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_group_itemview, parent, false);
                ret = new VideoViewHolder(v2);
                break;

            case 2:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.safety_sesh_itemview, parent, false);
                ret = new SafetySeshViewHolder(v3);
                break;

            case 3:
                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.make_safety_group_layout, parent, false);
                ret = new CreateBroadCastViewHolder(v4);
                break;

            default:
                ret = null;
                break;
        }
        // The typefaces and shared preferences are reloaded on every holder creation; binds and
        // clicks read these fields, so they must be set before any holder is used.
        typename = Typeface.createFromAsset(parent.getContext().getAssets(), "Aileron-Bold.otf");
        typeDate = Typeface.createFromAsset(parent.getContext().getAssets(), "arial.ttf");
        sharedPref = CommonUtil.getSharedPref(parent.getContext());

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Only the two group holders bind per-position data; the two create tiles have nothing to
        // bind.
        if (viewHolder instanceof VideoViewHolder) {
            VideoViewHolder itemHolder = (VideoViewHolder) viewHolder;
            itemHolder.onBind(i);
        }
        if (viewHolder instanceof SafetySeshViewHolder) {
            SafetySeshViewHolder itemHolder = (SafetySeshViewHolder) viewHolder;
            itemHolder.onBind(i);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * The lookup is asynchronous, so this returns whatever userName holds when it is called; the
     * listener only updates the field later.
     */
    public String getUserName(String id) {
        Log.e("user id is", id);
        String userPath = "appusers/" + id + "/appname/";
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference(userPath);
        userRef.keepSynced(true);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Image_url of user", dataSnapshot.getValue() + "");
                userName = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                userName = null;
            }
        });
        return userName;
    }

    /**
     * Replaces the list reference instead of copying into it, so the caller's list is what the
     * adapter mutates from here on, including the dummy tiles added next.
     */
    public void updateGroups(List<FirebaseGroup> newGroupsList) {
        Log.e(TAG, "updateGroups newGroupsList  size   :" + newGroupsList.size());
        this.dataSet = newGroupsList;
        Log.e(TAG, "updateGroups dataSet  size   :" + dataSet.size());
        addDummyGroupsIfNeed(true);
        notifyItemRangeInserted(0, dataSet.size());
    }

    /**
     * The group itself is expected to be gone from dataSet already; this only notifies and
     * re-places the dummy tiles.
     */
    public void removeGroup(FirebaseGroup group, int groupPosition) {
        Log.e("Group Adapter", "groups  size before :" + dataSet.size());
        Log.e("Group Adapter", "groups  before :" + dataSet.toString());
        notifyItemRemoved(groupPosition);
        addDummyGroupsIfNeed(true);
        Log.e("Group Adapter", "groups:" + dataSet);
        Log.e("Group Adapter", "groups size:" + dataSet.size());
    }

    public void tempRemove(int groupPosition) {
        notifyItemRemoved(groupPosition);
    }

    /**
     * Matching uses FirebaseGroup equality, so the incoming object replaces whichever stored entry
     * equals it.
     */
    public void updateAGroup(FirebaseGroup group) {
        if (dataSet.contains(group)) {
            int index = dataSet.indexOf(group);
            dataSet.set(index, group);
            notifyItemChanged(index);
        }
    }

    public void moveToFirst(int groupPosition) {
        notifyDataSetChanged();
        adjustSafetySeshPosition(true);
    }

    /**
     * Counts the unbroken run of online groups at the head of the list and stops at the first
     * offline one. For example, online, online, offline, online gives 2.
     */
    private int getlastLiveGroupIndex() {
        int index = 0;

        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).getIsOnline().equals("online")) {
                index = index + 1;
            } else {
                break;
            }
        }

        Log.e(TAG, "getlastLiveBroadCastGroupIndex: " + index);

        return index;

    }

    /**
     * Matches on group id rather than object equality and returns -1 when no group has that id.
     */
    private int getIndex(FirebaseGroup group) {
        int index = -1;
        for (int i = 0; i < dataSet.size(); i++) {
            if (group.getGroupQbid().equals(dataSet.get(i).getGroupQbid())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Like getlastLiveGroupIndex, but the run also ends at the first group that is not a
     * broadcast, so online video, online broadcast gives 0.
     */
    private int getlastLiveBroadCastGroupIndex() {
        int index = 0;

        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).getIsOnline().equals("online") && dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast")) {
                index = index + 1;
            } else {
                break;
            }
        }

        Log.e(TAG, "getlastLiveBroadCastGroupIndex: " + index);

        return index;

    }

    /**
     * Any type not matched here, including the "create_video_group" dummy, falls through to 0, the
     * create-video tile.
     */
    @Override
    public int getItemViewType(int position) {
        int ret = 0;

        if (dataSet.get(position).getGroupType().equalsIgnoreCase("video")) {
            ret = 1;
        } else if (dataSet.get(position).getGroupType().equalsIgnoreCase("broadcast")) {
            ret = 2;
        } else if (dataSet.get(position).getGroupType().equalsIgnoreCase("create_broadcast")) {
            ret = 3;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Index order is the map's key iteration order, which is insertion order for a LinkedHashMap;
     * an index outside the key count throws.
     */
    public FirebaseGroup getElementByIndex(Map hMap, int index) {

        return (FirebaseGroup) hMap.get(hMap.keySet().toArray()[index]);
    }

    public DatabaseReference getUserGroupRefPath() {

        // keepSynced keeps this user's group subtree cached locally, so badge listeners can fire
        // from the cache while offline.
        DatabaseReference path = FirebaseDatabase.getInstance().getReference(userPath);
        path.keepSynced(true);
        return path;
    }


    /**
     * Every badge listener registered during binding is detached here, so none keep firing after
     * the list is gone.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        removeListeners();
    }

    /**
     * Listeners are stored by reference so removeListeners can detach each one; txtDate is passed
     * in but only the badge view is updated.
     */
    private void addListeners(final TextView tvBadge, final TextView txtDate, DatabaseReference ref) {

        ValueEventListener badgeDataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Badge snapshot: " + dataSnapshot);
                long badgeValue = 0;
                long dateTime = 0;

                // Numbers from Firebase arrive as Long, so the cast to long holds; a missing child
                // leaves the value at 0.
                if (dataSnapshot.child("badge").getValue() != null) {
                    badgeValue = (long) dataSnapshot.child("badge").getValue();
                }

                if (dataSnapshot.child("lastModified").getValue() != null) {
                    Log.e(TAG, "TimeStamp date: " + dataSnapshot.child("lastModified").getValue());
                    dateTime = (long) dataSnapshot.child("lastModified").getValue();
                }

                Log.e(TAG, "Badge badge: " + badgeValue);

                String groupBadge = String.valueOf(badgeValue);

                // A zero badge hides the view entirely instead of showing "0".
                if (!TextUtils.isEmpty(groupBadge) && !groupBadge.equals("0")) {
                    tvBadge.setText(groupBadge);
                    tvBadge.setVisibility(View.VISIBLE);
                } else {
                    tvBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        ref.addValueEventListener(badgeDataListener);
        badgeListeners.put(ref, badgeDataListener);
    }

    /**
     * Same month with day difference 0 gives the clock time, difference 1 gives "Yesterday", and
     * anything else gives day/month/year. A different year always gives day/month/year.
     */
    private String getRelativeTimeOnDemand(long dateTimeSet) {

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMOnth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar setTime = Calendar.getInstance(Locale.getDefault());
        setTime.setTimeInMillis(dateTimeSet);
        int SetYear = setTime.get(Calendar.YEAR);
        int setMonth = setTime.get(Calendar.MONTH);
        int setDay = setTime.get(Calendar.DAY_OF_MONTH);
        Log.e("timelog1", "Old Time: " + String.valueOf(SetYear) + ", " + String.valueOf(setMonth) + ", " + String.valueOf(setDay));
        Log.e("timelog1", String.valueOf(setTime.get(Calendar.AM_PM)) + ", " + String.valueOf(setTime.get(Calendar.HOUR)) + ", " + String.valueOf(setTime.get(Calendar.MINUTE)));
        Log.e("timelog1", "Now Time: " + String.valueOf(currentYear) + ", " + String.valueOf(currentMOnth) + ", " + String.valueOf(currentDay));
        Log.e("timelog1", String.valueOf(calendar.get(Calendar.HOUR)) + ", " + String.valueOf(calendar.get(Calendar.MINUTE)) + ", " + String.valueOf(calendar.get(Calendar.AM_PM)));

        String time = "";
        int monthDiff = currentMOnth - setMonth;
        int dayDiff = currentDay - setDay;
        if (dayDiff <= 1 && monthDiff == 0 && currentYear == SetYear) {
            if (dayDiff == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                time = sdf.format(setTime.getTime());
            } else {
                time = "Yesterday";
            }
        } else {
            // Calendar.MONTH counts from 0, and that raw value is what is printed here.
            time = String.valueOf(setDay) + "/" + String.valueOf(setMonth) + "/" + String.valueOf(SetYear);
        }

        Log.e("timelog1", "Setting Time: " + time);

        return time;
    }

    /**
     * Clearing afterwards keeps a second call from detaching the same listeners again.
     */
    private void removeListeners() {
        if (badgeListeners == null) {
            return;
        }
        if (badgeListeners.isEmpty()) {
            return;
        }
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : badgeListeners.entrySet()) {
            DatabaseReference ref = entry.getKey();
            ValueEventListener listener = entry.getValue();
            ref.removeEventListener(listener);
        }
        badgeListeners.clear();
    }

    /**
     * Returns an empty string if formatting throws.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            Date currentTimeZone = (Date) calendar.getTime();
            Log.e(TAG, "getDateCurrentTimeZone: " + formatter.format(currentTimeZone));
            return formatter.format(currentTimeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The timestamp is read as seconds, so it is scaled by 1000; for example 1000 becomes
     * 1,000,000 ms. The zone offset is then added on top of the instant itself.
     */
    public java.util.Date timeStampToLocalDate(long timestamp) {
        java.util.Date date = null;
        try {
            Calendar c = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            c.setTimeInMillis(timestamp * 1000);

            // get the current date according to the passed time zone
            c.add(Calendar.MILLISECOND, tz.getOffset(c.getTimeInMillis()));
            SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mm a");

            // date instance
            date = c.getTime();
            String timeStr = formatter2.format(date);
            Log.d(TAG, "getDateCurrentTimeZone: " + timeStr);

        } catch (Exception e) {
            Log.e(TAG, "timeStampToLocalDate :" + e);
            e.printStackTrace();
            // On failure the current time is returned, so callers never receive null.
            date = new Date();
            return date;
        }

        return date;
    }

    /**
     * Input holds only a time of day, so the parsed Date falls on the epoch's first day; a parse
     * failure returns the fixed placeholder string.
     */
    private String getDate(String text) {
        String time;
        Date s;

        try {
            //Hour and time
            SimpleDateFormat input = new SimpleDateFormat("hh:mm a");
            input.setTimeZone(TimeZone.getDefault());
            s = input.parse(text);

            if (DateUtils.isToday(s.getTime())) {
                SimpleDateFormat datePattern = new SimpleDateFormat("hh:mm a");
                datePattern.setTimeZone(TimeZone.getTimeZone("UTC"));
                time = datePattern.format(s);
            } else if (DateTimeUtils.isYesterday(s)) {
                time = "Yesterday";
            } else {
                SimpleDateFormat datePattern = new SimpleDateFormat("MMMM dd, yyyy");
                datePattern.setTimeZone(TimeZone.getTimeZone("UTC"));
                time = datePattern.format(s);
            }
            Log.d(TAG, "getDate: " + time);
            Log.e(TAG, "date: " + s);
        } catch (Exception e) {
            e.printStackTrace();
            time = "00-00-0000 00:00";
        }
        return time;
    }

    private String getTimeInLocal(Date date) {
        String result = null;
        Boolean isToday = DateTimeUtils.isToday(date);
        Boolean isYesterday = DateTimeUtils.isYesterday(date);
        Log.d(TAG, "getTimeInLocal " + date);
        if (isToday) {
            result = new SimpleDateFormat("hh:mm a").format(date);
        } else if (isYesterday) {
            result = "Yesterday";
        } else {
            result = DateTimeUtils.formatWithPattern(date, "MMMM dd, yyyy");
        }
        return result;
    }

    /**
     * Members are ordered by isOnline read as an integer, ascending. A value that does not parse
     * leaves the pair treated as equal, so those members keep their relative order because the
     * sort is stable.
     */
    private Map<String, MyDataModel> sortMembers(Map<String, MyDataModel> map) {
        Set<Map.Entry<String, MyDataModel>> entries = map.entrySet();
        Comparator<Map.Entry<String, MyDataModel>> comparator = new Comparator<Map.Entry<String, MyDataModel>>() {
            @Override
            public int compare(Map.Entry<String, MyDataModel> e1, Map.Entry<String, MyDataModel> e2) {
                MyDataModel s1 = e1.getValue();
                MyDataModel s2 = e2.getValue();
                int result = 0;
                try {
                    Integer b1 = Integer.valueOf(s1.getIsOnline());
                    Integer b2 = Integer.valueOf(s2.getIsOnline());
                    result = b1.compareTo(b2);
                    Log.e("comapreResult", result + "");
                } catch (Exception ex) {
                    Log.e(TAG, "comapreResult :" + ex.toString());
                }

                return result;
            }
        };
        List<Map.Entry<String, MyDataModel>> listOfEntries = new ArrayList<Map.Entry<String, MyDataModel>>(entries);

        // sorting entries by online status using comparator
        Collections.sort(listOfEntries, comparator);

        // copying valid entries from List to Map
        Map<String, MyDataModel> sortedByValue = new LinkedHashMap<String, MyDataModel>(listOfEntries.size());
        for (Map.Entry<String, MyDataModel> entry : listOfEntries) {
            Log.e("sorted", entry.getValue().toString());
            if (CommonUtil.isGroupMemberValid(entry.getValue())) {
                sortedByValue.put(entry.getKey(), entry.getValue());
            } else {
                Log.e(TAG, "sortMembers: crupted member");
            }
        }

        return sortedByValue;
    }


    /**
     * The two dummy tiles are static singletons shared by every adapter instance; contains,
     * indexOf and remove in this class all find them through that one shared object.
     */
    static FirebaseGroup safetyGroup;

    static FirebaseGroup dummyVideoGroup;

    /**
     * Keeps the create-broadcast tile, or the user's own broadcast, at index 4 (the fifth row)
     * when there are at least five rows, otherwise at the end. It then re-adds the create-video
     * tile or the create-broadcast tile if their real counterparts are absent.
     */
    private void adjustSafetySeshPosition(boolean shouldNotify) {

        Log.e(TAG, "adjustSafetySeshPosition()");

        FirebaseGroup safetySeshGroup = getDummySafetySeshGroup();
        FirebaseGroup normalVideoGroup = getDummyVideoGroup();

        if (dataSet.contains(safetySeshGroup)) {

            // When the user already owns a broadcast, the dummy tile is dropped and the owned
            // broadcast's index is what gets moved.
            int index = isGroupListContainSeshGroup();

            if (index != -1) {
                dataSet.remove(dataSet.indexOf(safetySeshGroup));
            } else {
                index = dataSet.indexOf(safetySeshGroup);
            }

            Log.e(TAG, "adjustSafetySeshPosition(), contains(safetyGroup)");

            // Five or more rows: whatever was found is moved into slot 4 unless it is already
            // there.
            if (dataSet.size() > 4 && (index < 4 || index > 4)) {
                Log.e(TAG, "adjustSafetySeshPosition(), dataSet.size() > 4 && (index < 5 || index > 5)");
                dataSet.add(4, dataSet.remove(index));
                if (shouldNotify) {
                    notifyItemMoved(index, 4);
                }
            } else if (dataSet.size() < 5 && index != dataSet.size() - 1) {
                Log.e(TAG, "adjustSafetySeshPosition(), index != dataSet.size() - 1");
                FirebaseGroup moved = dataSet.remove(index);
                dataSet.add(dataSet.size() - 1, moved);
                if (shouldNotify) {
                    notifyItemMoved(index, dataSet.size() - 1);
                }
            }
        } else if (dataSet.size() < 1) {

            if (!HomeActivity.typeBroadcast) {
                Log.e(TAG, "adjustSafetySeshPosition(), dataSet.size()<1");
                dataSet.add(safetySeshGroup);
                notifyItemInserted(dataSet.indexOf(safetySeshGroup));

            }

            if (!HomeActivity.typeVideo) {
                Log.e(TAG, "adjustDummyVideoPosition(), dataSet.size()<1");
                dataSet.add(0, normalVideoGroup);
                notifyItemInserted(0);
            }
        } else if (dataSet.size() > 0) {

            if (dataSet.size() >= 5) {

                // Slot 4 holds someone else's broadcast; the first broadcast created by this user
                // is pulled out and put into slot 4 instead.
                if (dataSet.get(4).getGroupType().equalsIgnoreCase("broadcast") && !dataSet.get(4).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {

                    List<FirebaseGroup> firebaseGroups = new ArrayList<>();

                    for (int i = 0; i < dataSet.size(); i++) {

                        if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {
                            firebaseGroups.add(0, dataSet.get(i));
                            dataSet.remove(i);
                            dataSet.add(4, firebaseGroups.get(0));
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (!dataSet.get(4).getGroupType().equalsIgnoreCase("broadcast")) {
                    List<FirebaseGroup> firebaseGroups = new ArrayList<>();

                    for (int i = 0; i < dataSet.size(); i++) {

                        if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {
                            firebaseGroups.add(0, dataSet.get(i));
                            dataSet.remove(i);
                            Log.e(TAG, "adjustSafetySeshPosition: should work");
                            dataSet.add(4, firebaseGroups.get(0));
                            break;
                        }
                    }

                }
            } else if (dataSet.size() < 5) {

                // Same placement rule as above for short lists, using the last slot in place of
                // slot 4.
                if (dataSet.get(dataSet.size() - 1).getGroupType().equalsIgnoreCase("broadcast") && !dataSet.get(dataSet.size() - 1).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {

                    List<FirebaseGroup> firebaseGroups = new ArrayList<>();

                    for (int i = 0; i < dataSet.size(); i++) {

                        if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {

                            firebaseGroups.add(0, dataSet.get(i));
                            dataSet.remove(i);
                            // After removal, adding at size places the group at the end.
                            dataSet.add(dataSet.size(), firebaseGroups.get(0));
                            notifyDataSetChanged();
                            break;

                        }

                    }
                } else if (!dataSet.get(dataSet.size() - 1).getGroupType().equalsIgnoreCase("broadcast")) {

                    List<FirebaseGroup> firebaseGroups = new ArrayList<>();

                    for (int i = 0; i < dataSet.size(); i++) {

                        if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {

                            firebaseGroups.add(0, dataSet.get(i));
                            dataSet.remove(i);
                            dataSet.add(dataSet.size(), firebaseGroups.get(0));
                            notifyDataSetChanged();
                            break;

                        }

                    }


                }
            }
        }


        // Second pass: make sure a create-video tile exists when there is no real video group, and
        // a create-broadcast tile exists when the user owns no broadcast.
        if (dataSet.size() > 0) {

            boolean isContainNormalVideoGroup = false;

            for (int i = 0; i < dataSet.size(); i++) {
                if (dataSet.get(i).getGroupType().equalsIgnoreCase("video")) {
                    isContainNormalVideoGroup = true;
                }
            }
            if (!isContainNormalVideoGroup) {
                boolean isContainCreateVideoGroup = false;

                for (int i = 0; i < dataSet.size(); i++) {
                    if (dataSet.get(i).getGroupType().equalsIgnoreCase("create_video_group")) {
                        isContainCreateVideoGroup = true;

                    }
                }

                boolean isContainSafeyOrBroadCast = false;

                for (int i = 0; i < dataSet.size(); i++) {
                    if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {
                        isContainSafeyOrBroadCast = true;
                        break;

                    } else if (dataSet.get(i).getGroupType().equalsIgnoreCase("create_broadcast")) {
                        isContainSafeyOrBroadCast = true;
                        break;
                    }
                }

                // The create-video tile goes first when a broadcast row of the user's is present,
                // otherwise it goes last.
                if (!isContainCreateVideoGroup && isContainSafeyOrBroadCast) {
                    dataSet.add(0, dummyVideoGroup);
                    notifyDataSetChanged();
                } else if (!isContainCreateVideoGroup) {
                    dataSet.add(dataSet.size(), dummyVideoGroup);
                    notifyDataSetChanged();
                }
            }

            boolean isContainonlyCreateGroup = false;
            for (int i = 0; i < dataSet.size(); i++) {
                if (dataSet.get(i).getGroupType().equalsIgnoreCase("broadcast") && dataSet.get(i).getCreatedBy().equalsIgnoreCase(currentUser.getId())) {
                    isContainonlyCreateGroup = true;
                }
            }
            if (!isContainonlyCreateGroup) {
                boolean isContainCreateSafetyGroup = false;
                for (int i = 0; i < dataSet.size(); i++) {
                    if (dataSet.get(i).getGroupType().equalsIgnoreCase("create_broadcast")) {
                        isContainCreateSafetyGroup = true;
                    }
                }
                if (!isContainCreateSafetyGroup) {
                    // With five or more rows the create-broadcast tile takes slot 4, otherwise the
                    // end.
                    if (dataSet.size() >= 5) {
                        dataSet.add(4, safetySeshGroup);
                        notifyDataSetChanged();
                    } else {
                        dataSet.add(dataSet.size(), safetySeshGroup);// Adding dummy group at the last place instead of the 5th place
                        notifyDataSetChanged();
                    }

                }
            }
        }

    }


    /**
     * The new group is expected to be in dataSet already at groupPosition; the dummy tiles are
     * re-placed afterwards.
     */
    public void addGroup(int groupPosition) {
        Log.e(TAG, "addGroup()");
        notifyItemInserted(groupPosition);
        Log.e(TAG, "addGroup: before safety notify");

        adjustSafetySeshPosition(true);
    }

    /**
     * Created lazily once; its id and type are both "create_video_group", which getItemViewType
     * maps to view type 0.
     */
    public static FirebaseGroup getDummyVideoGroup() {

        FirebaseGroup firebaseSafetyGroup;
        Log.e(TAG, "getDummyVideoGroup()");
        if (dummyVideoGroup == null) {
            dummyVideoGroup = new FirebaseGroup();
            dummyVideoGroup.setGroupQbid("create_video_group");
            dummyVideoGroup.setGroupType("create_video_group");
            firebaseSafetyGroup = dummyVideoGroup;
        } else {
            firebaseSafetyGroup = dummyVideoGroup;
        }

        return firebaseSafetyGroup;

    }

    /**
     * Created lazily once; its id and type are both "create_broadcast", which getItemViewType maps
     * to view type 3.
     */
    public static FirebaseGroup getDummySafetySeshGroup() {

        FirebaseGroup firebaseSafetyGroup;

        Log.e(TAG, "getDummySafetySeshGroup()");

        if (safetyGroup == null) {
            safetyGroup = new FirebaseGroup();
            safetyGroup.setGroupType("create_broadcast");
            safetyGroup.setGroupQbid("create_broadcast");
            firebaseSafetyGroup = safetyGroup;
        } else {
            firebaseSafetyGroup = safetyGroup;
        }

        return firebaseSafetyGroup;
    }

    /**
     * Each index is read before the removal so notifyItemRemoved reports the row's old position.
     */
    public void removeCreateGroupLayoutsIfNeed() {

        boolean removedCreateSafteyGroup = false;
        boolean isRemovedDummyVideoGroup = false;

        // A tile is removed only while its flow is active in HomeActivity.
        if (HomeActivity.typeBroadcast && dataSet.contains(getDummySafetySeshGroup())) {

            int index = dataSet.indexOf(getDummySafetySeshGroup());
            removedCreateSafteyGroup = dataSet.remove(getDummySafetySeshGroup());
            notifyItemRemoved(index);
        }

        if (HomeActivity.typeVideo && dataSet.contains(getDummyVideoGroup())) {

            int index = dataSet.indexOf(getDummyVideoGroup());
            isRemovedDummyVideoGroup = dataSet.remove(getDummyVideoGroup());
            notifyItemRemoved(index);
        }

        Log.e(TAG, "removed createSafetyGroup: " + removedCreateSafteyGroup);
        Log.e(TAG, " isRemovedDummyVideoGroup: " + isRemovedDummyVideoGroup);

    }

    ////Utils Functions
    int isGroupListContainNormalGroup() {
        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).getGroupType().equals("video")) {
                Log.e(TAG, "isGroupListContainNormalGroup: true");
                return i;
            }
        }
        Log.e(TAG, "isGroupListContainNormalGroup: false");
        return -1;
    }

    /**
     * Returns the index of the first broadcast created by the current user, or -1; currentUser is
     * reloaded from mContext if it was never set.
     */
    int isGroupListContainSeshGroup() {
        if (currentUser == null)
            currentUser = CommonUtil.getCurrentUser(mContext);

        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).getGroupType().equals("broadcast") && dataSet.get(i).getCreatedBy().equals(currentUser.getId())) {
                Log.e(TAG, "isGroupListContainSeshGroup: true");
                return i;
            }
        }
        Log.e(TAG, "isGroupListContainSeshGroup: return false");
        return -1;
    }

    /**
     * Puts the create-video tile at the top when no real video group exists, appends the
     * create-broadcast tile when the user owns no broadcast, and removes either tile once its real
     * counterpart appears. Final placement is left to adjustSafetySeshPosition.
     */
    public void addDummyGroupsIfNeed(boolean shouldNotify) {

        if (isGroupListContainNormalGroup() == -1) {
            Log.e(TAG, "addDummyGroupsIfNeed: yes");
            if (!dataSet.contains(getDummyVideoGroup())) {
                Log.e(TAG, "addDummyGroupsIfNeed: not contain");
                dataSet.add(0, getDummyVideoGroup());
                if (shouldNotify) {
                    // Only set when the row is inserted with notification.
                    HomeFragment.isFirstTime = true;
                    notifyItemInserted(0);
                }
            }

        } else {
            if (dataSet.contains(getDummyVideoGroup()))
                dataSet.remove(getDummyVideoGroup());
            Log.e(TAG, "addDummyGroupsIfNeed:  contain");
        }

        if (isGroupListContainSeshGroup() == -1) {
            Log.e(TAG, "addDummyGroupsIfNeed: yes safety");
            if (!dataSet.contains(getDummySafetySeshGroup())) {
                Log.e(TAG, "addDummyGroupsIfNeed: not contain safety");
                dataSet.add(getDummySafetySeshGroup());
            } else {
                Log.e(TAG, "addDummyGroupsIfNeed: contain safety");
            }
        } else {
            if (dataSet.contains(getDummySafetySeshGroup()))
                dataSet.remove(getDummySafetySeshGroup());
        }

        adjustSafetySeshPosition(shouldNotify);
    }

    public void moveItem(String groupId) {

    }

    public void startCall(String callType, String dialogueId) {

    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements InnerRVClick {
        TextView txtGroupName, txtDate, txtLive;
        TextView tvBadge;
        RecyclerView recyclerMember;
        LinearLayout llClick;
        LinearLayout llSafety;
        LinearLayout llInclude;
        View vDivider;
        TempMemberAdapter adapter;
        RelativeLayout layout_rv;

        public VideoViewHolder(final View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.txt_badge);
            txtGroupName = itemView.findViewById(R.id.txt_group_name);
            txtLive = itemView.findViewById(R.id.txt_live);
            txtDate = itemView.findViewById(R.id.txt_date);
            recyclerMember = itemView.findViewById(R.id.recycler_members);
            llClick = itemView.findViewById(R.id.ll_click);
            vDivider =  itemView.findViewById(R.id.v_divider);
            layout_rv = (RelativeLayout) itemView.findViewById(R.id.layout_rv);
            vDivider.setVisibility(View.VISIBLE);

            // Item animations are turned off for the inner member strip.
            recyclerMember.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            recyclerMember.setItemAnimator(null);
            llClick.setOnClickListener(onClickListener);
        }


        View.OnClickListener onClickListener = (View view) -> {
                Log.d(TAG, "onClick ");
                onClickView(view);
        };

        @Override
        public void onInnerClick() {
            onClickView(itemView);
        }


        public void onClickView(View view) {
            Log.d(TAG, "onClick ");
            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.7F);
            view.startAnimation(alpha);

            ArrayList<String> list = new ArrayList<>();
            // A click can arrive while the row is being removed or has no position; those clicks
            // are ignored.
            int pos = getAdapterPosition();
            if (pos > dataSet.size() - 1 || pos < 0)
                return;

            FirebaseGroup group = dataSet.get(getLayoutPosition());

            Iterator<String> iterator = group.getMembers().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                list.add(String.valueOf(group.getMembers().get(key).getQbid()));
            }

            // Only real video groups open the detail screen; member ids are collected first and
            // passed along with it.
            if (group.getGroupType().equalsIgnoreCase("video")) {
                Log.d(TAG, "dialogueId dialogueId1" + group.getGroupQbid());
                fragment.startDetailFragment(group.getGroupQbid(), sharedPref.getString("uid", ""), list, group.getGroupName(), group.getGroupQbid(), group.getIsOnline(), group, group.getColorCode(), false);
            }
        }

        public void onBind(int position) {
            FirebaseGroup group = dataSet.get(position);
            // The badge listener is attached only when the group has an id to build the reference
            // from.
            if (group.getGroupQbid() != null) {
                DatabaseReference refBadge = getUserGroupRefPath().child(group.getGroupQbid());
                addListeners(tvBadge, txtDate, refBadge);
            }

            // Margins are raw pixel values, not dp.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
            params.setMargins(15, 25, 0, 10);
            recyclerMember.setLayoutParams(params);

            txtGroupName.setText(group.getGroupName());

            // liveGroups follows each bind, so it holds exactly the video groups last bound as
            // online.
            if (group.getIsOnline().equals("online")) {
                liveGroups.put(group.getGroupQbid(), group);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.VISIBLE);

            } else {
                liveGroups.remove(group.getGroupQbid());
                txtDate.setVisibility(View.VISIBLE);
                txtLive.setVisibility(View.GONE);

            }

            txtDate.setText(group.getRelativeTime());

            txtDate.setTypeface(typeDate);

            Map<String, MyDataModel> members = group.getMembers();

            if (members != null) {

                Map<String, MyDataModel> sortedMembers = sortMembers(members);

                // offline groups list the current user last
                if (!group.getIsOnline().equals("online")) {
                    // Removing and re-putting moves the key to the end of the LinkedHashMap; if
                    // the user is not a member this adds a null entry at the end.
                    String currentUserId = String.valueOf(currentUser.getId());
                    MyDataModel data = sortedMembers.get(currentUserId);
                    sortedMembers.remove(currentUserId);
                    sortedMembers.put(currentUserId, data);
                }

                // A new member adapter is created on every bind instead of reusing the previous
                // one.
                adapter = new TempMemberAdapter(sortedMembers, false);
                recyclerMember.setAdapter(adapter);
                adapter.setInnerRVClick(this);

            }
        }
    }

    public class SafetySeshViewHolder extends RecyclerView.ViewHolder implements InnerRVClick {
        TextView txtName, txtSubName, tvBadge, txtGroupName, txtLive, txtDate;
        ImageView ivSafetySesh;
        RecyclerView recyclerMember;
        LinearLayout llClick;
        View vwHorizontalLine, vwVerticalLine;
        RelativeLayout layout_rv;

        public SafetySeshViewHolder(View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.txt_badge);
            txtName = itemView.findViewById(R.id.textView2);
            txtSubName = itemView.findViewById(R.id.auto_txt);
            vwHorizontalLine = itemView.findViewById(R.id.view_horizontal_line);
            vwVerticalLine = itemView.findViewById(R.id.view_vertical_line);
            txtGroupName = itemView.findViewById(R.id.txt_group_name);
            txtLive = itemView.findViewById(R.id.txt_live);
            txtDate = itemView.findViewById(R.id.txt_date);
            ivSafetySesh = itemView.findViewById(R.id.iv_safety_sesh);
            recyclerMember = itemView.findViewById(R.id.recycler_members);
            llClick = itemView.findViewById(R.id.ll_item);
             layout_rv = (RelativeLayout) itemView.findViewById(R.id.layout_rv);

            recyclerMember.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            recyclerMember.setItemAnimator(null);
            llClick.setOnClickListener(onClickListener);

        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick ");
                onClickView(view);
            }
        };

        public void onClickView(View view) {
            Log.d(TAG, "onClick ");
            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.7F);
            view.startAnimation(alpha);
            int pos = getAdapterPosition();
            if (pos > dataSet.size() - 1 || pos < 0)
                return;
            FirebaseGroup group = dataSet.get(getLayoutPosition());
            fragment.startDetailFragmentForSafetySesh(group);
        }

        private boolean isGpsEnable() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        public void turnOnGpsRequest() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Turn On Gps")
                    .setCancelable(false)
                    .setNegativeButton("Ok", (dialog, which) -> {
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onInnerClick() {
            onClickView(itemView);
        }

        public void onBind(int position) {
            FirebaseGroup group = dataSet.get(position);
            txtSubName.setTag(group);

            if (group.getIsOnline().equals("online")) {
                //not removing anything from the array
                liveGroups.put(group.getGroupQbid(), group);
            } else {
                //removes the group from liveGrops array on basis of groupID
                liveGroups.remove(group.getGroupQbid());
            }

            if (group.getGroupQbid() != null) {
                DatabaseReference refBadge = getUserGroupRefPath().child(group.getGroupQbid());
                addListeners(tvBadge, txtDate, refBadge);
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerMember.getLayoutParams();
            params.setMargins(15, 25, 0, 10);
            recyclerMember.setLayoutParams(params);

            txtDate.setText(group.getRelativeTime());

            txtDate.setTypeface(typeDate);
            Map<String, MyDataModel> members = group.getMembers();
            // The creator sees the violet start-broadcast styling; everyone else sees the plain
            // style, restyled again below when the broadcast is live.
            if (currentUser.getId().equals(group.getCreatedBy())) {
                llClick.setBackgroundColor(mContext.getResources().getColor(R.color.violet));
                txtName.setText("START SAFETY BROADCAST");
                txtSubName.setText(mContext.getResources().getString(R.string.trust));
                txtName.setTextColor(mContext.getResources().getColor(R.color.white));
                txtSubName.setTextColor(mContext.getResources().getColor(R.color.white));
                ImageViewCompat.setImageTintList(ivSafetySesh, ColorStateList.valueOf(mContext.getResources().getColor(R.color.white)));

                if (members != null) {
                    Map<String, MyDataModel> sortedMembers = sortMembers(members);

                    if (!group.getIsOnline().equals("online")) {
                        String currentUserId = String.valueOf(currentUser.getId());
                        MyDataModel data = sortedMembers.get(currentUserId);
                        sortedMembers.remove(currentUserId);
                        sortedMembers.put(currentUserId, data);
                    }

                    TempMemberAdapter adapter = new TempMemberAdapter(sortedMembers, true);
                    recyclerMember.setAdapter(adapter);
                    adapter.setInnerRVClick(this);
                }
            } else {

                vwHorizontalLine.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
                vwVerticalLine.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));

                llClick.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                txtName.setText("SAFETY BROADCAST");
                txtName.setTextColor(mContext.getResources().getColor(R.color.black));
                txtSubName.setTextColor(mContext.getResources().getColor(R.color.black));
                ivSafetySesh.setColorFilter(ContextCompat.getColor(mContext, R.color.safety_sesh), android.graphics.PorterDuff.Mode.MULTIPLY);
                txtDate.setTextColor(Color.BLACK);

                if (members != null) {
                    Map<String, MyDataModel> sortedMembers = sortMembers(members);
                    // keep only admins and show their name as the subtitle
                    Iterator<Map.Entry<String, MyDataModel>> iter = sortedMembers.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, MyDataModel> item = iter.next();
                        if (sortedMembers.get(item.getKey()).getIsAdmin()) {
                            String userPath = "appusers/" + sortedMembers.get(item.getKey()).getQbid() + "/appname/";
                            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference(userPath);
                            userRef.keepSynced(true);
                            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (txtSubName.getTag() != group) {
                                        return;
                                    }
                                    userName = (String) dataSnapshot.getValue();
                                    txtSubName.setText(userName);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    userName = null;
                                }
                            });

                        } else {
                            iter.remove();
                        }
                    }
                    TempMemberAdapter adapter = new TempMemberAdapter(sortedMembers, true);
                    recyclerMember.setAdapter(adapter);
                    adapter.setInnerRVClick(this);
                }
            }

            // Live styling applies only to viewers; the creator keeps the start-broadcast styling
            // while live.
            if (group.getIsOnline().equals("online") && !currentUser.getId().equals(group.getCreatedBy())) {
                Log.e(TAG, "onBind: safety group is online");
                vwHorizontalLine.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                vwVerticalLine.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                ivSafetySesh.setColorFilter(ContextCompat.getColor(mContext, R.color.background_color_selected_user_item), android.graphics.PorterDuff.Mode.MULTIPLY);
                liveGroups.put(group.getGroupQbid(), group);
                txtDate.setVisibility(View.GONE);
                txtLive.setVisibility(View.VISIBLE);
                if (!currentUser.getId().equals(group.getCreatedBy())) {
                    {
                        llClick.setBackgroundColor(mContext.getResources().getColor(R.color.safety_sesh));
                        txtName.setText("SAFETY BROADCAST");
                        txtName.setTextColor(mContext.getResources().getColor(R.color.white));
                        txtSubName.setTextColor(mContext.getResources().getColor(R.color.white));
                        ImageViewCompat.setImageTintList(ivSafetySesh, ColorStateList.valueOf(mContext.getResources().getColor(R.color.safety_sesh)));
                    }
                }
            } else {
                Log.e(TAG, "onBind: safety group is not online");
                liveGroups.remove(group.getGroupQbid());
                txtDate.setVisibility(View.VISIBLE);
                txtLive.setVisibility(View.GONE);
            }
        }


    }

    public class CreateVideoBroadcastViewHolder extends RecyclerView.ViewHolder {

        public CreateVideoBroadcastViewHolder(final View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation aniFab = AnimationUtils.loadAnimation(mContext, R.anim.fab_click_animation);
                    itemView.startAnimation(aniFab);
                    // The create-video tile starts a creation flow with type "video".
                    fragment.createBroadcast("video");
                }
            });
        }
    }


    public class CreateBroadCastViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llSafety;

        public CreateBroadCastViewHolder(final View itemView) {
            super(itemView);
            llSafety = itemView.findViewById(R.id.ll_safety);

            llSafety.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.7F);
                    llSafety.startAnimation(alpha);
                    // The create-broadcast tile starts a creation flow with type "broadcast".
                    fragment.createBroadcast("broadcast");
                }
            });
        }

    }

}
