/*
 * Drives the chat and call-control overlay of a call screen: it shows a reverse-ordered chat list,
 * a message input, mic and camera toggles, a join button, a hang-up button and a hamburger popup
 * menu. Setup runs in two steps: initView looks up every view and the current user, then
 * bindControls reads the group from the arguments, wires listeners and picks which buttons to show
 * from StaticValues.asListenerRole. Incoming messages and user counts arrive through the Otto bus
 * between onStart and onDetach and are prepended to arrChat. User actions are forwarded to
 * ChatoverlayInterface, MainChatListner or the hosting CallActivityNew, and shared call state is
 * kept in StaticValues flags.
 */
package com.app.sesh.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.ChatoverlayInterface;
import com.app.sesh.Interface.MainChatListner;
import com.app.sesh.R;
import com.app.sesh.adapters.MainChatAdapter;
import com.app.sesh.model.ChatModel;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class ChatControlsFragment extends BaseFragment {
    private static final String TAG = "ChatControlsFragment";
    LinearLayout llCount, llChat, llMoveToChat, llMainChat, llMessage,llMessageEffect;
    RelativeLayout rlChatControls;
    ImageView ivChat, ivSend;
    EditText etMessage;
    TextView tvCount;
    RecyclerView recyclerMainChat;
    /**
     * Backing list of the chat adapter; new items are inserted at index 0, which the reversed
     * layout manager draws at the bottom.
     */
    private ArrayList<ChatModel> arrChat;
    ImageButton hangupCall;
    Button btn_join;
    /**
     * Starts at 4 and is overwritten by enableJoinButton, disableJoinButton and disableAllButton;
     * bindControls compares it with 5 to decide whether a listener sees the join button.
     */
    int count = 4;
    MainChatAdapter mainChatAdapter;
    ChatoverlayInterface chatoverlayInterface;
    /**
     * Stays null if the member lookup in bindControls fails; it is passed unchanged with every
     * sent message.
     */
    String colorCode;
    private AgoraUser currentUser;
    ToggleButton toggleCamera, toggleMic;
    /**
     * A different view from btn_join (button_join against btn_join); bindControls only relabels
     * this one and never hides it.
     */
    private ToggleButton btnJoin;
    FrameLayout flChatControls;
    Typeface typeface;
    MainChatListner mainChatListner;
    /**
     * True is the state in which the popup offers "Pause", so the video is running while this is
     * true; the pause item flips it and reset sets it back to true.
     */
    private boolean isVideoPaused = true;

    /**
     * Read from the "firebase_group" argument in bindControls; without it the activity is
     * finished.
     */
    private FirebaseGroup firebaseGroup = null;
    ImageView imgHam;
    /**
     * Filled asynchronously by GetUserImage, so it is null until the Firebase callback has run.
     */
    String imageUrl;
    public ChatControlsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment without arguments; the caller must still supply a "firebase_group"
     * argument before bindControls runs, or the activity is finished.
     */
    public static ChatControlsFragment newInstance() {
        ChatControlsFragment chatControlsFragment = new ChatControlsFragment();
        return chatControlsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes the layout id to BaseFragment, which inflates it for this fragment.
        super.onCreate(savedInstanceState, R.layout.fragment_chat_controls);
    }

    /**
     * Stores the listener that ll_user and ll_moveToChat clicks report to; while it is null those
     * clicks do nothing.
     */
    public void setMainChatListner(MainChatListner mainChatListner) {
        this.mainChatListner = mainChatListner;
    }

    /**
     * Only looks views up and loads currentUser; bindControls and GetUserImage depend on both
     * being set here first.
     */
    @Override
    protected void initView(View rootView) {
        currentUser = CommonUtil.getCurrentUser(getContext());
        llCount = rootView.findViewById(R.id.ll_user);
        llMainChat = rootView.findViewById(R.id.ll_main_chat);
        llMoveToChat = rootView.findViewById(R.id.ll_moveToChat);
        flChatControls = rootView.findViewById(R.id.fl_chat_controls);
        llChat = rootView.findViewById(R.id.ll_chat);
        llMessage = rootView.findViewById(R.id.ll_message_main);
        llMessageEffect = rootView.findViewById(R.id.ll_message_effect);
        imgHam = rootView.findViewById(R.id.img_ham);

        rlChatControls = rootView.findViewById(R.id.rl_chat_controls);
        ivChat = rootView.findViewById(R.id.iv_chat);
        ivSend = rootView.findViewById(R.id.iv_send);
        etMessage = rootView.findViewById(R.id.et_message);
        tvCount = rootView.findViewById(R.id.tv_count);
        recyclerMainChat = rootView.findViewById(R.id.recycler_chat_main);
        // Item animations are switched off, so each item inserted at index 0 appears without the
        // default fade.
        recyclerMainChat.setItemAnimator(null);
        btn_join = rootView.findViewById(R.id.btn_join);
        toggleCamera = rootView.findViewById(R.id.toggle_camera);
        toggleMic = rootView.findViewById(R.id.toggle_mic);
        btnJoin = rootView.findViewById(R.id.button_join);
        // Only this view is enabled here; btn_join is enabled later in bindControls and
        // enableJoinButton.
        btnJoin.setEnabled(true);
        hangupCall = rootView.findViewById(R.id.button_hangup_call);
    }

    @Override
    protected void bindControls() {

        // The font is loaded from assets on every bind; a missing file makes createFromAsset throw
        // and stops the rest of the setup.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        tvCount.setTypeface(typeface);
        // Raises the tappable overlay above its siblings so its click listener gets the touches.
        rlChatControls.bringToFront();

        firebaseGroup = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        // A missing group ends the activity and returns early, so no listeners, adapter or button
        // visibility are set up.
        if (firebaseGroup == null) {
            getActivity().finish();
            return;
        }


        // Looks up this user's entry in the group's member map; a missing entry or a wrong type
        // throws, is logged, and leaves colorCode null.
        try {
            colorCode = String.valueOf(((MyDataModel) firebaseGroup.getMembers().get(currentUser.getId())).getColorCode());
        } catch (Exception e) {
            Log.e(TAG, "bindControls: ", e);
        }

        // Relies on currentUser from initView; a null user makes the id lookup throw here.
        GetUserImage();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout together with stack-from-end places position 0 at the bottom, so the
        // newest message sits just above the input.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerMainChat.setLayoutManager(layoutManager);
        arrChat = new ArrayList<>();
        mainChatAdapter = new MainChatAdapter(this, getContext(), arrChat);
        recyclerMainChat.setAdapter(mainChatAdapter);
        recyclerMainChat.invalidate();
        hangupCall.setEnabled(true);
        // The listener role gets a back arrow and a participant gets a close cross;
        // updateHangUpButton repeats this choice when the role changes.
        if (StaticValues.asListenerRole) {
            hangupCall.setImageResource(R.drawable.back_icon_white);
        } else {
            hangupCall.setImageResource(R.drawable.call_cross);
        }
        rlChatControls.setOnClickListener(this);
        llCount.setOnClickListener(this);
        llMoveToChat.setOnClickListener(this);
        hangupCall.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivSend.setOnClickListener(this);
        llMainChat.setOnClickListener(this);
        btn_join.setOnClickListener(this);
        btn_join.setEnabled(true);
        // Each toggle only plays a click animation and notifies the overlay interface; the
        // camera's checked state is not read here.
        toggleCamera.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
            if (chatoverlayInterface != null) {
                chatoverlayInterface.onClickToggleCamera();
            }

        });
        imgHam.setOnClickListener(view -> {
            int location[] = new int[2];
            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            imgHam.getLocationOnScreen(location);

            //Initialize the Point with x, and y positions
            Point point = new Point();
            // Shifts the popup 250 px left and 120 px down from the icon; with the icon at (900,
            // 60) on screen the popup opens at (650, 180).
            point.x = location[0] - 250;
            point.y = location[1] + 120;
            showPopupWindow(point);
        });

        toggleMic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
            // The activity call is made only while the overlay interface is set, but the activity
            // is cast to CallActivityNew either way in the branches below.
            if (chatoverlayInterface != null) {
                ((CallActivityNew)getActivity()).setLocalAudio(!isChecked);
            }
            // Checked means unmuted: status "3", the unmute drawable and SELF_MUTED false;
            // unchecked sends "2" and sets SELF_MUTED true, the same codes the pause item sends.
            if (isChecked) {
                ((CallActivityNew)getActivity()).updateMuteStatusOnScreen(((CallActivityNew)getActivity()).getCurrentUserId(), "3");
                toggleMic.setBackgroundResource(R.drawable.unmute);
                StaticValues.SELF_MUTED = false;
            } else {
                ((CallActivityNew)getActivity()).updateMuteStatusOnScreen(((CallActivityNew)getActivity()).getCurrentUserId(), "2");
                toggleMic.setBackgroundResource(R.drawable.mute);
                StaticValues.SELF_MUTED = true;
            }

        });
        // Only btnJoin's label changes here; btn_join visibility is handled by the next block.
        if(StaticValues.asListenerRole){
            btnJoin.setText("Join");
        }
        Log.e(TAG, "bindControls: "+StaticValues.asListenerRole );
        if(StaticValues.asListenerRole){
            // With count still at its starting 4 this branch is taken, so a listener sees btn_join
            // and no mic or camera toggles; above 5 all three are hidden.
            if(count<=5) {
                btn_join.setVisibility(View.VISIBLE);
                toggleMic.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.GONE);
            } else {
                btn_join.setVisibility(View.GONE);
                toggleMic.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.GONE);
            }
        } else {
            btn_join.setVisibility(View.GONE);
            toggleMic.setVisibility(View.VISIBLE);
            toggleCamera.setVisibility(View.VISIBLE);
        }
        // Closing the soft keyboard also hides the message bar and effects row, so they never stay
        // open without it; opening the keyboard changes nothing here.
        KeyboardVisibilityEvent.setEventListener(getActivity(), isOpen -> {
            if (!isOpen) {
                llMessage.setVisibility(View.GONE);
                llMessageEffect.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a fresh popup on every hamburger tap at screen point p; any exception while building
     * it is printed and no menu is shown.
     */
    public void showPopupWindow(final Point p) {

        //Create a View object yourself through inflater
        try {
            RelativeLayout linearLayout = (RelativeLayout) getActivity().findViewById(R.id.optionmenuLayout);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The menu layout is inflated with the activity's optionmenuLayout as its root.
            View popupView = layoutInflater.inflate(R.layout.optionmenupopup, linearLayout);

            // Creating the PopupWindow
            final PopupWindow pw = new PopupWindow(popupView, 360, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x, p.y);
            pw.setFocusable(true);

            TextView text_group_management = (TextView) popupView.findViewById(R.id.text_group_management);
            TextView text_pause = (TextView) popupView.findViewById(R.id.text_pause);
            // The pause item exists only for participants, matching the mic and camera toggles
            // that listeners also do not see.
            if(StaticValues.asListenerRole){
                text_pause.setVisibility(View.GONE);
            } else {
                text_pause.setVisibility(View.VISIBLE);
            }

            // The label mirrors isVideoPaused at open time: true shows "Pause", false shows
            // "Unpause".
            if (isVideoPaused) {
                text_pause.setText("Pause");
            } else {
                text_pause.setText("Unpause");
            }
            text_group_management.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the confirmation dialog first, then closes the menu.
                    showConfirmationPopUp();
                    pw.dismiss();
                }
            });
            text_pause.setOnClickListener(view -> {
                pw.dismiss();

                // Pausing sets SELF_PAUSED and SELF_MUTED, reports "2" and passes false, the new
                // flag value, to onClickPauseVideo; unpausing reports "3", passes true and clears
                // both flags.
                if (isVideoPaused) {

                    isVideoPaused = false;
                    StaticValues.SELF_PAUSED = true;
                    StaticValues.SELF_MUTED = true;

                    ((CallActivityNew)getActivity()).updatePausedStatus(((CallActivityNew)getActivity()).getCurrentUserId(), "2");

                    chatoverlayInterface.onClickPauseVideo(isVideoPaused);
                } else {
                    isVideoPaused = true;
                    ((CallActivityNew)getActivity()).updatePausedStatus(((CallActivityNew)getActivity()).getCurrentUserId(), "3");
                    chatoverlayInterface.onClickPauseVideo(isVideoPaused);
                    StaticValues.SELF_PAUSED = false;
                    StaticValues.SELF_MUTED = false;
                }

            });
            pw.setOnDismissListener(() -> {

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before starting group info; cancel only closes the dialog.
     */
    private void showConfirmationPopUp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView text_message = (TextView) dialog.findViewById(R.id.text_dialog_message);
        TextView text_leave = (TextView) dialog.findViewById(R.id.text_dialog_leave);
        TextView text_cancel = (TextView) dialog.findViewById(R.id.text_dialog_cancel);

        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        text_leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
                // The cast is guarded here, so in another host activity "leave" only closes the
                // dialog.
                if (getActivity() instanceof CallActivityNew)
                    ((CallActivityNew)getActivity()).startGroupinfo();

            }
        });

    }




    /**
     * The null check lets the host call this before initView has found the button.
     */
    public void setEnableCrossButton() {
        if (hangupCall != null) {
            hangupCall.setEnabled(true);
        }
    }

    public void disableCrossButton() {
        if (hangupCall != null) {
            hangupCall.setEnabled(false);
        }
    }

    /**
     * Shows btn_join and hides the mic and camera toggles; the listener and enabled state are only
     * set again when the button was hidden, so a visible button keeps whatever enabled state it
     * had.
     */
    public void enableJoinButton(int count) {
        Log.e(TAG, "enableJoinButton: ");
        this.count = count;
        boolean visibility = btn_join.getVisibility() == View.VISIBLE;

        if(!visibility) {
            btn_join.setVisibility(View.VISIBLE);
            btn_join.setOnClickListener(this);
            btn_join.setClickable(true);
            btn_join.setEnabled(true);
        }
        toggleMic.setVisibility(View.GONE);
        toggleCamera.setVisibility(View.GONE);

    }

    /**
     * The participant layout: join hidden, mic and camera shown; count is stored for the next
     * bindControls check.
     */
    public void disableJoinButton(int count) {
        Log.e(TAG, "disableJoinButton: ");
        this.count = count;
        btn_join.setVisibility(View.GONE);
        toggleMic.setVisibility(View.VISIBLE);
        toggleCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all three controls, as bindControls does for a listener whose count is above 5.
     */
    public void disableAllButton(int count) {
        Log.e(TAG, "disableJoinButton: ");
        this.count = count;
        btn_join.setVisibility(View.GONE);
        toggleMic.setVisibility(View.GONE);
        toggleCamera.setVisibility(View.GONE);

    }

    /**
     * performClick runs the btn_join case of onClick right away, which already disables the button
     * and calls onClickJoin; the second disable follows that call.
     */
    public void performJoinClick() {
        btn_join.performClick();
        btn_join.setEnabled(false);
    }

    /**
     * Restores the unmute drawable and the running-video flag so the next popup offers "Pause";
     * the toggle's checked state and the StaticValues flags are left as they are.
     */
    public void reset() {
        toggleMic.setBackgroundResource(R.drawable.unmute);
        isVideoPaused = true;
    }

    @Override
    public void onStart() {
        // Registration failures are printed rather than thrown so onStart still reaches super;
        // unregistering only happens in onDetach, so events keep arriving while the fragment is
        // stopped.
        try {
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the overlay hides the keyboard and toggles two groups independently: the top
            // controls slide away or back, and the chat list plus count fade out or in.
            case R.id.rl_chat_controls:
                hideKeyboard(getActivity());
                if (flChatControls.getVisibility() == View.VISIBLE) {
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));
                    flChatControls.setVisibility(View.GONE);
                    // Collapsing also hides the message bar and effects row so they do not stay
                    // open without the controls.
                    llMessage.setVisibility(View.GONE);
                    llMessageEffect.setVisibility(View.GONE);
                } else {
                    flChatControls.setVisibility(View.VISIBLE);
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
                }
                if (llChat.getVisibility() == View.VISIBLE) {
                    llChat.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llCount.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    // INVISIBLE rather than GONE keeps the chat list's space in the layout while
                    // it is hidden.
                    llChat.setVisibility(View.INVISIBLE);
                    llCount.setVisibility(View.INVISIBLE);
                } else {
                    llChat.setVisibility(View.VISIBLE);
                    llCount.setVisibility(View.VISIBLE);
                    llChat.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                    llCount.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                }
                break;

            case R.id.button_hangup_call:
                Log.e(TAG, "onClick: button_hangup_call");
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                // Only forwards the close request; what hang-up does is decided by the overlay
                // interface.
                if (chatoverlayInterface != null){
                    chatoverlayInterface.onClickClose();
                }
                break;
            case R.id.btn_join:
                Log.e(TAG, "onClick: enable false");
                // Disabled before the callback so a second tap cannot fire onClickJoin again;
                // enableJoinButton re-enables it only when the button was hidden.
                btn_join.setEnabled(false);
                Log.e(TAG, "clicked on btn_join");
                if (chatoverlayInterface != null) {
                    chatoverlayInterface.onClickJoin();
                }
                break;
            case R.id.ll_user:
                if (mainChatListner != null) {
                    // Index 0 is requested for the user-count area and index 2 for move-to-chat.
                    mainChatListner.moveToPrticipant(0);
                }
                break;
            case R.id.ll_moveToChat:
                if (mainChatListner != null) {
                    mainChatListner.moveToPrticipant(2);
                }
                break;

            case R.id.iv_send:
                // The emptiness check runs on trimmed text, so input made only of spaces is not
                // sent.
                if (!etMessage.getText().toString().trim().equals("")) {
                    // The text is cleared only after sendMessage returns; if the cast or the send
                    // throws, the typed message stays in the box and the error is logged.
                    try {
                        ((CallActivityNew)getActivity()).sendMessage(etMessage.getText().toString().trim(), "3",colorCode);
                        etMessage.setText("");
                    } catch (Exception e) {
                        Log.e(TAG, "sendMessage: Exception:" + e);
                    }
                } else {
                    CommonUtil.showShortToast(getActivity(), "enter message");
                }
                break;
            case R.id.ll_main_chat:
                // Same toggle as the overlay tap, except the keyboard is hidden only when the
                // controls collapse.
                if (flChatControls.getVisibility() == View.VISIBLE) {
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));
                    flChatControls.setVisibility(View.GONE);
                    llMessage.setVisibility(View.GONE);
                    llMessageEffect.setVisibility(View.GONE);
                    hideKeyboard(getActivity());
                } else {
                    flChatControls.setVisibility(View.VISIBLE);
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
                }
                if (llChat.getVisibility() == View.VISIBLE) {
                    llChat.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llCount.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llChat.setVisibility(View.INVISIBLE);
                    llCount.setVisibility(View.INVISIBLE);
                } else {
                    llChat.setVisibility(View.VISIBLE);
                    llCount.setVisibility(View.VISIBLE);
                    llChat.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                    llCount.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                }
                break;

            case R.id.iv_chat:
                // Closing hides the keyboard and slides the message bar and effects row down;
                // opening shows the keyboard and focuses the input before sliding both rows up.
                if (llMessage.getVisibility() == View.VISIBLE) {
                    hideKeyboard(getActivity());
                    llMessage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llMessage.setVisibility(View.GONE);
                    llMessageEffect.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llMessageEffect.setVisibility(View.GONE);
                } else {
                    showKeyboard(getActivity());
                    etMessage.requestFocus();
                    llMessage.setVisibility(View.VISIBLE);
                    llMessage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                    llMessageEffect.setVisibility(View.VISIBLE);
                    llMessageEffect.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                }
                break;
        }
    }

    /**
     * Sets the interface that receives camera, pause, join and close actions; each of those calls
     * is skipped while it is null, except the pause menu item.
     */
    public void setToggleListner(ChatoverlayInterface chatoverlayInterface) {
        this.chatoverlayInterface = chatoverlayInterface;
    }

    /**
     * Otto delivers each posted AgoraMessage here while the fragment is registered.
     */
    @Subscribe
    public void onSinglemessageReceivedEvent(AgoraMessage agoraMessage) {
        Log.e(TAG, "onSinglemessageReceivedEvent" + agoraMessage.toString());

        handleIncomingMessages(agoraMessage);
    }

    @Subscribe
    public void messeageCountEvent(Integer userCount) {
        Log.e(TAG, "userCount" + userCount);
        tvCount.setText(String.valueOf(userCount));
    }

    /**
     * Turns a bus message into a ChatModel with a display name and formatted time, then prepends
     * it and scrolls to it; any exception is logged and that message is not added.
     */
    private void handleIncomingMessages(AgoraMessage agoraMessage) {
        try {
            Log.e(TAG, "handleIncomingMessages: " + agoraMessage.toString());
            tvCount.setText(String.valueOf(CallActivityNew.onlineCount));
            // currentUser is reloaded if it is still unset, so name comparisons below can run even
            // when a message arrives before initView.
            if (currentUser == null) {
                currentUser = CommonUtil.getCurrentUser(getContext());
            }

            String userName = "";
            // Type "3" is a typed chat message: the sender's own messages are labelled "You",
            // others keep their username.
            if ("3".equals(agoraMessage.getType())) {
                if (agoraMessage.getUsername().equals(currentUser.getName()))
                    userName = "You";
                else
                    userName = agoraMessage.getUsername();
            } else {

                if (agoraMessage.getUsername().equals(currentUser.getName())) {
                    // For other types the body decides the label and "watching" is checked first:
                    // the current user's "... watching" gives "You are", another user's gives
                    // "<name> is ", and "joined" or "left" gives "You" or the bare name; any other
                    // body leaves the name empty.
                    if (agoraMessage.getBody().contains("watching")) {
                        userName = "You are";
                    } else if (agoraMessage.getBody().contains("joined") || agoraMessage.getBody().contains("left")) {
                        userName = "You";
                    }
                } else {
                    if (agoraMessage.getBody().contains("watching")) {
                        userName = agoraMessage.getUsername() + " is ";
                    } else if (agoraMessage.getBody().contains("joined") || agoraMessage.getBody().contains("left")) {
                        userName = agoraMessage.getUsername();
                    }

                }
            }


            // Image URL and color go through String.valueOf, so a null value is stored as the text
            // "null".
            ChatModel chatModel = new ChatModel(userName, getDateCurrentTimeZone(agoraMessage.getDateSent()),
                    agoraMessage.getType(), agoraMessage.getBody(), String.valueOf
                    (agoraMessage.getImageUrl()), String.valueOf(agoraMessage.getColor()));
            Log.e(TAG, "handleIncomingMessages: " + chatModel.toString());
            arrChat.add(0, chatModel);
            Log.e("MessageSize1", String.valueOf(arrChat.size()));
            // Notifying only index 0 and scrolling to 0 keeps the newest message in view at the
            // bottom of the reversed list.
            mainChatAdapter.notifyItemInserted(0);
            recyclerMainChat.smoothScrollToPosition(0);
        } catch (Exception e) {
            Log.e(TAG, "handleIncomingMessages() exception: " + e);
        }
    }


    /**
     * Reads appusers/<uid>/image/ once and stores the value in imageUrl when the callback fires;
     * cancellations are ignored and leave imageUrl unchanged.
     */
    public void GetUserImage() {
        String uid = String.valueOf(currentUser.getId());
        Log.e("user id is", uid);
        String ROOT_USER_IMAGE_URL = "appusers/";
        ROOT_USER_IMAGE_URL = ROOT_USER_IMAGE_URL + uid + "/image/";
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(ROOT_USER_IMAGE_URL);

        // keepSynced keeps this path cached locally, so the single read can be answered from the
        // local copy.
        databaseReference.keepSynced(true);
        ValueEventListener mMessageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Image_url of user", dataSnapshot.getValue() + "");
                // A missing node gives null, so imageUrl stays null for users without an image.
                imageUrl = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseReference.addListenerForSingleValueEvent(mMessageListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Formats an epoch time in milliseconds as a 12-hour clock in the device's default time zone;
     * for example 14:05 local time becomes "02:05 PM" and midnight becomes "12:00 AM". Returns an
     * empty string if formatting throws.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long) timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            Date currenttimezone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + formatter.format(currenttimezone));
            return formatter.format(currenttimezone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Repeats the icon choice from bindControls for when the role changes after setup; it does not
     * null-check hangupCall, so it needs initView to have run.
     */
    public void updateHangUpButton() {
        if (StaticValues.asListenerRole) {
            hangupCall.setImageResource(R.drawable.back_icon_white);
        } else {
            hangupCall.setImageResource(R.drawable.call_cross);
        }
    }

    @Override
    public void onDetach() {
        try {

            // Pairs with the register call in onStart; a failed unregister is printed so
            // super.onDetach still runs.
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }


}
