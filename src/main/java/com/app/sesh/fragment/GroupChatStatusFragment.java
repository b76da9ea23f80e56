/*
 * Shows the members of one Firebase group in four sections: live, watching, inactive (with poke
 * state) and invited-but-not-joined. It lets the user poke a member or text an invite.
 * bindControls reads the group from the fragment arguments and does a first sorting pass with
 * getUserByStatus. onResume then attaches two Realtime Database listeners: new group snapshots
 * replace the group and call refresh, which clears and re-sorts the lists, and poke-session
 * snapshots are cached and applied to the inactive list. An SMS sent from the invite dialog
 * reports back through a broadcast receiver, which marks that invite as selected in Firebase on
 * success.
 */
package com.app.sesh.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.Interface.GroupSatusListner;
import com.app.sesh.R;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.adapters.LiveAdapter;
import com.app.sesh.adapters.NotRegistered;
import com.app.sesh.adapters.PendingAdapter;
import com.app.sesh.adapters.WatingAdapter;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.pojo.ManagePokePojo;
import com.app.sesh.pojo.PokeStatusPojo;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.SmsStatus;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements NotRegistered.OnSendSms so onSmsSend can open the SMS dialog for an invited number;
 * the fragment itself is handed to each of the four adapters it creates.
 */
public class GroupChatStatusFragment extends BaseFragment implements NotRegistered.OnSendSms {
    private static final String TAG = "GroupChatStatusFragment";
    /**
     * Set in initView and cleared in onDestroyView only when it still points at this instance, so
     * destroying an older instance cannot wipe a newer one's reference.
     */
    public static GroupChatStatusFragment groupChatStatusFragment = null;
    ImageView ivBack;
    GroupSatusListner groupSatusListner;
    private AgoraUser currentUser;
    /**
     * recyclerPrnding shows the inactive list through PendingAdapter, while recyclerNotRegistered
     * shows the pending (invited) list through NotRegistered.
     */
    RecyclerView recyclerLive, recyclerWatching, recyclerPrnding, recyclerNotRegistered;
    LinearLayout llLive, llWatching, llPending, llNotRegistered;
    NotRegistered notRegistered;
    LiveAdapter liveAdapter;
    WatingAdapter watingAdapter;
    PendingAdapter pendingAdapter;
    TextView tvName;

    /**
     * These list objects are handed to the adapters and refilled in place; refresh clears them
     * first because getUserByStatus only appends.
     */
    List<MyDataModel> live = new ArrayList<>();
    List<MyDataModel> watching = new ArrayList<>();
    List<MyDataModel> pending = new ArrayList<>();
    List<MyDataModel> inactive = new ArrayList<>();
    private ImageView imgHam;
    private FirebaseGroup group = null;
    private PokeStatusPojo pokeStatusPojo = null;
    /**
     * Starts true, so the menu's first label is "Pause"; the pause item flips it on every tap.
     */
    private boolean isVideoPaused = true;
    private ContactsDBHelper mydb;

    public GroupChatStatusFragment() {
        // Required empty public constructor
    }

    public static GroupChatStatusFragment newInstance() {
        return new GroupChatStatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_group_chat_status);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the analytics event only when the page becomes visible, not when it is hidden.
        if(isVisibleToUser){
            FBEventLog.logevent(getContext(), CustomEvent.swipeToParticipants,null);
        }


        Log.d(TAG, "setUserVisibleHint: "+isVisibleToUser);
    }

    @Override
    protected void initView(View view) {
        groupChatStatusFragment = this;
        currentUser = CommonUtil.getCurrentUser(getContext());
        ivBack = view.findViewById(R.id.iv_backg);
        tvName = view.findViewById(R.id.tv_group_name);

        recyclerLive = view.findViewById(R.id.recycler_live);
        recyclerWatching = view.findViewById(R.id.recycler_watching);
        recyclerPrnding = view.findViewById(R.id.recycler_pending);
        recyclerNotRegistered = view.findViewById(R.id.recycler_not_registered);
        // Passing false makes canScrollVertically return false, so none of the four lists scrolls
        // on its own.
        recyclerLive.setLayoutManager(new CustomLinearLayoutManager(getActivity(), false));
        recyclerWatching.setLayoutManager(new CustomLinearLayoutManager(getActivity(), false));
        recyclerPrnding.setLayoutManager(new CustomLinearLayoutManager(getActivity(), false));
        recyclerNotRegistered.setLayoutManager(new CustomLinearLayoutManager(getActivity(), false));

        llLive = view.findViewById(R.id.ll_live);
        llWatching = view.findViewById(R.id.ll_watching);
        llPending = view.findViewById(R.id.ll_pending);
        llNotRegistered = view.findViewById(R.id.ll_not_registered);
        imgHam = view.findViewById(R.id.img_ham);

    }



    /**
     * LinearLayoutManager whose vertical scrolling can be switched off with a flag, set at
     * construction or later through setScrollEnabled.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {
        private boolean isScrollEnabled = true;
        public CustomLinearLayoutManager(Context context, boolean isScrollEnabled) {
            super(context);
            this.isScrollEnabled = isScrollEnabled;
        }
        public void setScrollEnabled(boolean flag) {
            this.isScrollEnabled = flag;
        }
        @Override
        public boolean canScrollVertically() {
            // Scrolling needs both the flag and the base manager's own permission.
            return isScrollEnabled && super.canScrollVertically();
        }
    }

    @Override
    protected void bindControls() {
        mydb = new ContactsDBHelper(getActivity());
        // The fragment must be created with arguments holding a serialized FirebaseGroup under
        // this key; getArguments returning null would throw here.
        group = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        // A missing group ends the host activity and returns before any listener, label or click
        // handler is set up.
        if (group == null) {
            utils.showToast(getContext(), "group is null in chat status fragment");
            getActivity().finish();
            return;
        } else {
            // A null, empty or "broadcast" type is titled after the creator through
            // getGroupNameForSafetySesh; every other type shows its stored group name.
            if (group.getGroupType() == null || group.getGroupType().isEmpty() || group.getGroupType().equals("broadcast")) {
                tvName.setText(getGroupNameForSafetySesh());
            } else {
                tvName.setText(group.getGroupName());
            }

        }
        // The menu icon is hidden here, though its click handler is still attached below.
        imgHam.setVisibility(View.INVISIBLE);
        // First population uses the group from the arguments; live updates start only once
        // onResume attaches the Firebase listeners.
        getUserByStatus(group);
        ivBack.setOnClickListener(v -> {
            // Relies on setGroupStatusListner having been called before the back icon is tapped;
            // otherwise groupSatusListner is null.
            groupSatusListner.moveBackGroup(1);
        });
        imgHam.setOnClickListener(v -> {
            int[] location = new int[2];
            imgHam.getLocationOnScreen(location);
            //Initialize the Point with x, and y positions
            Point point = new Point();
            // Places the popup 250 px left of and 120 px below the icon's screen position; an icon
            // at (900, 60) puts the popup at (650, 180).
            point.x = location[0]-250;
            point.y = location[1]+120;
            showPopupWindow(point);
        });
    }

    /**
     * Looks up the creator in the members map by createdBy; with a creator named Alex this returns
     * "Alex's Safety Sesh", and with no such member it falls back to the group name.
     */
    private String getGroupNameForSafetySesh() {
        if (group.getMembers().get(group.getCreatedBy()) == null) {
            return group.getGroupName();
        }
        return group.getMembers().get(group.getCreatedBy()).getName() + "'s Safety Sesh";
    }

    /**
     * Inflates the option menu into the activity's optionmenuLayout and shows it as a focusable
     * popup 360 px wide at the given screen point; any exception is printed and the menu is not
     * shown.
     */
    public void showPopupWindow(final Point p) {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout viewGroup = (RelativeLayout) getActivity()
                    .findViewById(R.id.optionmenuLayout);

            View layout = inflater.inflate(R.layout.optionmenupopup, viewGroup);

            // Creating the PopupWindow
            final PopupWindow pw = new PopupWindow(layout, 360,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

            pw.setFocusable(true);
            TextView text_group_management = layout.findViewById(R.id.text_group_management);
            TextView textPause = (TextView) layout.findViewById(R.id.text_pause);
            // The pause item is hidden while StaticValues.asListenerRole is set.
            if(StaticValues.asListenerRole){
                textPause.setVisibility(View.GONE);
            }else {
                textPause.setVisibility(View.VISIBLE);
            }
            // The label names the action a tap will take, based on the current flag.
            if (isVideoPaused) {
                textPause.setText("Pause");
            } else {
                textPause.setText("Unpause");
            }
            text_group_management.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationPopUp();
                    pw.dismiss();
                }
            });
            // Going from true to false sends status "2" and the reverse sends "3", both for the
            // current user id taken from the host CallActivityNew.
            textPause.setOnClickListener(v -> {
                pw.dismiss();
                // toggle the local pause flag and report the new status to the call screen
                if (isVideoPaused) {
                    isVideoPaused = false;
                    ((CallActivityNew) getActivity()).updatePausedStatus(((CallActivityNew) getActivity()).getCurrentUserId(), "2");

                } else {
                    isVideoPaused = true;
                    ((CallActivityNew) getActivity()).updatePausedStatus(((CallActivityNew) getActivity()).getCurrentUserId(), "3");

                }
            });
            pw.setOnDismissListener(() -> {
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a transparent-background confirmation dialog; Cancel only closes it, while Leave
     * closes it and opens GroupInforActivity with the host activity's current group.
     */
    private void showConfirmationPopUp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView tvMessage = dialog.findViewById(R.id.text_dialog_message);
        TextView tvLeave = dialog.findViewById(R.id.text_dialog_leave);
        TextView tvCancel = dialog.findViewById(R.id.text_dialog_cancel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), GroupInforActivity.class);
                Bundle b = new Bundle();
                // The group is read from whichever call screen hosts this fragment:
                // CallActivityNew, or SafetySeshCallActivityNew otherwise.
                if(getActivity() instanceof CallActivityNew ){
                    b.putSerializable("firebaseGroup", ((CallActivityNew) getActivity()).getFirebaseGroup());

                }else {
                    b.putSerializable("firebaseGroup", ((SafetySeshCallActivityNew) getActivity()).getFirebaseGroup());

                }
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    /**
     * Called with every new group snapshot; without the clears, each snapshot would add every
     * member to the lists again.
     */
    public void refresh(FirebaseGroup group) {
        Log.e(TAG, "refresh: ");
        live.clear();
        watching.clear();
        pending.clear();
        inactive.clear();
        getUserByStatus(group);
    }

    public void setGroupStatusListner(GroupSatusListner groupSatusListner) {
        this.groupSatusListner = groupSatusListner;
    }

    /**
     * Order matters: the SMS receiver is registered before any send can happen, and old listeners
     * are detached before new ones are attached for the current group id.
     */
    @Override
    public void onResume() {
        hideKeyboard(getActivity());
        registerSmsReceiver();
        removeGroupEventListener();
        setListenerForThisGroup(group.getGroupQbid());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; SMS results that arrive while paused are not
        // received here.
        unRegSmsReceiver();
    }

    @Override
    public void onDestroyView() {
        if (groupChatStatusFragment == this) {
            groupChatStatusFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // No view ids are handled here; clicks are wired with lambdas in bindControls and
        // showPopupWindow.
        switch (view.getId()) {

        }
    }

    /**
     * Sorts each valid member into live, watching or inactive by isOnline, deletes invalid members
     * from Firebase, and puts every invited member into pending. It then shows, hides or refreshes
     * each section. Any exception is logged and ends the pass, so the sections it had not yet
     * reached keep their earlier state.
     */
    private void getUserByStatus(FirebaseGroup group) {
        try {
            Map<String, MyDataModel> membersMap = group.getMembers();
            // With no members map the pass stops before invited members are read or any visibility
            // changes.
            if (membersMap == null) {
                return;
            }
            for (Object mapKey : membersMap.keySet()) {
                MyDataModel userPojo = membersMap.get(mapKey);
                if (CommonUtil.isGroupMemberValid(userPojo)) {
                    Log.e(TAG, "getUserByStatus: " + userPojo.toString());
                    // "1" and "4" count as live, "2" as watching, anything else as inactive
                    if (userPojo.getIsOnline().equals("1")||userPojo.getIsOnline().equals("4")) {
                        live.add(userPojo);
                    } else if (userPojo.getIsOnline().equals("2")) {
                        watching.add(userPojo);
                    } else {
                        inactive.add(userPojo);
                    }
                } else {
                    Log.e(TAG, "getUserByStatus: member not valid");
                    // An invalid member is removed from the group's member entry and from that
                    // user's own groups list, and is not shown in any section.
                    FirebaseListeners.getGroupPath(group.getGroupQbid()).child(mapKey.toString()).removeValue();
                    FirebaseListeners.getUserPath(mapKey.toString()).child("groups").child(group.getGroupQbid()).removeValue();
                }
            }
            // pending is cleared here as well as in refresh, so repeated passes never duplicate
            // invited members.
            pending.clear();
            for (Object mapKey : group.getInvitedmembers().keySet()) {
                MyDataModel userPojo = (MyDataModel) group.getInvitedmembers().get(mapKey);
                Log.e(TAG, "getInvitedmembers: " + userPojo.toString());
                pending.add(userPojo);


            }
            Log.e(TAG, "getInvitedmembers: " + pending.size());
            // Each adapter is created once on the first non-empty pass and later given the new
            // list through updateData and notifyDataSetChanged.
            if (live.size() > 0) {
                llLive.setVisibility(View.VISIBLE);
                if (liveAdapter == null) {
                    liveAdapter = new LiveAdapter(this, live, currentUser);
                    recyclerLive.setAdapter(liveAdapter);
                } else {
                    liveAdapter.updateData(live, currentUser);
                    liveAdapter.notifyDataSetChanged();

                }
            } else {
                llLive.setVisibility(View.GONE);
            }
            if (watching.size() > 0) {
                llWatching.setVisibility(View.VISIBLE);
                if (watingAdapter == null) {
                    watingAdapter = new WatingAdapter(this, watching, currentUser);
                    recyclerWatching.setAdapter(watingAdapter);
                } else {
                    watingAdapter.updateData(watching, currentUser);
                    watingAdapter.notifyDataSetChanged();
                }
            } else {
                llWatching.setVisibility(View.GONE);
            }
            Log.e(TAG, "getUserByStatus: inactive.size" + inactive.size());
            // Inactive members are drawn with the last cached poke snapshot, which is null until
            // pokeChangeListener first fires; an empty inactive list hides that section here.
            if (inactive.size() != 0) {
                updateInactiveUsersStatus(pokedUserStatus);
            } else {
                llPending.setVisibility(View.GONE);
            }
            Log.e(TAG, "getUserByStatus: pending.size " + pending.size());
            if (pending.size() > 0) {
                llNotRegistered.setVisibility(View.VISIBLE);
                if (notRegistered == null) {
                    // The sender name comes from the shared preference "name", defaulting to an
                    // empty string.
                    notRegistered = new NotRegistered(this, pending, group.getGroupName(), group.getGroupQbid(), sharedPref.getString("name", ""));
                    recyclerNotRegistered.setAdapter(notRegistered);
                } else {
                    notRegistered.updateData(pending, group.getGroupName(), group.getGroupQbid(), sharedPref.getString("name", ""));
                    notRegistered.notifyDataSetChanged();
                }
            } else {
                llNotRegistered.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

    }

    /**
     * Sends a poke notification to one member and records the poke on the server. memberId must
     * parse as an integer, or Integer.valueOf throws before anything is sent. With the type
     * "broadcast" and a user named Alex, the message is "<b>Alex</b>  wants you to watch over them
     * now!", with two spaces after the bold tag.
     */
    public void poke(String memberId, String memberName) {
         Log.e(TAG, "poke: to " + memberId + " " + group.getGroupName() + " " + group.getGroupType());
        String message = "<b>" + currentUser.getName() + "</b> ";
        // A null type is treated as a safety sesh, as in bindControls.
        if (group.getGroupType() == null || group.getGroupType().equalsIgnoreCase("broadcast")) {
            message += " wants you to watch over them now!";
        } else {
            message += " wants you to join their <b> " + group.getGroupName() + "</b>.";
        }
        // The recipient list holds only the poked member's numeric id.
        ArrayList<Integer> userToSend = new ArrayList<>();
        userToSend.add(Integer.valueOf(memberId));
        CloudFunctionHelper.sendGroupNotificationThroughCloud(
                "sesh",
                "poke",
                message,
                group.getSessionId(),
                message,
                currentUser.getId(),
                group.getGroupQbid(),
                userToSend
        );
        // The poke record carries the group, session and member ids and is sent whatever happens
        // to the notification; its response or failure is only logged and does not change the UI.
        ManagePokePojo managePokePojo = new ManagePokePojo();
        managePokePojo.setGroupId(group.getGroupQbid());
        managePokePojo.setSessionId(group.getSessionId());
        managePokePojo.setMemberId(memberId);

        CloudFunctionHelper.getRetrofitInstance()
                .manageUserPoke(managePokePojo)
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

    /**
     * Returns false when no current user is loaded, and otherwise compares ids as strings.
     */
    protected boolean isUserMe(String userId) {
        return currentUser != null && currentUser.getId().equals(userId);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registered for bus events from start to stop; onStop unregisters it.
        BusProvider.getInstance().register(this);
    }

    /**
     * Detaching here balances the attach done in onResume. A resume without a stop first detaches
     * the previous attach in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, " onStop(): ");
        removeGroupEventListener();
        BusProvider.getInstance().unregister(this);
    }


    /**
     * Holds the number whose SMS is in flight so the receiver knows which invite to mark; a second
     * send before the first result replaces it.
     */
    String invitedNumber;

    /**
     * Opens a non-cancelable dialog prefilled with the suggested text. Save with empty text only
     * shows a toast; otherwise it shows the progress bar and sends. The dialog stays open until a
     * successful send dismisses it or Cancel is tapped.
     */
    private void showDialog(String number, String prefill) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(R.layout.sms_dialogue_layout);
        dialogBuilder.setCancelable(false);
        // Stored in a field so the SMS receiver can dismiss it after a successful send.
        alertDialog = dialogBuilder.create();
        alertDialog.show();

        final EditText etGroupName = alertDialog.findViewById(R.id.et_group_name);
        Button btnCancel = alertDialog.findViewById(R.id.btnCancle);
        Button btnSave = alertDialog.findViewById(R.id.btnSave);
        loadingProgressBar = alertDialog.findViewById(R.id.loading_progress_bar);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        etGroupName.setText(prefill);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String smsBody = etGroupName.getText().toString();
                if (TextUtils.isEmpty(smsBody)) {
                    CommonUtil.showShortToast(getActivity(), "Please enter message.");
                } else {
                    loadingProgressBar.show();
                    sendTextSms(number, smsBody);
                }
            }
        });
    }

    AlertDialog alertDialog;

    /**
     * Sends the SMS with a broadcast PendingIntent whose "SENT" action matches the filter in
     * registerSmsReceiver, so the result code reaches smsReceiver.
     */
    private void sendTextSms(String invitedNumber, String smsBody) {
        this.invitedNumber = invitedNumber;
        ArrayList<String> arrInvites = new ArrayList<>();
        arrInvites.add(invitedNumber);
        Intent intent = new Intent("SENT");
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        SmsStatus.sendSms(getContext(), arrInvites, smsBody, sentPendingIntent);
    }

    ContentLoadingProgressBar loadingProgressBar;
    /**
     * On RESULT_OK it marks invitedmembers/<invitedNumber>/isSelected as true and dismisses the
     * dialog. Each listed failure code only hides the progress bar and logs, leaving the dialog
     * open for another try. A result code not listed changes nothing.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (Objects.equals(intent.getAction(), "SENT") || Objects.equals(intent.getAction(), "DELIVERED")) {
                    Log.e(TAG, "sms intent :" + intent.toString());
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            hideProgressBar();
                            FirebaseListeners.getGroupPath()
                                    .child(group.getGroupQbid())
                                    .child("invitedmembers")
                                    .child(invitedNumber)
                                    .child("isSelected")
                                    .setValue(true);
                            if (alertDialog != null)
                                alertDialog.dismiss();
                            Log.e("SMS", "sms sent");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            hideProgressBar();
                            Log.e("SMS", "RESULT_ERROR_GENERIC_FAILURE");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            hideProgressBar();
                            Log.e("SMS", "RESULT_ERROR_NO_SERVICE");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            hideProgressBar();
                            Log.e("SMS", "RESULT_ERROR_NULL_PDU");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            hideProgressBar();
                            Log.e("SMS", "RESULT_ERROR_RADIO_OFF");
                            break;
                        case Activity.RESULT_CANCELED:
                            hideProgressBar();
                            Log.e("SMS", "RESULT_CANCELED");
                            break;
                    }
                }
            }
        }
    };

    /**
     * Listens only for the "SENT" action used by sendTextSms.
     */
    private void registerSmsReceiver() {
        getContext().registerReceiver(smsReceiver, new IntentFilter("SENT"));
    }


    private void unRegSmsReceiver() {
        getContext().unregisterReceiver(smsReceiver);
    }

    /**
     * The progress bar is assigned only once a dialog has been shown, hence the null check.
     */
    private void hideProgressBar() {
        if (loadingProgressBar != null)
            loadingProgressBar.hide();
    }

    @Override
    public void onSmsSend(String number, String prefill) {
        // Called by the NotRegistered adapter with an invited number and the text to prefill.
        showDialog(number, prefill);
    }
    DatabaseReference mGroupReference;
    DatabaseReference mGroupPokeReference;

    /**
     * Replaces the group field with each non-null snapshot and rebuilds the sections; a null value
     * leaves the last group and lists unchanged.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Group data is changed, let's show it to user
            try {
                Log.e(TAG, "onDataChange: " + dataSnapshot.toString());
                if (dataSnapshot.getValue() != null) {
                    group = dataSnapshot.getValue(FirebaseGroup.class);
                    refresh(group);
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
    private DataSnapshot pokedUserStatus;
    /**
     * Caches the snapshot so later getUserByStatus passes can reuse it without waiting for another
     * poke change.
     */
    ValueEventListener pokeChangeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Poke status of this session changed, keep it and update the inactive list
            try {
                Log.e(TAG, " pokeChangeListener onDataChange: " + dataSnapshot.toString());
                pokedUserStatus = dataSnapshot;
                updateInactiveUsersStatus(dataSnapshot);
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
     * The group node is chosen by the groupId argument, and the poke node by the field's group id
     * and session id joined as "<groupId>/<sessionId>". keepSynced keeps both nodes cached locally
     * while attached.
     */
    private void setListenerForThisGroup(String groupId) {
        mGroupReference = FirebaseListeners.getGroupPath()
                .child(groupId);
        mGroupReference.addValueEventListener(mGroupListener);
        mGroupReference.keepSynced(true);

        mGroupPokeReference = FirebaseListeners.getPokeSessionPath()
                .child(group.getGroupQbid() + "/" + group.getSessionId());
        mGroupPokeReference.addValueEventListener(pokeChangeListener);
        mGroupPokeReference.keepSynced(true);
    }

    private void removeGroupEventListener() {
        // Both references are null before the first onResume, so these checks let the first call
        // do nothing.
        if (mGroupReference != null && mGroupListener != null)
            mGroupReference.removeEventListener(mGroupListener);
        if (mGroupPokeReference != null && pokeChangeListener != null)
            mGroupPokeReference.removeEventListener(pokeChangeListener);
    }

    /**
     * Copies each inactive member's poke flag from the snapshot map keyed by the member's qbid as
     * a string, then shows and refreshes the inactive section. The "enable" value goes through
     * String.valueOf and Boolean.valueOf, so true becomes true and a missing value ("null")
     * becomes false. Members with no entry keep the pokeEnable they already had.
     */
    private void updateInactiveUsersStatus(DataSnapshot dataSnapshot) {
        // Null before pokeChangeListener has fired for the first time; the inactive list is then
        // drawn without poke data.
                Map map = (dataSnapshot != null && dataSnapshot.getValue() != null) ? (Map) dataSnapshot.getValue() : new HashMap();
                Log.e(TAG, "onDataChange: pokeStatusPojo " + map.keySet());
                // With no inactive members nothing changes here; getUserByStatus is what hides the
                // section in that case.
                if (inactive!=null&& inactive.size() > 0) {
                    for (MyDataModel userPojo : inactive) {
                        Log.e(TAG, "onDataChange:user  " + userPojo.toString());
                        Log.e(TAG, "onDataChange: data " + map.get((userPojo.getQbid())));
                        if (map.get(String.valueOf(userPojo.getQbid())) != null) {
                            Map userEnablePokeData = (Map) map.get(String.valueOf(userPojo.getQbid()));
                            Log.e(TAG, "onDataChange: userEnablePokeData " + userEnablePokeData.toString());
                            Log.e(TAG, "onDataChange: userEnablePokeData " + userEnablePokeData.get("enable"));
                            userPojo.setPokeEnable(Boolean.valueOf(String.valueOf(userEnablePokeData.get("enable"))));
                        } else {
                            Log.e(TAG, "onDataChange: user not found " + userPojo.getQbid());
                        }
                    }
                    // The pending section is made visible only here, whenever there are inactive
                    // members, with or without poke data.
                    llPending.setVisibility(View.VISIBLE);
                    // Created once with the group id and current user; later calls pass the
                    // refreshed list through updateData.
                    if (pendingAdapter == null) {
                        pendingAdapter = new PendingAdapter(this, inactive, group.getGroupQbid(), currentUser);
                        recyclerPrnding.setAdapter(pendingAdapter);
                    } else {
                        pendingAdapter.updateData(inactive, group.getGroupQbid(), currentUser);
                        pendingAdapter.notifyDataSetChanged();
                    }
                }
    }

}
