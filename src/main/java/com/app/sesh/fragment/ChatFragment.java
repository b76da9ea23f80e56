/*
 * Shows the chat panel inside a call screen. Incoming AgoraMessage events arrive from an Otto bus
 * and become ChatModel rows, each with a display name and an "hh:mm a" time, appended to the list
 * ChatAdapter draws from. Typed text goes to the hosting activity, which may be CallActivityNew or
 * SafetySeshCallActivityNew, as message type "3" with the member's colour code. bindControls reads
 * a serialized FirebaseGroup from the fragment arguments and uses the views that initView found,
 * so initView must run first. Bus registration happens in onStart and is undone only in onDetach.
 */
package com.app.sesh.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.ChatListner;
import com.app.sesh.Interface.DeleteChatListner;
import com.app.sesh.R;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.adapters.ChatAdapter;
import com.app.sesh.model.ChatModel;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChatFragment extends BaseFragment {

    EditText etMessage;
    ImageView send;
    TextView tv_name;
    ImageView ivBack;
    RecyclerView recyclerChat;
    ChatAdapter chatAdapter;
    /**
     * Shared by reference with ChatAdapter, so every add here must be followed by a notify call
     * before the row appears.
     */
    private ArrayList<ChatModel> arrChat;
    /**
     * Filled in handleIncomingMessages with entries whose code is "3", the user chat type.
     */
    private ArrayList<ChatModel> actualChatArr;
    private AgoraUser currentUser;
    LinearLayout llMessage;
    String count = "1";
    private final static String TAG = "ChatFragment";
    /**
     * Starts true, so the first popup shows "Pause". Each tap on that item flips it and decides
     * which status code is sent.
     */
    private boolean isVideoPaused = true;

    ChatListner chatListner;
    DeleteChatListner deleteChatListner;
    /**
     * Taken from the current user's member entry. It stays null if that lookup fails, and is
     * passed both to the adapter and to every sent message.
     */
    public String colorCode;
    private FirebaseGroup firebaseGroup;
    private ImageView imgHam;
    Bundle bundle;

    public ChatFragment() {
        // Required empty public constructor
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout id goes to the base class's two-argument onCreate. Lint's missing-super-call
        // check is suppressed because the one-argument super.onCreate is not called directly.
        super.onCreate(savedInstanceState, R.layout.fragment_chat);


    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The analytics event is logged only when the fragment becomes visible, not when it is
            // hidden.
            FBEventLog.logevent(getContext(), CustomEvent.swipeToMessages, null);
        }
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }


    @Override
    protected void initView(View view) {

        llMessage = view.findViewById(R.id.ll_message);
        tv_name = view.findViewById(R.id.tv_group_name);
        ivBack = view.findViewById(R.id.iv_back);
        etMessage = view.findViewById(R.id.edit_message);
        send = view.findViewById(R.id.send);
        recyclerChat = view.findViewById(R.id.recycler_chat);
        imgHam = view.findViewById(R.id.img_ham);
        // Only send is wired here; the back and menu listeners are set in bindControls.
        send.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        hideKeyboard(getActivity());
        super.onResume();
    }

    @Override
    public void onStart() {
        try {
            // Paired with unregister in onDetach rather than onStop, so messages keep arriving and
            // being added while the fragment is stopped.
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setChatListner(ChatListner chatListner) {
        this.chatListner = chatListner;
    }

    public void setDeleteChatListner(DeleteChatListner deleteChatListner) {
        this.deleteChatListner = deleteChatListner;
    }

    @Override
    protected void bindControls() {
        currentUser = CommonUtil.getCurrentUser(getContext());

        // getArguments must not be null here; a missing "firebase_group" entry closes the host
        // activity instead.
        firebaseGroup = (FirebaseGroup) getArguments().getSerializable("firebase_group");

        if(firebaseGroup==null){
            getActivity().finish();
            return;
        }

        try {
            // Any failure, such as the user not being a member or the entry not being a
            // MyDataModel, leaves colorCode null and is only logged.
            colorCode = ((MyDataModel) firebaseGroup.getMembers().get(currentUser.getId())).getColorCode();
        } catch (Exception e) {
            Log.e(TAG, "bindControls: ", e);
        }

        imgHam.setVisibility(View.INVISIBLE);
        // A non-empty type other than "broadcast" shows the stored group name. A null, empty or
        // "broadcast" type uses the safety-sesh title.
        if (firebaseGroup.getGroupType() != null && !firebaseGroup.getGroupType().isEmpty() && !firebaseGroup.getGroupType().equals("broadcast")){
            tv_name.setText(firebaseGroup.getGroupName());
        }else{
            tv_name.setText(getGroupNameForSafetySesh());
        }

        ivBack.setOnClickListener(this);

        recyclerChat.setLayoutManager(new LinearLayoutManager(getActivity()));
        arrChat = new ArrayList<>();
        actualChatArr = new ArrayList<>();
        // The lists are recreated on each bind, so earlier rows are dropped when the adapter is
        // rebuilt.
        chatAdapter = new ChatAdapter(ChatFragment.this, getContext(), arrChat, colorCode);
        recyclerChat.setAdapter(chatAdapter);

        imgHam.setOnClickListener((v) -> {
            int[] location = new int[2];
            imgHam.getLocationOnScreen(location);
            //Initialize the Point with x, and y positions
            Point p = new Point();
            // The popup is placed from the icon's screen position in pixels. For example, an icon
            // at (900, 200) puts the popup at (650, 320). The icon is made invisible above, but
            // this listener is still set.
            p.x = location[0] - 250;
            p.y = location[1] + 120;
            //Show the popup window on app
            showPopupWindow(p);
        });
    }

    private String getGroupNameForSafetySesh() {
        // Uses the creator's member entry. For example, a creator named A yields "A's Safety
        // Sesh"; with no entry it falls back to the group name.
        if (firebaseGroup.getMembers().get(firebaseGroup.getCreatedBy())!=null){
            return ((MyDataModel) firebaseGroup.getMembers().get(firebaseGroup.getCreatedBy())).getName() + "'s Safety Sesh";
        }

        return firebaseGroup.getGroupName();
    }

    public void showPopupWindow(final Point p) {

        try {
            RelativeLayout viewGroup = (RelativeLayout) getActivity().findViewById(R.id.optionmenuLayout);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null container, inflate attaches the menu to it and returns the container
            // itself, which then becomes the popup content.
            View layout = layoutInflater.inflate(R.layout.optionmenupopup, viewGroup);


            // Fixed width of 360 pixels and a height that wraps content. Focusable, so the popup
            // takes key input.
            final PopupWindow pw = new PopupWindow(layout, 360, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(layout, Gravity.NO_GRAVITY, (int) p.x, (int) p.y);
            pw.setFocusable(true);
            TextView tvGroupManagement = layout.findViewById(R.id.text_group_management);

            TextView tvPause = layout.findViewById(R.id.text_pause);

            if (StaticValues.asListenerRole) {
                // The pause option is hidden for users in the listener role.
                tvPause.setVisibility(View.GONE);
            } else {
                tvPause.setVisibility(View.VISIBLE);
            }

            if (isVideoPaused) {
                tvPause.setText("Pause");
            } else {
                tvPause.setText("Unpause");
            }


            tvGroupManagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationPopUp();
                    pw.dismiss();
                }
            });
            tvPause.setOnClickListener((v) -> {

                pw.dismiss();


                // From the starting state, the first tap sets the flag false and sends "2", so the
                // next popup reads "Unpause". The tap after that sends "3".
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
     * Tapping Leave does not leave anything directly; it opens GroupInforActivity with the host's
     * current FirebaseGroup.
     */
    private void showConfirmationPopUp() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.text_dialog_message);
        TextView tvLeave = (TextView) dialog.findViewById(R.id.text_dialog_leave);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.text_dialog_cancel);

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
                Bundle bundle = new Bundle();
                // Any host that is not a CallActivityNew is cast to SafetySeshCallActivityNew.
                if (getActivity() instanceof CallActivityNew) {
                    bundle.putSerializable("firebaseGroup", ((CallActivityNew) getActivity()).getFirebaseGroup());
                } else {
                    bundle.putSerializable("firebaseGroup", ((SafetySeshCallActivityNew) getActivity()).getFirebaseGroup());
                }

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Supplies no arguments; bindControls needs a "firebase_group" entry, so callers must set
     * arguments before it runs.
     */
    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:

                // setChatListner must have been called before back is tapped.
                chatListner.moveBack(1);

                break;
            // The empty check uses the trimmed text, so input made only of spaces is not sent.
            case R.id.send:

                FBEventLog.logevent(getContext(), CustomEvent.messageSendPress, null);

                if (!etMessage.getText().toString().trim().equals("")) {
                    // Tries the CallActivityNew host first; a failed cast falls through to the
                    // SafetySeshCallActivityNew host. Type "3" is the same code
                    // handleIncomingMessages treats as user chat.
                    try {
                        ((CallActivityNew) getActivity()).sendMessage(etMessage.getText().toString().trim(), "3", colorCode);
                    } catch (Exception e) {
                        ((SafetySeshCallActivityNew) getActivity()).sendMessage(etMessage.getText().toString().trim(), "3", colorCode);
                        Log.e(TAG, "sendMessage: Exception:" + e);
                    }

                    // The field is cleared only on the send path; blank input keeps its text and
                    // shows a toast instead.
                    etMessage.setText("");
                } else {
                    CommonUtil.showShortToast(getActivity(), "enter message");
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the label shown before the body. Type "3" chat shows "You" for the current user's own
     * name, otherwise the sender. Other types are notices: a body containing "watching" gets "You
     * are" or "name is ", one containing "joined" or "left" gets "You" or the name, and any other
     * body gets an empty label. Self is matched by display name, not id.
     */
    private void handleIncomingMessages(AgoraMessage message) {
        try {
            if (currentUser == null) {
                currentUser = CommonUtil.getCurrentUser(getContext());
            }
            String userName = "";
            if ("3".equals(message.getType())) {
                userName = message.getUsername().equals(currentUser.getName()) ? "You" : message.getUsername();
            } else {

                if (message.getUsername().equals(currentUser.getName())) {//if the user is self
                    if (message.getBody().contains("watching")) {
                        userName = "You are";
                    } else if (message.getBody().contains("joined") || (message.getBody().contains("left"))) {
                        userName = "You";
                    }
                } else {
                    if (message.getBody().contains("watching")) {
                        userName = message.getUsername() + " is ";
                    } else if (message.getBody().contains("joined") || (message.getBody().contains("left"))) {
                        userName = message.getUsername();
                    }
                }

            }


            // String.valueOf turns a null image URL or colour into the text "null".
            ChatModel model = new ChatModel(
                    userName,
                    getDateCurrentTimeZone(message.getDateSent()),
                    message.getType().toString(),
                    message.getBody(),
                    String.valueOf(message.getImageUrl()),
                    String.valueOf(message.getColor()));

            arrChat.add(model);


            // Rescans all of arrChat on every message and appends each entry with code "3".
            for (ChatModel chat : arrChat) {
                if (chat.getCode().equals("3")) {
                    actualChatArr.add(chat);
                }
            }

            if (arrChat.size() == 0) {
                chatAdapter.notifyItemChanged(0);
            } else {
                // Notifies the last index and scrolls to it. For example, a third message is
                // inserted and shown at position 2.
                chatAdapter.notifyItemInserted(arrChat.size() - 1);
                recyclerChat.smoothScrollToPosition(arrChat.size() - 1);

            }
            if (this.deleteChatListner != null) {

                // The message id is handed on only after the row is added, and only if a delete
                // listener was set.
                this.deleteChatListner.id(message.getId());
            }

        } catch (Exception e) {
            // Any failure, such as a null username or type, drops the message with only a log
            // line.
            Log.e(TAG, "exception: " + e.toString());
        }
    }

    /**
     * Formats epoch milliseconds as 12-hour time in the device's default zone and locale. For
     * example, 13:05 becomes "01:05 PM". Returns "" if formatting throws.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            Date currenTimeZone = (Date) calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: " + sdf.format(currenTimeZone));
            return sdf.format(currenTimeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Subscribe
    public void onSinglemessageReceivedEvent(AgoraMessage message) {
        Log.e(TAG, "onSinglemessageReceivedEvent" + message);
        handleIncomingMessages(message);
    }

    /**
     * Only writes a log line from its background thread.
     */
    public class SeshEndTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Log.e(TAG, "Sesh ended");
            return null;
        }
    }

    /**
     * Only writes a log line from its background thread.
     */
    public class left extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Log.e(TAG, "left the sesh async task");
            return null;
        }
    }

    /**
     * Only writes a log line from its background thread.
     */
    public class pausedTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Log.e(TAG, "Paused Task");
            return null;
        }
    }

}
