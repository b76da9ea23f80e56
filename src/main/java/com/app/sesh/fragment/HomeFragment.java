/*
 * Shows the user's groups on the home screen and sends taps on them to calls, group detail
 * screens, group creation, settings and notifications. Group updates arrive as FirebaseGroup
 * events on the event bus, or through the callback handed to FirebaseListeners. onGroupEvent
 * places each one into the static, shared mGroupList, which NewGroupAdapter renders: live
 * broadcast groups first, then other live groups, then the rest newest first. The loading dialog
 * shown in onCreate, when the group service is started, is dismissed by group events, the no-group
 * event, the stop_loader broadcast or a resume with a non-empty list. Camera, microphone, contact
 * and location permission checks gate the actions, and onRequestPermissionsResult either resumes
 * the action or opens the app settings page.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraChatDialog;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.adapters.NewGroupAdapter;
import com.app.sesh.adapters.WrapContentLinearLayoutManager;
import com.app.sesh.callbacks.HomeUpdateCallback;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.GroupChangeListenerService;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.NetworkConnectionChecker;
import com.app.sesh.utils.StaticValues;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends BaseFragment implements HomeUpdateCallback, NetworkConnectionChecker.OnConnectivityChangedListener {

    /**
     * Request code shared by the camera/microphone request in Permissions and the location request
     * in LocationPermissions; onRequestPermissionsResult tells them apart by whether
     * ACCESS_FINE_LOCATION is among the returned permissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 404;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT = 303;
    private static final String KEY_RECYCLER_STATE = "key_recycler_state";
    private static final String TAG = "HomeFragment";
    /**
     * Stays -1 until onNoGroupEvent sets it to 0; it is static, so every instance sees the same
     * value.
     */
    public static long groupCount = -1;
    /**
     * Set in initView and cleared in onDestroyView only while it still points at this instance, so
     * tearing down an older fragment does not wipe a newer one's reference.
     */
    public static HomeFragment homeFragment;
    /**
     * Static synchronized list handed directly to NewGroupAdapter, so it outlives any one fragment
     * and the adapter reads the same list that onGroupEvent reorders.
     */
    public static List<FirebaseGroup> mGroupList = Collections.synchronizedList(new LinkedList<FirebaseGroup>());
    public static boolean isFirstTime = true;
    long count;
    AgoraUser currentUser;
    SelectContactFragment selectContactFragment;
    Bundle mBundleRecyclerViewState;
    FloatingActionButton fab;
    RecyclerView recyclerGroup;
    FrameLayout flVideo;
    LinearLayout flBroadcasting;
    HashMap<DatabaseReference, ValueEventListener> hashMap;
    boolean isFromAdmin;
    String adminUserName = null;
    /**
     * Both are needed before joining a live group call; Permissions requests only the ones still
     * missing.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    String[] contactPermission = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    int lastFirstVisiblePosition = 0;
    /**
     * Checked only when isFromAdmin is set, before a broadcast group is created.
     */
    String[] location_permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Captured in onAttach and used by startConference to launch the call screen.
     */
    private Context context;
    private NewGroupAdapter newFBGroupsAdapter;
    private LocationRequest mLocationRequest;
    private NetworkConnectionChecker networkConnectionChecker;

    public HomeFragment() {
    }

    /**
     * Rebuilds the map so the new pair sits at position index in iteration order, which only holds
     * for a map that keeps insertion order, such as LinkedHashMap. Entries are copied into a fresh
     * LinkedHashMap with the pair inserted before the entry at index, then copied back. Example:
     * {a,b,c} with index 1 gives {a,key,b,c}; index 3, equal to size, never matches in the loop
     * and is appended afterwards, giving {a,b,c,key}.
     */
    public static void put(Map<String, FirebaseGroup> map, int index, String key, FirebaseGroup value) {
        // Valid range is 0 to size inclusive, where size means append at the end.
        if (index < 0 || index > map.size()) {
            throw new IndexOutOfBoundsException("index " + index + " must be equal or greater than " + "zero and less than size of the map");
        }

        LinkedHashMap<String, FirebaseGroup> result = new LinkedHashMap<>();
        int i = 0;
        if (index == 0) {
            result.put(key, value);
            result.putAll(map);
        } else {
            for (Map.Entry<String, FirebaseGroup> entry : map.entrySet()) {
                if (i == index) {
                    result.put(key, value);
                }
                result.put(entry.getKey(), entry.getValue());
                i++;
            }
        }

        if (index == map.size()) {
            result.put(key, value);
        }
        // The result is copied back into the caller's own map, so the caller's reference sees the
        // new order.
        map.clear();
        map.putAll(result);
        result.clear();
    }

    /**
     * Returns the key of the last entry in iteration order whose type is "broadcast", or the
     * marker "No" when none matches; every entry must have a non-null group type, or equals
     * throws.
     */
    public static String containsSafetyBroadcast(Map<String, FirebaseGroup> allGroups) {
        String result = "No";

        for (String key : allGroups.keySet()) {
            if (allGroups.get(key).getGroupType().equals("broadcast"))
                result = key;
        }
        return result;
    }

    /**
     * Returns "create_broadcast" when that key is present and "No" otherwise, so it is in effect a
     * key-membership test.
     */
    public static String contiansCreateBroadcast(Map<String, FirebaseGroup> allGroups) {
        String result = "No";
        for (String key : allGroups.keySet()) {
            if (key.equals("create_broadcast")) {
                result = key;
            }
        }
        return result;

    }

    /**
     * Linear scan that matches getGroupQbid against groupID case-insensitively and returns the
     * first hit; null means the list is empty or no group matched.
     */
    public static FirebaseGroup getGroup(String groupID) {
        Log.e("HomeFragmentMM", mGroupList == null ? "NullGrup" : mGroupList.isEmpty() ? "EmptyGroup" : "DDDDD");
        if (mGroupList != null && !mGroupList.isEmpty()) {
            for (FirebaseGroup group : mGroupList) {
                if (group.getGroupQbid().equalsIgnoreCase(groupID)) {
                    return group;
                }
            }
        }
        return null;
    }


    /*
     * Number of live groups at the start of mGroupList,
     * i.e. the index right after the last leading live group.
     */
    public static int getlastLiveGroupIndex() {

        if (mGroupList == null)
            return 0;
        // Example: online, online, offline, online gives 2, because the loop stops at the first
        // group that is not online and later live groups are not counted.
        int lastIndex = 0;
        for (int i = 0; i < mGroupList.size(); i++) {
            if (mGroupList.get(i).getIsOnline().equals("online")) {
                lastIndex++;
            } else {
                break;
            }
        }
        Log.e("HomeFragment", "getlastLiveBroadCastGroupIndex: " + lastIndex);
        return lastIndex;
    }

    /*
     * Number of live broadcast groups at the start of mGroupList,
     * i.e. the index right after the last leading live broadcast group.
     */
    public static int getlastLiveBroadCastGroupIndex() {
        // Example: live broadcast, live video, live broadcast gives 1, since the live video group
        // ends the run.
        int lastIndex = 0;
        for (int i = 0; i < mGroupList.size(); i++) {
            if (mGroupList.get(i).getIsOnline().equals("online") && mGroupList.get(i).getGroupType().equalsIgnoreCase("broadcast")) {
                lastIndex++;
            } else {
                break;
            }
        }

        Log.e("HomeFragment", "getlastLiveBroadCastGroupIndex: " + lastIndex);
        return lastIndex;
    }

    /**
     * Asks for updates every 10000 ms, accepts them as often as every 5000 ms, at high accuracy;
     * the request is only built and stored in mLocationRequest here.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns true when Google Play services is usable. Otherwise it shows the library's
     * resolution dialog (request code 1) if the user can fix the problem, or a toast if not, and
     * returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result, 1).show();
            } else {
                Toast.makeText(getContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate:  ");
        initWiFiManagerListener();
        hashMap = new HashMap<>();
        currentUser = CommonUtil.getCurrentUser(getContext());
        if (!isMyServiceRunning(GroupChangeListenerService.class)) {
            showProgressDialog("Loading .. .");
            getActivity().startService(new Intent(getActivity(), GroupChangeListenerService.class));
            Log.e(TAG, "onCreate: GroupChangeListenerService started ");
        }
        super.onCreate(savedInstanceState, R.layout.fragment_home);

    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();
        cancelProgressDialog();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(update);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stopLoader);

    }

    @Override
    public void onDestroyView() {
        if (homeFragment == this) {
            homeFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void initView(View rootView) {
        initToolBar();
        homeFragment = this;
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        recyclerGroup = (RecyclerView) rootView.findViewById(R.id.recycler_group);

        flVideo = (FrameLayout) rootView.findViewById(R.id.video);
        flBroadcasting = (LinearLayout) rootView.findViewById(R.id.make_safty_group);

        recyclerGroup.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        flVideo.setOnClickListener(this);
        flBroadcasting.setOnClickListener(this);
        recyclerGroup.setVisibility(View.VISIBLE);
        lastFirstVisiblePosition = ((LinearLayoutManager) recyclerGroup.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        newFBGroupsAdapter = new NewGroupAdapter(this, mGroupList, getContext());
        recyclerGroup.setAdapter(newFBGroupsAdapter);

        // Local receivers for the "update" and "stop_loader" actions. They are registered here
        // each time the view is built, after any earlier registration is dropped, and unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(update);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stopLoader);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(update,
                new IntentFilter("update"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopLoader,
                new IntentFilter("stop_loader"));

        // Gives updateHomeWhileAppInBackground to FirebaseListeners as the HomeUpdateCallback, so
        // groups reported there go through the same onGroupReceived path as bus events.
        new FirebaseListeners(this::updateHomeWhileAppInBackground);
        FirebaseListeners.setUpUserListener(getContext());
        recyclerGroup.setItemAnimator(null);

    }

    @Override
    protected void bindControls() {
        textMainTitle.setText("Sesh");
        imgBack.setImageResource(R.drawable.setting_icon);
        imgNotification.setVisibility(View.VISIBLE);
        if (!cd.isConnectingToInternet()) {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
            cancelProgressDialog();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When contact permissions are missing, contactPermissions starts the request and
                // returns false. onRequestPermissionsResult then calls gotoContactFragment(fab) if
                // the first result is granted.
                if (contactPermissions()) {
                    gotoContactFragment(view);
                }
            }
        });
    }

    @Subscribe
    public void onGroupReceived(FirebaseGroup firebaseGroup) {
        cancelProgressDialog();
        if (firebaseGroup != null) {
            Log.e(TAG, "onGroupReceived: homefragment " + firebaseGroup.getGroupName());
            Log.e(TAG, "onGroupReceived: " + firebaseGroup.toString());
            onGroupEvent(firebaseGroup);
        } else
            Log.e(TAG, "onGroupReceived:  null group");
    }

    @Subscribe
    public void onNoGroupEvent(String message) {
        Log.e(TAG, "onNoGroup: " + message);
        cancelProgressDialog();
        groupCount = 0;
        newFBGroupsAdapter.updateGroups(mGroupList);

    }

    @Subscribe
    public void removeOrphanGroup(String message) {
        Log.e(TAG, "removeOrphanGroup: " + message);
        cancelProgressDialog();
        newFBGroupsAdapter.updateGroups(mGroupList);
        try {
            FirebaseListeners.getUserPath(currentUser.getId()).child("groups").child(message).removeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Subscribe
    public void removeGroupEvent(String message) {
        Log.e(TAG, "removeGroupEvent: " + message);
        FirebaseGroup group = getGroup(message);
        if (group != null) {
            int index = mGroupList.indexOf(group);
            mGroupList.remove(index);
            if (newFBGroupsAdapter != null) {
                newFBGroupsAdapter.removeGroup(group, index);
            }
        }
        Log.e(TAG, "removeGroupEvent: " + message);
    }

    @Subscribe
    public void onGroupActivi(boolean yes) {
        Log.e(TAG, "onGroupActivi: " + yes);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.make_safty_group:
                FBEventLog.logevent(getActivity(), CustomEvent.createSafetyGroupClick, null);
                createBroadcast("broadcast");
                break;
            case R.id.imgback:
                AgoraChatDialog dialog = null;
                String groupSubType = null;
                FirebaseGroup group = null;
                boolean isSafetyGroup = false;
                // Look for a safety (broadcast) group created by the current user
                if (mGroupList != null && mGroupList.size() > 0) {
                    for (int k = 0; k < mGroupList.size(); k++) {
                        if (mGroupList.get(k).getGroupType().equalsIgnoreCase("broadcast")) {
                            if (currentUser.getId().equals(mGroupList.get(k).getCreatedBy())) {
                                if (mGroupList.get(k).getGroupType().equalsIgnoreCase("broadcast")) {
                                    if (currentUser.getId().equalsIgnoreCase(mGroupList.get(k).getCreatedBy())) {
                                        group = mGroupList.get(k);
                                        // The matched group is converted for the settings screen.
                                        // When the user owns no broadcast group, group, dialog and
                                        // groupSubType stay null and adminUserName keeps whatever
                                        // value the field last held.
                                        dialog = fbGroupToQBDialog(group);
                                        groupSubType = mGroupList.get(k).getGroupType();
                                        adminUserName = currentUser.getFullName();
                                        isSafetyGroup = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }


                if (isSafetyGroup) {
                    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                    ((HomeActivity) getActivity()).replaceFragmentForSafetySesh(new SettingsFragment(), group, dialog, groupSubType, adminUserName);
                } else {
                    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                    ((HomeActivity) getActivity()).replaceFragmentForSafetySesh(new SettingsFragment(), group, dialog, groupSubType, adminUserName);

                }

                break;

            case R.id.img_notification:
                FBEventLog.logevent(getActivity(), CustomEvent.notificationIconClick, null);
                // Opening the notifications screen clears the badge at once; onResume rebuilds the
                // count when the user returns.
                unreadNotificationCount = 0;
                updateNotification();
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                ((HomeActivity) getActivity()).replaceFragment(new NotificationFragment());
                break;

            case R.id.video:
                FBEventLog.logevent(getActivity(), CustomEvent.createGroupBannerClick, null);
                createBroadcast("video");
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        Constant.CurrentLiveGroup = "";
        Log.e(TAG, "onResume: ");
        networkConnectionChecker.registerListener(this);

        FirebaseListeners.isHomeFragVisible = true;
        Log.e(TAG, "onResume: updateGroups ");

        if (mGroupList.size() != 0) {
            cancelProgressDialog();
            newFBGroupsAdapter.updateGroups(mGroupList);
        }
        // The counter is reset before the child listener is attached because Firebase replays
        // onChildAdded for every existing notification on attach. The badge is therefore rebuilt
        // from scratch on each resume instead of adding to the old count.
        unreadNotificationCount = 0;
        FirebaseListeners.getNotificationData(CommonUtil.getCurrentUser(getContext()).getPhone()).addChildEventListener(notificationChild);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mGroupList.size() != 0) {
            cancelProgressDialog();
            newFBGroupsAdapter.updateGroups(mGroupList);
        }
    }

    /**
     * notificationCount is the toolbar badge; a count of zero or less hides it.
     */
    private void updateNotification() {
        if (unreadNotificationCount > 0) {
            notificationCount.setVisibility(View.VISIBLE);
            notificationCount.setText("" + unreadNotificationCount);
        } else {
            notificationCount.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a chat dialog whose occupant ids are the members' getQbid values as strings, whose id
     * is the group's getGroupQbid and whose name is the group name. The members are copied into a
     * new list before iterating. A null group yields an empty dialog, not null.
     */
    private AgoraChatDialog fbGroupToQBDialog(FirebaseGroup g) {
        if (g != null) {
            AgoraChatDialog qbDialog = new AgoraChatDialog();
            ArrayList<String> occupantList = new ArrayList<>();

            Iterator<MyDataModel> frdIterator = new ArrayList<MyDataModel>(g.getMembers().values()).iterator();
            while (frdIterator.hasNext()) {
                MyDataModel myDataModel = frdIterator.next();
                occupantList.add(String.valueOf(myDataModel.getQbid()));
            }
            qbDialog.setOccupantsIds(occupantList);
            qbDialog.setDialogId(g.getGroupQbid());
            qbDialog.setName(g.getGroupName());

            return qbDialog;
        }
        return new AgoraChatDialog();
    }


    @Override
    public void onStart() {
        Log.e("HomeFragment", "onStart");
        BusProvider.getInstance().register(this);
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "onPause: ");
        FirebaseListeners.isHomeFragVisible = false;
        mBundleRecyclerViewState = new Bundle();
        FirebaseListeners.getNotificationData(CommonUtil.getCurrentUser(getContext()).getPhone()).removeEventListener(notificationChild);
        Parcelable listState = recyclerGroup.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        networkConnectionChecker.unregisterListener(this);

    }

    /**
     * Stores the group in callToGroup first, so onRequestPermissionsResult can start the call once
     * camera and microphone are granted. A group whose isOnline is "online" is joined as a
     * listener (StaticValues.asListenerRole true) behind the progress dialog. Any other value
     * opens GroupDetailFragment with the group and the isSafetyGroup flag as arguments.
     */
    public void startDetailFragment(String groupID, String groupName, ArrayList<String> members, String
            createdBy, String groupType, String isOnline, FirebaseGroup firebaseGroup, String adminUserName, boolean isSafetyGroup) {
        this.callToGroup = firebaseGroup;
        if (isOnline.equals("online")) {
            Log.e("enableDisable", "startDetailFragment");

            StaticValues.asListenerRole = true;
            showProgressDialog("Firing up the engines");
            if (Permissions()){
                FBEventLog.logevent(getActivity(), CustomEvent.watchSeshFromMainScreen, null);

                startConference(callToGroup);
            }
            // Otherwise onRequestPermissionsResult starts the conference or opens the app
            // settings page.
        } else {

            FBEventLog.logevent(getActivity(), CustomEvent.openInactiveGroup, null);
            StaticValues.asListenerRole = false;
            Fragment fragment = new GroupDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromSafetySesh", isSafetyGroup);
            bundle.putSerializable("firebase_group", callToGroup);
            fragment.setArguments(bundle);
            ((HomeActivity) getActivity()).replaceFragment(fragment);
        }

    }

    /**
     * Makes the same split for safety groups. A live one opens SafetySeshCallActivityNew directly
     * with the group id and no permission check, and any other one opens
     * SafetySeshGroupDetailFragment. Putting the constant first in equals makes a null isOnline
     * count as not live.
     */
    public void startDetailFragmentForSafetySesh(FirebaseGroup firebaseGroup) {
        if ("online".equals(firebaseGroup.getIsOnline())) {
            FBEventLog.logevent(getActivity(), CustomEvent.watchSafetyFromMain, null);

            Log.e("enableDisable", "startDetailForSafetyFragment");
            StaticValues.asListenerRole = true;
            SafetySeshCallActivityNew.start(getActivity(), firebaseGroup.getGroupQbid());

        } else {
            FBEventLog.logevent(getActivity(), CustomEvent.openInactiveSafety, null);
            StaticValues.asListenerRole = false;
            Fragment fragment = new SafetySeshGroupDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("firebase_group", firebaseGroup);
            fragment.setArguments(bundle);
            ((HomeActivity) getActivity()).replaceFragment(fragment);
        }
    }

    /**
     * The group waiting for a call start, set in startDetailFragment and read when the permission
     * result arrives. While it is null, the camera branch of onRequestPermissionsResult does
     * nothing.
     */
    private FirebaseGroup callToGroup = null;
    private ArrayList<String> tokens = new ArrayList<>();

    /**
     * Launches the call screen for the group's id using the context captured in onAttach;
     * currentUser is reloaded first if it is null.
     */
    public void startConference(FirebaseGroup group) {
        Log.e(TAG, "startConference() group = " + group.toString());
        if (currentUser == null) currentUser = CommonUtil.getCurrentUser(context);
        CallActivityNew.start(context,group.getGroupQbid());

    }


    @Override
    public void onStop() {
        Log.e(TAG, "Onstop");
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }


    @SuppressLint("NewApi")
    public boolean LocationPermissions() {


        if (isFromAdmin) {
            int result;
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : location_permissions) {
                result = ContextCompat.checkSelfPermission(getActivity(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        } else {
            return true;
        }
        return true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("HomeFragment", "Permission callback called-------" + requestCode);
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                cancelProgressDialog();
                // Leaves early for the location request that shares this code, and when no call is
                // pending.
                if (callToGroup == null || Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    break;
                }
                // Starts true only when results came back, so an empty array, as from an
                // interrupted request, counts as not granted. Example: CAMERA granted and
                // RECORD_AUDIO denied with a rationale still allowed gives granted false and check
                // false. Nothing more happens, and the dialog is already dismissed.
                boolean granted = grantResults.length > 0;
                // Send the user to app settings if a permission was permanently denied
                boolean check = false;
                for (int j = 0; j < grantResults.length; j++) {
                    if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[j])) {
                            check = true;
                        }
                    }
                }
                if (granted) {
                    FBEventLog.logevent(getActivity(), CustomEvent.watchSeshFromMainScreen, null);
                    startConference(callToGroup);
                } else if (check) {
                    Toast.makeText(getContext(), "Allow Camera and Microphone Permission to continue in Sesh", Toast.LENGTH_LONG).show();
                    Intent appSet = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSet.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    startActivityForResult(appSet, REQUEST_ID_MULTIPLE_PERMISSIONS );
                }
                break;
            }
            case REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT: {
                // Only the first result decides success; it belongs to the first contact
                // permission that was still missing when the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoContactFragment(fab);
                } else {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        boolean check = false;
                        for (int j = 0; j < grantResults.length; j++) {

                            // If any denied contact permission returns false from
                            // shouldShowRequestPermissionRationale, the app settings page is
                            // opened.
                            if (grantResults[j] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[j])) {
                                check = true;
                            }
                        }
                        // The toast shows on every denial; the settings page opens only when some
                        // denial is permanent.
                        Toast.makeText(getContext(), "Allow Contact permission to continue", Toast.LENGTH_LONG).show();

                        if (check) {
                            Intent appSet = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSet.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                            startActivityForResult(appSet, REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT);
                        }

                    }
                }
                break;
            }
        }
    }

    /**
     * Opens SelectContactFragment with the type under "group_type". Only "broadcast", compared
     * case-insensitively, goes through LocationPermissions first, and when that returns false
     * nothing opens now.
     */
    public void createBroadcast(String groupType) {
        if (groupType.equalsIgnoreCase("broadcast")) {
            if (LocationPermissions()) {
                Bundle bundle = new Bundle();
                bundle.putString("group_type", groupType);
                selectContactFragment = new SelectContactFragment();
                selectContactFragment.setArguments(bundle);
                ((HomeActivity) getActivity()).replaceFragment(selectContactFragment);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("group_type", groupType);

            selectContactFragment = new SelectContactFragment();
            selectContactFragment.setArguments(bundle);
            ((HomeActivity) getActivity()).replaceFragment(selectContactFragment);
        }
    }

    private void onGroupEvent(FirebaseGroup firebaseGroup) {

        cancelProgressDialog();
        Log.e(TAG, "onGroupEvent: listsize " + mGroupList.size() + ", groupcount:" + groupCount);

        /*
         * Live broadcast groups go first, then live video groups,
         * then the remaining groups.
         */
        boolean isAdded = false;
        boolean isModified = false;


        // Membership and the later indexOf calls rely on FirebaseGroup.equals. Example: with [B1
        // live broadcast, V1 live video, X offline], a new live video V2 goes to index
        // getlastLiveBroadCastGroupIndex() = 1, giving [B1, V2, V1, X]. A new offline Y goes to
        // getlastLiveGroupIndex() = 3, and the sort below then orders X and Y newest first.
        if (!mGroupList.contains(firebaseGroup)) {
            if (!firebaseGroup.getIsOnline().equals("online")) {
                mGroupList.add(getlastLiveGroupIndex(), firebaseGroup);
            } else {
                if (firebaseGroup.getGroupType().equals("video")) {
                    mGroupList.add(getlastLiveBroadCastGroupIndex(), firebaseGroup);
                } else if (firebaseGroup.getGroupType().equals("broadcast")) {
                    // Live broadcast groups are inserted at 0, so the most recent one placed sits
                    // at the top of that section.
                    mGroupList.add(0, firebaseGroup);
                } else {
                    mGroupList.add(getlastLiveGroupIndex(), firebaseGroup);
                }
            }
            isAdded = true;
        } else {

            // A known group is taken out and reinserted by the same rules, so a group that went
            // live or stopped moves into the matching section.
            int index = mGroupList.indexOf(firebaseGroup);
            mGroupList.remove(index);

            if (firebaseGroup.getIsOnline().equals("online")) {
                if (firebaseGroup.getGroupType().equals("video")) {
                    mGroupList.add(getlastLiveBroadCastGroupIndex(), firebaseGroup);
                } else if (firebaseGroup.getGroupType().equals("broadcast")) {
                    mGroupList.add(0, firebaseGroup);
                } else {
                    mGroupList.add(getlastLiveGroupIndex(), firebaseGroup);
                }
            } else {
                mGroupList.add(getlastLiveGroupIndex(), firebaseGroup);
            }
            isModified = true;
        }


        // Sort the groups after the live ones, newest first
        int firstOfflineIndex = getlastLiveGroupIndex();
        // Skips the sort when every group is live. Sorting the subList reorders the shared list in
        // place, and every group in that range needs a non-null getTimeStamp.
        if (firstOfflineIndex < mGroupList.size()) {
            Collections.sort(mGroupList.subList(firstOfflineIndex, mGroupList.size()), new Comparator<FirebaseGroup>() {
                @Override
                public int compare(FirebaseGroup o1, FirebaseGroup o2) {
                    return o2.getTimeStamp().compareTo(o1.getTimeStamp());
                }
            });
        }


        if (isAdded) {

            Log.e(TAG, "Group:not isFirstTime group isAdded  ");
            // Placeholder rows from NewGroupAdapter are dropped once a real group arrives while
            // the matching HomeActivity flag is set. The adapter then hears of the insertion at
            // the group's final index, after sorting and placeholder removal, and the list scrolls
            // to the first offline row.
            if (mGroupList.contains(NewGroupAdapter.getDummyVideoGroup())&&HomeActivity.typeVideo) {
                mGroupList.remove(NewGroupAdapter.getDummyVideoGroup());
            }
            if (mGroupList.contains(NewGroupAdapter.getDummySafetySeshGroup())&&HomeActivity.typeBroadcast) {
                mGroupList.remove(NewGroupAdapter.getDummySafetySeshGroup());
            }
            newFBGroupsAdapter.addGroup(mGroupList.indexOf(firebaseGroup));
            recyclerGroup.smoothScrollToPosition(getlastLiveGroupIndex());
        }
        if (isModified) {
            // An update to a known group is passed to the adapter through moveToFirst, using the
            // group's new index after sorting.
            newFBGroupsAdapter.moveToFirst(mGroupList.indexOf(firebaseGroup));
        }

    }


    @Override
    public boolean Permissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Same pattern for the contact permissions under their own request code, which sends the
     * result to the contact branch of onRequestPermissionsResult.
     */
    public boolean contactPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : contactPermission) {
            result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT);
            return false;
        }

        return true;
    }


    private void loadAllGroups(Context context) {

        FirebaseListeners.getUserGroupRefPath(context).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Log.e("HomeFragmentgroups", String.valueOf(dataSnapshot.getValue()));

                    groupCount = dataSnapshot.getChildrenCount();
                    Log.e(TAG, "on single value event count: " + String.valueOf(groupCount));
                    if (groupCount == 0) {
                        FirebaseGroup dummyBroadCastButton = new FirebaseGroup();
                        dummyBroadCastButton.setGroupType("create_broadcast");
                    }
                    cancelProgressDialog();

                } else {
                    Log.e("groups", String.valueOf(dataSnapshot.getValue()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Database", databaseError.toString());
            }

        });
    }


    @Override
    public void updateHomeWhileAppInBackground(FirebaseGroup firebaseGroup) {
        Log.e(TAG, "updateHomeWhileAppInBackground");
        onGroupReceived(firebaseGroup);
    }

    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

            recyclerGroup.scrollToPosition(positionStart);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }
    };

    /**
     * Plays the FAB animation and logs the click, then opens contact selection for a "video"
     * group, which needs no location permission.
     */
    private void gotoContactFragment(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_click_animation));
        FBEventLog.logevent(getActivity(), CustomEvent.createGroupFABClick, null);
        createBroadcast("video");
    }

    private int unreadNotificationCount = 0;
    /**
     * Counts a notification as unread when its map has no "status" key, and redraws the badge
     * after each added child. The value is cast to HashMap, so each notification must be stored as
     * an object, not a single value.
     */
    ChildEventListener notificationChild = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            Log.e(TAG, "onChildAdded: " + dataSnapshot.toString());
            if (dataSnapshot.getValue() != null) {
                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                if (!map.containsKey("status")) {
                    unreadNotificationCount++;
                }
                updateNotification();
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            Log.e(TAG, "onChildChanged: " + dataSnapshot.toString());
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            Log.e(TAG, "onChildChanged: " + dataSnapshot.toString());
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    ValueEventListener notificationListner = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.e(TAG, "onDataChange: loadNotificationData = " + dataSnapshot.toString());
            if (dataSnapshot.getValue() != null) {
                HashMap<String, Object> mainMap = (HashMap<String, Object>) dataSnapshot.getValue();
                Set<HashMap.Entry<String, Object>> data = mainMap.entrySet();
                for (Map.Entry<String, Object> entry : data) {
                    HashMap<String, Object> map = (HashMap<String, Object>) entry.getValue();
                    if (map.get("status") == null) {
                        unreadNotificationCount++;
                    }
                }
                updateNotification();

            }

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.e("Database", databaseError.toString());
        }
    };


    @Override
    public void connectivityChanged(boolean availabe) {
        Log.e(TAG, "connectivityChanged: " + availabe);
        if (!availabe) Log.e(TAG, "connectivityChanged: not available");
    }

    private void initWiFiManagerListener() {
        // Built from the application in onCreate, before onResume registers this fragment as its
        // listener.
        networkConnectionChecker = new NetworkConnectionChecker(getActivity().getApplication());

    }

    /**
     * Handles the local "update" action by showing a warning when there is no connection.
     */
    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!cd.isConnectingToInternet()) {
                CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
            }
        }
    };

    /**
     * Handles "stop_loader" by dismissing the loading dialog, one of the ways the dialog shown in
     * onCreate ends.
     */
    private BroadcastReceiver stopLoader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelProgressDialog();
            Log.e("Loader", "stopped");
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
    }
}
