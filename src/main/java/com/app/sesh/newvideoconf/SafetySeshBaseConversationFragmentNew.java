/*
 * Abstract base fragment for a group video session screen. It reads a serialized group and an
 * occupant list from its arguments, builds a six-span grid of video tiles and a swipeable overlay
 * pager, and runs a short countdown. After the grid's first layout it joins an Agora channel named
 * after the group id. A Firebase value listener on the group's node is attached in onStart and
 * removed in onStop or when the call closes; it replaces the group, counts online members and
 * switches between the waiting layout and the overlay. Local video enters through setupAgoraLocal
 * and subclasses implement agoraRemote; tracks are kept in a uid-keyed map whose size sets tile
 * heights.
 */
package com.app.sesh.newvideoconf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.sesh.Agora.AgoraCallBackListner;
import com.app.sesh.Agora.AgoraTrackMap;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.SafetySeshConversationFragmentCallbackListenerNew;
import com.app.sesh.R;
import com.app.sesh.adapters.OpponentsFromCallAdapter;
import com.app.sesh.adapters.SafetySeshOverlayAdapter;
import com.app.sesh.model.UpdateStatus;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.DisplayScreen;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply agoraRemote and share the protected fields below. initFields and initViews
 * must fill them before the listeners, adapter callbacks or Agora callbacks touch them.
 */
public abstract class SafetySeshBaseConversationFragmentNew extends BaseToolbarFragmentNew implements
        OpponentsFromCallAdapter.OnAdapterEventListener {
    private static final String TAG =
            SafetySeshBaseConversationFragmentNew.class.getSimpleName();

    /**
     * Delay in milliseconds before setVideoViews marks a new tile as connected. The status lookup
     * scans laid-out RecyclerView children, so a call made at once could find no holder and
     * quietly do nothing.
     */
    protected static final long LOCAL_TRACk_INITIALIZE_DELAY = 500;

    protected OpponentsFromCallAdapter opponentsAdapter;
    protected SafetySeshConversationFragmentCallbackListenerNew conversationFragmentCallbackListener;


    protected View outgoingOpponentsRelativeLayout;
    protected boolean isRemoteShown;
    /**
     * Request code checked in onActivityResult, where a matching OK result is only logged.
     */
    private static final int REQUEST_ADD_OCCUPANTS = 175;
    /**
     * Cleared on every onPause; subclasses may read it.
     */
    protected boolean isNeedCleanUp;
    /**
     * Read from the "as_listener" argument; when true the mic toggle is hidden and the
     * camera-switch menu item is removed.
     */
    protected boolean asListenerRole;

    public ToggleButton btnJoin;

    /**
     * Cache from user id to tile holder. getViewHolderForOpponent fills it lazily, cleanUpAdapter
     * removes single entries and onDestroyView clears it.
     */
    private SparseArray<OpponentsFromCallAdapter.ViewHolder> opponentViewHolders;

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private SpanSizeLookupImpl spanSizeLookup;
    private TextView tvTimer;
    ViewPager overlayPager;
    private SafetySeshOverlayAdapter overlayAdapter;
    private LinearLayout actionVideoButtonsLayout;

    /**
     * Always starts empty from initOpponentsList; its size seeds allAgoraOpponents and the holder
     * cache capacity.
     */
    protected ArrayList<AgoraUser> agoraOpponents;
    /**
     * Maps uid to its video surface. Reach it through getAgoraVideoTrackMap, which creates it on
     * first use. Its size picks the tile height divisor, and for listeners an empty map closes the
     * call.
     */
    protected Map<Integer, AgoraTrackMap> agoraVideoTrackMap;
    protected AgoraCallBackListner agoraCallBackListner;

    protected ArrayList<Integer> opponentsIds;
    protected AgoraUser currentUser;

    /**
     * Set true at the start of each non-null snapshot and back to false when the current user's id
     * is among the member keys; only a member's snapshot updates the UI.
     */
    protected boolean currentUserRemoved = false;
    private ImageView ivClose;
    TextView tvGroupName;
    private TextView tvCancel;
    private LinearLayout waitingLayout;
    private TextView tvStartBroadcast;
    /**
     * Becomes "online" once another member reports flag "1" or "2". visibilitystatus reads it, so
     * a view recreated after that starts with the overlay shown.
     */
    String status = "";

    /**
     * Synchronized copy of agoraOpponents taken in initFields.
     */
    private List<AgoraUser> allAgoraOpponents;

    /**
     * Assigned only when the host is a SafetySeshCallActivityNew; startJoinConference dereferences
     * it without a check.
     */
    private SafetySeshCallActivityNew activityNew;
    public ToggleButton micToggleCall;
    public String groupId;

    /**
     * Queues mute and pause flags that arrive while the adapter holds no items; fromMute tells
     * which kind each entry is.
     */
    private ArrayList<UpdateStatus> updateData = new ArrayList<>();

    /**
     * Set by either close control so the end of the countdown does not push a status change to
     * Firebase.
     */
    private Boolean isClosePress = false;

    /**
     * Forces the window's soft input state to hidden and also hides any open keyboard from the
     * focused view. ctx must be an Activity; a cast failure or a null context is caught and only
     * printed.
     */
    public static void hideKeyboard(Context ctx) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            ((Activity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // hideSoftInputFromWindow needs a window token, so both the focused view and its token
            // are checked first.
            if (((Activity) ctx).getCurrentFocus() != null && ((Activity) ctx).getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(((Activity) ctx).getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The two listener casts are required, so a host that lacks either interface fails here
        // with the rethrown ClassCastException. activityNew is optional and stays null for other
        // hosts.
        super.onAttach(activity);
        try {
            if (activity instanceof SafetySeshCallActivityNew) {
                this.activityNew = (SafetySeshCallActivityNew) activity;
            }
            this.conversationFragmentCallbackListener = (SafetySeshConversationFragmentCallbackListenerNew) activity;
            this.agoraCallBackListner = (AgoraCallBackListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationFragmentCallbackListener");
        }
    }

    /**
     * Returns the very fragment passed in. The caller must already have set the arguments
     * "firebase_group", "dialog_occupants" and "as_listener", which onCreate and onCreateView
     * read.
     */
    public static SafetySeshBaseConversationFragmentNew newInstance(SafetySeshBaseConversationFragmentNew conversationFragment) {
        SafetySeshBaseConversationFragmentNew fragment = conversationFragment;
        return fragment;
    }

    private FirebaseGroup firebaseGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments must not be null. With no group a toast is shown and the host activity is
        // finished. firebaseGroup stays null, so onStart attaches no listener.
        firebaseGroup = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        if (firebaseGroup == null) {
            utils.showToast(getContext(), "group is null");
            getActivity().finish();
            return;
        }

    }

    /*
    * Countdown shown before the sesh starts: the runnable reposts itself every
    * countDownInterval, showing 3, 2, 1 on the timer, until millisInFuture is used up.
    * Then the close button and the overlay are shown and the waiting layout is hidden.
    * */
    private int counter = 3;
    private long millisInFuture = 3000; // 3 seconds
    private long countDownInterval = 1000; // 1 second
    /**
     * Trace with the defaults. The first run is at 1000 ms: it shows "3" and millisInFuture drops
     * to 2000. At 2000 ms it shows "2" (1000 left), at 3000 ms it shows "1" (0 left). At 4000 ms
     * the finish branch runs, so the overlay appears about four seconds after Start.
     */
    public void Start()
    {
        // Both counter and millisInFuture are reset here, so a second call to Start() counts
        // down again from the beginning.
        counter = 3;
        millisInFuture = 3000;
        // The Handler binds to the calling thread's looper; onCreateView calls Start on the main
        // thread, so the runnable may touch views.
        Handler handler = new Handler();
        Log.v("status","starting");
        Runnable r = new Runnable() {
            public void run() {

                // Countdown finished
                if (millisInFuture <= 0) {

                    ivClose.setVisibility(View.VISIBLE);
                    Log.v("status","done");
                    // getActivity is null once the fragment is detached. Then only the log line is
                    // skipped, and the close button and overlay are still updated.
                    SafetySeshCallActivityNew activityNew = ((SafetySeshCallActivityNew) SafetySeshBaseConversationFragmentNew.this.getActivity());
                    if (activityNew != null) {
                        Log.e(TAG, "onFinish: sending notification");
                        // A visibility of 0 is View.VISIBLE, so the Firebase status changes only
                        // if the user is still on the waiting screen and has not pressed a close
                        // control.
                        if (waitingLayout.getVisibility() == 0 && !isClosePress) {
                            ((SafetySeshCallActivityNew) getActivity()).changeStatusOfFirebaseData();
                        }
                    }
                    else
                    {
                        Log.e(TAG, "onFinish: not sending notification");
                    }
                    overlayPager.setVisibility(View.VISIBLE);
                    waitingLayout.setVisibility(View.GONE);

                } else {

                    // Log the remaining time before it is decremented
                    Log.v("status", Long.toString(millisInFuture/1000) + " seconds remain");

                    millisInFuture -= countDownInterval;
                    // Reposting comes before the text update, so the next tick is scheduled even
                    // if the view updates below throw.
                    handler.postDelayed(this, countDownInterval);

                    // counter is shown before it is decremented, which gives the 3, 2, 1 sequence.
                    tvTimer.setText(String.valueOf(counter));

                    Log.e(TAG, "onTick: " + counter);

                    counter--;
                }
            }
        };

        handler.postDelayed(r, countDownInterval);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // opponentsIds is only logged by initOpponentsList.
        opponentsIds = getArguments().getIntegerArrayList("dialog_occupants");
        asListenerRole = getArguments().getBoolean("as_listener");


        // Order matters here. initViews sizes the holder cache from agoraOpponents, which
        // initFields creates. visibilitystatus and setListeners use views that initViews looks up.
        // initButtonsListener needs micToggleCall.
        initFields();
        initViews(view);
        visibilitystatus();
        setListeners();


        initButtonsListener();

        // The countdown restarts each time the view is created, for example after a configuration
        // change.
        Start();

        return view;
    }

    protected void initFields() {
        // The current user's id must be a numeric string; startJoinConference and
        // setStatusForOpponent parse it with Integer.parseInt.
        currentUser = CommonUtil.getCurrentUser(getContext());
        initOpponentsList();
        // The list is wrapped with synchronizedList so single calls on it are synchronized when
        // Agora callbacks on other threads touch it.
        allAgoraOpponents = Collections.synchronizedList(
                new ArrayList<AgoraUser>(agoraOpponents.size()));
        allAgoraOpponents.addAll(agoraOpponents);
    }

    /**
     * Protected hook through which setOpponentView appends a tile; subclasses can override how a
     * user is added.
     */
    protected void setOpponentToAdapter(final AgoraUser agoraUser) {
        opponentsAdapter.add(agoraUser);
    }

    /*
     * Adapter listener
     */
    @Override
    public void OnBindLastViewHolder(OpponentsFromCallAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "OnBindLastViewHolder position=" + position);
    }

    @Override
    public void onToggleButtonItemClick(final int position, boolean isChecked) {
        // getItem returns the user id at that adapter position; the toggle state itself is
        // ignored.
        int userId = opponentsAdapter.getItem(position);
        Log.d(TAG, "onToggleButtonItemClick userId= " + userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADD_OCCUPANTS:
                    Log.d(TAG, "onActivityResult REQUEST_ADD_OCCUPANTS");
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        // Attached on every start and removed in onStop, so the group listener is active only
        // while the fragment is started.
        if (firebaseGroup != null) {
            setListenerForThisGroup(firebaseGroup.getGroupQbid());
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        isNeedCleanUp = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tile views are emptied first, while the RecyclerView children still exist, and then the
        // holder cache is cleared.
        releaseViews();
        releaseViewHolders();
    }

    /**
     * Empties the opponent container of each attached tile so the video surfaces are detached from
     * the grid. Only children the layout manager currently holds are visited, and the layout
     * manager must already be set by initViews.
     */
    protected void releaseOpponentsViews() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int childCount = layoutManager.getChildCount();
        Log.d(TAG, " releaseOpponentsViews for  " + childCount + " views");
        for (int i = 0; i < childCount; i++) {
            View childAt = layoutManager.getChildAt(i);
            Log.d(TAG, " release View for  " + i + ", " + childAt);
            OpponentsFromCallAdapter.ViewHolder holder =
                    (OpponentsFromCallAdapter.ViewHolder) recyclerView.getChildViewHolder(childAt);
            holder.getOpponentView().removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs once from the first global layout. Role 1 creates a local SurfaceView, registers it as
     * a tile through setupAgoraLocal, enables local video, starts the preview and posts a start
     * message. Other roles mark themselves online in Firebase and post a watching message. Every
     * role then joins the channel using the config's uid rather than the parsed one.
     */
    private void startJoinConference()
    {

        int uid = Integer.parseInt(currentUser.getId());
        // Role 1 is the broadcaster
        if(activityNew.getUserRole() == 1)
        {
            Log.e(TAG, "startJoinConference: Boradcaster" );
            SurfaceView local =  RtcEngine.CreateRendererView(activityNew);
            // Both flags raise the local surface above the window and above other SurfaceViews, so
            // remote video surfaces cannot cover the preview.
            local.setZOrderOnTop(true);
            local.setZOrderMediaOverlay(true);
            setupAgoraLocal(local,Integer.parseInt(currentUser.getId()));
            activityNew.worker().getRtcEngine().enableLocalVideo(true);
            activityNew.worker().preview(true, local, 0);
            activityNew.sendMessage("Safety Sesh Started","0","#00FF99");

        }
        else
        {
            // Arguments are group id, this user's uid as a string, the role as a string, and the
            // new status.
            SafetySeshCallActivityNew.changeStatus(firebaseGroup.getGroupQbid(), String.valueOf(uid), String.valueOf(activityNew.getUserRole()), "online");
            activityNew.sendMessage("watching","4","#00CCFF" );
            Log.e(TAG, "startJoinConference: not Boradcaster" );
        }

        // Join the channel named after the group id
        activityNew.worker().joinChannel(firebaseGroup.getGroupQbid(), activityNew.config().mUid);

    }

    protected void initViews(View view) {
        Log.i(TAG, "initViews");
        micToggleCall = (ToggleButton) view.findViewById(R.id.toggle_mic);
        tvCancel = (TextView)view.findViewById(R.id.tv_cancel);
        tvTimer = (TextView)view.findViewById(R.id.tv_timer);
        outgoingOpponentsRelativeLayout = view.findViewById(R.id.layout_background_outgoing_screen);
        // Only the initial capacity comes from agoraOpponents, which is empty at this point;
        // entries are added later by lookups.
        opponentViewHolders = new SparseArray<>(agoraOpponents.size());
        isRemoteShown = false;
        recyclerView = (RecyclerView) view.findViewById(R.id.grid_opponents);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), R.dimen.grid_item_divider));
        recyclerView.setHasFixedSize(false);

        // Six spans let SpanSizeLookupImpl choose between full-width tiles (6) and half-width
        // tiles (3).
        gridLayoutManager = new GridManager(getActivity(), 6);
        gridLayoutManager.setReverseLayout(false);
        spanSizeLookup = new SpanSizeLookupImpl();
        // Span sizes depend on the current item count, which changes as tiles come and go, so
        // cached span indices would go stale.
        spanSizeLookup.setSpanIndexCacheEnabled(false);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(null);



        btnJoin = view.findViewById(R.id.button_join);
        // The join button stays disabled and hidden; visibilitystatus may hide it again.
        btnJoin.setEnabled(false);
        btnJoin.setVisibility(View.GONE);
        ivClose = view.findViewById(R.id.iv_close);
        tvGroupName = view.findViewById(R.id.tv_group_name);
        waitingLayout = view.findViewById(R.id.ll_waiting);
        tvStartBroadcast = view.findViewById(R.id.tv_start_broadcast);
        actionVideoButtonsLayout = view.findViewById(R.id.element_set_video_buttons);
        // Moves the button bar in front of the grid so video tiles do not cover it.
        actionVideoButtonsLayout.bringToFront();
        overlayPager = view.findViewById(R.id.viewpager_overlay);
        overlayAdapter = new SafetySeshOverlayAdapter(getFragmentManager(), this,firebaseGroup);
        overlayPager.setAdapter(overlayAdapter);
        // Opens on the second page rather than the first. The offscreen limit of 3 keeps up to
        // three pages on each side alive between swipes.
        overlayPager.setCurrentItem(1);
        overlayPager.setOffscreenPageLimit(3);

        // Every pager event hides the keyboard, so a keyboard opened on one page does not stay
        // open while swiping.
        overlayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                hideKeyboard(getActivity());
            }

            @Override
            public void onPageSelected(int i) {
                hideKeyboard(getActivity());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                hideKeyboard(getActivity());
            }
        });
        // The mic stays disabled until setupAgoraLocal enables it when a local track is set up.
        actionButtonsEnabled(false);
        setActionButtonsVisibility();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Waits for the first layout so the RecyclerView has a real height for setGrid. The
        // listener removes itself after that first callback, so the join happens only if the
        // fragment is visible at that moment.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isVisible())
                        {
                            setGrid(recyclerView.getHeight());
                            startJoinConference();
                        }else {
                            Log.e(TAG, "onGlobalLayout:safety  not Visible" );
                        }


                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void setActionButtonsVisibility() {
        if (asListenerRole) {
            setActionButtonsInvisible();
        }
    }

    protected void setActionButtonsInvisible() {
        micToggleCall.setVisibility(View.INVISIBLE);
    }

    /**
     * Chooses a divisor from the track count: 1 track gives 1, 2 give 2, 3 or more give 3, and 0
     * keeps the default 2. For a 1920-pixel screen with 3 tracks, tiles are 640 high. The adapter
     * is created only if none exists, so later calls never resize tiles.
     */
    private void setGrid(int height)
    {
        Log.e(TAG, "safety setGrid = " + height);
        ArrayList<AgoraUser> uidLsit = new ArrayList<>();
        int value = 2;
        if (getAgoraVideoTrackMap().size() == 1)
            value = 1;
        else if (getAgoraVideoTrackMap().size() == 2)
            value = 2;
        else if (getAgoraVideoTrackMap().size() >= 3)
            value = 3;

        int height1 = DisplayScreen.getHeight(getActivity()) / value;
        if (opponentsAdapter == null) {
            opponentsAdapter = new OpponentsFromCallAdapter(getActivity(), uidLsit,
                    (int) getResources().getDimension(R.dimen.item_width), height1, height);
            opponentsAdapter.setAdapterListener(this);

            recyclerView.setAdapter(opponentsAdapter);

        }
    }

    /**
     * Stores the pause flag in the twitterId field of every tile whose id matches and refreshes
     * the adapter at the last match's position. With an empty list the flag is queued in
     * updateData; with no adapter it is dropped.
     */
    public void updatePauseStatus(String id, String value) {
        if (opponentsAdapter != null) {
            List<AgoraUser> adapterData = opponentsAdapter.getOpponents();
            boolean isFOund = false;
            int position = 0;
            if (adapterData != null && adapterData.size() > 0) {
                for (int i = 0; i < adapterData.size(); i++) {
                    if (adapterData.get(i).getId().equals(id)) {
                        isFOund = true;
                        position = i;
                        adapterData.get(i).setTwitterId(value);
                    }
                }
                if (opponentsAdapter != null && isFOund) {
                    opponentsAdapter.updateAdapterData(adapterData, position);
                }
            } else {
                UpdateStatus status = new UpdateStatus();
                status.setQbUserId(id);
                status.setIsMutedOrPausedFlag(value);
                status.setFromMute(false);
                updateData.add(status);
            }
        }
    }

    /**
     * Same lookup as updatePauseStatus, but the mute flag goes into the website field and queued
     * entries are marked fromMute.
     */
    public void updateMuteStatus(String id, String value) {
        if (opponentsAdapter != null) {
            List<AgoraUser> adapterData = opponentsAdapter.getOpponents();
            boolean isFOund = false;
            int position = 0;
            if (adapterData != null && adapterData.size() > 0) {

                for (int i = 0; i < adapterData.size(); i++) {
                    if (adapterData.get(i).getId().equals(id)) {
                        isFOund = true;
                        position = i;
                        adapterData.get(i).setWebsite(value);
                    }
                }
                if (opponentsAdapter != null && isFOund) {
                    opponentsAdapter.updateAdapterData(adapterData, position);
                }
            } else {
                UpdateStatus status = new UpdateStatus();
                status.setQbUserId(id);
                status.setIsMutedOrPausedFlag(value);
                status.setFromMute(true);
                updateData.add(status);
            }
        }
    }

    private void releaseViewHolders() {
        if (opponentViewHolders != null) {
            opponentViewHolders.clear();
        }
    }

    private void releaseViews() {
        releaseOpponentsViews();
    }

    protected void initButtonsListener() {

        micToggleCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

    }

    /**
     * Enabled and activated are always set together, so the mic's look follows whether it can be
     * used.
     */
    protected void actionButtonsEnabled(boolean enable) {  micToggleCall.setEnabled(enable);
        micToggleCall.setActivated(enable);
    }

    private void initOpponentsList() {
        Log.v(TAG, "initOpponentsList() opponentsIds= " + opponentsIds);
        agoraOpponents = new ArrayList<>();
    }

    /**
     * Checks the cache first, then scans the laid-out children. Only non-null results are cached,
     * so a tile that is not yet bound is looked up again on the next call.
     */
    protected OpponentsFromCallAdapter.ViewHolder getViewHolderForOpponent(Integer userIndex) {
        OpponentsFromCallAdapter.ViewHolder holder = opponentViewHolders.get(userIndex);
        if (holder == null) {
            Log.d(TAG, "holder not found in cache");
            holder = findHolder(userIndex);
            if (holder != null) {
                opponentViewHolders.put(userIndex, holder);
            }
        }
        return holder;
    }

    /**
     * The current user's own tile is skipped, and nothing happens if no holder is found. Otherwise
     * the status text is set and the progress bar and image are hidden.
     */
    private void setStatusForOpponent(int id, String status) {
        if (id == Integer.parseInt(currentUser.getId())) {
            return;
        }
        OpponentsFromCallAdapter.ViewHolder holder = getViewHolderForOpponent(id);
        if (holder == null) return;
        holder.setStatus(status);
        holder.getProgressBar().setVisibility(View.GONE);
        holder.getImageView().setVisibility(View.GONE);
    }

    /**
     * Removes the tile only while its holder is still bound to an adapter position, but the track
     * map entry is dropped in every case. Listeners, as decided by the global StaticValues flag
     * rather than this fragment's field, stop listening and close the call once no tracks remain.
     */
    protected void cleanUpAdapter(int userId) {
        Log.d(TAG, "onConnectionClosedForUser cleanUpAdapter userId= " + userId);
        OpponentsFromCallAdapter.ViewHolder holder = getViewHolderForOpponent(userId);

        if (holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            Log.d(TAG, "onConnectionClosedForUser  opponentsAdapter.removeItem");
            Log.d(TAG, "cleanUpAdapter  ");
            opponentsAdapter.removeItem(holder.getAdapterPosition());
            opponentViewHolders.remove(userId);
        }

        getAgoraVideoTrackMap().remove(userId);

        if (StaticValues.asListenerRole) {
            if (getAgoraVideoTrackMap().size() < 1) {
                Log.d(TAG, "cleanUpAdapter  onLeaveCurrentSesstion()");
                removeGroupEventListener();
                agoraCallBackListner.closeCall(true);
            }
        }
    }

    protected void setRecyclerViewVisibleState() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    protected void setRemoteViewMultiCall(int userId) {

    }

    /**
     * Scans only the RecyclerView's attached children; items that are off-screen or not yet laid
     * out give null.
     */
    protected OpponentsFromCallAdapter.ViewHolder findHolder(Integer id) {
        Log.d(TAG, "findHolder for " + id);
        int childCount = recyclerView.getChildCount();
        Log.d(TAG, "findHolder for childCount= " + childCount);
        for (int i = 0; i < childCount; i++) {
            View childAt = recyclerView.getChildAt(i);
            OpponentsFromCallAdapter.ViewHolder childViewHolder = (OpponentsFromCallAdapter.ViewHolder) recyclerView.getChildViewHolder(childAt);

            Log.d(TAG, "childViewHolder.getUserId= " + childViewHolder.getUserId());
            if (id.equals(childViewHolder.getUserId())) {
                Log.d(TAG, "return childViewHolder");
                return childViewHolder;
            }
        }
        return null;
    }


    /**
     * The first added tile flips isRemoteShown, so the grid is made visible only once.
     */
    private void setOpponentView(final AgoraUser agoraUser) {
        setOpponentToAdapter(agoraUser);
        if (!isRemoteShown) {
            isRemoteShown = true;
            setRecyclerViewVisibleState();
        }
    }


    protected Map<Integer, AgoraTrackMap> getAgoraVideoTrackMap() {
        if (agoraVideoTrackMap == null) {
            agoraVideoTrackMap = new HashMap<>();
        }
        return agoraVideoTrackMap;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu's add_opponent item only logs when selected.
        inflater.inflate(R.menu.conversation_fragment, menu);
        if (asListenerRole) {
            MenuItem menuItem = menu.findItem(R.id.camera_switch);
            menuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add_opponent:
                Log.d(TAG, "add_opponent");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The surface is put into the track map before setVideoViews, so the height divisor already
     * counts this track.
     */
    public void setupAgoraLocal(SurfaceView surfaceView, int uid) {
        Log.d(TAG, "onLocalVideoTrackReceive() run");
        actionButtonsEnabled(true);
        getAgoraVideoTrackMap().put(uid, new AgoraTrackMap(uid,surfaceView));
        setVideoViews(new AgoraUser(String.valueOf(uid),surfaceView));
    }

    public abstract void agoraRemote(AgoraUser user);


    /**
     * Uses the same divisor rule as setGrid. It also creates the adapter when a track arrives
     * before the first layout has built it. The tile is added at once and marked connected after
     * LOCAL_TRACk_INITIALIZE_DELAY.
     */
    public void setVideoViews(final AgoraUser agoraUser) {
        int height =  DisplayScreen.getHeight(getActivity());
        ArrayList<AgoraUser> uidLsit = new ArrayList<>();
        int value = 2;
        if (getAgoraVideoTrackMap().size() == 1)
            value = 1;
        else if (getAgoraVideoTrackMap().size() == 2)
            value = 2;
        else if (getAgoraVideoTrackMap().size() >= 3)
            value = 3;

        int height1 = DisplayScreen.getHeight(getActivity()) / value;
        if (opponentsAdapter == null) {
            Log.d(TAG, "setVideoViews(),Adapter was null, re initializing ");
            opponentsAdapter = new OpponentsFromCallAdapter(getActivity(), uidLsit,
                    (int) getResources().getDimension(R.dimen.item_width), height1, height);
            opponentsAdapter.setAdapterListener(this);

            recyclerView.setAdapter(opponentsAdapter);
        }
        setOpponentView(agoraUser);
        // mainHandler comes from the base fragment; the id is parsed again and must be numeric.
        mainHandler.postDelayed(() -> setStatusForOpponent(Integer.parseInt(agoraUser.getId()), getString(R.string.text_status_connected)), LOCAL_TRACk_INITIALIZE_DELAY);
    }


    private void setListeners() {
        // Both close controls behave the same: set the flag, detach the group listener, then ask
        // the host to close the call.
        tvCancel.setOnClickListener(view -> {
            isClosePress = true;
            removeGroupEventListener();
            agoraCallBackListner.closeCall(true);
            Log.d(TAG, "Call is stopped");
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClosePress = true;
                removeGroupEventListener();
                agoraCallBackListner.closeCall(true);
                Log.d(TAG, "Call is stopped");
            }
        });

        // Lets the user skip the countdown: it pushes the status change at once and shows the
        // overlay.
        tvStartBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SafetySeshCallActivityNew) getActivity()).changeStatusOfFirebaseData();
                overlayPager.setVisibility(View.VISIBLE);
                waitingLayout.setVisibility(View.GONE);
            }

        });
    }


    /**
     * Three cases. Online status or a pending rejoin shows the overlay. Otherwise a listener keeps
     * the layout's default visibility. Anyone else sees the waiting screen with the join button
     * hidden.
     */
    private void visibilitystatus() {
        if (status.equals("online") || StaticValues.isNeedRejoin) {
            overlayPager.setVisibility(View.VISIBLE);
            waitingLayout.setVisibility(View.GONE);

        } else if (status.equals("online") || StaticValues.asListenerRole) {
        } else {
            overlayPager.setVisibility(View.GONE);
            waitingLayout.setVisibility(View.VISIBLE);
            btnJoin.setVisibility(View.GONE);
        }

    }

    /**
     * Returns one of the View visibility constants, such as VISIBLE (0) or GONE.
     */
    public int getWaitingLayoutVisiblity()
    {
        return waitingLayout.getVisibility();
    }

    /**
     * Each snapshot replaces firebaseGroup. Only when the current user is still a member does it
     * update the UI. A null snapshot is logged, and any exception, such as a group with no members
     * map, is caught and logged.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                if (dataSnapshot.getValue() != null) {
                    currentUserRemoved = true;
                    firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "onGroupReceived: " + firebaseGroup.getGroupQbid());
                    Log.e(TAG, "mSafetyGroupListenr onDataChange: "+ firebaseGroup.toString());

                    Map<String, MyDataModel> members = firebaseGroup.getMembers();
                    for (String id : members.keySet()) {
                        // Membership is decided by the member map's keys, compared with the
                        // current user's id string.
                        if (id.equals(currentUser.getId())) {
                            currentUserRemoved = false;
                        }
                    }

                    if (currentUserRemoved == false) {
                        updateUIevent(firebaseGroup);
                    }
                } else {
                    Log.e(TAG, "onGroupReceived: null group");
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
     * Example with members A "1" (me), B "2" and C "4": the online count becomes 2, video counts
     * as enabled because of A and C, and B switches the screen to the overlay. A listener in a
     * group with no "1" or "4" member leaves the call. The count is reset first because this runs
     * on every snapshot.
     */
    private void updateUIevent(FirebaseGroup firebaseGroup) {
        try
        {

            SafetySeshCallActivityNew.onlineCount = 0;
            Log.e(TAG, "updateUIevent: " + firebaseGroup.getGroupQbid());

            Map<String, MyDataModel> members = firebaseGroup.getMembers();

            boolean isVideoEnabled = false;
            for (String id : members.keySet()) {

                MyDataModel member = members.get(id);

                if (member.getIsOnline().equals("1")) {
                    isVideoEnabled = true;
                }
                if (member.getIsOnline().equals("4")) {
                    isVideoEnabled = true;
                }
                if (member.getIsOnline().equals("1") || member.getIsOnline().equals("2"))
                    SafetySeshCallActivityNew.onlineCount++;


                // Members are matched by the string form of their qbid here, while the membership
                // check above uses map keys.
                if (!isUserMe(String.valueOf(member.getQbid()))) {
                    if (member.getIsOnline().equals("1") || member.getIsOnline().equals("2"))
                    {
                        overlayPager.setVisibility(View.VISIBLE);
                        waitingLayout.setVisibility(View.GONE);
                        status = "online";
                        Log.e(TAG, "updateUIevent: !isUserMe(member.getQbid()" + firebaseGroup.getGroupQbid());
                    }
                }
            }
            // Only listeners close here, and only when no member has flag "1" or "4".
            if (isVideoEnabled == false && StaticValues.asListenerRole) {
                removeGroupEventListener();
                agoraCallBackListner.closeCall(true);
            }


            // The online count is published on the event bus after each update, even when the
            // screen does not change.
            BusProvider.getInstance().post(SafetySeshCallActivityNew.sendOnLineCountEvent());
        }catch (Exception ex)
        {
            Log.e(TAG, "Exception: " + ex);
        }
    }

    /**
     * Returns false when no current user is loaded.
     */
    protected boolean isUserMe(String id) {
        return currentUser != null && currentUser.getId().equals(id);
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        removeGroupEventListener();
    }





    private DatabaseReference mGroupReference;

    /**
     * Listens on the group's node under the groups path. keepSynced keeps the local copy of that
     * node up to date.
     */
    private void setListenerForThisGroup(String groupQbid) {

        mGroupReference = FirebaseListeners.getGroupPath()
                .child(groupQbid);

        mGroupReference.addValueEventListener(mGroupListener);
        mGroupReference.keepSynced(true);

    }

    /**
     * Safe to call repeatedly and before onStart has attached anything.
     */
    private void removeGroupEventListener() {
        if (mGroupReference != null && mGroupListener != null) {
            mGroupReference.removeEventListener(mGroupListener);
        }
    }

    @Override
    int getFragmentLayout() {
        return R.layout.safety_sesh_new_conversation_fragment;
    }

    /**
     * Grid manager that logs item changes and, after a removal, asks each remaining tile to lay
     * out again so tile sizes are recomputed.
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

        private void updateAdaptersItems() {
            // getItem(i) yields the user id, which is also the holder cache key; tiles without a
            // bound holder are skipped.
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
     * Widths out of 6 spans. 1 item: full width. 2 items: both full width, stacked. 3 items: two
     * halves, then a full-width third. 4 items: a 2x2 grid. Any odd count puts its last tile on
     * its own full row.
     */
    private class SpanSizeLookupImpl extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int i) {
            int itemCount = opponentsAdapter.getItemCount();
            int lastItem = itemCount - 1;
            int reminder = itemCount % 2;

            if ((reminder == 1 && i == lastItem) || (itemCount == 2)) {
                return 6;
            } else if (reminder == 0) {
                return 3;
            }
            return 3;

        }


    }

    /**
     * Adds the same pixel padding on every side of each tile, so neighbouring tiles are two
     * paddings apart while outer edges get one.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public DividerItemDecoration(@NonNull Context context,
                                     @DimenRes int resId) {
            // The dimension resource is turned into whole pixels once, when the decoration is
            // created.
            space = context.getResources().getDimensionPixelSize(resId);
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {

            outRect.set(space, space, space, space);

        }
    }


}
