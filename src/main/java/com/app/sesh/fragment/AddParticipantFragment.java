/*
 * A screen for adding contacts to an existing group. It shows the device's contacts page by page
 * and lets the user search them, skipping anyone who is already a member. Tapped contacts are
 * collected into a strip of selected participants. On submit, registered picks are written to the
 * group's "members" node and to each user's own "groups" node in Firebase Realtime Database.
 * Unregistered picks are written to "invitedmembers" and a per-number invited node, and are then
 * offered an SMS invite. A Firebase listener on the group node keeps the member list current, and
 * a local broadcast from ContactService reloads the contacts when a sync finishes.
 */
package com.app.sesh.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraChatDialog;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.adapters.ContactsAdapter;
import com.app.sesh.adapters.ParticipantsAdapter;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.MyModelOuterPojo;
import com.app.sesh.utils.utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class AddParticipantFragment extends BaseFragment {

    private static final String TAG = "AddParticipantFragment";
    /**
     * Holds the search results; filter clears and rebuilds it on every call before handing a
     * sorted copy to the contacts adapter.
     */
    ArrayList<MyDataModel> arrFilter = new ArrayList<>();
    int color1, count;
    /**
     * Holds the contacts the user has picked. The same list object is given to
     * ParticipantsAdapter, so a change shows in the strip after notifyDataSetChanged.
     * createDialogueData submits this list.
     */
    ArrayList<MyDataModel> selectedList = new ArrayList<>();
    TextView txtParticipants, txtLoading;
    List<AgoraUser> selectedUsersForQb;
    LinearLayoutManager layoutManagerParticipants;
    LinearLayoutManager layoutManagerContacts;
    public Typeface typeface;
    RecyclerView recyclerParticipants, recyclerContacts;
    private ContactsAdapter contactsAdapter;
    private ParticipantsAdapter participantsAdapter;
    /**
     * Holds the paged contact rows shown when no search is active. It is created in initView and
     * passed to ContactsAdapter. Loading page 0 clears it, and later pages are appended to it.
     */
    ArrayList<MyDataModel> arrItem;
    ImageView imgSearch;
    public LinearLayout layParticipant, layNotFound, layGroupName,
            llSelectMain, llLoading;
    /**
     * Holds the phone numbers of unregistered picks, joined with ";". createDialogueData rebuilds
     * it on each submission, and a non-empty value makes gobackTogroupInfoScreen call sendSms.
     */
    String unRegisterUsersNumbers = "";
    /**
     * Holds the colour codes already used by group members, so that new members get a different
     * one. Entries are appended on each submission and are not cleared anywhere in this class.
     */
    ArrayList<String> existcolor = new ArrayList<>();
    /**
     * Holds the phone numbers of group members other than the current user. DBcontacts and filter
     * use it to hide people who are already in the group.
     */
    List<String> participants = new ArrayList<>();

    EditText editSearch;
    public SwipeRefreshLayout swipeRefresh;
    private AgoraUser currentUser;
    private FragmentManager manager;
    FirebaseGroup group;
    private String message_body;
    private DatabaseReference mGroupReference;

    public AddParticipantFragment() {

    }

    /**
     * The millisecond value from Calendar.getTimeInMillis is counted from the epoch in UTC, so the
     * zone set on the calendar does not change the returned number. It is stored as "timestamp" in
     * notification records.
     */
    public static long getTimeStamp() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return c.getTimeInMillis();

    }

    /**
     * The group travels as a Serializable under "firebase_group". initView reads it back from the
     * same key, so both places must keep that key in step.
     */
    public static Fragment getInstance(FirebaseGroup firebaseGroup) {
        Fragment fragment = new AddParticipantFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("firebase_group", firebaseGroup);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The lint check is suppressed because this override calls BaseFragment's two-argument
     * onCreate with the layout id, not the one-argument super.onCreate(Bundle).
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.frag_add_participant);
    }

    /**
     * Sets up state in a fixed order. Paging counters, the database helper, the current user and
     * the group all have to exist before the member list is built and the group reference is
     * created. onResume attaches the listener to that reference later.
     */
    @Override
    protected void initView(View view) {
        Log.d(TAG, "initView() called");
        initToolBar();
        hideKeyboard(getActivity());
        arrItem = new ArrayList<>();
        currentPage = 0;
        isLoading = false;
        mydb = new ContactsDBHelper(getActivity());
        manager = getActivity().getSupportFragmentManager();
        currentUser = CommonUtil.getCurrentUser(getContext());
        group = (FirebaseGroup) this.getArguments().getSerializable("firebase_group");

        // Without a group there is no node to listen to and no member list to filter against, so
        // the screen closes itself and returns early. Everything after this point assumes group is
        // non-null.
        if (group == null) {
            getActivity().onBackPressed();
            utils.showToast(getContext(), "group empty received");
            return;
        }
        // Stored so the listener attached in onResume and detached in onStop always refer to the
        // same node.
        mGroupReference = FirebaseListeners.getGroupPath().child(group.getGroupQbid());
        updateGroupParicipants();

        if (group.getGroupType().equalsIgnoreCase("video")) {
            textMainTitle.setText("Select Contacts");
        } else {
            textMainTitle.setText("Select Safety Contacts");
        }

        textNext.setVisibility(View.VISIBLE);

        llLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
        imgSearch = (ImageView) view.findViewById(R.id.img_search_icon);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        txtParticipants = (TextView) view.findViewById(R.id.txt_selected_participants);
        txtLoading = (TextView) view.findViewById(R.id.txt_loading);
        editSearch = (EditText) view.findViewById(R.id.edit_search);
        recyclerParticipants = (RecyclerView) view.findViewById(R.id.recycler_participants);
        recyclerContacts = (RecyclerView) view.findViewById(R.id.recycler_contacts);
        layParticipant = (LinearLayout) view.findViewById(R.id.lay_participants);
        layNotFound = (LinearLayout) view.findViewById(R.id.layNotFound);
        layGroupName = (LinearLayout) view.findViewById(R.id.lay_group_name);
        llSelectMain = (LinearLayout) view.findViewById(R.id.ll_select_main);
        // Tapping the background area only hides the soft keyboard (see onClick).
        llSelectMain.setOnClickListener(this);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        // The receiver listens for "contacts_synchronization" broadcasts from ContactService. It
        // is unregistered in onDestroyView, which keeps the two calls paired over the view's
        // lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("contacts_synchronization"));

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Wires the adapters, the search box and pull-to-refresh, then chooses how the first contacts
     * are loaded. It relies on initView having created the views and arrItem first.
     */
    @Override
    protected void bindControls() {

        imgSearch.setOnClickListener(this);
        imgSearch.setImageResource(R.drawable.search_icon);
        imgBack.setImageResource(R.drawable.back_icon);
        layParticipant.setVisibility(View.GONE);

        layoutManagerContacts = new LinearLayoutManager(getActivity());
        layoutManagerParticipants = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerContacts.setLayoutManager(layoutManagerContacts);
        recyclerParticipants.setLayoutManager(layoutManagerParticipants);

        // Passes selectedList itself rather than a copy, so both this fragment and the strip see
        // the same selections.
        participantsAdapter = new ParticipantsAdapter(this, getContext(), selectedList);
        recyclerParticipants.setAdapter(participantsAdapter);
        recyclerContacts.addOnScrollListener(recyclerViewOnScrollListener);

        participantsAdapter.setListener((view, position, model) -> {

            // This unselects the contact row for the chip that was removed, found in arrItem by
            // equals. A contact picked from a search, on a page not loaded yet, has no row there.
            int index = arrItem.indexOf(model);
            if (index >= 0) arrItem.get(index).setIsSelected(false);
            contactsAdapter.notifyDataSetChanged();
            selectedList.remove(model);
            participantsAdapter.notifyDataSetChanged();
            if (selectedList.size() == 0) {
                layParticipant.setVisibility(View.GONE);
            } else {
                layParticipant.setVisibility(View.VISIBLE);
                txtParticipants.setText(selectedList.size() + " Selected Participant(s)");
            }
        });

        // The contacts adapter starts with arrItem. Later, updateList swaps in either the paged
        // rows or the sorted search results.
        contactsAdapter = new ContactsAdapter(getActivity(), arrItem);
        recyclerContacts.setAdapter(contactsAdapter);
        contactsAdapter.setListener(new RecyclerViewListener() {

            @Override
            public void onItemClick(View v, int position, MyDataModel model) {
                // Toggles the tapped contact, using MyDataModel's equals. A second tap on the same
                // contact removes it, and the strip hides itself when the count drops back to
                // zero.
                if (selectedList.contains(model)) {
                    selectedList.remove(model);
                } else {
                    selectedList.add(model);
                }

                participantsAdapter.notifyDataSetChanged();
                recyclerParticipants.smoothScrollToPosition(position);
                txtParticipants.setText(selectedList.size() + " Selected Participant(s)");

                if (selectedList.size() == 0) {
                    layParticipant.setVisibility(View.GONE);
                } else {
                    layParticipant.setVisibility(View.VISIBLE);
                }
                // Clearing the search text fires the TextWatcher, so filter("") runs after every
                // pick. The list leaves search mode and the icon goes back to the plain search
                // image.
                editSearch.setText("");
            }
        });

        // When offline, nothing is loaded and only a toast is shown. When online with no contacts
        // database yet, a sync is started and the loading overlay waits for the broadcast. With an
        // existing database, the first page loads at once and a background sync may also start.
        if (cd.isConnectingToInternet()) {

            if (!mydb.databaseExist(getContext())) {
                if (!ContactService.isSyncContacts && !isMyServiceRunning(ContactService.class) && contactPermission()) {
                    getActivity().startService(new Intent(getActivity(), ContactService.class));
                }
                // The overlay stays visible until mMessageReceiver hides it when the sync
                // broadcast arrives.
                llLoading.setVisibility(View.VISIBLE);
            } else {
                loadMoreItems();
                if (!ContactService.isSyncContacts && !isMyServiceRunning(ContactService.class)&& contactPermission()) {
                    getActivity().startService(new Intent(getActivity(), ContactService.class));
                }
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
        }

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke runs a fresh database search through filter, with the whole
                // current text as the query.
                filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Swaps to the cross icon while there is text. Tapping that icon clears the text
                // (see onClick).
                String text = editSearch.getText().toString().trim();
                if (text.length() > 0) {
                    imgSearch.setImageResource(R.drawable.search_cross_icon);
                } else {
                    imgSearch.setImageResource(R.drawable.search_icon);
                }
            }
        });

        // A pull starts ContactService only if it is not already running and permission is
        // granted; otherwise the spinner stops at once. After a started sync, the broadcast
        // receiver stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh: swipeRefreshing");
                if (!isMyServiceRunning(ContactService.class) && contactPermission()) {
                    Log.e(TAG, "initView: started contact service");
                    getActivity().startService(new Intent(getActivity(), ContactService.class));
                } else {
                    Log.e(TAG, "initView: service already running");
                    swipeRefresh.setRefreshing(false);
                }
                Log.d(TAG, "createBroadcast: ");


            }
        });

    }

    /**
     * Starts a contact sync and shows the spinner when none is running. The group listener is
     * removed before it is added again, so returning to this screen never leaves two copies of the
     * same listener attached.
     */
    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        if (!isMyServiceRunning(ContactService.class) && contactPermission()) {
            getActivity().startService(new Intent(getActivity(), ContactService.class));
            swipeRefresh.setRefreshing(true);
        }
        removeGroupEventListener();
        setListenerForThisGroup(group.getGroupQbid());
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Clearing the text also resets the search through the TextWatcher.
            case R.id.img_search_icon:
                editSearch.setText("");
                break;


            // Both the "next" layout and its text submit the selection. The keyboard is hidden
            // first so the progress dialog is not covered.
            case R.id.laynext:
            case R.id.textnext:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                hideKeyboard(getActivity());
                createDialogueData();
                break;

            case R.id.imgback:
            case R.id.layback:
                Log.e(TAG, "onClick: backpress");
                // Logs each back-stack entry name for diagnosis, then leaves through the
                // activity's normal back handling.
                FragmentManager fragmentManager = getFragmentManager();
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                for (int i = 0; i < backStackEntryCount; i++) {
                    Log.i(TAG, "backpress Found fragment: " + fragmentManager.getBackStackEntryAt(i).getName());
                }
                getActivity().onBackPressed();
                break;

            case R.id.ll_select_main:
                hideKeyboard(getActivity());
                break;
        }
    }

    /**
     * Fires once when attached and again on every change to the group node. A non-null value
     * replaces the group field with the fresh snapshot. A null value means the node is gone, and
     * the screen leaves through removeGroupEvent.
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
                    group = dataSnapshot.getValue(FirebaseGroup.class);
                    // The flag starts true and becomes false when a member key equals the current
                    // user's id. So a value that stays true means the current user's id is not
                    // among the member keys, and that case is handled as being removed from the
                    // group.
                    boolean IsCurrentUserStillinthisgroup = true;
                    for (String memberId : group.getMembers().keySet()) {
                        if (memberId.equals(currentUser.getId()))//checking current user exist in members or not
                            IsCurrentUserStillinthisgroup = false;
                    }
                    Log.e(TAG, "mGroupListener: group got deleted" + dataSnapshot.getKey());
                    if (IsCurrentUserStillinthisgroup) {
                        Log.e(TAG, "onDataChange:Im removed form this group ");
                        utils.showToast(getContext(), "Im removed form this group");
                        removeGroupEvent(dataSnapshot.getKey());
                    } else {
                        // Rebuilds the member phone list from the new snapshot, then reloads from
                        // page 0. Anyone newly added to the group therefore drops out of the
                        // contact list.
                        updateGroupParicipants();
                        currentPage = 0;
                        loadMoreItems();
                    }

                } else {
                    Log.e(TAG, "onDataChange: group got deleted");
                    utils.showToast(getContext(), "group got deleted");
                    removeGroupEvent(dataSnapshot.getKey());
                }

            } catch (Exception e) {
                utils.showToast(getContext(), "Error while fetching updated group form fb");
                Log.e(TAG, "mGroupListener: " + e);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            utils.showToast(getContext(), "unabe to fetch group form fb");
            Log.e(TAG, "mGroupListener: onCancelled :" + databaseError);
        }
    };

    /**
     * Number of contact rows read from the local database per page. It is also the minimum row
     * count the scroll listener needs before it asks for another page.
     */
    public static final long PAGE_SIZE = 500L;

    /**
     * currentPage is the next page to read, isLoading blocks overlapping page loads, and
     * isLastPage stops paging once the database returns null.
     */
    private int currentPage = 0;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private ContactsDBHelper mydb;

    /**
     * Reads one page starting at row offset, skips contacts whose number is already a group
     * member, and appends the rest to arrItem before refreshing the adapter. For example, with
     * offset 500, a page of 500 rows that holds 2 current members adds 498 rows.
     */
    public void DBcontacts(int offset, final long PAGE_SIZE) {
        List<MyDataModel> contactArray = mydb.getAllRecords(offset, PAGE_SIZE);
        // The first page starts a fresh list; each later page is added after the rows read before.
        if (offset == 0) arrItem.clear();
        // A null page marks the end of the data. isLoading is not reset on this branch, but
        // isLastPage alone is enough to stop the scroll listener from paging again.
        if (contactArray != null) {

            for (MyDataModel model : contactArray) {
                // Members are matched by phone number as a string, because participants stores the
                // numbers taken from the group's member records.
                if (!participants.contains(String.valueOf(model.getNumber()))) {
                    arrItem.add(model);
                }
            }
            Log.e("Contacts_Added", "Array size: " + arrItem.size());
            Log.e(TAG, "DBcontacts: " + arrItem.toString());
            Log.e(TAG, "DBcontacts: " + participants.toString());
            // Clears the flag that loadMoreItems set, so the scroll listener may request the next
            // page.
            isLoading = false;
            contactsAdapter.updateList(arrItem);
            swipeRefresh.setRefreshing(false);

        } else {
            isLastPage = true;
        }

    }

    /**
     * Runs when ContactService announces that a sync has finished. It stops the spinner, clears
     * the shared LOADING_CONTACTS flag and hides the loading overlay, whatever the outcome.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(false);
            sharedPref.edit().putBoolean("LOADING_CONTACTS",false).apply();
            if (llLoading.isShown()) {
                llLoading.setVisibility(View.GONE);
            }
            String message = intent.getStringExtra("message");
            // Only a "success" message reloads. The reload is skipped while contacts are selected,
            // because page 0 clears arrItem and refills it with fresh rows from the database.
            if (message.equalsIgnoreCase("success")) {
                if (selectedList.isEmpty()) {
                    currentPage=0;
                    loadMoreItems();
                }else{
                    swipeRefresh.setRefreshing(false);
                }
            }


        }
    };

    /**
     * Opens the SMS app with an invite for the unregistered numbers. Video groups get a
     * group-invite text signed with the stored "name" preference. Other groups get an
     * emergency-contact text signed with the current user's name.
     */
    void sendSms() {

        if (group.getGroupType().equals("video")) {
            message_body = "I've added you to a new video chat group '" + group.getGroupName().trim() + "' on Sesh. Join the group here so we can hang out together: http://onelink.to/sesh\n- " + sharedPref.getString("name", "");
        } else {
            message_body = "🚨I have added you as an emergency contact on Sesh. You will get a video broadcast and location from me if I am ever in an unsafe situation. \n\nPlease download the app so we can watch over each other :)\nhttp://onelink.to/sesh\n \n\n" + CommonUtil.getCurrentUser(getContext()).getName();
        }
        // The smsto URI takes the ";"-joined list built in createDialogueData, so all unregistered
        // numbers go to one compose screen. The body is passed in the "sms_body" extra.
        Uri uri = Uri.parse("smsto:" + unRegisterUsersNumbers);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", message_body);
        startActivity(smsIntent);

    }

    /**
     * Loads the page numbered currentPage and then advances it. Setting currentPage to 0 before
     * calling this restarts the list from the top.
     */
    private void loadMoreItems() {
        if (currentPage == 0 && arrItem != null) {
            arrItem.clear();
        }
        isLoading = true;
        // The row offset is the page number times PAGE_SIZE. For example, currentPage 2 reads rows
        // starting at 2 × 500 = 1000.
        DBcontacts((int) (currentPage * PAGE_SIZE), PAGE_SIZE);
        currentPage++;
        Log.e("loadMoreItems", " " + arrItem.size());

    }

    /**
     * Returns the "notifications/<userId>" node. keepSynced(true) keeps the client's local copy of
     * that node updated.
     */
    public DatabaseReference getFeedBackPath(String userId) {
        String path = "notifications/" + userId;

        DatabaseReference mDatabaseUser = FirebaseDatabase.getInstance().getReference(path);
        mDatabaseUser.keepSynced(true);
        return mDatabaseUser;
    }

    /**
     * Appends one notification record for the given number. It holds the actor, the message, a UTC
     * millisecond timestamp and a type, plus the group name when one is given.
     */
    public void updateNotificationData(String number, String doneBy, String groupName, String message, String type) {


        Map<String, Object> databaseMap = new HashMap<>();
        databaseMap.put("doneBy", doneBy);
        // A null group name leaves the key out of the record rather than storing a null.
        if (groupName != null) {
            databaseMap.put("groupName", groupName);
        }
        databaseMap.put("message", message);
        databaseMap.put("timestamp", getTimeStamp());
        databaseMap.put("type", type);

        // Closes any open progress dialog before the write starts; the write's result is only
        // logged.
        if (progressDialog.isShowing()) {
            cancelProgressDialog();
        }
        // push() creates a new unique child key, so each call adds a separate record and never
        // overwrites an earlier one.
        DatabaseReference feedBackRef = getFeedBackPath(number).push();

        feedBackRef.setValue(databaseMap, (databaseError, databaseReference) ->
                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference));

    }

    /**
     * Splits selectedList the same way createDialogueData does, giving each pick a colour that no
     * existing member uses, and then calls addparticipantOnFirebase. The SMS step runs only if
     * unRegisterUsersNumbers is already non-empty, because this method does not rebuild it.
     */
    private void addOccupantsToDialog(AgoraChatDialog chatDialog, List<AgoraUser> userList, ArrayList<MyDataModel> users) {

        showProgressDialog("Adding participants");
        for (String memberId : group.getMembers().keySet()) {
            MyDataModel user = group.getMembers().get(memberId);
            existcolor.add(user.getColorCode());
        }
        Map<String, MyDataModel> unreg_member = new HashMap<>();
        Map<String, MyDataModel> reg_members = new HashMap<>();

        String random_color;

        for (MyDataModel user : selectedList) {
            // pick a colour no existing member already uses
            do {
                random_color = getrandomcolor();
            } while (existcolor.contains(random_color));
            user.setColorCode(random_color);
            user.setIsOnline("3");

            if (user.getIsRegistered() == 0) {
                unreg_member.put(String.valueOf(user.getNumber()), user);
            } else {
                Log.e(TAG, "addOccupantsToDialog:" + user.getNumber());
                reg_members.put(String.valueOf(user.getQbid()), user);
            }
        }

        // The progress dialog closes and the screen goes back right after the writes are started,
        // before their callbacks arrive.
        addparticipantOnFirebase(
                reg_members, unreg_member, users
        );
        cancelProgressDialog();
        getActivity().onBackPressed();
        if (unRegisterUsersNumbers.length() != 0) {
            sendSms();
        }
    }


    /**
     * Writes the new members to Firebase in two independent branches, one for registered users and
     * one for unregistered users. A counter in each branch decides when all of its per-user writes
     * have finished and the screen may return to the group info screen.
     */
    private void addparticipantOnFirebase(Map<String, MyDataModel> reg_members, final Map<String, MyDataModel> unreg_member, ArrayList<MyDataModel> users_init_data) {

        // Collects the phone number of every added person, registered or not, for the group
        // history entry written in gobackTogroupInfoScreen.
        final ArrayList<String> ids = new ArrayList<>();

        Map<String, MyDataModel> registerd_users_map = new HashMap<>(reg_members);
        Map<String, MyDataModel> unregister_array = new HashMap<>(unreg_member);

        Map<String, MyDataModel> all_users = new HashMap<String, MyDataModel>();
        DatabaseReference invitedPath = FirebaseListeners.getInvitedPath();

        all_users.putAll(reg_members);
        all_users.putAll(unreg_member);

        for (MyDataModel user_data : all_users.values()) {
            ids.add(user_data.getNumber());
        }

        // The counter is kept in a one-element array so the anonymous callbacks can increase it,
        // because a captured local variable must be effectively final.
        final int[] reguserCount = {0};
        if (!reg_members.isEmpty()) {

            // updateChildren merges the new member entries into "members" and leaves existing
            // members untouched. Each key is a user's id as a string.
            FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("members")
                    .updateChildren(registerd_users_map, new DatabaseReference.CompletionListener() {

                        @Override
                        public void onComplete(DatabaseError dadabaseError, DatabaseReference databaseReference) {
                            if (dadabaseError == null) {

                                // Reloads the current user if it was lost, because the code below
                                // needs its id and name.
                                if (currentUser == null) {
                                    currentUser = CommonUtil.getCurrentUser(getContext());
                                }
                                for (MyDataModel user : reg_members.values()) {

                                    Map<String, Object> addgroup = new HashMap<String, Object>();
                                    Calendar c = Calendar.getInstance();
                                    c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                                    addgroup.put("GroupType", group.getGroupType());
                                    addgroup.put("badge", 1);
                                    // The group entry stores its date in whole seconds, unlike the
                                    // millisecond timestamp in notification records.
                                    addgroup.put("date", c.getTimeInMillis() / 1000L);
                                    addgroup.put("gqbid", group.getGroupQbid());
                                    addgroup.put("groupname", group.getGroupName());


                                    DatabaseReference userPath = FirebaseListeners.getUserPath(String.valueOf(user.getQbid()));

                                    // Adds the group to each registered user's own "groups" node,
                                    // keyed by the group id, with badge 1.
                                    userPath
                                            .child("groups")
                                            .child(group.getGroupQbid())
                                            .updateChildren(addgroup).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Counts every callback, success or failure, so the
                                            // final step still runs when some writes fail.
                                            reguserCount[0]++;
                                            if (task.isSuccessful()) {
                                                Log.e(TAG, "onComplete: added");
                                                if (group.getGroupType().equals("video")) {
                                                    FBEventLog.logevent(getActivity(), CustomEvent.addParticipantInGroup, null);

                                                } else {
                                                    FBEventLog.logevent(getActivity(), CustomEvent.addParticipantInSafetySesh, null);

                                                }
                                            } else {
                                                utils.showToast(getContext(), "error while adding group in member node");
                                            }
                                            // Runs once, when the last registered user's write
                                            // reports back. It sends the push notification and,
                                            // for non-video groups, writes notification records.
                                            if (reguserCount[0] == reg_members.size()) {
                                                List<String> qbids = new ArrayList<>();
                                                for (String memberId : reg_members.keySet()) {
                                                    // The current user is left out of the push
                                                    // recipients, in case their own id is among the new
                                                    // members.
                                                    if (!memberId.equals(currentUser.getId()))
                                                        qbids.add(String.valueOf(memberId));
                                                }
                                                if (group.getGroupType().equalsIgnoreCase("video")) {
                                                    CommonUtil.sendCustomNotfication(currentUser.getName() + " add you in the group " + group.getGroupName(), "Sesh", qbids);
                                                } else {
                                                    CommonUtil.sendCustomNotfication(currentUser.getName() + " added you as an emergency contact ", "Sesh", qbids);
                                                }
                                                // users_init_data is the whole selection, including
                                                // unregistered people, so every picked number gets a
                                                // record. The check inside means records are written
                                                // only for non-video groups.
                                                for (int j = 0; j < users_init_data.size(); j++) {
                                                    if (!group.getGroupType().equalsIgnoreCase("video")) {
                                                        updateNotificationData(users_init_data.get(j).getNumber(), currentUser.getPhone(), null, " added you as an emergency contact ", "4");
                                                    }
                                                }
                                                // When unregistered users were also added, the
                                                // return to the group screen is left to the invite
                                                // branch's own counter, so this branch does not
                                                // trigger it.
                                                if (unregister_array.isEmpty()) {
                                                    gobackTogroupInfoScreen(ids);
                                                }
                                            }
                                        }
                                    });

                                }

                            } else {
                                Log.e(TAG, "onComplete: error while adding member in group node");
                                utils.showToast(getContext(), "error while adding member in group node");
                                cancelProgressDialog();

                            }

                        }
                    });

        }

        // Unregistered people are keyed by phone number, both under the group's "invitedmembers"
        // node and under the invited path.
        if (!unreg_member.isEmpty()) {
            Log.e(TAG, "addparticipantOnFirebase() unreg user" + unreg_member);

            // Same pattern as the registered branch: a mutable counter that every callback
            // increases.
            int[] unreguserCount = {0};
            FirebaseListeners.getGroupPath().child(group.getGroupQbid()).child("invitedmembers")
                    .updateChildren(unregister_array).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // If the group-level invite write fails, no per-number entries are written, the
                    // progress dialog closes and the screen is not left.
                    if (task.isSuccessful()) {
                        for (MyDataModel user : unreg_member.values()) {
                            Map<String, Object> invited = new HashMap<String, Object>();

                            Calendar c = Calendar.getInstance();
                            c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                            invited.put("GroupType", group.getGroupType());
                            invited.put("badge", 1);
                            invited.put("date", c.getTimeInMillis() / 1000L);
                            invited.put("gqbid", group.getGroupQbid());
                            invited.put("groupname", group.getGroupName());


                            // setValue replaces the whole entry for this group under the number,
                            // unlike the merge used for registered users.
                            invitedPath.child(user.getNumber())
                                    .child("groups")
                                    .child(group.getGroupQbid()).setValue(invited, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                    unreguserCount[0]++;
                                    if (databaseError != null) {
                                        utils.showToast(getContext(), "error while adding un reg member in invited node");

                                    }
                                    // Counts failures as well, so a failed invite write still lets
                                    // the screen return once every write has reported back.
                                    if (unreguserCount[0] == unreg_member.size()) {
                                        gobackTogroupInfoScreen(ids);
                                    }

                                }
                            });

                        }

                    } else {
                        utils.showToast(getContext(), "error while adding un reg member in gorup node");
                        cancelProgressDialog();

                    }

                }
            });

        }

    }

    /**
     * Finishes an add by marking the group modified, updating member badges and adding a history
     * entry. It then hands the group back to the target fragment and pops this screen. It
     * dereferences getTargetFragment, so the caller must have set a target fragment with a request
     * code.
     */
    void gobackTogroupInfoScreen(ArrayList<String> ids) {

        Log.e(TAG, "gobackTogroupInfoScreen: going back");

        // The group's lastModified is set to the current time; the write is not awaited.
        FirebaseListeners.getGroupPath()
                .child(group.getGroupQbid())
                .child("lastModified").setValue(CommonUtil.getCurrentTime());

        // Updates timestamps and badges for the members held in the group field at this moment,
        // which may or may not yet include the new ones, depending on whether the listener has
        // run.
        FirebaseUserUtils.updateTimeStampAndBadges(group.getMembers().values(), group.getGroupQbid(), getContext());

        GroupHistoryUtils.updateHistoryOnAddedToGroup("added", group.getGroupQbid(), currentUser.getPhone(), group.getGroupName(), ids);

        cancelProgressDialog();
        // The Intent is used only to carry the group under "firebase_group" in the result. It is
        // passed straight to onActivityResult and is never started.
        Intent intent = new Intent(getContext(), GroupInfo.class);
        intent.putExtra("firebase_group", group);
        this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, intent);
        this.getFragmentManager().popBackStack();
        // Offers the SMS invite after leaving the screen, when any unregistered numbers were
        // picked.
        if (unRegisterUsersNumbers.length() != 0) {
            sendSms();
        }
    }

    /**
     * Builds an opaque random RGB colour and returns it as a six-digit upper-case hex string. It
     * also stores the packed int in color1.
     */
    public String getrandomcolor() {
        Random rand = new Random();
        int r = rand.nextInt(256);
        int g = rand.nextInt(256);
        int b = rand.nextInt(256);
        color1 = Color.argb(255,
                r, g, b);

        // Masking with 0xFFFFFF drops the alpha byte. For example, r=255, g=0, b=16 gives
        // 0xFFFF0010, which becomes 0xFF0010 and is formatted as "#FF0010".
        String hexColor = String.format("#%06X", (0xFFFFFF & color1));
        Log.e("Random color code is", hexColor);
        return hexColor;
    }

    /**
     * Rebuilds participants from the current group field. It must run again whenever group is
     * replaced, as mGroupListener does.
     */
    void updateGroupParicipants() {
        participants.clear();
        for (String memberId : group.getMembers().keySet()) {
            MyDataModel user = group.getMembers().get(memberId);
            // The current user is identified by comparing their id with the member's id turned
            // into a string.
            if (!currentUser.getId().equals(String.valueOf(user.getQbid())))
                participants.add(user.getNumber());
        }
    }


    /**
     * Validates the submission, then splits selectedList into registered and unregistered maps and
     * starts the Firebase writes. It does nothing but show a toast when offline or when nothing is
     * selected.
     */
    public void createDialogueData() {
        if (cd.isConnectingToInternet()) {

            if (selectedList.size() != 0) {

                // Cleared first so numbers from an earlier submission are not invited again.
                unRegisterUsersNumbers = "";
                showProgressDialog("Adding participants ");
                Log.d(TAG, "createDialogueData: " + selectedUsersForQb);

                int i = 0;

                // Gathers the colours already in use, so the loop below can reject them.
                for (String memberId : group.getMembers().keySet()) {
                    MyDataModel user = group.getMembers().get(memberId);
                    existcolor.add(user.getColorCode());
                }
                Map<String, MyDataModel> unreg_member = new HashMap<>();
                Map<String, MyDataModel> reg_members = new HashMap<>();

                String random_color;

                // Each pick gets a colour, by drawing again until one is not in existcolor. i
                // tracks the loop position, so selectedList.get(i) is the same person as user.
                for (MyDataModel user : selectedList) {
                    // pick a colour no existing member already uses
                    do {
                        random_color = getrandomcolor();
                    } while (existcolor.contains(random_color));
                    user.setColorCode(random_color);
                    user.setIsOnline("3");

                    // Registered picks are keyed by id and unregistered picks by phone number. Two
                    // picks that share a key end up as one entry.
                    if (user.getIsRegistered() == 0) {
                        unreg_member.put(String.valueOf(user.getNumber()), user);

                        // Joins the numbers with ";". For example, n1 then n2 gives "n1;n2".
                        if (unRegisterUsersNumbers.length() != 0) {
                            unRegisterUsersNumbers = unRegisterUsersNumbers + ";" + selectedList.get(i).getNumber();
                        } else {
                            unRegisterUsersNumbers = selectedList.get(i).getNumber();
                        }

                    } else {
                        Log.e(TAG, "addOccupantsToDialog:" + user.getNumber());
                        reg_members.put(String.valueOf(user.getQbid()), user);
                    }
                    i++;
                }

                // selectedList goes in as the initial data, so notification records cover every
                // picked number.
                addparticipantOnFirebase(
                        reg_members, unreg_member, selectedList
                );
            } else {
                CommonUtil.showShortToast(getActivity(), "Please select at least one contact.");
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
        }
    }


    /**
     * Serialises the model to JSON with Gson, using an explicit type token. If Gson returns null,
     * the fixed string "NORES" is returned instead.
     */
    private String objToJson(MyModelOuterPojo dataModel) {

        Gson gson = new Gson();
        Type type = new TypeToken<MyModelOuterPojo>() {
        }.getType();
        String dataJson = gson.toJson(dataModel, type);
        Log.e("dataJson", dataJson);
        if (dataJson == null) {
            return "NORES";
        } else {
            return dataJson;
        }
    }


    /**
     * Shows database search results for text, minus contacts already picked and contacts already
     * in the group, with registered contacts listed first. When the search returns null, it goes
     * back to the paged list and re-marks the picked rows.
     */
    void filter(String text) {

        arrFilter.clear();
        List<MyDataModel> searchList = mydb.getSearchResults(text);

        if (searchList != null) {

            // Picked contacts are removed from the results by equals, so they only appear in the
            // selected strip while a search is active.
            for (MyDataModel model : selectedList) {
                if (searchList.contains(model)) {
                    searchList.remove(model);
                }
            }

            // Existing members are dropped by phone number, as in DBcontacts.
            for (MyDataModel items : searchList) {
                if (!participants.contains(String.valueOf(items.getNumber()))) {
                    arrFilter.add(items);
                }
            }

            // An empty result shows the not-found layout in place of the list.
            if (arrFilter.size() == 0) {
                layNotFound.setVisibility(View.VISIBLE);
                recyclerContacts.setVisibility(View.GONE);
            } else {
                layNotFound.setVisibility(View.GONE);
                recyclerContacts.setVisibility(View.VISIBLE);
            }

            ArrayList<MyDataModel> dataAvaliable = new ArrayList<>();
            ArrayList<MyDataModel> dataNotAvaliable = new ArrayList<>();
            ArrayList<MyDataModel> sortedArray = new ArrayList<>();

            // Splits the results on getIsRegistered() == 1 and keeps the search order within each
            // group. For example, results [u1, r1, u2] with r1 registered become [r1, u1, u2].
            for (MyDataModel myDataModel : arrFilter) {
                if (myDataModel.getIsRegistered() == 1)
                    dataAvaliable.add(myDataModel);
                else
                    dataNotAvaliable.add(myDataModel);
            }
            sortedArray.addAll(dataAvaliable);
            sortedArray.addAll(dataNotAvaliable);
            contactsAdapter.updateList(sortedArray);
        } else {
            // Sets the selected flag on each picked contact found in arrItem, so the restored list
            // shows them ticked.
            for (MyDataModel items : selectedList) {
                if (arrItem.contains(items)) {
                    int index;
                    index = arrItem.indexOf(items);
                    arrItem.get(index).setIsSelected(true);
                }
            }
            contactsAdapter.updateList(arrItem);
            layNotFound.setVisibility(View.GONE);
            recyclerContacts.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the next page once the list is scrolled to its end, unless a load is already running
     * or the last page has been reached.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = recyclerContacts.getLayoutManager().getChildCount();
            int totalItemCount = recyclerContacts.getLayoutManager().getItemCount();
            // This returns -1 when no row is fully visible, and that case is excluded by the check
            // below.
            int firstVisibleItemPosition = ((LinearLayoutManager) recyclerContacts.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

            // For example, with 8 rows on screen, first fully visible row 492 and 500 rows in
            // total, 8 + 492 = 500 >= 500 and 500 >= PAGE_SIZE, so the next page loads.
            if (!isLoading && !isLastPage) {
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= PAGE_SIZE) {
                    loadMoreItems();
                }
            }
        }
    };

    /**
     * Attaches mGroupListener to the reference made in initView. Callers remove it first so it is
     * never attached twice.
     */
    private void setListenerForThisGroup(String groupQbid) {
        Log.e(TAG, "setListenerForThisGroup:mGroupListener " + groupQbid);
        mGroupReference.addValueEventListener(mGroupListener);
    }

    /**
     * Removing is guarded against a missing reference or listener, and any exception is only
     * printed, so calling it twice is harmless.
     */
    private void removeGroupEventListener() {
        Log.e(TAG, "removeGroupEventListener:mGroupListener " );
        try {
            if (mGroupReference != null && mGroupListener != null) {
                mGroupReference.removeEventListener(mGroupListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves for the home screen only when the id matches the group shown here, so events for
     * other groups are ignored.
     */
    public void removeGroupEvent(String groupQbid) {
        Log.e(TAG, "removeGroupEvent: " + groupQbid);

        if (groupQbid.equals(group.getGroupQbid()))
            goTohomeScreen();

    }

    /**
     * Inside HomeActivity, it pops back to the HomeFragment entry, or replaces the content with a
     * new HomeFragment when no such entry exists. In any other activity, it finishes the activity.
     */
    private void goTohomeScreen() {
        Log.e(TAG, "goTohomeScreen: ");
        if (getActivity() instanceof HomeActivity) {
            // Flag 0 pops every entry above the HomeFragment entry and keeps that entry, so
            // HomeFragment is left on top. It returns false when no entry has that name.
            boolean poped = manager.popBackStackImmediate(HomeFragment.class.getName(), 0);
            if (!poped) {
                Log.e(TAG, "goTohomeScreen fragment in not backstack");
                ((HomeActivity) getActivity()).replaceFragment(new HomeFragment());
            } else {
                Log.e(TAG, "goTohomeScreen  fragment in backstack");
            }

        } else {
            getActivity().finish();
        }
    }

    /**
     * Detaches the group listener while the screen is stopped; onResume attaches it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        removeGroupEventListener();
    }

}
