/*
 * Shows a group's members in a list and handles renaming, leaving and deleting the group, plus
 * promoting or removing members from a long-click menu. Each change is mirrored into Firebase
 * Realtime Database nodes, group history and member notifications. The group arrives as a
 * serialized argument and becomes the shared group field. setGroupMembers flattens it into
 * groupMembers, the list handed to GroupInfoAdapter, and mGroupListener replaces group on every
 * change of the group node to rebuild that list or navigate away. initView must run before
 * bindControls, because initVariables sets the adapter on the RecyclerView that only initView
 * looks up.
 */
package com.app.sesh.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.Interface.OnDialogConfirm;
import com.app.sesh.R;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.adapters.GroupInfoAdapter;
import com.app.sesh.pojo.DeleteGroupPojo;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.sync_contect.PrefixCode;
import com.app.sesh.utils.AlertDialogUtils;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields shared by the lifecycle methods, dialog callbacks and Firebase
 * callbacks, all of which run on the main thread.
 */
public class GroupInfo extends BaseFragment {
    String TAG = "GroupInfo";
    private RecyclerView recyclerGroupinfo;
    String strCode;
    AgoraUser currentUser;
    private GroupInfoAdapter groupInfoAdapter;
    /**
     * Rebuilt in place by setGroupMembers and trimmed by the removal callbacks. It holds
     * registered members first, then invited ones, in map iteration order.
     */
    List<MyDataModel> groupMembers = new ArrayList<>();
    TextView txtGroupname;
    /**
     * Starts as the fragment argument and is replaced by mGroupListener and onActivityResult, so
     * methods reading it later may see a newer snapshot than the one first shown.
     */
    FirebaseGroup group;
    FragmentManager manager;
    private ContactsDBHelper mydb;
    int size = 0;
    private ArrayList<String> tokens1 = new ArrayList<>();
    private boolean needNotification1 = true;
    private String userName1;
    /**
     * The current user's own entry from the members map, set by setGroupMembers. Its isAdmin flag
     * decides which admin controls are visible.
     */
    private MyDataModel currentMember;
    /**
     * Request code passed to AddParticipantFragment through setTargetFragment and matched in
     * onActivityResult.
     */
    private static final int UPDATED_GROUP = 2000;
    //UI
    ImageView imgEditImage;
    ImageView ivAddParticipant;
    LinearLayout llAddParticipant;
    LinearLayout llDeleteGroup;
    LinearLayout llLeaveGroup;
    /**
     * Points at the group's node under the group path. It is built once in initVariables and used
     * for every listener attach, detach and admin write.
     */
    private DatabaseReference mGroupReference;
    /**
     * True when the screen was opened from a live call. This blocks deletion and makes
     * goTohomeScreen close the live screen as well.
     */
    private Boolean isFromLiveCall = false;
    /**
     * Bundle key for the live-call flag written by getInstance and read in initVariables.
     */
    static String PARAM = "PARAM";
    /**
     * SharedPreferences key cleared by mMessageReceiver once a contact sync broadcast arrives.
     */
    private static final String LOADING_CONTACT_KEY = "LOADING_CONTACTS";

    /**
     * Packs the group under "firebase_group" and the live-call flag under PARAM. initVariables and
     * onActivityResult read them back under the same keys.
     */
    public static Fragment getInstance(FirebaseGroup firebaseGroup, Boolean param) {
        Bundle bundle = new Bundle();
        Fragment groupInfo = new GroupInfo();
        bundle.putSerializable("firebase_group", firebaseGroup);
        bundle.putBoolean(PARAM, param);
        groupInfo.setArguments(bundle);
        return groupInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class receives the layout id here. The view is then inflated and handed to
        // initView and bindControls by the base.
        super.onCreate(savedInstanceState, R.layout.activity_group_info);
        Log.e(TAG, "onCreate: ");
        try {
            // Any exception from getActivity() is logged, and manager stays null. goTohomeScreen
            // then cannot pop the back stack when running inside HomeActivity.
            manager = getActivity().getSupportFragmentManager();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
        }
    }

    private void initVariables() {
        TelephonyManager tm1 = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The dialling prefix is looked up only when a SIM is present, so strCode stays null on
        // devices without one.
        if (tm1.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            String countryCode = tm1.getSimCountryIso().toUpperCase();
            strCode = PrefixCode.getInstance().prefixFor(countryCode);
        }

        // A fresh list is created before the adapter is built, so the adapter and setGroupMembers
        // start from the same instance.
        groupMembers = new ArrayList<>();
        mydb = new ContactsDBHelper(getActivity());
        currentUser = CommonUtil.getCurrentUser(getContext());
        group = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        // With no group argument the screen backs out immediately. Everything after this return,
        // including mGroupReference, stays unset.
        if (group == null) {
            getActivity().onBackPressed();
            return;
        }
        isFromLiveCall = getArguments().getBoolean(PARAM, false);
        // Built from the argument group's id before any listener runs. Later replacements of group
        // do not change which node is watched.
        mGroupReference = FirebaseListeners.getGroupPath().child(group.getGroupQbid());
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        groupInfoAdapter = new GroupInfoAdapter(getContext(), groupMembers, itemLongClickListener, currentUser, false, false);
        recyclerGroupinfo.setAdapter(groupInfoAdapter);
        // The dialog stays up until setGroupMembers finishes in onResume, or until an exception
        // there cancels it.
        showProgressDialog("Loading...");
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration errors, for example a second register call, are swallowed so onStart
            // can run more than once safely.
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            // do nothing.
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        try {
            // The group listener is detached while the screen is stopped. onResume reattaches it.
            removeGroupEventListener();
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "onStop: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // The contact sync service is started only if it is not already running and contact
        // permission is held. Its completion reaches mMessageReceiver as a local broadcast.
        if (!isMyServiceRunning(ContactService.class)) {
            if (super.contactPermission()) {
                getActivity().startService(new Intent(getActivity(), ContactService.class));
            }
        }
        try {
            // Fills the list from the group object already in memory, before the listener delivers
            // a fresh snapshot.
            setGroupMembers();
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
            cancelProgressDialog();
        }
        try {
            // Detaching first keeps a single copy of mGroupListener on the reference, since each
            // addValueEventListener call adds another registration.
            removeGroupEventListener();
            setListenerForThisGroup(group.getGroupQbid());
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }
    }

    public void removeGroupEvent(String groupQbid) {
        Log.e(TAG, "removeGroupEvent: " + groupQbid);
        // Only a key matching the shown group triggers navigation. Events for other group ids are
        // ignored.
        if (groupQbid.equals(group.getGroupQbid())) {
            goTohomeScreen();
        }
    }

    /**
     * Leaves the screen in a way that fits the hosting activity. In HomeActivity it pops back to
     * the HomeFragment entry, and flag 0 keeps HomeFragment itself on the stack. If no such entry
     * exists, it replaces the content with a new HomeFragment. A GroupInforActivity opened from a
     * live call closes both screens. Any other host just finishes.
     */
    final void goTohomeScreen() {
        Log.e(TAG, "goTohomeScreen: ");
        if (getActivity() instanceof HomeActivity) {
            if (!manager.popBackStackImmediate(HomeFragment.class.getName(), 0)) {
                Log.e(TAG, "goTohomeScreen fragment in not backstack");
                ((HomeActivity) getActivity()).replaceFragment(new HomeFragment());
            } else {
                Log.e(TAG, "goTohomeScreen  fragment in backstack");
            }
        } else if (getActivity() instanceof GroupInforActivity && isFromLiveCall) {
            // close live screen also
            ((GroupInforActivity) getActivity()).closeEveryThingOnLeaveGroup();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Converts the clicked row into an AgoraUser and routes it by role. The phone falls back to
     * the number field when phone is null or empty. The id comparison is done on strings, so the
     * row's int qbid is turned into text first.
     */
    GroupInfoAdapter.OnItemLongClickListener itemLongClickListener = (data1, pos) -> {
        Log.e(TAG, "onItemLongClick: " + data1.toString());
        AgoraUser data = new AgoraUser();
        data.setFullName(data1.getAppname());
        data.setCustomData(data1.getToken());
        if (data1.getPhone() != null && !data1.getPhone().isEmpty()) {
            data.setPhone(data1.getPhone());
        } else {
            data.setPhone(data1.getNumber());
        }
        data.setId(String.valueOf(data1.getQbid()));
        ArrayList<AgoraUser> clickedUser = new ArrayList<>();
        clickedUser.add(data);
        if (data.getId().equals(currentUser.getId())) {
        } // do nothing if the current user was long-clicked
        else if (!data1.getIsAdmin() && data1.getIsRegistered() == 1) {  // registered member who is not an admin yet
            showOptionsDialog(data1);
        } else {
            // Reached for admins and for members whose registered flag is not 1, including invited
            // contacts.
            showAdminOptionsDialog(data1);
        }
    };

    /**
     * Offers two items from R.array.array_user_options: index 0 promotes the member, index 1
     * removes them.
     */
    private void showOptionsDialog(MyDataModel data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.array_user_options, (dialogInterface, item) -> {
            switch (item) {
                case 0:
                    if (data.getIsRegistered() == 1) {
                        // Writes isAdmin=true under the member's key in the group's members node.
                        // The adapter is updated at once without waiting for the write to finish.
                        mGroupReference.child("members").child(String.valueOf(data.getQbid())).child("isAdmin").setValue(true);
                        groupInfoAdapter.changeAdminStatus(String.valueOf(data.getQbid()));
                    }
                    break;
                case 1:
                    removeSelectedUser(data);
                    break;
            }
        });
        builder.create().show();
    }

    /**
     * Every item in this menu leads to removal, whatever index is tapped.
     */
    private void showAdminOptionsDialog(MyDataModel data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.array_safety_sesh_user_options, (dialogInterface, item) -> {
            removeSelectedUser(data);
        });
        builder.create().show();
    }


    /**
     * Picks the removal path by registration. Registered members are keyed by qbid under "members"
     * and are notified. Invited contacts are keyed by number under "invitedmembers" and are not
     * notified.
     */
    private void removeSelectedUser(MyDataModel data) {
        showProgressDialog("Removing from group....");
        if (data.getIsRegistered() == 1) {
            List<String> msgReciepents = new ArrayList<>();
            msgReciepents.add(String.valueOf(data.getQbid()));
            CommonUtil.sendCustomNotfication(currentUser.getName() + " removed you from " + group.getGroupName(), "Sesh", msgReciepents);
            // Type "3" marks a removal record under notifications/<number>. It is skipped when the
            // member has no number, since that string is the node key.
            if (data.getNumber() != null && !data.getNumber().isEmpty()) {
                updateNotificationData(data.getNumber(), currentUser.getPhone(), group.getGroupName(), " removed you from the group ", "3");
            }
            removeUsersFromFBGroup(group, data, currentUser);
        } else {
            removeUnregisteredUsersFromFBGroup(group, data, currentUser);
        }
    }

    /**
     * Removes the member in two steps, the group's members entry first and then the member's own
     * groups entry. Local state, badges, timestamps and history are touched only after both steps
     * succeed. A failure at either step shows a toast and cancels the dialog, leaving any earlier
     * step done.
     */
    private void removeUsersFromFBGroup(FirebaseGroup group, MyDataModel data, AgoraUser currentUser) {
        FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("members").child(String.valueOf(data.getQbid())).removeValue((databaseError, databaseReference) -> {
            Log.e(TAG, "removeUsersFromFBGroup: databaseError:" + databaseError + " , databaseReference:" + databaseReference);
            if (databaseError == null) {
                FirebaseListeners.getUserPath(String.valueOf(data.getQbid())).child("groups").child(group.getGroupQbid()).removeValue((databaseError1, databaseReference11) -> {
                    Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError1 + " , databaseReference:" + databaseReference11);
                    if (databaseError1 == null) {
                        FBEventLog.logevent(getContext(), CustomEvent.removeFromGroup, null);
                        // lastModified is written as a side effect and is not awaited.
                        FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("lastModified").setValue(CommonUtil.getCurrentTime());
                        // Only the first row with a matching qbid is removed. Comparing
                        // String.valueOf of both values also matches when the ids are equal ints.
                        for (int i = 0; i < groupMembers.size(); i++) {
                            if (String.valueOf(groupMembers.get(i).getQbid()).equals(String.valueOf(data.getQbid()))) {
                                groupMembers.remove(i);
                                groupInfoAdapter.updateAdapter(groupMembers);
                                break;
                            }
                        }
                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        // The current user's own entry for this group gets a seconds timestamp.
                        // For example, 12,345 ms divided by 1000L gives 12.
                        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups").child(group.getGroupQbid()).child("date").setValue(calendar.getTimeInMillis() / 1000L);
                        ArrayList<String> removeemail = new ArrayList<>();
                        removeemail.add(data.getNumber());
                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                        // The history entry takes a list of removed numbers, which here always
                        // holds this single member's number.
                        GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", group.getGroupQbid(), removeemail, currentUser.getPhone());
                        cancelProgressDialog();
                    } else {
                        utils.showToast(getContext(), "error while removing group form user node");
                        Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError1 + " , databaseReference:" + databaseReference11);
                        cancelProgressDialog();
                    }
                });
            } else {
                utils.showToast(getContext(), "error while removing user from group");
                cancelProgressDialog();
            }
        });
    }

    /**
     * Mirrors the registered path with number-keyed nodes: first the group's
     * invitedmembers/<number> entry, then the invited path's <number>/groups/<groupId> entry.
     */
    private void removeUnregisteredUsersFromFBGroup(FirebaseGroup group, MyDataModel data, AgoraUser currentUser) {
        FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("invitedmembers").child(String.valueOf(data.getNumber())).removeValue((databaseError, databaseReference) -> {
            Log.e(TAG, "removeUsersFromFBGroup: databaseError:" + databaseError + " , databaseReference:" + databaseReference);
            if (databaseError == null) {
                FirebaseListeners.getInvitedPath().child(String.valueOf(data.getNumber())).child("groups").child(group.getGroupQbid()).removeValue((databaseError1, databaseReference11) -> {
                    Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError1 + " , databaseReference:" + databaseReference11);
                    if (databaseError1 == null) {
                        FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("lastModified").setValue(CommonUtil.getCurrentTime());
                        // Rows are matched by number text, so a null number on both sides compares
                        // equal as "null".
                        for (int i = 0; i < groupMembers.size(); i++) {
                            MyDataModel myDataModel = groupMembers.get(i);
                            myDataModel.toString();
                            if (String.valueOf(myDataModel.getNumber()).equals(String.valueOf(data.getNumber()))) {
                                groupMembers.remove(i);
                                groupInfoAdapter.updateAdapter(groupMembers);
                                break;
                            }
                        }
                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups").child(group.getGroupQbid()).child("date").setValue(calendar.getTimeInMillis() / 1000L);
                        ArrayList<String> removeemail = new ArrayList<>();
                        removeemail.add(data.getNumber());
                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                        GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", group.getGroupQbid(), removeemail, currentUser.getPhone());
                        cancelProgressDialog();
                    } else {
                        Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError1 + " , databaseReference:" + databaseReference11);
                        cancelProgressDialog();
                    }
                });
            } else {
                cancelProgressDialog();
            }
        });
    }


    /**
     * Looks up the views, sets up the toolbar icons and title, and registers mMessageReceiver for
     * "contacts_synchronization". onDestroyView pairs this registration with an unregister.
     */
    @Override
    protected void initView(View view) {
        initToolBar();
        recyclerGroupinfo = (RecyclerView) view.findViewById(R.id.recyclerGroupinfo);
        recyclerGroupinfo.setLayoutManager(new LinearLayoutManager(getActivity()));
        txtGroupname = view.findViewById(R.id.txtGroupname);
        imgEditImage = view.findViewById(R.id.imgEditImage);
        ivAddParticipant = view.findViewById(R.id.img_notification);
        llDeleteGroup = view.findViewById(R.id.ll_delete_group);
        llLeaveGroup = view.findViewById(R.id.ll_leave_group);
        ivAddParticipant.setImageResource(R.drawable.ic_addparticipant);
        imgBack.setImageResource(R.drawable.back_icon);
        textMainTitle.setText("Group info");
        llAddParticipant = view.findViewById(R.id.ll_add_participant);
        imgEditImage.setVisibility(View.VISIBLE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("contacts_synchronization"));
    }

    /**
     * Unregisters the receiver before the base tears down the view, matching the registration in
     * initView.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Loads the group and adapter via initVariables, then wires this fragment as click handler.
     * onClick dispatches on the view id.
     */
    @Override
    protected void bindControls() {
        initVariables();
        txtGroupname.setText(group.getGroupName());

        ivAddParticipant.setOnClickListener(this);
        llAddParticipant.setOnClickListener(this);
        imgEditImage.setOnClickListener(this);
        llLeaveGroup.setOnClickListener(this);
        llDeleteGroup.setOnClickListener(this);
    }

    /**
     * Back views fall through to the activity's back handling. The add icon and add row share one
     * action.
     */
    @Override
    public void onClick(View view) {
        Log.e(TAG, "onClick: " + view.getId());
        switch (view.getId()) {
            case R.id.imgback:
            case R.id.layback:
                Log.e(TAG, "onClick: backpress");
                getActivity().onBackPressed();
                break;
            case R.id.imgEditImage:
                showDialog(txtGroupname.getText().toString());
                break;
            case R.id.img_notification:
            case R.id.ll_add_participant:
                openAddNewParticipant();
                break;
            case R.id.ll_leave_group:
                confirmDialogLeave("", "Are you sure you want to leave this group?", "Yes", "No");
                break;
            case R.id.ll_delete_group:
                // A group whose online status reads "online" (any case), or any group opened from
                // a live call, is refused with a toast before confirmation is offered.
                if (group.getIsOnline().equalsIgnoreCase("online") || isFromLiveCall) {
                    Toast.makeText(getContext(), "Live group cannot be deleted", Toast.LENGTH_LONG).show();
                } else {
                    confirmDeleteDialog("", "Are you sure you want to delete this group?", "Yes", "No");
                }
                break;
        }
    }

    /**
     * AddParticipantFragment gets this fragment as its target with UPDATED_GROUP, so its result
     * comes back through onActivityResult. Hosts other than the two known activities get no
     * navigation.
     */
    private void openAddNewParticipant() {
        Fragment addParticipantFragment = AddParticipantFragment.getInstance(group);
        addParticipantFragment.setTargetFragment(this, UPDATED_GROUP);
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).replaceFragment(addParticipantFragment);
        } else if (getActivity() instanceof GroupInforActivity) {
            ((GroupInforActivity) getActivity()).replaceFragment(addParticipantFragment);
        }
    }

    /**
     * Builds a non-cancelable rename dialog. The views are looked up only after show(), because
     * the custom layout is inflated when the dialog is shown.
     */
    private void showDialog(String currentGroupName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(R.layout.dialog_edit_group_name);
        alert.setCancelable(false);
        final AlertDialog alert1 = alert.create();
        alert1.show();
        final EditText etGroupName = (EditText) alert1.findViewById(R.id.et_group_name);
        Button btnCancle = (Button) alert1.findViewById(R.id.btnCancle);
        Button btnSave = (Button) alert1.findViewById(R.id.btnSave);
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert1.cancel();
            }
        });
        etGroupName.setText(currentGroupName);
        // Puts the cursor at the end of the current name. For "Team" the selection index is 4.
        etGroupName.setSelection(currentGroupName.length());
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input keeps the dialog open with a toast. Otherwise the rename starts and
                // the dialog closes without waiting for the write.
                if (TextUtils.isEmpty(etGroupName.getText().toString())) {
                    CommonUtil.showShortToast(getActivity(), "Please enter group name.");
                } else {
                    changeGroupName(etGroupName.getText().toString(), group.getGroupName());
                    alert1.dismiss();
                }
            }
        });
    }

    /**
     * Sets the new name on the in-memory group before writing, so updateGroupNameOnFB can roll it
     * back to oldName on failure. The push notification to the other members is sent right away,
     * before the write completes.
     */
    private void changeGroupName(String updatedGroupName, String oldName) {
        group.setGroupName(updatedGroupName);
        showProgressDialog("Updating name");
        updateGroupNameOnFB(group.getGroupQbid(), group.getGroupName(), oldName);
        List<String> userIds = new ArrayList<>();
        for (MyDataModel myDataModel : groupMembers) {
            // Parses the current user's id as an int to skip their own row. A non-numeric id would
            // throw NumberFormatException here.
            if (myDataModel.getQbid() != Integer.parseInt(currentUser.getId())) {
                userIds.add(String.valueOf(myDataModel.getQbid()));
            }
        }
        Log.e(TAG, "changeGroupName: " + userIds.toString());
        CommonUtil.sendCustomNotfication(currentUser.getName() + " changed " + oldName + "'s" + " to " + updatedGroupName, "Sesh", userIds);
    }

    /**
     * this method will update the new group name on firebase DB and in every member's group entry,
     * then records the rename in the group history.
     *
     * @param groupQbid
     * @param updatedGroupName
     * @param oldName
     */
    private void updateGroupNameOnFB(String groupQbid, final String updatedGroupName, String oldName) {
        // The group's groupName field is the write that decides success. The per-member entries
        // and history are written only after it is confirmed.
        FirebaseListeners.getGroupPath().child(groupQbid).child("groupName").setValue(updatedGroupName, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.e(TAG, "Update name,databaseError: " + databaseError);
                    // Rolls back the name set in changeGroupName. txtGroupname was never changed,
                    // so it still shows the old name.
                    group.setGroupName(oldName);
                    utils.showToast(getContext(), "Error while updating group name");
                    cancelProgressDialog();
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                Map<String, Object> existingDetails = new HashMap<String, Object>();
                existingDetails.put("groupname", updatedGroupName);
                // Each member's groups entry gets the new name and a seconds timestamp in one
                // updateChildren, leaving their other fields untouched.
                existingDetails.put("date", calendar.getTimeInMillis() / 1000L);
                // Invited rows are in groupMembers too, so their qbid is also used as a user path
                // key here.
                for (MyDataModel myDataModel : groupMembers) {
                    FirebaseListeners.getUserPath(String.valueOf(myDataModel.getQbid())).child("groups").child(groupQbid).updateChildren(existingDetails);
                }
                // Keeps the groupName reference synced in the local cache.
                databaseReference.keepSynced(true);
                txtGroupname.setText(updatedGroupName);

                FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                // The history text wraps both names in the R.string.double_quotes resource and
                // credits the current user's phone.
                GroupHistoryUtils.updateHistoryOnGroupRenamed(group.getGroupQbid(), "changed group name from " + getString(R.string.double_quotes) +
                        oldName + getString(R.string.double_quotes) + " to " + getString(R.string.double_quotes) +
                        updatedGroupName + getString(R.string.double_quotes), currentUser.getPhone());
                Log.e(TAG, "Update name,databaseError: " + databaseError + "Success: " + databaseReference);
                cancelProgressDialog();
            }
        });
    }

    /**
     * a method to leave current group
     */
    private void leaveCurrentGroup() {
        // The listener is detached before the membership removal. Otherwise the group snapshot
        // would lack the current user and mGroupListener would navigate away through its removed
        // branch while the leave is still running.
        removeGroupEventListener();
        showProgressDialog("Leaving group");
        leaveFromGroupOnFB();
    }

    /**
     * this method will call up on tapping the yes button on leave group dialog
     */

    private void leaveFromGroupOnFB() {
        // Reloads the user when the field is null, since this can run from a dialog callback after
        // state was lost.
        if (currentUser == null) {
            currentUser = CommonUtil.getCurrentUser(getContext());
        }
        // Removes the user's own groups entry first, then the group's members entry. Success of
        // both is needed before history, notifications and navigation.
        FirebaseListeners.getUserPath(currentUser.getId()).child("groups").child(group.getGroupQbid()).removeValue((databaseError, databaseReference) -> {
            Log.e(TAG, "leaveFromGroupOnFB,databaseError:" + databaseError + " databaseReference:" + databaseReference);
            if (databaseError == null) {
                FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("members").child(currentUser.getId()).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        Log.e(TAG, "leaveFromGroupOnFB,inner databaseError:" + databaseError + " databaseReference:" + databaseReference);
                        if (databaseError == null) {
                            // lastModified and the badges are updated without waiting for them.
                            FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("lastModified").setValue(CommonUtil.getCurrentTime());
                            FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, group.getGroupQbid(), getContext());
                            ArrayList<String> removeemail = new ArrayList<>();
                            removeemail.add(currentUser.getPhone());
                            GroupHistoryUtils.updateHistoryOnLeftFromGroup("left the group", group.getGroupQbid(), removeemail, currentUser.getPhone());
                            cancelProgressDialog();
                            List<String> userIds = new ArrayList<>();
                            // Every other member listed in groupMembers, invited rows included, is
                            // sent the leave notification by qbid.
                            for (MyDataModel myDataModel : groupMembers) {
                                if (myDataModel.getQbid() != Integer.parseInt(currentUser.getId())) {
                                    userIds.add(String.valueOf(myDataModel.getQbid()));
                                }
                            }
                            FBEventLog.logevent(getContext(), CustomEvent.leaveGroup, null);
                            CommonUtil.sendCustomNotfication(currentUser.getName() + " left the group " + group.getGroupName(), "Sesh", userIds);
                            // Navigation happens only after both removals succeed.
                            goTohomeScreen();
                        } else {
                            // Failure restores the listener detached in leaveCurrentGroup, so the
                            // screen keeps following the group.
                            setListenerForThisGroup(group.getGroupQbid());
                            utils.showToast(getContext(), "Error while leaving group");
                            cancelProgressDialog();
                        }
                    }
                });
            } else {
                setListenerForThisGroup(group.getGroupQbid());
                utils.showToast(getContext(), "Error while leaving group");
                cancelProgressDialog();
            }
        });
    }


    /**
     * show confirm dialog before leave group
     */
    private void confirmDialogLeave(String dialogTitle, String dialogMessage, String positive, String Negative) {
        // The confirmation callback fires with isConfirmed false on decline, so every step below
        // is guarded by that flag.
        AlertDialogUtils.alertConfirm(getActivity(), dialogTitle, dialogMessage, positive, Negative, new OnDialogConfirm() {
            @Override
            public void onConfirmed(boolean isConfirmed) {
                if (currentUser == null) {
                    currentUser = CommonUtil.getCurrentUser(getContext());
                }
                // Before leaving, an admin is promoted so the group is not left without one.
                if (isConfirmed && groupMembers != null) {
                    //need to assign new admin
                    int noOfAdmins = 0;
                    for (int i = 0; i < groupMembers.size(); i++) { // counting admins other than the current user
                        if (groupMembers.get(i).getIsAdmin() && (groupMembers.get(i).getQbid() != Integer.parseInt(currentUser.getId()))) {
                            noOfAdmins = noOfAdmins + 1;
                        }
                    }
                    if (noOfAdmins == 0) { // assign new admin if no other member is admin
                        String newAdmin = "";
                        // The first row that is not an admin and has registered flag 1 is chosen,
                        // in groupMembers order.
                        for (int i = 0; i < groupMembers.size(); i++) {
                            if (!groupMembers.get(i).getIsAdmin() && groupMembers.get(i).getIsRegistered() == 1) {
                                newAdmin = String.valueOf(groupMembers.get(i).getQbid());
                                break;
                            }
                        }
                        // When no row qualifies, newAdmin stays empty and no admin is written, but
                        // the leave still goes ahead.
                        if (!newAdmin.equals("")) {
                            mGroupReference.child("members").child(newAdmin).child("isAdmin").setValue(true);
                        }
                    }
                    // The admin write is not awaited before leaving starts.
                    leaveCurrentGroup();
                }
            }
        });
    }

    /**
     * show confirm dialog before delete group
     */
    private void confirmDeleteDialog(String dialogTitle, String dialogMessage, String positive, String Negative) {
        // Deletion runs only when the user confirms. A decline does nothing.
        AlertDialogUtils.alertConfirm(getActivity(), dialogTitle, dialogMessage, positive, Negative, new OnDialogConfirm() {
            @Override
            public void onConfirmed(boolean isConfirmed) {
                if (isConfirmed) {
                    delteDialog();
                }
            }
        });
    }

    /**
     * Detaches the listener so the node's removal by the server does not trigger removeGroupEvent
     * before this flow navigates itself.
     */
    private void delteDialog() {
        removeGroupEventListener();
        showProgressDialog("Deleting group");
        deleteGroupFromFirebase();
    }


    /**
     * Deletion is done server-side through a Retrofit cloud function call carrying the group id
     * and requester id. Member notifications and navigation follow only a successful HTTP
     * response.
     */
    private void deleteGroupFromFirebase() {
        DeleteGroupPojo deleteGroupPojo = new DeleteGroupPojo();
        deleteGroupPojo.setGroupId(group.getGroupQbid());
        deleteGroupPojo.setRequesterId(String.valueOf(currentUser.getId()));
        // Set before the call so updateNotificationData leaves the "Deleting group" dialog
        // showing. The flag is never reset in this class.
        isDeletePres = true;
        Log.e(TAG, "deleteGroupFromFirebase: " + deleteGroupPojo.toString());
        CloudFunctionHelper.getRetrofitInstance().deleteGroup(deleteGroupPojo).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // A non-2xx response is treated like a network failure: the listener is
                // reattached, the dialog cancelled and a toast shown.
                if (!response.isSuccessful()) {
                    setListenerForThisGroup(group.getGroupQbid());
                    Log.e(TAG, "deleteGroupFromFirebase onResponse: " + response.toString());
                    cancelProgressDialog();
                    CommonUtil.showShortToast(getContext(), "Error while deleting group.");
                    return;
                }
                FBEventLog.logevent(getContext(), CustomEvent.deleteGroup, null);
                Log.e(TAG, "deleteGroupFromFirebase onResponse: " + response.toString());
                // Recipients come from the group's members map, so invited contacts get neither
                // the type "2" record nor the push notification.
                Map<String, MyDataModel> members = group.getMembers();
                List<String> userIds = new ArrayList<>();
                // The requester's own key is skipped by comparing against the string form of their
                // id.
                for (String key : members.keySet()) {
                    if (!key.equals(String.valueOf(currentUser.getId()))) {
                        updateNotificationData(members.get(key).getNumber(), currentUser.getPhone(), group.getGroupName(), " deleted the group ", "2");
                        userIds.add(key);
                    }
                }
                CommonUtil.sendCustomNotfication(currentUser.getName() + " delete the group " + group.getGroupName(), "Sesh", userIds);
                // Waits 1300 ms before the success toast and navigation. The delayed task checks
                // getContext, because the fragment may be detached by then.
                new Handler().postDelayed(() -> {
                    if (getContext() != null) {
                        CommonUtil.showShortToast(getContext(), "Group deleted Successfully");
                    }
                    cancelProgressDialog();
                    goTohomeScreen();
                }, 1300);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                setListenerForThisGroup(group.getGroupQbid());
                Log.e(TAG, "deleteGroupFromFirebase onResponse: " + t.toString());
                cancelProgressDialog();
                CommonUtil.showShortToast(getContext(), "Error while deleting group.");
            }
        });
    }

    /**
     * Returns epoch milliseconds. Setting the time zone does not change getTimeInMillis, so the
     * value matches System.currentTimeMillis at that instant.
     */
    public static long getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return calendar.getTimeInMillis();
    }

    /**
     * Notification records for a user live under notifications/<mobileNumber>. keepSynced is
     * turned on for that node each time the path is built.
     */
    public DatabaseReference getFeedBackPath(String mobileNumber) {
        String path = "notifications/" + mobileNumber;
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(path);
        databaseReference.keepSynced(true);
        return databaseReference;
    }

    /**
     * Appends one record with doneBy, optional groupName, message, a millisecond timestamp and
     * type under a push key in the recipient's notification node. In this class type "2" marks
     * group deletion and "3" marks removal.
     */
    public void updateNotificationData(String key, String updatedBy, String groupName, String message, String sType) {
        Map<String, Object> existingRequest = new HashMap<String, Object>();
        existingRequest.put("doneBy", updatedBy);
        if (groupName != null) {
            existingRequest.put("groupName", groupName);
        }
        existingRequest.put("message", message);
        existingRequest.put("timestamp", getTimeStamp());
        existingRequest.put("type", sType);
        // Outside the delete flow, an open progress dialog is cancelled as soon as the record is
        // built, before its write completes.
        if (progressDialog.isShowing() && !isDeletePres) {
            cancelProgressDialog();
        }
        // push() creates a new key on each call, so repeated calls add records rather than
        // overwrite one.
        getFeedBackPath(key).push().setValue(existingRequest, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });

    }

    /**
     * Handles the contact sync broadcast registered in initView.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loading flag is cleared for any sync result, success or not.
            sharedPref.edit().putBoolean(LOADING_CONTACT_KEY, false).apply();
            String contactSyncStatus = intent.getStringExtra("message");
            Log.e(TAG, "onReceive: " + contactSyncStatus);
            // Only a "success" message (any case) reloads the list, so names pick up freshly
            // synced contacts.
            if (contactSyncStatus.equalsIgnoreCase("success")) {
                try {
                    setGroupMembers();
                } catch (Exception e) {
                    Log.e(TAG, "onReceive: ", e);
                }
            }
        }
    };

    /**
     * Rebuilds groupMembers from the in-memory group, resolves display names and sets the admin
     * controls. It assumes currentUser, mydb and the adapter are already set by initVariables.
     */
    private void setGroupMembers() {
        Log.e(TAG, "setGroupMembers: ");
        // Cleared before the null check, so a missing group leaves an empty list.
        groupMembers.clear();
        if (group == null) {
            return;
        }
        Log.e(TAG, "setGroupMembers: " + group.getMembers().toString());
        for (String memberQBId : group.getMembers().keySet()) {
            MyDataModel firebaseUser = group.getMembers().get(memberQBId);
            Log.e(TAG, "setGroupMembers: " + firebaseUser.toString());
            // Invalid members are deleted from the group's node and from their own groups entry,
            // without waiting, and are left out of the list.
            if (!CommonUtil.isGroupMemberValid(firebaseUser)) {
                // removing this user from user group.
                Log.e(TAG, "setGroupMembers: member is not valid");
                FirebaseListeners.getGroupPath(group.getGroupQbid()).child(memberQBId).removeValue();
                FirebaseListeners.getUserPath(memberQBId).child("groups").child(group.getGroupQbid()).removeValue();
                continue;
            } else {
                Log.e(TAG, "setGroupMembers: member  = " + firebaseUser.toString());
            }
            // The current user's own entry is kept with its stored name and remembered as
            // currentMember.
            if (String.valueOf(currentUser.getId()).equals(String.valueOf(firebaseUser.getQbid()))) {
                Log.e(TAG, "setGroupMembers: im in the group " + firebaseUser.toString());
                currentMember = firebaseUser;
            } else if (!mydb.findRecord(firebaseUser.getNumber())) {
                Log.e(TAG, "setGroupMembers: this member is not in my contact list" + firebaseUser.toString());
                firebaseUser.setName("+" + firebaseUser.getNumber());
            } else {
                // Known contacts take the contact name looked up by qbid. Any lookup error leaves
                // the stored name in place.
                try {
                    firebaseUser.setName(mydb.getUserById(String.valueOf(firebaseUser.getQbid())).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            groupMembers.add(firebaseUser);
        }
        // Invited entries are appended after all registered members, with no validity check or
        // name lookup.
        for (String intivedID : group.getInvitedmembers().keySet()) {
            MyDataModel firebaseUser = group.getInvitedmembers().get(intivedID);
            Log.e(TAG, "setGroupMembers: Invitedmember = " + firebaseUser.toString());
            groupMembers.add(firebaseUser);
        }

        // currentMember is not reset at the start of this method, so it can still hold an entry
        // from an earlier run. When it is null, the method returns before the adapter or progress
        // dialog is touched.
        if (currentMember == null) {
            utils.showToast(getContext(), "Im not in this group ");
            return;
        }
        // Admin status shows or hides the add-participant and delete rows and tells the adapter to
        // show admin controls.
        if (currentMember.getIsAdmin()) {
            groupInfoAdapter.setMeAdmin(true);
            llAddParticipant.setVisibility(View.VISIBLE);
            llDeleteGroup.setVisibility(View.VISIBLE);
        } else {
            groupInfoAdapter.setMeAdmin(false);
            llAddParticipant.setVisibility(View.GONE);
            llDeleteGroup.setVisibility(View.GONE);
        }
        Log.e(TAG, "setGroupMembers: final group members " + groupMembers.toString());
        groupInfoAdapter.updateAdapter(groupMembers);
        cancelProgressDialog();
    }

    /**
     * Reacts to every change of the watched group node. It replaces group with the new snapshot
     * and either rebuilds the list or leaves the screen.
     */
    private ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                Log.e(TAG, "mGroupListener: " + dataSnapshot.toString());
                if (currentUser == null) {
                    currentUser = CommonUtil.getCurrentUser(getContext());
                }
                if (dataSnapshot.getValue() != null) {
                    // Deserializes the whole node into a new FirebaseGroup, dropping the object
                    // given in the arguments.
                    group = dataSnapshot.getValue(FirebaseGroup.class);
                    boolean meRemovedFromThisGroup = true;
                    // The current user counts as present when their id appears as a key in the
                    // members map. Invited entries are not checked.
                    for (String key : group.getMembers().keySet()) {
                        if (key.equals(currentUser.getId())) {
                            meRemovedFromThisGroup = false;
                        }
                    }
                    Log.e(TAG, "mGroupListener: group got deleted" + dataSnapshot.getKey());
                    // A group that no longer lists the current user is treated like a deleted
                    // group and leads to goTohomeScreen.
                    if (meRemovedFromThisGroup) {
                        //goto home screen
                        Log.e(TAG, "onDataChange:Im removed form this group ");
                        utils.showToast(getContext(), "Im removed form this group");
                        removeGroupEvent(dataSnapshot.getKey());
                    } else {
                        setGroupMembers();
                    }
                } else {
                    // A null value means the node no longer exists, so the group was deleted.
                    Log.e(TAG, "onDataChange: group got deleted");
                    utils.showToast(getContext(), "group got deleted");
                    removeGroupEvent(dataSnapshot.getKey());
                }
            } catch (Exception e) {
                utils.showToast(getContext(), "Error while fetching updated group form fb");
                Log.e(TAG, "mGroupListener: " + e);
            }

        }

        // Fires when the read is rejected. It only shows a toast and logs.
        @Override
        public void onCancelled(DatabaseError databaseError) {
            utils.showToast(getContext(), "unabe to fetch group form fb");
            Log.e(TAG, "mGroupListener: onCancelled :" + databaseError);
        }
    };


    /**
     * Attaches mGroupListener to mGroupReference, which was fixed in initVariables. The argument
     * is only logged. Calling this twice without removeGroupEventListener registers the listener
     * twice.
     */
    final void setListenerForThisGroup(String groupQbid) {
        Log.e(TAG, "setListenerForThisGroup:mGroupListener " + groupQbid);
        mGroupReference.addValueEventListener(mGroupListener);
    }

    /**
     * Safe to call when nothing is attached or when initVariables returned early, because of the
     * null checks and the catch.
     */
    private void removeGroupEventListener() {
        Log.e(TAG, "removeGroupEventListener:mGroupListener ");
        try {
            if (mGroupReference != null && mGroupListener != null)
                mGroupReference.removeEventListener(mGroupListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Marks that deletion has started, and is read by updateNotificationData.
     */
    private boolean isDeletePres = false;

    /**
     * Handles results delivered to this fragment as target, such as the one set up in
     * openAddNewParticipant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: ");
        // Only RESULT_OK results with the UPDATED_GROUP code are acted on.
        if (resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult: ok");
            switch (requestCode) {
                case UPDATED_GROUP:
                    showProgressDialog("Updating members... ");
                    Log.e(TAG, "onActivityResult: updated group");
                    try {
                        // Rereads group from the fragment arguments, so it reflects any change
                        // made to that argument bundle. The progress dialog shown above is left
                        // for setGroupMembers in onResume to cancel.
                        group = (FirebaseGroup) getArguments().getSerializable("firebase_group");
                        Log.e(TAG, "onActivityResult: " + group.getMembers().toString());
                    } catch (Exception e) {
                        Log.e(TAG, "onActivityResult: gorup");
                    }
                    break;
            }

        }
    }
}
