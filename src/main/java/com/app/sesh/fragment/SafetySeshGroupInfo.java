/*
 * Shows the signed-in user's safety-contacts group and lets them edit it. Members come from the
 * group passed in the arguments. The list is rebuilt whenever the Firebase value listener or a
 * contact-sync broadcast delivers a newer group, and every rebuild shares one path:
 * setGroupMembers fills groupMembers, the user's own row is dropped, and the adapter is updated. A
 * long press removes a registered member by id or an invited member by phone number. Removal is a
 * chain of Firebase writes whose callbacks edit the same shared list. The screen can also open the
 * add-participant screen or delete the whole group through a cloud function. The value listener is
 * attached in onResume and detached in onStop, and the broadcast receiver lives from initView to
 * onDestroyView.
 */
package com.app.sesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Uses textMainTitle, imgBack, progressDialog, sharedPref and the progress-dialog helpers, none of
 * which are declared here, so they come from BaseFragment.
 */
public class SafetySeshGroupInfo extends BaseFragment {

    String TAG = "SafetySeshGroupInfo";
    /**
     * Request code set on the add-participant fragment when this fragment is made its target.
     */
    private static final int UPDATED_GROUP = 2000;
    int size = 0;
    private GroupInfoAdapter groupInfoAdapter;
    /**
     * Rows handed to the adapter: valid registered members first, then invited members. The user's
     * own row is taken out before each display.
     */
    private List<MyDataModel> groupMembers = new ArrayList<>();
    /**
     * The group entry for the signed-in user, set by setGroupMembers. It stays null if the user is
     * not a valid member. Its admin flag decides the admin mode passed to the adapter.
     */
    private MyDataModel currentMember;
    private AgoraUser currentUser;
    private RecyclerView recyclerGroupinfo;
    private ScrollView lyGroupInfo;
    private ContactsDBHelper mydb;
    private TextView tvNoData;
    /**
     * Read from the arguments and passed to the adapter unchanged.
     */
    private boolean isFromSettingScreen = false;
    TextView txtGroupname;
    LinearLayout llDeleteGroup, llLeaveGroup;
    LinearLayout llAddParticipant;
    ImageView ivAddParticipant;
    /**
     * Copied from the group at init. It is used as the key under the removed user's "groups" node.
     */
    String groupId, groupType;
    FirebaseGroup group;
    /**
     * Firebase node of this group. The value listener is attached and detached here, and it is
     * rebuilt from group if still null when listening starts.
     */
    DatabaseReference mGroupReference;
    /**
     * Dialing prefix for the SIM's country. It stays null when no SIM is present.
     */
    String strCode;

    /**
     * Stores the group as a Serializable together with the flag, under the same keys that
     * iniVariables reads back.
     */
    public static Fragment getInstance(FirebaseGroup group, boolean isFromSettingScreen) {
        // fragment instance
        Bundle bundle = new Bundle();
        Fragment fragment = new SafetySeshGroupInfo();
        bundle.putSerializable("firebase_group", group);
        bundle.putBoolean("isFromSettingScreen", isFromSettingScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the layout id to BaseFragment's two-argument onCreate, which inflates this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setting layout to fragment
        super.onCreate(savedInstanceState, R.layout.activity_group_info_safety_sesh);
    }

    /**
     * Fills all the state the screen needs from the arguments, builds the first member list and
     * installs the adapter. It reads views found in initView, so initView must already have run.
     * With no group in the arguments it leaves the screen through a back press and sets up
     * nothing, so group and mGroupReference stay null.
     */
    private void iniVariables() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String ccISO = null;
        // The country ISO is only read when a SIM is present. It is upper-cased before the prefix
        // lookup, so "in" becomes "IN".
        if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            ccISO = tm.getSimCountryIso().toUpperCase();
            strCode = PrefixCode.getInstance().prefixFor(ccISO);
        }
        groupMembers = new ArrayList<>();
        mydb = new ContactsDBHelper(getActivity());
        // currentUser must be loaded before setGroupMembers, which compares every member id
        // against it.
        currentUser = CommonUtil.getCurrentUser(getContext());
        if (getArguments().getSerializable("firebase_group") != null) {
            isFromSettingScreen = getArguments().getBoolean("isFromSettingScreen");
            group = (FirebaseGroup) getArguments().getSerializable("firebase_group");
            groupId = group.getGroupQbid();
            mGroupReference = FirebaseListeners.getGroupPath().child(group.getGroupQbid());
            textMainTitle.setText("My Safety Contacts");
            // Needs mydb and currentUser from above: mydb for looking up contact records and
            // currentUser for spotting the user's own row.
            setGroupMembers();
            llAddParticipant.setVisibility(View.VISIBLE);
            llDeleteGroup.setVisibility(View.VISIBLE);
            // removing current user from participants list
            for (int i = 0; i < groupMembers.size(); i++) {
                // The loop breaks on the first match, so removing at index i never makes it skip
                // an element.
                if (currentMember != null && currentMember.getQbid() == groupMembers.get(i).getQbid()) {
                    groupMembers.remove(i);
                    break;
                }
            }
            // Admin mode is on only when the user's own entry was found and is marked admin. A
            // missing entry counts as non-admin.
            groupInfoAdapter = new GroupInfoAdapter(getContext(), groupMembers, itemLongClickListener, currentUser,
                    currentMember != null && currentMember.getIsAdmin(), isFromSettingScreen);
            recyclerGroupinfo.setAdapter(groupInfoAdapter);
            lyGroupInfo.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Detaching here stops snapshot callbacks from touching views and the list while the screen is
     * stopped. onResume attaches the listener again.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeGroupEventListener();

    }

    /**
     * Pairs with the registration in initView. Without it the receiver would outlive the views it
     * updates.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Starts ContactService only when it is not already running and contact permission has been
     * granted. The later sync result comes back to mMessageReceiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isMyServiceRunning(ContactService.class) && super.contactPermission()) {
            getActivity().startService(new Intent(getActivity(),ContactService.class));
        }
        // Failures are swallowed. One case: iniVariables bailed out, so both mGroupReference and
        // group are null and building the path throws.
        try {
            setListenerForThisGroup();

        } catch (Exception e) {
        }
    }

    // options dialog for participants of this group
    private void showOptionsDialog(final List<AgoraUser> selectedUsers, final long requesterId) {

        // Items come from an array resource, and only index 0 has an action. Choosing any other
        // item just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.array_safety_sesh_user_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                switch (item) {

                    case 0:// Remove this user from the group
                        {
                        // requesterId here carries the member's registration flag from the
                        // long-press listener, not an id.
                        removeSelectedUSers(selectedUsers,requesterId);
                        }
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // removes the selected user from the group, as registered or invited member
    private void removeSelectedUSers(List<AgoraUser> usersArray,long requesterId) {
        showProgressDialog("Removing from group....");
        Log.d("GrouopDetailsActivity", "usersArray= " + Arrays.toString(usersArray.toArray(new AgoraUser[usersArray.size()])));
       List<String> recipients = new ArrayList<>();
       recipients.add(usersArray.get(0).getId());
       CommonUtil.sendCustomNotfication(currentUser.getFullName()+" has removed you from emergency contact","Sesh",recipients);
        // A flag of 1 removes a registered member by user id from "members". Any other value
        // removes an invited member by phone number from "invitedmembers".
        if(requesterId == 1) {
            removeUsersFromFBGroup(group.getGroupQbid(), String.valueOf(usersArray.get(0).getId()), group.getGroupName(), currentUser.getName(), String.valueOf(currentUser.getId()));
        } else {
            removeUnregisteredUsersFromFBGroup(group.getGroupQbid(), String.valueOf(usersArray.get(0).getPhone()), group.getGroupName(), currentUser.getName(), String.valueOf(currentUser.getId()));
        }
    }

    /**
     * Runs three dependent steps, each started only from the previous one's success callback.
     * First the member is removed from the group's "members" node. Then the group is removed from
     * that user's "groups" node. Finally the local list, history, notification and timestamps are
     * updated.
     */
    private void removeUsersFromFBGroup(final String qbGroupId, final String userId, String groupName, String userName, String requesterId) {
        // removing the deleted member from firebase group
        FirebaseListeners.getGroupPath().child(qbGroupId).child("members").child(userId)
                .removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        Log.e(TAG, "removeUsersFromFBGroup: databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                        // The first step is judged by databaseError. Every path that stops early
                        // still closes the progress dialog.
                        if(databaseError == null) {
                            // The key used here is the groupId field, while the first step used
                            // the qbGroupId parameter.
                            FirebaseListeners.getUserPath(userId).child("groups").child(groupId).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    // The callback may arrive after currentUser was cleared, and
                                    // the steps below need its phone number and id.
                                    if(currentUser == null) {
                                        currentUser = CommonUtil.getCurrentUser(getContext());
                                    }
                                    Log.e(TAG, "removeUsersFromFBGroup user : databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                                    if(databaseError == null) {
                                        FBEventLog.logevent(getContext(), CustomEvent.removeFromSafetyGroup,null);
                                        MyDataModel data = new MyDataModel();
                                        // Matches on the qbid converted to a string. If nothing
                                        // matches, data stays an empty model and the number lookup
                                        // below takes over.
                                        for (int a = 0; a < groupMembers.size(); a++) {
                                            MyDataModel model = groupMembers.get(a);
                                            if (String.valueOf(model.getQbid()).equals(userId)) {
                                                groupMembers.remove(a);
                                                data = model;
                                                break;
                                            }
                                        }
                                        // When the local row has a phone number, history and
                                        // notification use it directly. Otherwise the removed
                                        // user's node is read once to get the number, and both
                                        // writes happen in that read's callback, after the adapter
                                        // has already been updated.
                                        if(data.getNumber() != null && !data.getNumber().isEmpty()) {
                                            ArrayList<String> alllist = new ArrayList<>();
                                            alllist.add(data.getNumber());
                                            GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", qbGroupId, alllist, currentUser.getPhone());
                                            updateNotificationData(data.getNumber(), currentUser.getPhone(), null, " removed you as an emergency contact ", "4");
                                        } else {
                                            FirebaseListeners.getUserPath(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.getValue() != null) {
                                                        MyDataModel dataModel = dataSnapshot.getValue(MyDataModel.class);
                                                        if(dataModel != null) {
                                                            updateNotificationData(dataModel.getNumber(), currentUser.getPhone(), null, " removed you as an emergency contact ", "4");
                                                            ArrayList<String> alllist = new ArrayList<>();
                                                            alllist.add(dataModel.getNumber());
                                                            GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", qbGroupId, alllist, currentUser.getPhone());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                        groupInfoAdapter.updateAdapter(groupMembers);
                                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers,group.getGroupQbid(),getContext());

                                        // Setting the zone does not change getTimeInMillis, which
                                        // is counted from the epoch. The date stored is epoch
                                        // seconds, so 1234567 ms becomes 1234.
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                                        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups").child(group.getGroupQbid()).child("date").setValue(c.getTimeInMillis()/1000);
                                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers,group.getGroupQbid(),getContext());
                                        cancelProgressDialog();
                                    } else {
                                        Log.e(TAG, "removeUsersFromFBGroup user : databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                                        cancelProgressDialog();
                                    }
                                }
                            });
                        }else  {
                            cancelProgressDialog();
                        }
                    }
                });
    }
    /**
     * Works like removeUsersFromFBGroup, but for members keyed by phone number. The group's
     * lastModified is written first, without waiting, before the two chained removals. Those
     * remove the number from "invitedmembers" and then remove the group from the invited node of
     * that number.
     */
    private void removeUnregisteredUsersFromFBGroup(final String qbGroupId, final String number, String groupName, String userName, String requesterId) {
        // removing the deleted member from firebase group
        FirebaseListeners.getGroupPath().child(qbGroupId).child("lastModified").setValue(CommonUtil.getCurrentTime());
        FirebaseListeners.getGroupPath().child(qbGroupId).child("invitedmembers").child(number)
                .removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        Log.e(TAG, "removeUsersFromFBGroup: databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                        if(databaseError == null) {
                            FirebaseListeners.getInvitedPath().child(number).child("groups").child(qbGroupId).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    Log.e(TAG, "removeUsersFromFBGroup user : databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                                    if(databaseError == null) {
                                        for (int a = 0; a < groupMembers.size(); a++) {
                                            MyDataModel model = groupMembers.get(a);
                                            model.toString();
                                            // String.valueOf turns a null number into "null", so
                                            // rows without a number never match a real number. The
                                            // adapter is only refreshed when a row matches.
                                            if (String.valueOf(model.getNumber()).equals(number)) {
                                                groupMembers.remove(a);
                                                groupInfoAdapter.updateAdapter(groupMembers);
                                                break;
                                            }
                                        }
                                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers,qbGroupId,getContext());
                                        Calendar c = Calendar.getInstance();
                                        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                                        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups").child(qbGroupId).child("date").setValue(c.getTimeInMillis()/1000);
                                        ArrayList<String> alllist = new ArrayList<>();
                                        alllist.add(number);
                                        FirebaseUserUtils.updateTimeStampAndBadges(groupMembers,groupId,getContext());
                                        GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", qbGroupId, alllist, currentUser.getPhone());
                                        cancelProgressDialog();
                                    } else {
                                        Log.e(TAG, "removeUsersFromFBGroup user : databaseError:"+databaseError+" , databaseReference:"+ databaseReference);
                                        cancelProgressDialog();
                                    }
                                }
                            });
                        }else  {
                            cancelProgressDialog();
                        }
                    }
                });
    }

    /**
     * Finds the views and registers for "contacts_synchronization" broadcasts. iniVariables relies
     * on the views found here, so this must run before bindControls.
     */
    @Override
    protected void initView(View v) {
        initToolBar();
        recyclerGroupinfo = (RecyclerView) v.findViewById(R.id.recyclerGroupinfo);
        recyclerGroupinfo.setLayoutManager(new LinearLayoutManager(getActivity()));
        txtGroupname = (TextView) v.findViewById(R.id.txtGroupname);

        // The toolbar's notification image doubles as the add-participant button, with its icon
        // swapped below.
        ivAddParticipant = (ImageView) v.findViewById(R.id.img_notification);
        llDeleteGroup = (LinearLayout) v.findViewById(R.id.ll_delete_group);
        llLeaveGroup = (LinearLayout) v.findViewById(R.id.ll_leave_group);

        tvNoData = (TextView) v.findViewById(R.id.tv_no_data);
        lyGroupInfo = (ScrollView) v.findViewById(R.id.ly_scroll_group_info);
        ivAddParticipant.setImageResource(R.drawable.ic_addparticipant);
        imgBack.setImageResource(R.drawable.back_icon);
        llAddParticipant = (LinearLayout) v.findViewById(R.id.ll_add_participant);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("contacts_synchronization"));
    }

    /**
     * The header uses the "name" stored in shared preferences. With the default empty name the
     * text is just "'s Safety Sesh".
     */
    @Override
    protected void bindControls() {
        iniVariables();
        String name =   CommonUtil.getSharedPref(getActivity()).getString("name", "");
        txtGroupname.setText(name + "'s Safety Sesh");
        ivAddParticipant.setOnClickListener(this);
        llAddParticipant.setOnClickListener(this);
        llDeleteGroup.setOnClickListener(this);
    }

    /**
     * Back taps go to the host activity. Delete is refused when the group's isOnline value equals
     * "online", ignoring case. Otherwise deletion only starts after confirmation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_notification:
            case R.id.ll_add_participant:
                openAddNewParticipant();
                break;
            case R.id.imgback:
            case R.id.layback:
                getActivity().onBackPressed();
                break;
            case R.id.ll_delete_group:
                if (group.getIsOnline().equalsIgnoreCase("online")) {
                    Toast.makeText(getContext(), "Live group cannot be deleted", Toast.LENGTH_LONG).show();
                } else {
                    confirmDeleteDialog("", "Are you sure you want to delete group ", "Yes", "No");
                }
                break;

        }
    }
    // opening add new participant fragment to add selected users to the group
    private void openAddNewParticipant() {
        Fragment fragment = AddParticipantFragment.getInstance(group);
        fragment.setTargetFragment(SafetySeshGroupInfo.this, UPDATED_GROUP);
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).addFragment2(fragment);
        else if (getActivity() instanceof GroupInforActivity)
            ((GroupInforActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Only a confirmed answer starts the deletion. Declining leaves the group and screen
     * unchanged.
     */
    private void confirmDeleteDialog(final String title, String message, String positive, String negative) {

        AlertDialogUtils.alertConfirm(getActivity(), title, message, positive, negative, new OnDialogConfirm() {
            @Override
            public void onConfirmed(boolean confirmed) {
                if (confirmed) {
                    delteDialog();
                }
            }
        });
    }

    // delete the group through the cloud function
    private void delteDialog() {
        showProgressDialog("Deleting group");
         deleteGroupFromFirebase(group.getGroupQbid(), group.getGroupName(), Integer.parseInt(currentUser.getId()),
                currentUser.getFullName());
    }

    /**
     * Sends the group id and requester id to the delete cloud function. A failed call or a non-2xx
     * response closes the dialog and shows an error. On success every other member gets a
     * notification entry and a push notification, and then the screen navigates home.
     */
    private void deleteGroupFromFirebase(final String groupId, String groupName, final int userId, String name) {
        DeleteGroupPojo object = new DeleteGroupPojo();
        object.setGroupId(groupId);
        object.setRequesterId(String.valueOf(userId));
        Log.e(TAG, "deleteGroupFromFirebase: "+object.toString());
        CloudFunctionHelper.getRetrofitInstance().deleteGroup(object).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "deleteGroupFromFirebase onResponse: "+response.toString());
                    cancelProgressDialog();
                    CommonUtil.showShortToast(getContext(),"Error while deleting group.");
                    return;
                }
                FBEventLog.logevent(getContext(), CustomEvent.deleteSafetyGroup,null);
                Log.e(TAG, "deleteGroupFromFirebase onResponse: "+response.toString());
                cancelProgressDialog();
                // Members come from the cached group, so the set reflects the most recent snapshot
                // this screen received.
                Map<String,MyDataModel> members = group.getMembers();
                List<String> userIds = new ArrayList<>();
                // The requester is skipped. For member keys "5" and "9" with userId 5, only "9" is
                // notified and pushed.
                for (String key : members.keySet()) {
                    if (!key.equals(String.valueOf(userId))) {
                        updateNotificationData(members.get(key).getNumber(), currentUser.getPhone(), "", " deleted the safety sesh", "2");
                        userIds.add(key);
                    }
                }
                CommonUtil.sendCustomNotfication(currentUser.getName() + " deleted the safety sesh", "Sesh",userIds);
                CommonUtil.showShortToast(getContext(), "Group deleted Successfully");
                cancelProgressDialog();
                // Goes back to HomeFragment if it is on the back stack. Otherwise a new one
                // replaces the current screen in a HomeActivity, and any other host is finished.
                if (!getActivity().getSupportFragmentManager().popBackStackImmediate(HomeFragment.class.getName(), 0)) {
                    Log.e(TAG, "goTohomeScreen fragment in not backstack");
                    HomeFragment homeFragment = new HomeFragment();
                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).replaceFragment(homeFragment);
                    } else {
                        getActivity().finish();
                    }
                } else {
                    Log.e(TAG, "goTohomeScreen  fragment in backstack");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                Log.e(TAG, "deleteGroupFromFirebase onResponse: "+t.toString());
                cancelProgressDialog();
                CommonUtil.showShortToast(getContext(),"Error while deleting group.");
            }
        });
    }

    /**
     * Rebuilds groupMembers from the cached group. The user's own valid entry is kept as is and
     * recorded in currentMember. Other valid members are replaced by their local contacts record,
     * with the admin flag carried over. When no record exists, the member is kept with "+" and its
     * number as the name, so "15550100" shows as "+15550100". Entries rejected by
     * isGroupMemberValid are deleted from Firebase instead of shown. Invited members are then
     * appended unchanged.
     */
    private void setGroupMembers() {
        groupMembers.clear();
        Log.e(TAG, "setGroupMembers: "); 

        for (String mId : group.getMembers().keySet()) {
            MyDataModel model = group.getMembers().get(mId);
            if (CommonUtil.isGroupMemberValid(model)) {
                boolean isAdmin = model.getIsAdmin();
                if (currentUser.getId().equals(String.valueOf(model.getQbid()))) {
                    currentMember = model;
                    groupMembers.add(model);
                } else {
                    MyDataModel fbDataModel = mydb.getUserById(String.valueOf(model.getQbid()));
                    if (fbDataModel != null) {
                        fbDataModel.setIsAdmin(isAdmin);
                        groupMembers.add(fbDataModel);
                    } else {
                        model.setName("+" + model.getNumber());
                        groupMembers.add(model);
                    }
                }
            } else {
                Log.e(TAG, "setGroupMembers: member is not valid");
                // Both deletes are sent without waiting for completion, and the entry is simply
                // left out of the list.
                FirebaseListeners.getGroupPath(group.getGroupQbid()).child(String.valueOf(model.getQbid())).removeValue();
                FirebaseListeners.getUserPath(mId).child("groups").child(group.getGroupQbid()).removeValue();
            }
        }

        // Invited members skip validation and contact lookup and are shown as stored.
        for (String invited : group.getInvitedmembers().keySet()) {

            MyDataModel model = group.getInvitedmembers().get(invited);
            groupMembers.add(model);
        }
    }

    /**
     * Returns epoch milliseconds. The "date" fields written during removal use seconds instead.
     */
    public static long getTimeStamp() {
        // getting current time stamp
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return cal.getTimeInMillis();
    }

    /**
     * Each phone number has its own list under "notifications". keepSynced keeps a local copy of
     * that node synchronized.
     */
    public DatabaseReference getFeedBackPath(String number) {
        // notification path
        String path = "notifications/" + number;
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(path);
        mDatabase.keepSynced(true);
        return mDatabase;
    }

    /**
     * Pushes one entry under the recipient number with a generated key. Callers use type "4" for a
     * removal and "2" for a deleted group. groupName is left out only when null, so the empty
     * string passed on deletion is stored. The write result is only logged.
     */
    public void updateNotificationData(String user_keyId, String doneBy, String groupName, String message, String type) {
        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("doneBy", doneBy);
        if (groupName != null) {
            taskMap.put("groupName", groupName);
        }
        taskMap.put("message", message);
        taskMap.put("timestamp", getTimeStamp());
        taskMap.put("type", type);
        // Any progress dialog still open is closed as soon as a notification is queued, before the
        // write completes.
        if (progressDialog.isShowing())
            cancelProgressDialog();
        getFeedBackPath(user_keyId).push().setValue(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });
    }

    /**
     * Every change to the group replaces the cached group and rebuilds the list, without the
     * user's own row. Errors are logged, so one bad snapshot leaves the current list in place.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                Log.e(TAG, "mGroupListener: " + dataSnapshot.toString());
                // A null value, for example once the group node is gone, leaves the group and list
                // as they were.
                if (dataSnapshot.getValue() != null) {
                    group = dataSnapshot.getValue(FirebaseGroup.class);
                    setGroupMembers();
                    // Removes the same object setGroupMembers just added for the user, so the own
                    // row never shows. When currentMember is null this removes nothing.
                    groupMembers.remove(currentMember);
                    groupInfoAdapter.updateAdapter(groupMembers);
                }
            } catch (Exception e) {
                Log.e(TAG, "mGroupListener: " + e);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "mGroupListener: onCancelled :" + databaseError);
        }
    };
    /**
     * Removing before adding means repeated onResume calls keep a single registration on the group
     * node.
     */
    private void setListenerForThisGroup() {
        if(mGroupReference == null) {
            mGroupReference = FirebaseListeners.getGroupPath().child(group.getGroupQbid());
        }
        mGroupReference.removeEventListener(mGroupListener);
        mGroupReference.addValueEventListener(mGroupListener);
    }

    /**
     * Safe to call when nothing was attached: a null reference is skipped, and any exception is
     * only printed.
     */
    private void removeGroupEventListener() {
        Log.e(TAG, "removeGroupEventListener:mGroupListener ");
        try {
            if (mGroupReference != null && mGroupListener != null) {
                mGroupReference.removeEventListener(mGroupListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the long-pressed row into a one-element user list for the options dialog. The phone
     * falls back to the stored number when empty. A long press on the user's own row does nothing.
     * The registration flag is passed where showOptionsDialog expects requesterId.
     */
    GroupInfoAdapter.OnItemLongClickListener itemLongClickListener = new GroupInfoAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(MyDataModel model, int position) {
            AgoraUser user = new AgoraUser();
            user.setFullName(model.getAppname());
            user.setCustomData(model.getToken());
            user.setId(String.valueOf(model.getQbid()));
            if(model.getPhone() != null && !model.getPhone().isEmpty()) {
                user.setPhone(model.getPhone());
            } else {
                user.setPhone(model.getNumber());
            }

            List<AgoraUser> selectedUsers = new ArrayList<>();
            selectedUsers.add(user);
            if (!user.getId().equals(currentUser.getId()))
                showOptionsDialog(selectedUsers, model.getIsRegistered());
        }
    };

    /**
     * Each sync broadcast clears LOADING_CONTACTS in shared preferences. A "success" message,
     * ignoring case, also reloads the group from HomeFragment and rebuilds the list, so names
     * reflect the refreshed contacts database. Errors during the reload are ignored and leave the
     * current list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref.edit().putBoolean("LOADING_CONTACTS",false).apply();

            String message = intent.getStringExtra("message");
            Log.e(TAG, "onReceive: " + message);
            if (message.equalsIgnoreCase("success")) {
                try {
                    group = HomeFragment.getGroup(group.getGroupQbid());
                    setGroupMembers();
                    groupMembers.remove(currentMember);
                    groupInfoAdapter.updateAdapter(groupMembers);
                } catch (Exception e) {
                }

            }
        }
    };



}
