/*
 * Shows one group's detail screen: a live view of the group record and its session history from
 * the Firebase Realtime Database, plus a bottom sheet for picking members to ring. The group
 * arrives as a serialized fragment argument, and onResume attaches two value listeners, one on the
 * group node and one on the history node, which onStop and the start path detach again. Each group
 * update rebuilds the selectable member list and switches the main button between starting a new
 * sesh and joining a running one, through the shared StaticValues.asListenerRole flag. Starting
 * checks camera and microphone permissions, then writes a session id, a poke map and a
 * joined-status map in a chain of completion callbacks before opening the call screen.
 */
package com.app.sesh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraChatDialog;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.adapters.HistoryAdapter;
import com.app.sesh.adapters.ParticipantsAdapter;
import com.app.sesh.adapters.SelectSeshAdaptor;
import com.app.sesh.model.HistoryData;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.pojo.ManagePokePojo;
import com.app.sesh.pojo.PokedPojo;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

public class GroupDetailFragment extends BaseFragment {

    private static final String TAG = "GroupDetailFragment";
    /**
     * Request code used both for the runtime permission request and for the app settings screen
     * opened after a denial; onRequestPermissionsResult acts only on this code.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x194;
    /**
     * Set once the unread badge has been written to zero, so later onResume calls on this instance
     * skip the database write.
     */
    boolean updateBadgeDone = false;
    Boolean clicked = false;
    /**
     * The two runtime permissions a call needs; Permissions() requests only those not yet granted.
     */
    String[] permissions = new String[]{CAMERA, RECORD_AUDIO};
    private TextView notifyWholeGroup;
    private View background;
    private BottomSheetBehavior sheetBehavior;
    int type = 1;
    /**
     * Context captured in onAttach so the call screen can be started from inside database
     * completion callbacks.
     */
    Context activity;
    private RecyclerView allParticipantRecycle;
    private RelativeLayout bottom_sheet;
    private RecyclerView selectedParticipantRecycle;
    private LinearLayout startSesh;
    private TextView startSeshBottomLayout;
    private SelectSeshAdaptor selectSeshAdaptor;
    private ParticipantsAdapter participantsAdapter;
    String groupType;
    LinearLayout llStartSesh;
    LinearLayout llSelectSesh;
    RecyclerView historyrecycler;

    /**
     * Member ids as strings, replaced on every group update from mGroupListener.
     */
    ArrayList<String> occupants;

    String groupName;
    private ArrayList<HistoryData> historyDataList = new ArrayList<>();
    AgoraChatDialog qbChatDialog;
    /**
     * Backs the bottom sheet list: each group member except the current user, copied fresh with
     * isSelected false; duplicates are skipped with indexOf, which depends on MyDataModel's
     * equals.
     */
    ArrayList<MyDataModel> allGroupMembers = new ArrayList<>();
    /**
     * Members toggled in the sheet, shown in the horizontal strip; their ids are copied into
     * fullScreenRingerUsers when the bottom start button is tapped.
     */
    ArrayList<MyDataModel> selectedGroupMembers = new ArrayList<>();
    FirebaseGroup firebaseGroup;
    AgoraUser currentUser;
    /**
     * Ids of members who get a full-screen ring: each gets a disabled poke entry, a manageUserPoke
     * request and is passed to the group notification; reset to a new list by
     * clearGroupSelectedData.
     */
    List<Integer> fullScreenRingerUsers = new ArrayList<>();
    String start;
    private TextView seshText;
    HistoryAdapter historyAdapter;
    /**
     * Group node reference, keyed by the group id and built once in initView; mGroupListener is
     * attached to it.
     */
    DatabaseReference mGroupReference;
    /**
     * History node for the same group id; mValueEventListener is attached here and the history
     * adapter also receives it.
     */
    DatabaseReference historyRef;

    public GroupDetailFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the layout id to BaseFragment; resetting asListenerRole makes the screen default
        // to starting a new sesh until the group listener reports that someone is online.
        super.onCreate(savedInstanceState, R.layout.fragment_group_detail);
        StaticValues.asListenerRole = false;
        fullScreenRingerUsers = new ArrayList<>();
        Log.e(TAG, "onCreate: ");
    }

    @Override
    protected void initView(View view) {
        // The current user is read through CommonUtil here; startConference reads it again if it
        // is null at that point.
        currentUser = CommonUtil.getCurrentUser(getContext());
        llStartSesh = (LinearLayout) view.findViewById(R.id.ll_start_sesh);
        llSelectSesh = view.findViewById(R.id.ll_select_sesh);
        seshText = view.findViewById(R.id.start_sesh_text);
        notifyWholeGroup = view.findViewById(R.id.notifygroup);
        historyrecycler = view.findViewById(R.id.recycler_history);
        // A null arguments bundle or a value that is not a FirebaseGroup throws here, and the
        // screen backs out instead of building the listeners around no group; the return skips the
        // rest of setup, which dereferences firebaseGroup.
        try {
            Bundle bundle = getArguments();
            firebaseGroup = (FirebaseGroup) bundle.getSerializable("firebase_group");
        } catch (Exception e) {
            Log.e(TAG, "initView: group fetching issue from homefragment");
            getActivity().onBackPressed();
            return;
        }
        background = view.findViewById(R.id.bg);
        mGroupReference = FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid());
        historyRef = FirebaseListeners.getHistoryPath(firebaseGroup.getGroupQbid());
        // The adapter holds historyDataList itself; the history listener clears and refills that
        // same list in place, so notifyDataSetChanged is enough to show new data.
        historyAdapter = new HistoryAdapter(getContext(), historyDataList, historyRef, false,false,"0");
        historyrecycler.setAdapter(historyAdapter);
        historyDataList.clear();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        historyrecycler.setLayoutManager(linearLayoutManager);

        bottom_sheet = (RelativeLayout) view.findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        // The dimming background follows the sheet: its alpha is the slide offset, so a half-open
        // sheet gives alpha 0.5; on collapse the touch listener is removed so the background stops
        // swallowing touches.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    background.setOnTouchListener(null);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                background.setVisibility(View.VISIBLE);
                background.setAlpha(slideOffset);
            }
        });
        allParticipantRecycle = view.findViewById(R.id.all_participants);
        allParticipantRecycle.setNestedScrollingEnabled(true);
        selectedParticipantRecycle = view.findViewById(R.id.selected_participants);
        startSesh = view.findViewById(R.id.start_sesh);
        startSesh.setOnClickListener(this);
        startSeshBottomLayout = view.findViewById(R.id.start_sesh_bottom);
        startSeshBottomLayout.setOnClickListener(this);
        // Hidden until at least one member is selected; both selection listeners show or hide it
        // by the size of selectedGroupMembers.
        startSeshBottomLayout.setVisibility(View.GONE);
        // The sheet adapter and the strip adapter are given the list objects held in the fields;
        // when clearGroupSelectedData swaps in new lists they are passed to the adapters again.
        selectSeshAdaptor = new SelectSeshAdaptor(allGroupMembers, getContext());
        allParticipantRecycle.setAdapter(selectSeshAdaptor);
        allParticipantRecycle.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        participantsAdapter = new ParticipantsAdapter(this, getContext(), selectedGroupMembers);
        selectedParticipantRecycle.setAdapter(participantsAdapter);
        selectedParticipantRecycle.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Both listeners are set again in onResume, since clearGroupSelectedData sets them to null
        // after a sesh starts.
        participantsAdapter.setListener(participantListener);
        selectSeshAdaptor.setListener(selectedMemberListener);
        llSelectSesh.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for CallActivityNew.start, which runs from asynchronous callbacks.
        this.activity = context;
    }

    @Override
    protected void bindControls() {
        // initToolBar from BaseFragment supplies imgBack, imgNotification and textMainTitle; the
        // notification icon is reused as a dots button that opens the group info screen.
        initToolBar();
        imgBack.setImageResource(R.drawable.back_icon);
        imgNotification.setVisibility(View.VISIBLE);
        imgNotification.setBackgroundResource(R.drawable.ic_dots);
        imgNotification.setOnClickListener(this);
        llStartSesh.setOnClickListener(this);
        // Chat dialog built from the argument group; the title set below is later refreshed by the
        // group listener with the latest name.
        qbChatDialog = fbGroupToQBDialog(firebaseGroup);
        textMainTitle.setText(firebaseGroup.getGroupName());
    }

    @Override
    public void onClick(View view) {
        // Clicks arriving after the fragment is detached are ignored, since the branches below
        // need getActivity().
        if (!isAdded())
            return;
        try {
            // Short fade from full opacity to 0.8 as tap feedback on whichever view was clicked.
            view.startAnimation(new AlphaAnimation(1, 0.8f));
            switch (view.getId()) {
                case R.id.imgback:
                case R.id.layback:
                    // Removing the click listener before going back stops a quick second tap from
                    // triggering another back press.
                    view.setOnClickListener(null);
                    Log.e("GroupDetailFragment", "GroupDetailFragment backpress");
                    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                    getActivity().onBackPressed();
                    break;

                case R.id.img_notification:
                    Fragment groupInfo = GroupInfo.getInstance(firebaseGroup, false);
                    ((HomeActivity) getActivity()).replaceFragment(groupInfo);
                    break;

                // Only this button fills fullScreenRingerUsers; the plain start button reaches the
                // shared start code with the ring list as it already stands.
                case R.id.start_sesh_bottom: {
                    if (selectedGroupMembers != null && selectedGroupMembers.size() > 0) {
                        for (MyDataModel member : selectedGroupMembers) {
                            fullScreenRingerUsers.add(member.getQbid());
                        }
                    }
                }
                // falls through to start the sesh with the selected members ringing
                case R.id.ll_start_sesh:
                    background.setOnTouchListener(null);
                    // Listeners are detached before starting so group updates no longer rewrite
                    // the button mode or the role flags while the session is being set up;
                    // onResume attaches them again.
                    removeGroupEventListener();
                    // When a permission is missing, Permissions() launches the request and returns
                    // false, and the start resumes in onRequestPermissionsResult.
                    if (Permissions()) {
                        clicked = true;
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        selectSeshAdaptor.notifyDataSetChanged();
                        participantsAdapter.notifyDataSetChanged();
                        showProgressDialog("Fueling up the servers");
                        startConference();
                    }
                    break;

                // Opens the member picker; the background touch listener lets a tap outside the
                // sheet collapse it.
                case R.id.ll_select_sesh:
                    Log.e(TAG, "onClick: ll_select_sesh");
                    background.setOnTouchListener(backgroundTouchListner);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    break;

                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Subscribe
    public void onGroupReceived(FirebaseGroup group) {
        Log.e("GroupDetailsFragment", "Group event,Groupname: " + group.getGroupName());
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        // Detaching here pairs with the attach in onResume, so the database callbacks do not touch
        // views while the screen is stopped.
        removeGroupEventListener();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Leaves the screen only when the given id matches the shown group, compared ignoring case;
     * mGroupListener calls this when the group node is gone or the user is no longer a member.
     */
    public void removeGroupEvent(String groupId) {
        Log.e(TAG, "removeGroupEvent: " + groupId);
        if (groupId.equalsIgnoreCase(firebaseGroup.getGroupQbid())) {
            removeGroupEventListener();
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // A group without an id cannot build database paths, so the screen goes back instead of
        // attaching listeners.
        if (firebaseGroup == null || firebaseGroup.getGroupQbid() == null || firebaseGroup.getGroupQbid().isEmpty()) {
            Log.e(TAG, "onResume:  group is null or empty");
            getActivity().onBackPressed();
            return;
        }
        // Listeners are detached first and then attached, pairing with the detach in onStop and in
        // the start path.
        removeGroupEventListener();
        setListenerForThisGroup(firebaseGroup.getGroupQbid());
        participantsAdapter.setListener(participantListener);
        selectSeshAdaptor.setListener(selectedMemberListener);
        // The unread badge for this group is zeroed once per fragment instance.
        if (!updateBadgeDone)
            updateBadge(String.valueOf(currentUser.getId()), firebaseGroup.getGroupQbid());

    }

    /**
     * Two paths chosen by StaticValues.asListenerRole: when false this user creates a new session
     * and runs a chain of writes before opening the call; when true a session already exists and
     * the call screen opens directly.
     */
    public void startConference() {
        Log.d(TAG, "startConference()," + "dialog id: " + firebaseGroup.getGroupQbid() +
                " , userId : " + currentUser.getId());
        Log.e(TAG, "startConference: Role " + StaticValues.asListenerRole);
        if (currentUser == null) {
            currentUser = CommonUtil.getCurrentUser(getContext());
        }
        // asListenerRole is false when mGroupListener found nobody in the group online, so this
        // user starts the session; the session id is "session:" followed by the current epoch
        // milliseconds.
        if (!StaticValues.asListenerRole) {
            //generating session id
            String sessionId = "session:" + System.currentTimeMillis();
            // updating in realtime database
            FirebaseListeners
                    .getGroupPath()
                    .child(firebaseGroup.getGroupQbid())
                    .child("sessionId")
                    .setValue(sessionId)
                    .addOnCompleteListener(task -> {
                        Log.e(TAG, "onComplete: session  " + task.isSuccessful());
                        // The session id is stored on the local group before the success check;
                        // the later writes build their paths from firebaseGroup.getSessionId().
                        firebaseGroup.setSessionId(sessionId);
                        if (!task.isSuccessful()) {
                            cancelProgressDialog();
                            Log.e(TAG, "startConference: Error while updating session");

                        } else {
                            // Every member gets an enabled poke entry, and joined status is
                            // "joined" for the current user, compared by id ignoring case, and
                            // "not-joined" for all others.
                            final Map<String, Object> poketime = new HashMap<>();
                            final Map<String, String> joinedStatus = new HashMap<>();
                            for (String id : firebaseGroup.getMembers().keySet()) {
                                MyDataModel model = firebaseGroup.getMembers().get(id);
                                if (!(String.valueOf(model.getQbid()).equalsIgnoreCase(currentUser.getId()))) {
                                    joinedStatus.put(String.valueOf(model.getQbid()), "not-joined");
                                } else {
                                    joinedStatus.put(String.valueOf(model.getQbid()), "joined");
                                }
                                poketime.put(String.valueOf(model.getQbid()), PokedPojo.getEnablePoked(true, model.getQbid()));
                            }

                            // Ring users are put into poketime after the member loop, so their
                            // entry overwrites the earlier one: member 42 first gets
                            // getEnablePoked(true, 42), then getEnablePoked(false, 42) here.
                            for (Integer id : fullScreenRingerUsers) {
                                poketime.put(String.valueOf(id), PokedPojo.getEnablePoked(false, id));
                                ManagePokePojo managePokePojo = new ManagePokePojo();
                                managePokePojo.setGroupId(firebaseGroup.getGroupQbid());
                                managePokePojo.setSessionId(firebaseGroup.getSessionId());
                                managePokePojo.setMemberId(String.valueOf(id));
                                Log.i(TAG, "startConference: sending magepoke");
                                // Each ring user gets its own cloud request; responses and
                                // failures are only logged and do not hold up the chain below.
                                CloudFunctionHelper.getRetrofitInstance().manageUserPoke(managePokePojo)
                                        .enqueue(new Callback<JSONObject>() {
                                            @Override
                                            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                                Log.e(TAG, "onResponse: managePokePojo " + response.toString());
                                            }

                                            @Override
                                            public void onFailure(Call<JSONObject> call, Throwable t) {
                                                Log.e(TAG, "onResponse: managePokePojo " + t.toString());
                                            }
                                        });
                            }
                            Log.i(TAG, "startConference: sending magepoke done");
                            // The poke map is written under the group id and session id; the next
                            // step runs when this write completes, whatever its outcome, as only
                            // completion is awaited.
                            FirebaseListeners.getPokeSessionPath()
                                    .child(firebaseGroup.getGroupQbid())
                                    .child(firebaseGroup.getSessionId())
                                    .updateChildren(poketime)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.e(TAG, "onComplete:disablePoleForUser  " + task.isComplete());
                                            // Joined status is written under the same group and
                                            // session ids in the group session path; only this
                                            // last write decides whether the call opens.
                                            FirebaseListeners.getGroupSessionPath()
                                                    .child(firebaseGroup.getGroupQbid())
                                                    .child(firebaseGroup.getSessionId())
                                                    .updateChildren(joinedStatus)
                                                    .addOnCompleteListener(task1 -> {
                                                        // The progress dialog closes on both outcomes; on
                                                        // failure the call screen is not opened and the
                                                        // selection stays as it is.
                                                        cancelProgressDialog();
                                                        if (!task1.isSuccessful()) {
                                                            Log.e(TAG, "onComplete: joined status not updated in session for some user", task1.getException());
                                                        } else {
                                                            // On success the history entry is marked as started,
                                                            // analytics are logged, the group is notified with
                                                            // the ring list, and the call screen opens before
                                                            // the selection is cleared.
                                                            FirebaseListeners.updateHistorySeshStarted(firebaseGroup.getGroupQbid(), sessionId);
                                                            FBEventLog.logevent(getActivity(), CustomEvent.startedSesh, null);
                                                            Log.e(TAG, "onComplete:fullScreenRingerUsers  " + fullScreenRingerUsers);
                                                            // send notification through cloud to join group call
                                                            CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh",
                                                                    "started", currentUser.getName() + " started a Sesh on " + firebaseGroup.getGroupName() + ". Join in!",
                                                                    sessionId,
                                                                    "<b>" + currentUser.getName() + "</b> started a Sesh on <b>" + firebaseGroup.getGroupName() + "</b>",
                                                                    currentUser.getId(),
                                                                    firebaseGroup.getGroupQbid(),
                                                                    fullScreenRingerUsers);
                                                            FBEventLog.logevent(getActivity(), CustomEvent.sentCallStartedRinger, null);
                                                            CallActivityNew.start(activity, firebaseGroup.getGroupQbid());
                                                            // Clearing after the call starts means that on
                                                            // return the sheet and strip start empty and no
                                                            // stale ids remain in the ring list.
                                                            clearGroupSelectedData();
                                                        }

                                                    });
                                        }
                                    });

                        }
                    });

        } else {
            // Join path: a session is already running, so no database writes are made and the call
            // screen opens straight away.
            cancelProgressDialog();
            FBEventLog.logevent(getContext(), CustomEvent.watchCallFromDetailScreen, null);
            CallActivityNew.start(activity, firebaseGroup.getGroupQbid());
        }
    }

    /**
     * Replaces the lists rather than clearing them, so the adapters must be handed the new empty
     * lists; the group listener later refills allGroupMembers and passes it to the sheet adapter.
     * The listeners are set to null, so taps do nothing until onResume sets them again.
     */
    final void clearGroupSelectedData() {
        allGroupMembers = new ArrayList<>();
        selectedGroupMembers = new ArrayList<>();
        selectSeshAdaptor.setData(selectedGroupMembers);
        participantsAdapter.setDataSet(allGroupMembers);
        participantsAdapter.setListener(null);
        selectSeshAdaptor.setListener(null);
        startSeshBottomLayout.setVisibility(View.GONE);
        selectedParticipantRecycle.setVisibility(View.GONE);
        fullScreenRingerUsers = new ArrayList<>();
    }

    @Override
    public boolean Permissions() {

        List<String> permissionsNeeded = new ArrayList<String>();
        for (String per : permissions) {
            Log.e(TAG, "Permissions: " + per);
            if (ContextCompat.checkSelfPermission(getActivity(), per) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(per);

            }

        }

        if (!permissionsNeeded.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("permission", permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
            FBEventLog.logevent(getContext(), CustomEvent.askingPermission, bundle);
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        // allgranted becomes true on each grant and the loop stops at the first denial: results
        // [GRANTED, DENIED] give true and then false. An empty grantResults array, as when the
        // request is cancelled, skips the whole block.
        boolean allgranted = false;
        // Analytics are taken from the current permission state of each requested permission
        // rather than from grantResults.
        for (String per : permissions) {
            Log.e(TAG, "Permissions: " + per);
            if (ContextCompat.checkSelfPermission(getActivity(), per) != PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putString("granted", "no");
                FBEventLog.logevent(getContext(), CustomEvent.getPermissionEvent(per), bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("granted", "yes");
                FBEventLog.logevent(getContext(), CustomEvent.getPermissionEvent(per), bundle);
            }
        }
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                if (grantResults.length > 0) {
                    Log.d(TAG, "length" + permissions.length);
                    for (int i = 0; i < permissions.length; i++) {
                        Log.e(TAG, "lengthch" + permissions[i] + " " + grantResults[i]);
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            allgranted = true;

                        } else {
                            allgranted = false;
                            break;
                        }
                    }

                    Log.d(TAG, "sms & location services permission granted");
                    clicked = true;
                    if (allgranted) {
                        showProgressDialog("Firing up the engines");
                        startConference();
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        // Opens this app's system details page so the user can grant the denied
                        // permission by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_ID_MULTIPLE_PERMISSIONS);
                    }
                }
            }
        }
    }

    /**
     * While installed it consumes every touch on the dim background by returning true; on finger
     * up with the sheet expanded it collapses the sheet and removes itself.
     */
    View.OnTouchListener backgroundTouchListner = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.e(TAG, "onViewCreated: " + event.getAction() + sheetBehavior.getState());
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                background.setOnTouchListener(null);
            }
        }
        return true;
    };

    /**
     * Builds a chat dialog carrying each member id as a string, the group id and the group name; a
     * null group yields an empty dialog.
     */
    private AgoraChatDialog fbGroupToQBDialog(FirebaseGroup group) {
        if (group != null) {
            AgoraChatDialog chatDialog = new AgoraChatDialog();
            ArrayList<String> memberid = new ArrayList<>();
            // Member ids come from the values of the members map, in that map's iteration order.
            for (MyDataModel model : new ArrayList<MyDataModel>(group.getMembers().values())) {
                memberid.add(String.valueOf(model.getQbid()));
            }
            chatDialog.setOccupantsIds(memberid);
            chatDialog.setDialogId(group.getGroupQbid());
            chatDialog.setName(group.getGroupName());
            return chatDialog;
        } else {
            return new AgoraChatDialog();
        }
    }

    /**
     * Writes zero to users/<userId>/groups/<groupId>/badge and sets the flag so onResume does not
     * repeat the write.
     */
    private void updateBadge(String userId, String qbid) {
        FirebaseListeners.getUserPath(String.valueOf(userId)).child("groups").child(qbid).child("badge").setValue(0);
        updateBadgeDone = true;
    }

    /**
     * Removes a member from the horizontal strip: the matching entry in allGroupMembers, found by
     * equals, is unselected, the sheet is redrawn, and the bottom button and strip hide when
     * nothing is left. It relies on the tapped model also being in allGroupMembers.
     */
    RecyclerViewListener participantListener = (view, position, fbModel) -> {
        int index = allGroupMembers.indexOf(fbModel);
        allGroupMembers.get(index).setIsSelected(false);
        participantsAdapter.setDataSet(selectedGroupMembers);
        selectedParticipantRecycle.getLayoutManager().scrollToPosition(selectedGroupMembers.size() - 1);
        selectedGroupMembers.remove(fbModel);
        selectSeshAdaptor.notifyDataSetChanged();
        if (selectedGroupMembers.size() == 0) {
            startSeshBottomLayout.setVisibility(View.GONE);
            selectedParticipantRecycle.setVisibility(View.GONE);
        } else {
            startSeshBottomLayout.setVisibility(View.VISIBLE);
            selectedParticipantRecycle.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Attaches both listeners: the group node drives the member list and button mode, the history
     * node drives the history list.
     */
    private void setListenerForThisGroup(String groupid) {
        Log.e(TAG, "setListenerForThisGroup:mGroupListener " + groupid);
        mGroupReference.addValueEventListener(mGroupListener);
        historyRef.addValueEventListener(mValueEventListener);

    }

    /**
     * History is two levels deep: each child of the snapshot is a date node holding entries. Every
     * entry becomes a HistoryData stamped with a Date from its timestamp, its own key and its date
     * node; an entry that fails to parse is logged and skipped, while the rest still load.
     */
    ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            if (snapshot != null) {
                historyDataList.clear();

                try {
                    Log.e(TAG, "history: " + snapshot);
                    for (DataSnapshot user : snapshot.getChildren()) {
                        String node_date = user.getKey();
                        for (DataSnapshot child : user.getChildren()) {
                            if (child.getValue() != null) {
                                Log.e(TAG, "history: child " + child.toString());
                                try {
                                    HistoryData f = child.getValue(HistoryData.class);
                                    HistoryData userdata = f;
                                    // Entries of type "2" are kept only when both startTime and
                                    // endTime are non-zero, so one with a start but an endTime of
                                    // 0 is dropped; entries of any other type are always kept.
                                    userdata.setDateTime(new Date(userdata.getTimestamp()));
                                    userdata.setKey(child.getKey());
                                    userdata.setNode(node_date);
                                    if (userdata != null) {
                                        if (userdata.getType().equals("2")) {
                                            if (userdata.getStartTime() != 0 && userdata.getEndTime() != 0) {
                                                historyDataList.add(userdata);
                                            }
                                        } else {
                                            historyDataList.add(userdata);
                                        }
                                        userdata.setDate(node_date);
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e);
                                }
                            }
                        }
                    }
                    // Sorted oldest first by dateTime; a comparison that throws returns 0,
                    // treating the pair as equal.
                    Collections.sort(historyDataList, new Comparator<HistoryData>() {
                        public int compare(HistoryData one, HistoryData other) {
                            try {
                                return one.getDateTime().compareTo(other.getDateTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "compare Exception: " + e);
                            }
                            return 0;
                        }
                    });
                    historyAdapter.notifyDataSetChanged();
                    // After sorting, the newest entry is last, so the list scrolls to the end.
                    historyrecycler.scrollToPosition(historyDataList.size() - 1);
                } catch (Exception e) {
                    Log.e(TAG, "getHistory: " + e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.e(TAG, "DatabaseError : " + error);
        }
    };

    /**
     * On each group change the local group is replaced with the fresh copy, the title is updated,
     * and members not already present are added to the sheet list; the online check then picks
     * start mode or join mode.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            try {
                Log.e(TAG, "mGroupListener: " + snapshot.toString());
                if (snapshot != null && snapshot.getValue() != null) {
                    firebaseGroup = snapshot.getValue(FirebaseGroup.class);
                    textMainTitle.setText(firebaseGroup.getGroupName());
                    ArrayList<String> memberid = new ArrayList<>();
                    for (String postkey : firebaseGroup.getMembers().keySet()) {
                        MyDataModel temp = firebaseGroup.getMembers().get(postkey);
                        memberid.add(String.valueOf(temp.getQbid()));
                        MyDataModel myDataModel = new MyDataModel();
                        myDataModel.setImage(temp.getImage());
                        myDataModel.setIsRegistered(temp.getIsRegistered());
                        myDataModel.setName(temp.getName());
                        myDataModel.setNumber(temp.getNumber());
                        myDataModel.setQbid(temp.getQbid());
                        myDataModel.setIsSelected(false);
                        // The current user is left out by comparing the member id with "user_id"
                        // in shared preferences; indexOf with equals keeps a member from being
                        // added twice across updates.
                        if (!(String.valueOf(myDataModel.getQbid())).equals(sharedPref.getString("user_id", ""))
                                && allGroupMembers.indexOf(myDataModel) == -1)
                            allGroupMembers.add(myDataModel);
                    }
                    Log.e(TAG, "onDataChange: selectSeshAdaptor ");
                    selectSeshAdaptor.setData(allGroupMembers);
                    occupants = memberid;
                    Log.e(TAG, "mGroupListener onDataChange: " + firebaseGroup.getIsOnline());
                    // Someone online means a sesh is running: the button turns green and reads
                    // "Open Sesh", member picking and the group notify option are hidden, and the
                    // join path is chosen. Otherwise the button turns red for starting a new sesh.
                    if (CommonUtil.isAnyOneInThisGroupOnline(firebaseGroup, currentUser)) {
                        Log.e(TAG, "onDataChange: isAnyOneInThisGroupOnline true");
                        llStartSesh.setBackgroundColor(Color.GREEN);
                        llSelectSesh.setVisibility(View.GONE);
                        notifyWholeGroup.setVisibility(View.GONE);
                        Log.e("enableDisable", "mGroupListner");
                        // While this user is already inside a call, the listener role flag is left
                        // unchanged.
                        if (!StaticValues.INSIDE_CALL) {
                            StaticValues.asListenerRole = true;
                        }
                        StaticValues.iStartedSesh = false;
                        seshText.setText("Open Sesh");

                    } else {
                        Log.e(TAG, "onDataChange: isAnyOneInThisGroupOnline false");
                        llStartSesh.setBackgroundColor(Color.RED);
                        llSelectSesh.setVisibility(View.VISIBLE);
                        notifyWholeGroup.setVisibility(View.VISIBLE);
                        StaticValues.asListenerRole = false;
                        StaticValues.iStartedSesh = true;
                        seshText.setText("START SESH");
                    }

                    Log.e(TAG, "mGroupListener onDataChange: " + firebaseGroup.toString());
                    // The user counts as removed unless a member key equals their id; a missing
                    // group node, handled in the else branch, is treated as removal too.
                    boolean groupRemoved = true;
                    for (String postkey : firebaseGroup.getMembers().keySet()) {
                        if (postkey.equals(currentUser.getId())) {
                            groupRemoved = false;
                        }
                    }
                    Log.e(TAG, "mGroupListener: group got deleted" + snapshot.getKey());
                    if (groupRemoved)
                        removeGroupEvent(snapshot.getKey());

                } else {
                    removeGroupEvent(snapshot.getKey());
                }
            } catch (Exception e) {
                Log.e(TAG, "mGroupListener: " + e);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.e(TAG, "mGroupListener: onCancelled :" + error);
        }
    };

    /**
     * The null checks cover calls made before initView has built the references.
     */
    private void removeGroupEventListener() {
        Log.e(TAG, "removeGroupEventListener:mGroupListener ");
        try {
            if (mGroupReference != null && mGroupListener != null)
                mGroupReference.removeEventListener(mGroupListener);
            if (historyRef != null && mValueEventListener != null)
                historyRef.removeEventListener(mValueEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles a member in the selection using contains and equals, passes the list to the strip,
     * scrolls the strip to its last entry and the sheet to the tapped row. Selecting one member
     * and tapping it again leaves size 0, which hides the strip and the bottom button.
     */
    RecyclerViewListener selectedMemberListener = (view, position, fbModel) -> {
        Log.e(TAG, "selectedGroupMembers " + selectedGroupMembers.toString());
        if (selectedGroupMembers.contains(fbModel)) {
            selectedGroupMembers.remove(fbModel);
        } else {
            selectedGroupMembers.add(fbModel);
        }
        participantsAdapter.setDataSet(selectedGroupMembers);
        selectedParticipantRecycle.getLayoutManager().scrollToPosition(selectedGroupMembers.size() - 1);
        allParticipantRecycle.smoothScrollToPosition(position);
        if (selectedGroupMembers.size() == 0) {
            startSeshBottomLayout.setVisibility(View.GONE);
            selectedParticipantRecycle.setVisibility(View.GONE);
        } else {
            startSeshBottomLayout.setVisibility(View.VISIBLE);
            selectedParticipantRecycle.setVisibility(View.VISIBLE);
        }
    };
}
