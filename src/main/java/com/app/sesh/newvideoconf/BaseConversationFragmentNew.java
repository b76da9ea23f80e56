/*
 * Runs one group video session screen on the Agora engine: it joins the channel as broadcaster or
 * watcher, keeps a map from user id to video view, and shows each entry as a tile in a grid. It
 * also listens to the group's node in Firebase Realtime Database. Those updates dismiss the
 * waiting screen, recount who is online, and close the call when nobody is present. While the
 * caller waits, a 60 second countdown with a looping ringer runs, and the call closes if nobody
 * joins. The lifecycle order matters: onAttach casts the activity to its callbacks, onCreate reads
 * the group from the arguments, and onCreateView builds the views. The first global layout after
 * onViewCreated sizes the grid and starts the join. onStart attaches the group listener and onStop
 * removes it. The track map, the adapter and the flags in StaticValues are shared by almost every
 * method, so their size and values decide which branch runs.
 */
package com.app.sesh.newvideoconf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.sesh.Agora.AgoraCallBackListner;
import com.app.sesh.Agora.AgoraTrackMap;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.ConversationFragmentCallbackListenerNew;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.adapters.OpponentsFromCallAdapter;
import com.app.sesh.adapters.OverlayAdapter;
import com.app.sesh.model.UpdateStatus;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.DisplayScreen;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base that subclasses complete with their own toolbar layout details. It receives
 * call-state callbacks from the activity and item events from the tile adapter, which it registers
 * itself with when the adapter is created in setGrid.
 */
public abstract class BaseConversationFragmentNew extends BaseToolbarFragmentNew implements
        CallActivityNew.CurrentCallStateCallback,
        OpponentsFromCallAdapter.OnAdapterEventListener{
    private static final String TAG = BaseConversationFragmentNew.class.getSimpleName();
    /**
     * Request code compared in onActivityResult; a matching OK result is only logged.
     */
    private static final int REQUEST_ADD_OCCUPANTS = 175;
    /**
     * Delay in milliseconds that requestRemoteStreamType waits before reading view heights, giving
     * newly added tiles time to be laid out.
     */
    protected static final long LOCAL_TRACk_INITIALIZE_DELAY = 500;
    private final Handler handler = new Handler();

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    private SpanSizeLookupImpl spanSizeLookup;

    /**
     * Set only when the host is a CallActivityNew; most join, close and message paths dereference
     * it without a check.
     */
    private CallActivityNew activityNew;
    protected ConversationFragmentCallbackListenerNew conversationFragmentCallbackListener;
    protected AgoraCallBackListner agoraCallBackListner;

    protected AgoraUser currentUser;
    /**
     * Synchronized copy of agoraOpponents taken once in initFields; later changes to
     * agoraOpponents are not reflected here.
     */
    private List<AgoraUser> allAgoraOpponents;

    protected ArrayList<AgoraUser> agoraOpponents = new ArrayList<>();

    /**
     * Reset to false in initViews and flipped to true by the first tile added, so the grid is made
     * visible only once.
     */
    protected boolean isRemoteShown;

    protected OpponentsFromCallAdapter opponentsAdapter;

    /**
     * Cache of grid view holders keyed by user id, filled lazily by getViewHolderForOpponent,
     * trimmed by cleanUpAdapter and cleared in onDestroyView.
     */
    private SparseArray<OpponentsFromCallAdapter.ViewHolder> opponentViewHolders;

    private LinearLayout actionVideoButtonsLayout;

    protected View outgoingOpponentsRelativeLayout;

    public ToggleButton micToggleCall;

    public ToggleButton btnJoin;
    private ImageView ivClose;
    TextView tvGroupName;
    private LinearLayout waitingLayout;
    private TextView tvStartBroadcast;

    private Handler joinHandler;
    /**
     * Set in onStart to the group's node; kept so removeGroupEventListener can detach the same
     * listener.
     */
    private DatabaseReference mGroupReference;

    /**
     * First read from the fragment arguments, then replaced by every non-null group snapshot
     * received by mGroupListener.
     */
    private FirebaseGroup firebaseGroup;

    /**
     * Created by startSound each time the countdown starts; paused and resumed with the fragment
     * only while the waiting screen is visible.
     */
    MediaPlayer ringerSound;
    private boolean missedSent;

    ViewPager overlayPager;
    TextView timerCount,dismissTimer,middleWaitingScreenText;
    ProgressBar timerProgress;

    /**
     * Cleared in onPause; nothing shown here sets it to true.
     */
    protected boolean isNeedCleanUp;

    /**
     * Once true, the countdown's onFinish no longer closes the call; set by any sign that another
     * member is present or by the dismiss tap.
     */
    Boolean isAnyOneJoined = false;
    /**
     * Position in the rotating waiting-screen texts; it is a field, so a restarted countdown
     * continues from where the last one stopped.
     */
    int index = 0;

    /**
     * Turns each group snapshot into a FirebaseGroup and hands it to updateUIevent. A null value
     * is only logged. Any exception from deserializing or from the UI update is caught and logged,
     * so a bad snapshot never stops the listener.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try
            {
                if (dataSnapshot.getValue() != null) {
                    firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "onGroupReceived: " + firebaseGroup.toString() );
                    updateUIevent(firebaseGroup);
                } else {
                    Log.e(TAG, "onGroupReceived: null group" );
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "mGroupListener: "+e );
            }

        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "mGroupListener: onCancelled :"+databaseError );
        }
    };
    private OverlayAdapter overlayAdapter;
    /**
     * Set by startTimer; closeCall cancels it so a finished countdown cannot trigger a second
     * close.
     */
    CountDownTimer countDownTimer;

    public BaseConversationFragmentNew() {
    }

    /**
     * Gives the fragment an empty Bundle. onCreate reads the group under the key "firebase_group",
     * so the caller must put it into these arguments before the fragment is created, or
     * onCreateView fails when it reads the group name.
     */
    public static BaseConversationFragmentNew newInstance(BaseConversationFragmentNew current) {
        current.setArguments(new Bundle());
        return current;
    }
    /**
     * Sets the window's soft input mode to always hidden, then hides the keyboard from the focused
     * view's window token when there is one. A context that is not an Activity causes a
     * ClassCastException, which is caught and printed.
     */
    public static void hideKeyboard(Context context) {
        try {
            ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (((Activity)context).getCurrentFocus() != null && ((Activity)context).getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The host activity must implement both ConversationFragmentCallbackListenerNew and
     * AgoraCallBackListner; a failed cast is rethrown with a clearer message. activityNew stays
     * null for hosts that are not CallActivityNew.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (activity instanceof CallActivityNew) {
                this.activityNew = (CallActivityNew) activity;
            }
            conversationFragmentCallbackListener = (ConversationFragmentCallbackListenerNew) activity;
            agoraCallBackListner = (AgoraCallBackListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConversationFragmentCallbackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate: " );
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Needs the serialized group placed in the arguments under this key; onCreateView
        // dereferences it.
        firebaseGroup = (FirebaseGroup) getArguments().getSerializable("firebase_group");

        // Registers this fragment for call-state events such as onCallStarted; onDestroy
        // unregisters it.
        conversationFragmentCallbackListener.addCurrentCallStateCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        // Order matters here. initFields loads currentUser, which visibilitystatus needs.
        // initViews creates the pager, the waiting layout and the buttons that visibilitystatus,
        // setListeners and initButtonsListener then use.
        initFields();
        initViews(parent);
        visibilitystatus();
        setListeners();
        tvGroupName.setText(firebaseGroup.getGroupName());
        initButtonsListener();

        return parent;
    }

    /**
     * Takes the support action bar from the activity's delegate and hides its title text.
     */
    protected void configureActionBar() {
        actionBar = ((AppCompatActivity) getActivity())
                .getDelegate()
                .getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
    }

    protected void configureToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black_transparent_50));
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * Loads the signed-in user and snapshots the current opponent list. It must run before
     * initViews and visibilitystatus, which read currentUser.
     */
    protected void initFields() {
        currentUser = CommonUtil.getCurrentUser(getContext());

        allAgoraOpponents = Collections.synchronizedList(new ArrayList<AgoraUser>(agoraOpponents.size()));
        allAgoraOpponents.addAll(agoraOpponents);
    }

    protected void setOpponentToAdapter(AgoraUser agoraOpponent) {
        opponentsAdapter.add(agoraOpponent);
    }

    @Override
    public void OnBindLastViewHolder(OpponentsFromCallAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "OnBindLastViewHolder position=" + position);
    }

    @Override
    public void onToggleButtonItemClick(int adapterPosition, boolean isChecked) {

        int userId = opponentsAdapter.getItem(adapterPosition);

        Log.d(TAG, "onToggleButtonItemClick userId= " + userId);
    }

    /**
     * Promotes a watcher to broadcaster inside an already joined channel. It disables the overlay
     * join button, creates a local renderer, registers the local tile and starts preview. Then it
     * logs and publishes the online status to Firebase, posts a "joined" chat message, and resets
     * the user's pause and mute state.
     */
    protected void changeToBroadCast(){
        if (overlayAdapter != null) {
            // The join button is told the tile count before the local tile is inserted by
            // setupAgoraLocal below.
            overlayAdapter.disableJoinButton(getAgoraVideoTrackMap().size());
            overlayAdapter.resetview();
            overlayAdapter.updateHangupButton();
        }
        FBEventLog.logevent(getContext(), CustomEvent.switchToParticipant,null);
        // The local surface is placed on top, as a media overlay, so the preview draws above the
        // remote video surfaces in the grid.
        SurfaceView surface = RtcEngine.CreateRendererView(activityNew);
        activityNew.rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        surface.setZOrderOnTop(true);
        surface.setZOrderMediaOverlay(true);

        setupAgoraLocal(surface);
        Log.e(TAG, "onClickJoin: before preview" );
        activityNew.worker().preview(true, surface, 0);
        Log.e(TAG, "onClickJoin: after preview" );

        SeshApp.updateStatusDataInFirebaseNodeLogs(firebaseGroup.getGroupQbid(),
                String.valueOf(activityNew.getUserRole()),"" + StaticValues.asListenerRole,
                "changeToBroadCast-BaseConversationFragmentNew",getContext());
        CallActivityNew.changeStatus(firebaseGroup.getGroupQbid(),String.valueOf(currentUser.getId()),
                String.valueOf(activityNew.getUserRole()),"online");
        activityNew.sendMessage("joined","1","#FF5B5B");
        activityNew.updatePausedStatus(activityNew.getCurrentUserId(),"3");
        activityNew.updateMuteStatus(activityNew.getCurrentUserId(),false);
    }

    /**
     * Runs once, from the first global layout in onViewCreated. It records the online status, then
     * branches on the activity's user role: role 1 prepares and previews local video, and any
     * other role sets up watching. Both branches except the early return reach joinChannel at the
     * end.
     */
    protected void startJoinConference() {
        int userId = Integer.parseInt(currentUser.getId());
        SeshApp.updateStatusDataInFirebaseNodeLogs(firebaseGroup.getGroupQbid(),
                String.valueOf(activityNew.getUserRole()),"" + StaticValues.asListenerRole,
                "startJoinConference-BaseConversationFragmentNew",getContext());
        CallActivityNew.changeStatus(firebaseGroup.getGroupQbid(),String.valueOf(userId),
                String.valueOf(activityNew.getUserRole()),"online");
        activityNew.updateProgressMessage("Joining ....");
        Log.d("agora", "startJoinConference: base-486");
        // The log lines in this branch label role 1 as the broadcaster branch.
        if (activityNew.getUserRole() == 1) {
            Log.e(TAG, "startJoinConference: as broadcaster" );
            overlayAdapter.disableJoinButton(getAgoraVideoTrackMap().size());
            Log.e(TAG, "startJoinConference: CLIENT_ROLE_BROADCASTER ");

            // A map that already holds more than five tiles ends here with a toast. For example, a
            // size of 6 returns before preview, before joinChannel and before the hangup button is
            // updated.
            if (getAgoraVideoTrackMap().size()>5)
            {
                Toast.makeText(getContext(),  "Max. limit exceeded please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }
            SurfaceView surface = RtcEngine.CreateRendererView(activityNew);
            activityNew.rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            surface.setZOrderOnTop(true);
            surface.setZOrderMediaOverlay(true);

            setupAgoraLocal(surface);
            activityNew.worker().getRtcEngine().enableLocalVideo(true);
            activityNew.worker().preview(true, surface, 0);
        } else {
            Log.e(TAG, "startJoinConference: as watcher" );
            if (!activityNew.isJoinedFromNotification()) {
                overlayAdapter.enableJoinButton(getAgoraVideoTrackMap().size());
                activityNew.sendMessage("watching","4","#00CCFF");
            } else {
                // Watchers who came from a notification wait 2000 ms so remote tiles can arrive
                // first. With 5 or fewer tiles the join click is performed automatically; with 6
                // or more all buttons are disabled and a "watching" message is posted. Nothing
                // runs if the call was closed during the delay.
                new Handler().postDelayed(() -> {
                    Log.e("WATCHER", "startJoinConference: as watcher: Size"+getAgoraVideoTrackMap().size());
                    if (activityNew.isCallClosed)
                    {
                        Log.e("WATCHER", "startJoinConference:  CLOSED");
                        return;
                    }
                    else
                    {
                        if (getAgoraVideoTrackMap().size() <=5)
                        overlayAdapter.performJoinCLick();
                        else
                        {
                            overlayAdapter.disableAllButton( getAgoraVideoTrackMap().size());
                            activityNew.sendMessage("watching","4","#00CCFF");
                        }
                    }
                },2000);
            }
        }

        // joinChannel is called inside this log expression, so deleting or changing the log line
        // would also stop the channel join.
        Log.e(TAG, "startJoinConference: joinChannel = " + activityNew.worker().joinChannel(firebaseGroup.getGroupQbid(), activityNew.config().mUid));
        if (overlayAdapter != null)
            overlayAdapter.updateHangupButton();
    }
    /**
     * Watchers get the join button enabled while the map holds at most 5 tiles. At 6 or more the
     * join button and all buttons are disabled, so a 6 tile call cannot take another broadcaster.
     * A broadcaster always gets the join button disabled. Nothing happens before the overlay
     * adapter exists.
     */
    public void enableDisableJoinButton() {
        Log.e("enableDisable", activityNew.getUserRole()+" ----"+StaticValues.asListenerRole);
        if (overlayAdapter != null) {
            if (activityNew.getUserRole() != Constants.CLIENT_ROLE_BROADCASTER)
            {
                if (getAgoraVideoTrackMap().size()<=5)
                    overlayAdapter.enableJoinButton(getAgoraVideoTrackMap().size());
                else
                {
                    overlayAdapter.disableJoinButton(getAgoraVideoTrackMap().size());
                    overlayAdapter.disableAllButton(getAgoraVideoTrackMap().size());
                }
            }
            else
                overlayAdapter.disableJoinButton(agoraVideoTrackMap.size());
        }

    }
    /**
     * Finds every view and configures the grid and the swipeable overlay pager. It ends by
     * disabling the mic button, which stays disabled until onCallStarted or setupAgoraLocal
     * enables it.
     */
    protected void initViews(View view) {
        Log.i(TAG, "initViews");
        micToggleCall = (ToggleButton) view.findViewById(R.id.toggle_mic);
        outgoingOpponentsRelativeLayout = view.findViewById(R.id.layout_background_outgoing_screen);
        // Sized from agoraOpponents, which may be empty; the SparseArray grows as holders are
        // cached.
        opponentViewHolders = new SparseArray<>(agoraOpponents.size());
        isRemoteShown = false;
        recyclerView = (RecyclerView) view.findViewById(R.id.grid_opponents);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), R.dimen.grid_item_divider);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(false);
        // Six spans allow SpanSizeLookupImpl to give a tile either the full row (6) or half a row
        // (3).
        gridLayoutManager = new GridManager(getActivity(), 6);
        gridLayoutManager.setReverseLayout(false);
        spanSizeLookup = new SpanSizeLookupImpl();
        // Span sizes depend on the total item count, which changes as users join and leave, so
        // cached span indices could be stale.
        spanSizeLookup.setSpanIndexCacheEnabled(false);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Removing the item animator keeps video tiles from animating while they are added or
        // removed.
        recyclerView.setItemAnimator(null);
        btnJoin = (ToggleButton)view.findViewById(R.id.button_join);
        btnJoin.setEnabled(true);
        ivClose = (ImageView) view.findViewById(R.id.iv_close);
        tvGroupName = (TextView)view.findViewById(R.id.tv_group_name);
        waitingLayout = (LinearLayout)view.findViewById(R.id.ll_waiting);
        middleWaitingScreenText = (TextView)view.findViewById(R.id.textView4);
        timerCount = (TextView)view.findViewById(R.id.timerCount);
        dismissTimer = (TextView)view.findViewById(R.id.textView3);
        timerProgress = (ProgressBar)view.findViewById(R.id.timerProgress);
        tvStartBroadcast = (TextView)view.findViewById(R.id.tv_start_broadcast);
        actionVideoButtonsLayout = (LinearLayout) view.findViewById(R.id.element_set_video_buttons);
        actionVideoButtonsLayout.bringToFront();
        overlayPager = (ViewPager)view.findViewById(R.id.viewpager_overlay);
        // The overlay adapter receives this fragment so its pages can call back into join and
        // close logic, along with the current group.
        overlayAdapter  = new OverlayAdapter(getFragmentManager(),BaseConversationFragmentNew.this,firebaseGroup);

        overlayPager.setAdapter(overlayAdapter);
        // Starting on page 1 leaves a page on each side to swipe to. The offscreen limit of 3
        // keeps all overlay pages alive while swiping.
        overlayPager.setCurrentItem(1);
        overlayPager.setOffscreenPageLimit(3);
        // Every scroll event, page selection and state change hides the keyboard, so a swipe away
        // from an input page never leaves it open.
        overlayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                hideKeyboard(getActivity());
            }

            @Override
            public void onPageSelected(int position) {
                hideKeyboard(getActivity());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                hideKeyboard(getActivity());
            }
        });
        actionButtonsEnabled(false);
        setActionButtonsVisibility();
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onViewCreated: " );
        super.onViewCreated(view, savedInstanceState);

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isVisible()) {
                            setGrid(recyclerView.getHeight());
                        }
                        startJoinConference();
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }


    @Override
    int getFragmentLayout() {
        return R.layout.new_conversation_fragment;
    }

    /**
     * Hides the mic toggle when the user is in the listener role; otherwise visibility is left as
     * inflated.
     */
    private void setActionButtonsVisibility() {
        if (StaticValues.asListenerRole) {
            setActionButtonsInvisible();
        }
    }

    protected void setActionButtonsInvisible() {
        micToggleCall.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the same pixel inset, read from a dimension resource, to all four sides of every
     * tile.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public DividerItemDecoration(@NonNull Context context, @DimenRes int dimenResId) {
            space = context.getResources().getDimensionPixelSize(dimenResId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(space, space, space, space);
        }
    }

    /**
     * Works on the 6-span grid. With 1 or 2 items every item takes a full row. With an odd count
     * the last item is full width and the rest are half width: for 3 items, positions 0 and 1 get
     * 3 spans and position 2 gets 6. With an even count above 2 every item gets 3, so 4 items form
     * a 2x2 grid.
     */
    private class SpanSizeLookupImpl extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            int itemCount = opponentsAdapter.getItemCount();
            boolean oddElementsCount = (itemCount % 2 == 1);
            boolean isLastElement = (position == itemCount - 1);
            if ((oddElementsCount && isLastElement) || (itemCount == 2)) {
                return 6;
            } else if (!oddElementsCount) {
                return 3;
            }
            return 3;
        }
    }

    /**
     * Grid layout manager that logs item changes; after removals it requests a fresh layout of the
     * remaining tiles so their sizes follow the new span sizes.
     */
    private class GridManager extends GridLayoutManager {

        GridManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsAdded(recyclerView, positionStart, itemCount);
            Log.d("GridManager", "onItemsAdded positionStart= " + positionStart);
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
            Log.d("GridManager", "onItemsRemoved positionStart= " + positionStart);

            updateAdaptersItems();
        }

        /**
         * Walks every opponent in the adapter, finds its holder through the cache or the visible
         * children, and requests a layout on that holder's view; opponents without a holder are
         * skipped.
         */
        private void updateAdaptersItems() {
            if (opponentsAdapter.getItemCount() > 0) {
                for (int i = 0; i < opponentsAdapter.getOpponents().size(); i++) {
                    OpponentsFromCallAdapter.ViewHolder holder = getViewHolderForOpponent(opponentsAdapter.getItem(i));
                    if (holder != null) {
                        holder.itemView.requestLayout();
                    }
                }

            }
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
            Log.d("GridManager", "onItemsUpdated positionStart= " + positionStart);
        }

        @Override
        public void onItemsChanged(RecyclerView recyclerView) {
            super.onItemsChanged(recyclerView);
            Log.d("GridManager", "onItemsChanged");
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            Log.d("GridManager", "onLayoutCompleted");
        }
    }


    /**
     * Chooses a column count from the number of tracks: 1 gives 1, 2 gives 2, 3 or more give 3,
     * and 0 falls to the default of 2, which avoids dividing by zero. The tile width is the screen
     * height divided by that count; for example, 2 tracks on a 1920 pixel tall screen give 960.
     * The adapter is created only once, with an empty list, so later calls change nothing on
     * screen.
     */
    private void setGrid(int height) {
                Log.e(TAG, "setGrid" + height);
                ArrayList<AgoraUser> su = new ArrayList<>();
                int size = getAgoraVideoTrackMap().size();
                int column;

                switch (size)
                {
                    case 1:
                        column = 1;
                        break;
                    case 2:
                        column = 2;
                        break;
                    case 3:
                        column = 3;
                        break;
                    default:
                        column = size > 3 ? 3 : 2;
                }

                int width = DisplayScreen.getHeight(activityNew) / column;

                if (opponentsAdapter == null)
                {
                    opponentsAdapter = new OpponentsFromCallAdapter(getActivity(), su,
                            (int) getResources().getDimension(R.dimen.item_width), width, height);
                    opponentsAdapter.setAdapterListener(this);
                    recyclerView.setAdapter(opponentsAdapter);
                }
    }

    /**
     * Stores the pause flag in the twitterId field of every opponent whose id matches and
     * refreshes the adapter at the last matching index. If the adapter has no opponents yet, the
     * update is queued in updateData instead. Nothing happens while the adapter is null.
     */
    public void updatePauseStatus(String userId, String twitterId) {
        Log.e(TAG, "updatePauseStatus: " + userId + " " +twitterId );
        if (opponentsAdapter != null) {
            List<AgoraUser> allRowsUser =  opponentsAdapter.getOpponents();
            if (allRowsUser != null && allRowsUser.size() > 0) {
                boolean flag = false;
                int index = 0;
                for (int i = 0; i < allRowsUser.size() ; i++) {
                    if (allRowsUser.get(i).getId().equals(userId)) {
                        allRowsUser.get(i).setTwitterId(twitterId);
                        index = i;
                        flag = true;
                    }
                }
                if (opponentsAdapter != null && flag) {
                    opponentsAdapter.updateAdapterData(allRowsUser, index);
                }
            }
            else
            {
                UpdateStatus status = new UpdateStatus();
                status.setFromMute(false);
                status.setIsMutedOrPausedFlag(twitterId);
                status.setQbUserId(userId);
                updateData.add(status);
            }
        }
    }


    /**
     * Same approach as updatePauseStatus, but the mute flag goes into the website field, and a
     * queued entry is marked as a mute update.
     */
    public void updateMuteStatus(String userId, String isMuted) {
        Log.e(TAG, "updateMuteStatus: user "+userId +"isMuted "+isMuted );
        if (opponentsAdapter != null) {
            List<AgoraUser> allRowsUser =  opponentsAdapter.getOpponents();
            if (allRowsUser != null && allRowsUser.size() > 0) {
                boolean flag = false;
                int index = 0;
                for (int i = 0; i < allRowsUser.size() ; i++) {
                    if (allRowsUser.get(i).getId().equals(userId)) {
                        allRowsUser.get(i).setWebsite(isMuted);
                        flag = true;
                        index = i;
                    }
                }
                if (opponentsAdapter != null && flag)
                    opponentsAdapter.updateAdapterData(allRowsUser,index);
            }
            else
            {
                UpdateStatus status = new UpdateStatus();
                status.setFromMute(true);
                status.setIsMutedOrPausedFlag(isMuted);
                status.setQbUserId(userId);
                updateData.add(status);
            }
        }

    }




    @Override
    public void onResume() {
        Log.e(TAG, "onResume: " );
        super.onResume();

        if (waitingLayout.getVisibility() == View.VISIBLE && ringerSound != null &&!ringerSound.isPlaying())
            ringerSound.start();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause: " );

        super.onPause();

        if (waitingLayout.getVisibility() == View.VISIBLE&&ringerSound != null && ringerSound.isPlaying())
            ringerSound.pause();
        isNeedCleanUp = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView" );
        releaseViews();
        releaseViewHolders();
    }

    /**
     * For each child currently attached to the layout manager, clears the holder's opponent
     * container so the video surfaces are detached from it. Every child is cast to the adapter's
     * ViewHolder type.
     */
    protected void releaseOpponentsViews() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int size = layoutManager.getChildCount();

        Log.d(TAG, " releaseOpponentsViews for  " + size + " views");
        for (int i = 0; i < size; i++) {
            View view = layoutManager.getChildAt(i);
            Log.d(TAG, " release View for  " + i + ", " + view);
            OpponentsFromCallAdapter.ViewHolder viewHolder = (OpponentsFromCallAdapter.ViewHolder) recyclerView.getChildViewHolder(view);
            viewHolder.getOpponentView().removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: " );
        sendMissedIfClosedAlone();
        conversationFragmentCallbackListener.removeCurrentCallStateCallback(this);
        super.onDestroy();
    }

    /**
     * Pause and mute updates that arrived before any opponent was in the adapter; entries are only
     * appended here.
     */
    private ArrayList<UpdateStatus> updateData = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ADD_OCCUPANTS) {
            Log.d(TAG, "onActivityResult REQUEST_ADD_OCCUPANTS");
        }
    }

    private void releaseViewHolders() {
        if (opponentViewHolders != null) {
            opponentViewHolders.clear();
        }

    }

    private void releaseViews() {
        releaseOpponentsViews();
        stopSound();
    }

    /**
     * The mic toggle forwards its checked state to the activity as the audio-enabled flag.
     */
    protected void initButtonsListener() {
        micToggleCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conversationFragmentCallbackListener.onSetAudioEnabled(isChecked);
            }
        });

    }

    /**
     * Sets both enabled and activated together, so the toggle's look follows whether it can be
     * used.
     */
    protected void actionButtonsEnabled(boolean enable) {
        micToggleCall.setEnabled(enable);
        micToggleCall.setActivated(enable);
    }

    private void hideOutgoingScreen() {
        updateUIeventOnConectedToUser();
    }

    @Override
    public void onCallStarted() {
        hideOutgoingScreen();
        actionButtonsEnabled(true);
    }

    /**
     * Checks the cache first, then scans the visible children. Only a holder that is found gets
     * cached, so a user whose tile is off screen is looked up again on the next call.
     */
    protected OpponentsFromCallAdapter.ViewHolder getViewHolderForOpponent(Integer userId) {
        OpponentsFromCallAdapter.ViewHolder viewHolder = opponentViewHolders.get(userId);
        if (viewHolder == null) {
            Log.e(TAG, "holder not found in cache");
            viewHolder = findHolder(userId);
            if (viewHolder != null) {
                opponentViewHolders.put(userId, viewHolder);
            }
        }

        return viewHolder;
    }

    /**
     * The local user's own tile is skipped. For a remote tile this sets the status text and hides
     * the holder's progress bar and image. If no holder is attached yet, nothing is shown.
     */
    private void setStatusForOpponent(int opponentId, String status) {
        if (opponentId == Integer.parseInt(currentUser.getId())) {
            return;
        }

        OpponentsFromCallAdapter.ViewHolder holder = getViewHolderForOpponent(opponentId);
        if (holder == null) {
            return;
        }

        holder.setStatus(status);
        holder.getProgressBar().setVisibility(View.GONE);
        holder.getImageView().setVisibility(View.GONE);
    }

    /**
     * Removes the user's tile only if its holder is still attached to the adapter, but always
     * removes the user from the track map. In the listener role an empty map means nobody is
     * broadcasting, so the call is closed without a rejoin. The join button is then recomputed for
     * the new count.
     */
    protected void cleanUpAdapter(int userId) {
        Log.d(TAG, "onConnectionClosedForUser cleanUpAdapter userId= " + userId);

        OpponentsFromCallAdapter.ViewHolder holderForCanceledUser = getViewHolderForOpponent(userId);

        if (holderForCanceledUser != null && holderForCanceledUser.getAdapterPosition() != RecyclerView.NO_POSITION) {
            Log.d(TAG, "onConnectionClosedForUser  opponentsAdapter.removeItem");
            Log.d(TAG, "cleanUpAdapter  ");

            opponentsAdapter.removeItem(holderForCanceledUser.getAdapterPosition());

            opponentViewHolders.remove(userId);
        }
        getAgoraVideoTrackMap().remove(userId);

        if (StaticValues.asListenerRole) {
            if (getAgoraVideoTrackMap().size() <1) {
                CallActivityNew.setNoNeedToRejoin();
                Log.e(TAG, "cleanUpAdapter  onLeaveCurrentSesstion()");
                agoraCallBackListner.closeCall(true);
            }
        }
        enableDisableJoinButton();
    }

    protected void setRecyclerViewVisibleState() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Scans only the children currently attached to the RecyclerView, so a tile that has scrolled
     * off or is not yet bound returns null.
     */
    protected OpponentsFromCallAdapter.ViewHolder findHolder(Integer userId) {

        Log.d(TAG, "findHolder for " + userId);
        int childCount = recyclerView.getChildCount();
        Log.d(TAG, "findHolder for childCount= " + childCount);
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);

            OpponentsFromCallAdapter.ViewHolder childViewHolder = (OpponentsFromCallAdapter.ViewHolder) recyclerView.getChildViewHolder(child);
            Log.d(TAG, "childViewHolder.getUserId= " + childViewHolder.getUserId());
            if (userId.equals(childViewHolder.getUserId())) {
                Log.d(TAG, "return childViewHolder");
                return childViewHolder;
            }
        }

        return null;
    }

    /**
     * Adds the tile and makes the grid visible on the first one only.
     */
    private void setOpponentView(AgoraUser opponent) {

        setOpponentToAdapter(opponent);
        if (!isRemoteShown) {
            isRemoteShown = true;
            setRecyclerViewVisibleState();
        }
    }

    /**
     * Map from Agora uid to that user's video view, holding remote users and, after
     * setupAgoraLocal, the local user. Its size drives the grid columns, the join limit and the
     * choice of close path. It is created lazily by the getter, but a few paths read the field
     * directly.
     */
    protected Map<Integer, AgoraTrackMap> agoraVideoTrackMap;

    protected Map<Integer, AgoraTrackMap> getAgoraVideoTrackMap() {
        if (agoraVideoTrackMap == null) {
            agoraVideoTrackMap = new HashMap<>();
        }
        return agoraVideoTrackMap;
    }

    /**
     * Registers a remote user's view, adds its tile and refreshes the stream types, the waiting
     * screen and the join button. At exactly 6 entries a listener, or anyone not flagged as the
     * last joiner, ignores the new user. The last joiner instead closes the call with a toast, and
     * the method then continues to add the user.
     */
    public void agoraRemote(AgoraUser user) {
        Log.e(TAG, "agoraRemote for opponent= " + user.getId());
        Log.e("sixPerson","agoraRemote for opponent= " + user.getId()+" - videoSize: "+getAgoraVideoTrackMap().size());
            if (getAgoraVideoTrackMap().size() == 6) {
                Log.e(TAG, "agoraRemote: max limit reached");
                if (StaticValues.asListenerRole || !StaticValues.isLastJoin) {
                    return;
                } else {
                    closeCall();
                    Toast.makeText(getContext(), "Max. limit exceeded please try again later.", Toast.LENGTH_SHORT).show();

                }

            }

            getAgoraVideoTrackMap().put(Integer.parseInt(user.getId()), new AgoraTrackMap(Integer.parseInt(user.getId()), user.getView()));

            setVideoViews(user);
            requestRemoteStreamType(getAgoraVideoTrackMap().size());
            updateUIeventOnConectedToUser();
            enableDisableJoinButton();
            // Cleared after every remote user is added, so only the first remote arrival after the
            // flag is set can reach the close branch above.
            StaticValues.isLastJoin = false;
    }

    /**
     * Waits LOCAL_TRACk_INITIALIZE_DELAY ms so tile heights are measured before they are compared.
     * The local uid is skipped. For example, remote heights A=300, B=600 and C=600 in that order
     * give: A becomes the candidate; B is taller, so A gets low and B becomes the candidate; C is
     * not taller, so C gets low; B ends with high. A winner whose uid is 0 is not set to high.
     */
    public void requestRemoteStreamType(int currentVisibleOccupant) {
        new Handler().postDelayed(()->{
        // the remote view with the largest height gets the high stream, all others the low stream
        Map.Entry<Integer, AgoraTrackMap> lastItem = null;
        for (Map.Entry<Integer, AgoraTrackMap> item : getAgoraVideoTrackMap().entrySet()) {
            if (item.getKey() == activityNew.worker().getEngineConfig().mUid) {
                continue;
            }
            if (lastItem == null || lastItem.getValue().getView().getHeight() < item.getValue().getView().getHeight()) {
                if (lastItem != null) {
                    activityNew.worker().getRtcEngine().setRemoteVideoStreamType(lastItem.getKey(), Constants.VIDEO_STREAM_LOW);
                    // Masking with 0xFFFFFFFFL logs the uid as an unsigned 32-bit value, since
                    // Agora uids can exceed Integer.MAX_VALUE and appear negative as int.
                    Log.e(TAG, "setRemoteVideoStreamType" + " " + "switch highest " + "VIDEO_STREAM_LOW " + currentVisibleOccupant + " " + (0xFFFFFFFFL & lastItem.getKey()) + " " + lastItem.getValue().getView().getWidth() + " " + lastItem.getValue().getView().getHeight());
                }
                lastItem = item;
            } else if (item.getKey() != activityNew.worker().getEngineConfig().mUid && lastItem.getValue().getView().getHeight() >= item.getValue().getView().getHeight()) {
                activityNew.worker().getRtcEngine().setRemoteVideoStreamType(item.getKey(), Constants.VIDEO_STREAM_LOW);
                Log.e(TAG, "setRemoteVideoStreamType" + " " + "VIDEO_STREAM_LOW " + currentVisibleOccupant + " " + (0xFFFFFFFFL & item.getKey()) + " " + item.getValue().getView().getWidth() + " " + item.getValue().getView().getHeight());
            }
        }

        if (lastItem != null && lastItem.getKey() != 0) {
            activityNew.worker().getRtcEngine().setRemoteVideoStreamType(lastItem.getKey(), Constants.VIDEO_STREAM_HIGH);
            Log.e(TAG, "setRemoteVideoStreamType" + " " + "VIDEO_STREAM_HIGH " + currentVisibleOccupant + " " + (0xFFFFFFFFL & lastItem.getKey()) + " " + lastItem.getValue().getView().getWidth() + " " + lastItem.getValue().getView().getHeight());
        }
        },LOCAL_TRACk_INITIALIZE_DELAY);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conversation_fragment, menu);

        if (StaticValues.asListenerRole) {
            MenuItem item = menu.findItem(R.id.camera_switch);
            item.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_opponent:
                Log.d(TAG, "add_opponent");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Enables the mic toggle, registers the local user's surface under the local id in the track
     * map, and adds the local tile.
     */
    public void setupAgoraLocal(SurfaceView surface) {
        Log.d(TAG, "onLocalVideoTrackReceive() run");
        actionButtonsEnabled(true);
        getAgoraVideoTrackMap().put(Integer.parseInt(currentUser.getId()), new AgoraTrackMap(Integer.parseInt(currentUser.getId()), surface));
        setVideoViews(new AgoraUser(currentUser.getId(), surface));
    }

    /**
     * Creates the adapter on demand from the recycler's current height if no layout has built it
     * yet, then adds the tile and marks it connected. Exceptions from the status step are
     * swallowed; for example, getString throws IllegalStateException once the fragment is
     * detached.
     */
    public void setVideoViews(AgoraUser user) {
        if (opponentsAdapter == null) {
            Log.d(TAG, "setVideoViews(),Adapter was null, re initializing ");
            setGrid(recyclerView.getHeight());
        }

        setOpponentView(user);

        try {
            Log.e("CONTEXT_EX", "SETVIDEP VIEW"+(getContext() == null));
            setStatusForOpponent(Integer.parseInt(user.getId()), getString(R.string.text_status_connected));
        } catch (Exception e) {
        }
    }

    /**
     * Two paths. A broadcaster with other users still in the map (size above 1) is demoted to
     * audience and stays in the session as a watcher; for example, a size of 3 demotes. Anyone
     * else, such as a broadcaster alone (size 1) or a watcher, leaves the session entirely.
     */
    protected void closeCall() {
        Log.e(TAG, "closeCall: " + getAgoraVideoTrackMap().size() + activityNew.config().mClientRole);

        if (activityNew.config().mClientRole == Constants.CLIENT_ROLE_BROADCASTER && agoraVideoTrackMap.size() > 1) {
            FBEventLog.logevent(getContext(), CustomEvent.switchToWatcher,null);
            // The engine role and the stored config role are both switched, then the listener flag
            // is set. The flag must be in place before cleanUpAdapter runs, so that removal is
            // judged by the listener rules.
            activityNew.doEngineConfig(Constants.CLIENT_ROLE_AUDIENCE);
            activityNew.config().mClientRole = Constants.CLIENT_ROLE_AUDIENCE;
            Log.e("enableDisable","closecall");
            StaticValues.asListenerRole = true;
            Log.e("enableDisable", "updateUIevent:StaticValues.asListenerRole" + StaticValues.asListenerRole);
            activityNew.updateUserListerRole(true);
            // Removes this user's own tile. Because this path needs more than one entry, at least
            // one entry remains, so cleanUpAdapter's empty-map close does not fire here.
            cleanUpAdapter(activityNew.config().mUid);

            SeshApp.updateStatusDataInFirebaseNodeLogs(firebaseGroup.getGroupQbid(),
                    String.valueOf(activityNew.getUserRole()),"" + StaticValues.asListenerRole,
                    "closeCall-BaseConversationFragmentNew",getContext());
            CallActivityNew.changeStatus(firebaseGroup.getGroupQbid(),String.valueOf(activityNew.config().mUid),String.valueOf(activityNew.getUserRole()),"online");
            activityNew.sendMessage("watching","4","#00CCFF");
            if (overlayAdapter != null) {
                overlayAdapter.updateHangupButton();
                overlayAdapter.enableJoinButton(getAgoraVideoTrackMap().size());
            }
            activityNew.updatePausedStatus(Integer.parseInt(currentUser.getId()),"3");
            activityNew.updateMuteStatus(Integer.parseInt(currentUser.getId()),false);
        } else {
            // Cancelling the countdown keeps its onFinish from calling closeCall a second time
            // after the user has already left.
            if (countDownTimer != null)
                try
                {
                countDownTimer.cancel();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "closeCall: Error while canceling counter",e );
                }
            FBEventLog.logevent(getContext(), CustomEvent.leaveSeshCall,null);
            activityNew.sendMessage("left","2","#BFBFBF");
            CallActivityNew.setNoNeedToRejoin();
            overlayAdapter.disableCallClose();
            if (activityNew.config().mClientRole == Constants.CLIENT_ROLE_AUDIENCE) {
                StaticValues.iStartedSesh = false;
            }
            if (overlayAdapter != null) {
                overlayAdapter.disableJoinButton(agoraVideoTrackMap.size());
            }

            agoraCallBackListner.closeCall(true);
            StaticValues.iStartedSesh = false;
            Log.d(TAG, "Call is stopped");
        }
    }

    /**
     * The close icon prevents a rejoin and runs closeCall. The start-broadcast text dismisses the
     * waiting screen and stops the ringer without changing the call.
     */
    private void setListeners() {

        ivClose.setOnClickListener(v -> {
            CallActivityNew.setNoNeedToRejoin();
            Log.e(TAG, "setListeners: ");
            Toast.makeText(getContext(),  "setListeners", Toast.LENGTH_SHORT).show();
            closeCall();
        });
        tvStartBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayPager.setVisibility(View.VISIBLE);
                waitingLayout.setVisibility(View.GONE);
                stopSound();
            }
        });
    }

    /**
     * If another group member is already online, the overlay is shown at once. Otherwise the
     * waiting screen appears with the countdown and ringer, except for listeners and users who
     * came from a notification, who skip straight to the overlay.
     */
    private void visibilitystatus() {
        if (CommonUtil.isAnyOneInThisGroupOnline(firebaseGroup,currentUser)) {
            overlayPager.setVisibility(View.VISIBLE);
            waitingLayout.setVisibility(View.GONE);
            stopSound();
        } else {
            overlayPager.setVisibility(View.GONE);
            waitingLayout.setVisibility(View.VISIBLE);
            if (StaticValues.asListenerRole || activityNew.isJoinedFromNotification()) {
                overlayPager.setVisibility(View.VISIBLE);
                waitingLayout.setVisibility(View.GONE);
            } else {
                startTimer();
            }
        }
    }

    /**
     * Marks that someone joined, which also disarms the countdown's close, then swaps the waiting
     * screen for the overlay and stops the ringer.
     */
    private void updateUIeventOnConectedToUser() {
        isAnyOneJoined = true;

        overlayPager.setVisibility(View.VISIBLE);
        waitingLayout.setVisibility(View.GONE);
        stopSound();
    }
    /**
     * Sets the rejoin and broadcaster flags before asking the activity to switch this user to
     * broadcasting in the current session (the engine role, then changeToBroadCast).
     */
    public void onClickJoin(){
        StaticValues.isNeedRejoin = true;
        StaticValues.asListenerRole = false;
        conversationFragmentCallbackListener.onLeaveCurrentSession();
    }
   /**
    * Recounts from zero on every snapshot. isOnline becomes true if any member's status is "1" or
    * "4". onlineCount counts members with "1" or "2", and any such member other than the current
    * user dismisses the waiting screen. For example, me "1" and another "2" give isOnline true, a
    * count of 2, and a dismissed waiting screen. If no member has "1" or "4" and this user is not
    * a broadcaster, the call is closed and listening stops. The new count is then posted on the
    * bus.
    */
   private void updateUIevent(FirebaseGroup groups) {
        try {
            CallActivityNew.onlineCount = 0;
            Log.e(TAG, "updateUIevent: "+groups.getGroupQbid() );
            Map<String, MyDataModel> members = groups.getMembers();
            Boolean isOnline = false;
            MyDataModel temp;
            Iterator<String> keysIterator = members.keySet().iterator();
            while (keysIterator.hasNext())
            {
                temp = members.get(keysIterator.next());
                if (temp.getIsOnline().equals("1"))
                    isOnline = true;

                if (temp.getIsOnline().equals("4"))
                    isOnline = true;

                if (temp.getIsOnline().equals("1") || temp.getIsOnline().equals("2"))
                    CallActivityNew.onlineCount++;

                if (!isUserMe(String.valueOf(temp.getQbid())) && (temp.getIsOnline().equals("1") || temp.getIsOnline().equals("2"))) {
                    overlayPager.setVisibility(View.VISIBLE);
                    waitingLayout.setVisibility(View.GONE);
                    isAnyOneJoined = true;
                    stopSound();
                    Log.e(TAG, "updateUIevent: !isUserMe(member.getQbid()"+groups.getGroupQbid());
                }
            }

            Log.e(TAG, "updateUIevent:StaticValues.asListenerRole " + isOnline +" "+ StaticValues.asListenerRole);
            if (!isOnline && activityNew.config().mClientRole != Constants.CLIENT_ROLE_BROADCASTER) {
                agoraCallBackListner.closeCall(true);
                removeGroupEventListener();
            }
            BusProvider.getInstance().post(CallActivityNew.sendOnLineCountEvent());

        } catch (Exception e) {
            Log.e(TAG, "Exception: "+e );
        }
    }
    /**
     * Compares ids as strings; with no current user the answer is false.
     */
    protected boolean isUserMe(String userId) {
        return currentUser != null && currentUser.getId().equals(userId);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        removeGroupEventListener();
        sendMissedIfClosedAlone();
    }

    /**
     * Once the call closes with this broadcaster still alone, the group gets the "missed" push.
     * onStop sends it, or onDestroy for a call that closed while the screen was stopped.
     */
    private void sendMissedIfClosedAlone() {
        if (missedSent || !(activityNew.isCallClosed || activityNew.isFinishing())) return;
        if (getAgoraVideoTrackMap().size() == 1 && activityNew.config().mClientRole == Constants.CLIENT_ROLE_BROADCASTER)
        {   missedSent = true;
            Log.e(TAG, "closeCall: sending notification");
            CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "missed",
                    "You have missed a sesh on " + firebaseGroup.getGroupName(),
                    activityNew.getFirebaseGroup().getSessionId(), currentUser.getName(), currentUser.getId(),
                    activityNew.getFirebaseGroup().getGroupQbid(), null);
            FBEventLog.logevent(getContext(), CustomEvent.endSesh,null);
            FBEventLog.logevent(getContext(), CustomEvent.sentCallMissedRinger,null);
        }
        else
        {
            Log.e(TAG, "closeCall: not sending notification"+getAgoraVideoTrackMap().size()+activityNew.config().mClientRole);

        }
    }


    /**
     * Listens for every change to the group node. keepSynced keeps a local copy of the node
     * current.
     */
    private void setListenerForThisGroup(final String groupQbId) {
        mGroupReference = FirebaseListeners.getGroupPath().child(groupQbId);
        mGroupReference.addValueEventListener(mGroupListener);
        mGroupReference.keepSynced(true);
    }

    private void removeGroupEventListener() {
        if (mGroupReference != null && mGroupListener != null)
            mGroupReference.removeEventListener(mGroupListener);
    }


    @Override
    public void onStart() {
        Log.e(TAG, "onStart: " );
        setListenerForThisGroup(firebaseGroup.getGroupQbid());
        super.onStart();
    }

    /**
     * For a broadcaster, a map holding one entry (only this user) posts a session-started message,
     * and a larger map posts a joined message; a watcher posts nothing.
     */
    private Runnable sendJoinedMessage = () -> {

        if (activityNew.getUserRole() == Constants.CLIENT_ROLE_BROADCASTER) {
            if (getAgoraVideoTrackMap().size() == 1) {
                activityNew.sendMessage("Sesh Started", "0", "#00FF99");
            } else {
                activityNew.sendMessage("joined", "1", "#FF5B5B");
            }
        }
    };
    private int oneSec = 1000;
    private int joinDelay = -1;

    /**
     * A broadcaster who came from a notification announces "joined"; any other broadcaster
     * announces that the session started. Watchers only log.
     */
    public void sendMessage() {
        Log.e(TAG, "sendMessage: " );
        if (activityNew.getUserRole() == Constants.CLIENT_ROLE_BROADCASTER) {

            Log.e(TAG, "sendMessage: Braodcast" );
            if (activityNew.isJoinedFromNotification()) {
                Log.e(TAG, "sendMessage: notification" );
                activityNew.sendMessage("joined","1","#FF5B5B");
            } else {
                Log.e(TAG, "sendMessage: started" );
                activityNew.sendMessage("Sesh Started","0","#00FF99");
            }
        }
        else
        {
            Log.e(TAG, "sendMessage: watcher" );
        }
    }

    //Timer Section
    private void startTimer() {
        // The dismiss handler is attached before the countdown is created. Its lambda reads
        // countDownTimer only when tapped, so the timer exists by then.
        dismissListner();
        startSound();
        final ArrayList<String> changingTexts = new ArrayList<>();
        changingTexts.add("Use your headphones for best results.");
        changingTexts.add("Be patient. Give them a few seconds to join.");
        changingTexts.add("They're probably connecting their headphones...");
        changingTexts.add("Or putting some makeup on...");
        changingTexts.add("Pro tip: Swipe right or left during the Sesh for more features.");
        changingTexts.add("Calling the group.\nHang tight!");
        // The progress is set before the maximum. With the default maximum of 100, 60 is accepted,
        // and after setMax(60) the bar reads full.
        timerProgress.setProgress(60);
        timerProgress.setMax(60);

        // Runs 60 seconds with one-second ticks. The waiting text advances whenever the remaining
        // whole seconds are a multiple of 5. For example, 55000 ms gives 55, so index moves on and
        // wraps to 0 after the last of the six texts.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                if ((millisUntilFinished/1000) % 5 == 0)
                {
                    index++;
                    if (index == changingTexts.size())
                        index = 0;
                    middleWaitingScreenText.setText(changingTexts.get(index));
                }
                // The cast applies before the division, so the millisecond value is truncated to
                // int and then divided; the result is still whole seconds for this 60 second
                // range.
                timerProgress.setProgress((int) millisUntilFinished/1000);
                timerCount.setText("" + (int) millisUntilFinished/1000);
            }

            public void onFinish() {
                timerProgress.setProgress(0);
                timerCount.setText("" + 0);
                // When the countdown ends, the call closes only if nobody has joined or the user
                // has not dismissed the waiting screen.
                if (!isAnyOneJoined) {
                    Toast.makeText(getContext(),  "timer", Toast.LENGTH_SHORT).show();
                    closeCall();
                        }
            }
        };
        countDownTimer.start();
    }

    /**
     * Builds a new looping player from the raw ringer resource each time it is called.
     */
    private void startSound() {
            ringerSound = MediaPlayer.create(getContext(), R.raw.sesh_ringer);
            ringerSound.setLooping(true);
            ringerSound.start();
    }

    /**
     * Stops and releases the ringer if one was created.
     */
    private void stopSound()
    {
        if (ringerSound != null) {
            ringerSound.stop();
            ringerSound.release();
            ringerSound = null;
        }
    }

    /**
     * Dismissing the waiting screen stops the ringer and shows the overlay. isAnyOneJoined is set
     * before onFinish is called by hand, so onFinish only zeroes the bar and counter without
     * closing the call. The timer is then cancelled so no further ticks run.
     */
    private void dismissListner() {
        dismissTimer.setOnClickListener(v -> {
            stopSound();
            waitingLayout.setVisibility(View.GONE);
            overlayPager.setVisibility(View.VISIBLE);
            isAnyOneJoined = true;
            countDownTimer.onFinish();
            countDownTimer.cancel();
        });
    }
}
