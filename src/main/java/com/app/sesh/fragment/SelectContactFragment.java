/*
 * Lets the user pick contacts from the local contacts database and turns the picks into a new
 * group stored in the Firebase Realtime Database. The contact list comes from ContactsDBHelper,
 * and a ContactService sync is started on refresh; its result comes back as a local
 * "contacts_synchronization" broadcast that can reload the list. The contact list, the search
 * filter and the horizontal participant strip all work on selectedList, which both adapters are
 * given. Pressing next validates input, adds the current user to selectedList, splits the picks
 * into registered members and invited numbers, writes the group and per-member entries, sends
 * notifications, may open an SMS invite and then leaves the screen. The "group_type" argument,
 * "video" or anything else, switches titles, validation messages, notification texts and analytics
 * events.
 */
package com.app.sesh.fragment;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.Interface.RecyclerViewListener;
import com.app.sesh.R;
import com.app.sesh.adapters.ContactsAdapter;
import com.app.sesh.adapters.NewGroupAdapter;
import com.app.sesh.adapters.ParticipantsAdapter;
import com.app.sesh.model.ContactPojo;
import com.app.sesh.model.GroupModel;
import com.app.sesh.pojo.CreateGroupPojo;
import com.app.sesh.retrofit.RestClient;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.NotificationPojo;
import com.app.sesh.utils.StringifyArrayList;
import com.app.sesh.utils.UsersDataModel;
import com.app.sesh.webutils.WebInterface;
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
import java.util.Random;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * In this class only llSelectMain and imgSearch register the fragment as their click listener;
 * onClick also handles the next and back ids.
 */
public class SelectContactFragment extends BaseFragment implements View.OnClickListener {
    /**
     * DBcontacts receives an offset of currentPage times this size together with the size itself,
     * but its body loads every record through getAllRecords, so one call fills the whole list.
     */
    public static final long PAGE_SIZE = 500;
    private static final String TAG = "SelectContactFragment";

    public LinearLayout layParticipant;
    /**
     * Built in the constructor and attached to recyclerContacts in bindControls, so it already
     * exists when the RecyclerView receives it.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener;
    public LinearLayout layNotFound;
    public SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerParticipants;
    RecyclerView recyclerContacts;
    LinearLayoutManager layoutManagerContacts;
    LinearLayoutManager layoutManagerParticipants;
    EditText editSearch;
    EditText editGroupName;
    ImageView imgSearch;
    public LinearLayout layGroupName;
    TextView txtParticipants;
    public Typeface typeface;
    int color;
    Button btnViewMore;
    AnimatorSet set;
    public LinearLayout llSelectMain, llLoading;
    private ContactsAdapter contactsAdapter;
    private ParticipantsAdapter participantsAdapter;
    /**
     * Runs both for a pull-down gesture and from onResume, where the spinner is switched on first;
     * the spinner is switched off again by the sync receiver, by DBcontacts or by the
     * no-permission branch below.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        refreshedManualy = true;
        // A new sync is started only if ContactService is not running and the contacts permission
        // is granted. If the service is running, the spinner stays on until a broadcast arrives;
        // without the permission it is turned off.
        if (!isMyServiceRunning(ContactService.class) && contactPermission()) {
            Log.e(TAG, "initView: started contact service");
            // Completion of the started sync is handled in mMessageReceiver, which stops the
            // spinner.
            getActivity().startService(new Intent(getActivity(), ContactService.class));
        } else if (isMyServiceRunning(ContactService.class)) {
            Log.e(TAG, "initView: service already running");
        } else {
            // No sync is started on this path, so the spinner is cleared here rather than by the
            // receiver.
            swipeRefresh.setRefreshing(false);
        }
        Log.d(TAG, "createBroadcast: ");
    };
    /**
     * Set to true at each refresh and back to false when a successful sync reloads the list while
     * nothing is picked.
     */
    boolean refreshedManualy = false;
    /**
     * Built at group creation: the qbid strings of selected contacts that are registered and have
     * a non-zero qbid, followed by the current user's id. Example: picks with qbid 12 (registered)
     * and 0 (unregistered) plus own id "7" give ["12", "7"].
     */
    List<String> selectedUsers;
    /**
     * Full contact list read from the database; contactsAdapter is built on this list object in
     * bindControls, which expects initView to have created it.
     */
    ArrayList<MyDataModel> arrItem;
    /**
     * Colours already handed to members, kept for the life of the fragment and across repeated
     * create attempts; createGroupData checks it so members from the sixth on get a colour not yet
     * listed.
     */
    ArrayList<String> selectcolors = new ArrayList();
    String groupName;
    String groupID;
    String userName;
    AgoraUser currentUser;
    /**
     * Search results after the picked contacts are taken out; cleared at the start of each filter
     * call.
     */
    ArrayList<MyDataModel> arrFilter = new ArrayList<>();
    private String message_body;
    /**
     * Picks shown in the participant strip and passed to ParticipantsAdapter; group creation also
     * appends the current user to it before the members are split.
     */
    ArrayList<MyDataModel> selectedList = new ArrayList<>();
    TextView txtLoading;
    String group_type = "";
    private GroupModel groupModel;
    private ContactsDBHelper mydb;
    String phoneNumber = "";
    static Boolean loaderStatus = true;
    /**
     * Numbers of picked contacts that are not registered, cleared and rebuilt in each
     * createGroupData call.
     */
    ArrayList<String> phonNumberList = new ArrayList<>();
    /**
     * Lets triggerNotification run once per fragment instance; getUsersToken sets it false after
     * the first call.
     */
    private boolean needNotification=true;
    /**
     * Device tokens of members other than the current user, collected by getUsersToken and sent by
     * triggerNotification.
     */
    private ArrayList<String> tokens=new ArrayList<>();

    private ContactPojo contactPojo=new ContactPojo();
    /**
     * Phone of the current user, set by both create methods and copied onto the model that stands
     * for the user in the group.
     */
    private String adminsPhoneNumber;

    private boolean isNotificationSent=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is handed to BaseFragment's two-argument onCreate instead of the
        // single-argument one.
        super.onCreate(savedInstanceState, R.layout.fragment_select_contact);
    }

    @Override
    protected void initView(View view) {
        Log.d(TAG, "initView() called");
        initToolBar();
        hideKeyboard(getActivity());
        // A fresh list each time the view is built; paging state is reset with it so the first
        // loadMoreItems clears and refills from page zero.
        arrItem = new ArrayList<>();
        currentPage = 0;
        isLoading = false;
        // Cached user; createGroupData reloads it when null, while the other methods here
        // dereference it directly.
        currentUser = CommonUtil.getCurrentUser(getActivity());
        mydb = new ContactsDBHelper(getActivity());
        textNext.setVisibility(View.VISIBLE);
        llLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
        imgSearch = (ImageView) view.findViewById(R.id.img_search_icon);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        txtParticipants = (TextView) view.findViewById(R.id.txt_selected_participants);
        txtLoading = (TextView) view.findViewById(R.id.txt_loading);
        editSearch = (EditText) view.findViewById(R.id.edit_search);
        editGroupName = (EditText) view.findViewById(R.id.edit_group_name);
        recyclerParticipants = (RecyclerView) view.findViewById(R.id.recycler_participants);
        recyclerContacts = (RecyclerView) view.findViewById(R.id.recycler_contacts);
        layParticipant = (LinearLayout) view.findViewById(R.id.lay_participants);
        layNotFound = (LinearLayout) view.findViewById(R.id.layNotFound);
        layGroupName = (LinearLayout) view.findViewById(R.id.lay_group_name);
        llSelectMain = (LinearLayout) view.findViewById(R.id.ll_select_main);
        // The view-more button is wired to loadMoreItems but hidden here.
        btnViewMore = view.findViewById(R.id.butoon_view_more);
        btnViewMore.setOnClickListener(btnViewMoreClickEvent);
        btnViewMore.setVisibility(View.GONE);
        llSelectMain.setOnClickListener(this);
        // Typeface loaded from the app assets and applied only to the group name field.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        editGroupName.setTypeface(typeface);
        // With no contacts database yet, the loading panel stays visible until the sync broadcast
        // hides it; without the permission no sync runs and it is turned off.
        if(!mydb.databaseExist(getContext())){
            // Tells the receiver this is the first fill of an empty database, so it hides the
            // loading panel when the sync reports back.
            isInitialLoading=true;
            llLoading.setVisibility(View.VISIBLE);
            if (!isMyServiceRunning(ContactService.class) && contactPermission()) {
                Log.e(TAG, "initView: started contact service");
                getActivity().startService(new Intent(getActivity(), ContactService.class));
            } else if (isMyServiceRunning(ContactService.class)) {
                Log.e(TAG, "initView: service already running");
            } else {
                llLoading.setVisibility(View.GONE);
            }
        }else{
            llLoading.setVisibility(View.GONE);
        }
        // Registered for every created view and removed in onDestroyView, so the receiver lives
        // only while the view does.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("contacts_synchronization"));
    }

    @Override
    protected void bindControls() {
        imgSearch.setOnClickListener(this);
        imgSearch.setImageResource(R.drawable.search_icon);
        // A missing "group_type" argument leaves group_type null and the equalsIgnoreCase call
        // below then throws; getArguments itself must not return null.
        group_type = getArguments().getString("group_type");

        // Video groups need a typed name; for any other type the name field is hidden because the
        // current user's phone becomes the group name.
        if (group_type.equalsIgnoreCase("video")) {
            layGroupName.setVisibility(View.VISIBLE);
            textMainTitle.setText("Select Contacts");
        } else {
            layGroupName.setVisibility(View.GONE);
            textMainTitle.setText("Select Safety Contacts");
        }
        imgBack.setImageResource(R.drawable.back_icon);
        layParticipant.setVisibility(View.GONE);
        layoutManagerContacts = new LinearLayoutManager(getActivity());
        // The participant strip scrolls horizontally, with the newest pick at the end.
        layoutManagerParticipants = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerContacts.setLayoutManager(layoutManagerContacts);
        recyclerParticipants.setLayoutManager(layoutManagerParticipants);
        // Receives selectedList; after each change made here, notifyDataSetChanged is called so
        // the strip redraws.
        participantsAdapter = new ParticipantsAdapter(this,getContext(), selectedList);
        recyclerParticipants.setAdapter(participantsAdapter);
        recyclerContacts.addOnScrollListener(recyclerViewOnScrollListener);
        participantsAdapter.setListener(new RecyclerViewListener() {
            @Override
            public void onItemClick(View view, int position, MyDataModel obj) {
                // The clicked participant's row in arrItem is unselected. A contact that a sync
                // stored while others were selected, picked by search, has no row there.
                int positionx = arrItem.indexOf(obj);
                if (positionx >= 0) arrItem.get(positionx).setIsSelected(false);
                contactsAdapter.notifyDataSetChanged();
                selectedList.remove(obj);
                participantsAdapter.notifyDataSetChanged();
                // An empty selection hides the strip and its counter.
                if (selectedList.size() == 0) {
                    layParticipant.setVisibility(View.GONE);
                } else {
                    layParticipant.setVisibility(View.VISIBLE);
                    txtParticipants.setText(selectedList.size() + " Selected Participant(s)");
                }
            }
        });
        // contactsAdapter must exist before loadMoreItems, since DBcontacts calls
        // contactsAdapter.updateList.
        contactsAdapter = new ContactsAdapter(getActivity(), arrItem);
        recyclerContacts.setAdapter(contactsAdapter);
        // First fill: currentPage is zero here, so arrItem is cleared before the records are
        // added.
        loadMoreItems();
        contactsAdapter.setListener((view, position, obj) -> {
            // Tapping a contact toggles it, so a second tap on the same row removes it; contains
            // and remove compare with MyDataModel.equals.
            if (selectedList.contains(obj)) {
                selectedList.remove(obj);
            } else {
                selectedList.add(obj);
            }
            participantsAdapter.notifyDataSetChanged();
            // A new pick is appended last, so the strip scrolls to the end to show it.
            if (selectedList.contains(obj)) {
                recyclerParticipants.smoothScrollToPosition(selectedList.indexOf(obj));
            }
            txtParticipants.setText(selectedList.size() + " Selected Participant(s)");
            if (selectedList.size() == 0) {
                layParticipant.setVisibility(View.GONE);
            } else {
                layParticipant.setVisibility(View.VISIBLE);
            }
            // Clearing the search text fires the TextWatcher, which runs filter("") and rebuilds
            // the list after every pick.
            editSearch.setText("");
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke runs a database search through filter.
                SelectContactFragment.this.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-blank query swaps the icon to a cross; tapping it then clears the search
                // through onClick.
                if (editSearch.getText().toString().trim().length() > 0) {
                    imgSearch.setImageResource(R.drawable.search_cross_icon);
                } else {
                    imgSearch.setImageResource(R.drawable.search_icon);
                }
            }
        });
        this.swipeRefresh.setOnRefreshListener(this.refreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // post runs the block after the pending layout of swipeRefresh. Every resume therefore
        // shows the spinner and tries a fresh contacts sync.
        swipeRefresh.post(new Runnable() {
            public void run() {
                SelectContactFragment.this.swipeRefresh.setRefreshing(true);
                SelectContactFragment.this.refreshListener.onRefresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView, while getActivity still returns the host
        // activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.laynext:
            case R.id.textnext:
                // The click animation plays on the tapped view before the create flow starts.
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                hideKeyboard(getActivity());
                // Video groups go through createDialogueData and every other type through
                // createDialogueDataForSeshSafety; each logs its own analytics event first.
                if (group_type.equalsIgnoreCase("video")) {
                    FBEventLog.logevent(getActivity(), CustomEvent.createGroupDonePress, null);
                    createDialogueData();
                } else {
                    FBEventLog.logevent(getActivity(), CustomEvent.createSafetyGroupDonePress, null);
                    createDialogueDataForSeshSafety();
                }
                break;
            case R.id.layback:
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
            case R.id.img_search_icon:
                // setText("") already triggers filter through the TextWatcher; the direct call
                // runs it a second time.
                editSearch.setText("");
                filter("");
                break;
            case R.id.ll_select_main:
                hideKeyboard(getActivity());
                break;
            default:
                // nothing to do.
                break;
        }
    }

    /**
     * Draws each RGB channel in 0 to 255 with full alpha and keeps the result in the field color;
     * the mask drops alpha so the string has six hex digits. Example: channels 255, 0, 16 give
     * "#FF0010".
     */
    public String getrandomcolor() {
        Random rnd = new Random();
        color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        String colorCode = String.format("#%06X", 0xFFFFFF & color);
        Log.e("Random color code is", colorCode);
        return colorCode;
    }


    /**
     * Checks connectivity, then a non-empty group name, then at least one pick, in that order, and
     * stops at the first failure. On success it shows the progress dialog, adds a model for the
     * current user to selectedList and continues into createDialog. An empty name shakes the field
     * and vibrates for 100 ms instead of showing a toast.
     */
    public void createDialogueData() {
        Animation animation = null;
        SharedPreferences prefs = CommonUtil.getSharedPref(getActivity());
        String name = prefs.getString("name", "");
        String strGroupName;
        if (group_type.equalsIgnoreCase("video")) {
            strGroupName = editGroupName.getText().toString().trim();
        } else {
            // Reached only for a non-video type; onClick calls this method for video groups.
            strGroupName = currentUser.getPhone();
        }
        if (cd.isConnectingToInternet()) {
            if (!strGroupName.equalsIgnoreCase("")) {
                if (selectedList.size() != 0) {
                    showProgressDialog("Creating group.");
                    selectedUsers = new ArrayList<>();
                    for (int i = 0; i < selectedList.size(); i++) {
                        // Only registered contacts with a known qbid become ids; invited numbers
                        // are taken later straight from selectedList.
                        if (selectedList.get(i).getIsRegistered() == 1 && selectedList.get(i).getQbid() != 0) {
                            selectedUsers.add(String.valueOf(selectedList.get(i).getQbid()));
                        }
                    }
                    Log.d(TAG, "createDialogueData: " + selectedUsers);
                    // The current user is always added as the last id.
                    selectedUsers.add(currentUser.getId());
                    MyDataModel model = new MyDataModel();
                    model.setIsRegistered((long) 1);
                    model.setName(name);
                    model.setEmail(currentUser.getEmail());
                    // The current user's id must parse as an int; createGroupData compares against
                    // this value to find the admin entry.
                    model.setQbid(Integer.parseInt(currentUser.getId()));
                    model.setToken(currentUser.getCustomData());
                    if (currentUser != null && currentUser.getPhone() != null) {
                        adminsPhoneNumber = currentUser.getPhone();
                        model.setNumber(adminsPhoneNumber);
                    }
                    Log.e("currentUSe", "my id: " + currentUser.getId());
                    // "3" is the same online value createGroupData gives every registered member.
                    model.setIsOnline("3");
                    // Added after the loop, so the current user is last in selectedList and in the
                    // strip, and its colour depends on how many contacts were picked.
                    selectedList.add(model);
                    // A transaction id generated inside becomes the group key for every later
                    // write.
                    createDialog(selectedUsers, strGroupName);
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please select at least one contact.");
                }
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.edit_shake);
                editGroupName.startAnimation(animation);
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
        }
    }

    /**
     * Same validation and current-user model as createDialogueData, except that an empty name
     * gives a toast. For a non-video type the name is the user's phone, so the name check fails
     * only if that phone is empty.
     */
    public void createDialogueDataForSeshSafety() {
        SharedPreferences prefs = CommonUtil.getSharedPref(getActivity());
        String name = prefs.getString("name", "");
        // Set before validation here, so it is updated even when the checks below fail.
        adminsPhoneNumber = currentUser.getPhone();
        String strGroupName;
        if (group_type.equalsIgnoreCase("video")) {
            strGroupName = editGroupName.getText().toString().trim();
        } else {
            strGroupName = currentUser.getPhone();
        }
        if (cd.isConnectingToInternet()) {
            if (!strGroupName.equalsIgnoreCase("")) {
                if (selectedList.size() != 0) {
                    showProgressDialog("Creating group.");
                    selectedUsers = new ArrayList<>();
                    for (int i = 0; i < selectedList.size(); i++) {
                        if (selectedList.get(i).getIsRegistered() == 1 && selectedList.get(i).getQbid() != 0) {
                            selectedUsers.add(String.valueOf(selectedList.get(i).getQbid()));
                        }
                    }
                    Log.d(TAG, "createDialogueData: " + selectedUsers);
                    selectedUsers.add(currentUser.getId());
                    MyDataModel model = new MyDataModel();
                    model.setIsRegistered((long) 1);
                    model.setName(name);
                    model.setEmail(currentUser.getEmail());
                    model.setQbid(Integer.parseInt(currentUser.getId()));
                    model.setToken(currentUser.getCustomData());
                    if (currentUser != null && currentUser.getPhone() != null) {
                        adminsPhoneNumber = currentUser.getPhone();
                        model.setNumber(adminsPhoneNumber);
                    }
                    Log.e("currentUSe", "my id: " + currentUser.getId());
                    model.setIsOnline("3");
                    selectedList.add(model);
                    createDialog(selectedUsers, strGroupName);
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please select at least one contact.");
                }
            } else {
                CommonUtil.showShortToast(getActivity(), "Please enter group name.");
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
        }
    }

    /**
     * Runs the same three checks again, then walks selectedList in order to split it into
     * registered members and invited numbers, giving each a colour, and hands both lists to
     * createGroupOnFB. strTransactionId becomes the group's key everywhere.
     */
    public void createGroupData(String strTransactionId) {
        if (currentUser == null) {
            currentUser = CommonUtil.getCurrentUser(getContext());
        }
        String adminName = currentUser.getName();
        String strGroupName;
        if (group_type.equalsIgnoreCase("video")) {
            strGroupName = editGroupName.getText().toString().trim();
        } else {
            strGroupName = currentUser.getPhone();
        }
        if (cd.isConnectingToInternet()) {
            if (!strGroupName.equalsIgnoreCase("")) {
                if (selectedList.size() != 0) {
                    // For video groups the dialog from createDialogueData is already showing.
                    if (!group_type.equals("video"))
                        showProgressDialog("Creating new group");
                    List<MyDataModel> members = new ArrayList<>();
                    List<MyDataModel> invitedmembers = new ArrayList<>();
                    phonNumberList.clear();
                    // phoneNumber feeds sendSms and must start empty for each attempt.
                    phoneNumber = "";
                    // Shared across iterations, so at the sixth pick it still holds the fifth
                    // fixed colour, which is already recorded. Example: i = 5 starts at "#f0f215",
                    // found in selectcolors, so getrandomcolor runs until an unused code appears.
                    String color = " ";
                    for (int i = 0; i < selectedList.size(); i++) {
                        MyDataModel pModel = selectedList.get(i);
                        // Picks 0 to 4 get a fixed palette in selection order; the current user,
                        // added last, takes whichever slot matches the number of picks.
                        if (i == 0) {
                            color = "#f24059";
                        } else if (i == 1) {
                            color = "#FF4081";
                        } else if (i == 2) {
                            color = "#00FF99";
                        } else if (i == 3) {
                            color = "#00CCFF";
                        } else if (i == 4) {
                            color = "#f0f215";
                        } else {
                            // pick random colors until one is not used yet
                            boolean added = false;
                            // Colours assigned here are remembered in selectcolors, which lives as
                            // long as the fragment. A colour is taken only if it is not in that
                            // list yet, otherwise a fresh random one is drawn. Members 0 to 4 get
                            // fixed colours that are also recorded in selectcolors.
                            while (added == false) {
                                // The loop ends only once a colour absent from selectcolors is
                                // found and recorded.
                                if (!selectcolors.contains(color)) {
                                    selectcolors.add(color);
                                    added = true;
                                } else {
                                    color = getrandomcolor();
                                    added = false;
                                }
                            }
                        }
                        // Fixed colours are recorded once, so repeated attempts do not add them to
                        // selectcolors again.
                        if (i < 5 && !selectcolors.contains(color)) {
                            selectcolors.add(color);
                        }
                        // A value of 0 marks an invited contact; any other value takes the member
                        // branch.
                        if (pModel.getIsRegistered() == 0) {
                            phonNumberList.add(pModel.getNumber());
                            // Invited numbers are joined with ";" for one smsto URI. For example,
                            // "5551" and "5552" give "5551;5552". The field is cleared at the
                            // start of each attempt.
                            if (phoneNumber.length() != 0) {
                                phoneNumber = phoneNumber + ";" + pModel.getNumber();
                            } else {
                                phoneNumber = pModel.getNumber();
                            }

                            // Invited entries keep only name, number and colour.
                            MyDataModel model = new MyDataModel();
                            model.setName(pModel.getName());
                            model.setNumber(pModel.getNumber());
                            model.setColorCode(color);
                            invitedmembers.add(model);
                        } else {
                            MyDataModel usersDataModel = new MyDataModel();
                            usersDataModel.setName(pModel.getName());
                            usersDataModel.setQbid(pModel.getQbid());
                            usersDataModel.setIsOnline("3");
                            usersDataModel.setNumber(pModel.getNumber());
                            usersDataModel.setColorCode(color);
                            Log.e("color list is ", selectcolors + "");
                            usersDataModel.setIsRegistered(pModel.getIsRegistered());
                            int UserId = Integer.parseInt(currentUser.getId());
                            // This match picks out the model that the create method added for the
                            // current user.
                            if (UserId == selectedList.get(i).getQbid()) {
                                // The admin's token is the user's custom data, and its name comes
                                // from the account rather than the stored "name" preference used
                                // in the create method.
                                usersDataModel.setToken(currentUser.getCustomData());
                                usersDataModel.setName(adminName);
                                usersDataModel.setIsAdmin(true);
                                usersDataModel.setNumber(currentUser.getPhone());
                            } else {
                                usersDataModel.setToken(pModel.getToken());

                            }

                            members.add(usersDataModel);
                        }
                    }
                    String qbid = currentUser.getId();
                    int qid = Integer.parseInt(qbid);
                    String phone = currentUser.getPhone();
                    // The last flag is true only for video groups.
                    createGroupOnFB(strTransactionId, strGroupName, qid, phone, group_type, members, invitedmembers, group_type.equalsIgnoreCase("video"));
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please select at least one contact.");
                }
            } else {
                CommonUtil.showShortToast(getActivity(), "Please enter group name.");
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
        }
    }

    //filter function
    void filter(String query) {
        Log.e(TAG, "filter: ");
        arrFilter.clear();
        List<MyDataModel> result = mydb.getSearchResults(query);
        if(result!=null) {
            // contains and remove use MyDataModel.equals, and remove drops the first equal entry
            // for each picked record.
            for (MyDataModel selectedRecord : selectedList) {
                if (result.contains(selectedRecord)) {
                    result.remove(selectedRecord);
                }
            }
            arrFilter.addAll(result);
            // An empty list after removal shows layNotFound, even when every match was already
            // picked.
            if (arrFilter.size() == 0) {
                layNotFound.setVisibility(View.VISIBLE);
                recyclerContacts.setVisibility(View.GONE);
            } else {
                layNotFound.setVisibility(View.GONE);
                recyclerContacts.setVisibility(View.VISIBLE);
            }
            {
                // Two passes keep the database order within the registered and the unregistered
                // groups.
                List<MyDataModel> registerd_array = new ArrayList<>();
                List<MyDataModel> unregisterd_array = new ArrayList<>();
                ArrayList<MyDataModel> total_array = new ArrayList<>();
                for (MyDataModel records : arrFilter) {
                    if (records.getIsRegistered() == 1) {
                        registerd_array.add(records);
                    } else {
                        unregisterd_array.add(records);
                    }
                }
                total_array.addAll(registerd_array);
                total_array.addAll(unregisterd_array);
                contactsAdapter.updateList(total_array);
            }
        }else{
            // Picked flags are set again on matching rows of arrItem before it is shown.
            for(MyDataModel selectedRecord : selectedList)
            {
                if(arrItem.contains(selectedRecord))
                {
                    int position=arrItem.indexOf(selectedRecord);
                    arrItem.get(position).setIsSelected(true);

                }
            }
            contactsAdapter.updateList(arrItem);
            layNotFound.setVisibility(View.GONE);
            recyclerContacts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getTimeInMillis returns epoch milliseconds, so setting the GMT zone leaves the value the
     * same as the current time in milliseconds.
     */
    public static long getTimeStamp() {
        Calendar ctimeZoneGmt00 = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
        ctimeZoneGmt00.setTimeZone(timeZone);
        return ctimeZoneGmt00.getTimeInMillis();
    }

    /**
     * Posts the groupModel field through WebInterface.createGroup. The dialog is dismissed for
     * every response; only a body with code 200 opens the SMS invite when numbers exist and then
     * goes back.
     */
    void createGroup() {
        getRetrofitInstance().create(WebInterface.class).createGroup(groupModel).enqueue(new Callback<CreateGroupPojo>() {
            @Override
            public void onResponse(Call<CreateGroupPojo> call, Response<CreateGroupPojo> response) {
                cancelProgressDialog();
                if (response.body() != null) {
                    if (response.body().getResponse().getCode() == 200) {
                        if (phoneNumber.length() != 0) {
                            SelectContactFragment.this.sendSms();
                        }
                        getActivity().onBackPressed();
                    }
                }
            }

            @Override
            public void onFailure(Call<CreateGroupPojo> call, Throwable t) {
                cancelProgressDialog();
            }
        });
    }

    /**
     * Picks the invite text by type, then opens a messaging app with all invited numbers as
     * recipients and the text filled in; the user still sends it. Video text includes the trimmed
     * group name and the sender name from the "name" preference; the other uses the current
     * account name.
     */
    void sendSms() {
        if (group_type.equals("video")) {
            message_body = "I've added you to a new video chat group '"+editGroupName.getText().toString().trim()+"' on Sesh. Join the group here so we can hang out together: http://applink.example/get\n" + "- " +sharedPref.getString("name", "");
        } else {
            message_body = "🚨I have added you as an emergency contact on Sesh. You will get a video broadcast and location from me if I am ever in an unsafe situation. \n\n" +
                    "Please download the app so we can watch over each other :)\n" +
                    "http://applink.example/get\n \n\n"+CommonUtil.getCurrentUser(getContext()).getName();
        }
        // phoneNumber holds the numbers joined with ";" by createGroupData, so the single URI
        // names all recipients.
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message_body);
        startActivity(intent);
    }


    /**
     * Path "notifications/" plus root; keepSynced makes the client keep this location fresh in its
     * local cache.
     */
    public DatabaseReference getFeedBackPath(String root) {
        String path = "notifications/".concat(root);
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(path);
        myRef.keepSynced(true);
        return myRef;
    }

    /**
     * Writes one notification record for receiverPhone with sender, message, a millisecond
     * timestamp and a type code; groupName is added only when given. It also dismisses the
     * progress dialog if it is showing.
     */
    public void updateNotificationData(String receiverPhone, String senderPhone, String gname, String message, String type) {
        Log.e(TAG, "updateNotificationData: sending notification to " + receiverPhone);
        Map<String, Object> data = new HashMap<>();
        data.put("doneBy", senderPhone);
        if (gname != null) {
            data.put("groupName", gname);
        }
        data.put("message", message);
        data.put("timestamp", getTimeStamp());
        data.put("type", type);
        if (progressDialog.isShowing()) {
            cancelProgressDialog();
        }
        // push creates a new unique child key, so several notifications to the same phone never
        // overwrite each other.
        DatabaseReference dl = getFeedBackPath(receiverPhone).push();
        dl.setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });
    }

    /**
     * A fresh transaction id from CommonUtil becomes the group key used by every later write.
     */
    private void createDialog(List<String> strings, String strGroupName) {
        createGroupData(CommonUtil.createTransactionID());
    }

    /**
     * Writes invited entries first, without waiting for them, then the group record under its
     * transaction id. Only once that record is stored does the callback write each member's group
     * entry, update the shared home list, send notifications and history, and leave the screen. A
     * failed invited write only logs an analytics event and does not stop the group write.
     */
    private void createGroupOnFB(String strTransactionId, String strGroupName, int qid, String adminPhone, String groupType, List<MyDataModel> members, List<MyDataModel> invitedmembers, boolean isVideo) {
        showProgressDialog("Creating group...");
        // Kept in fields because triggerNotification and the history update read them.
        groupName = strGroupName;
        groupID = strTransactionId;

        FirebaseGroup groupModel = new FirebaseGroup();

        // collects the ids of the members.
        StringifyArrayList<String> tempArray = new StringifyArrayList<>();

        Map<String, MyDataModel> invited_members = new HashMap<>();
        DatabaseReference invitedNodeRef = FirebaseListeners.getInvitedPath();


        for (MyDataModel myDataModel : invitedmembers) {
            // Keyed by phone number, so two invited entries with the same number leave only the
            // last one in the map.
            invited_members.put(myDataModel.getNumber(), myDataModel);
            Map<String, Object> groups = new HashMap<>();
            Calendar ctimeZoneGmt00 = Calendar.getInstance();
            TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
            ctimeZoneGmt00.setTimeZone(timeZone);
            groups.put("GroupType", groupType);
            int badge = 1;
            groups.put("badge", badge);
            // Seconds here, while the group record's date is stored in milliseconds.
            groups.put("date", ctimeZoneGmt00.getTimeInMillis() / 1000);
            groups.put("gqbid", strTransactionId);
            groups.put("groupname", strGroupName);
            // Each invited number gets an entry under its number, then "groups", then the group
            // id, with a badge of 1.
            invitedNodeRef.child(myDataModel.getNumber()).child("groups").child(strTransactionId).setValue(groups, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    Log.d(TAG, "invitedmembers: databaseError:" + databaseError
                            + "invitedmembers: databaseReference :" + databaseReference);
                    if (databaseError == null) {
                        // keepSynced is turned on for the whole invited path after a successful
                        // write.
                        invitedNodeRef.keepSynced(true);
                    } else {
                        if (groupType.equals("video")) {
                            FBEventLog.logevent(getActivity(), CustomEvent.createGroupFailure, null);
                        } else {
                            FBEventLog.logevent(getActivity(), CustomEvent.createSafetyGroupFailure, null);
                        }
                    }
                }
            });
        }

        // Keyed by qbid as text, so members sharing a qbid collapse into one entry; the current
        // user is included here as admin.
        Map<String, MyDataModel> group_members = new HashMap<>();
        for (MyDataModel model : members) {
            String key = String.valueOf(model.getQbid());
            tempArray.add(key);
            group_members.put(key, model);
        }


        Calendar ctimeZoneGmt00 = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
        ctimeZoneGmt00.setTimeZone(timeZone);
        groupModel.setCreatedBy(String.valueOf(qid));
        groupModel.setGroupName(groupName);
        groupModel.setGroupQbid(strTransactionId);
        groupModel.setGroupType(groupType);
        groupModel.setMembers(group_members);
        // Milliseconds since the epoch; lastModified comes from CommonUtil instead.
        groupModel.setDate(ctimeZoneGmt00.getTimeInMillis());
        groupModel.setInvitedmembers(invited_members);
        groupModel.setLastModified(CommonUtil.getCurrentTime());
        Log.e(TAG, "createGroupOnFB: " + groupModel.toString());

        // Everything after this point runs in the completion callback. When databaseError is set,
        // the failure is logged and the callback returns early.
        FirebaseListeners
                .getGroupPath()
                .child(strTransactionId)
                .setValue(groupModel, (databaseError, databaseReference) -> {
                    Log.e(TAG, "createGroupOnFB onComplete:" + databaseError + " groiupId :" + groupModel.getGroupQbid());
                    AgoraUser usersModel = CommonUtil.getCurrentUser(getContext());
                    // A failed write dismisses the dialog and logs the type's failure event;
                    // nothing further is written or sent.
                    if (databaseError != null) {
                        cancelProgressDialog();
                        if (groupType.equals("video")) {
                            FBEventLog.logevent(getActivity(), CustomEvent.createGroupFailure, null);
                        } else {
                            FBEventLog.logevent(getActivity(), CustomEvent.createSafetyGroupFailure, null);
                        }
                        return;
                    }

                    // Each member, current user included, gets the group under their own user
                    // node; updateChildren merges these five keys and leaves other keys under that
                    // node.
                    for (MyDataModel model : members) {
                        Map<String, Object> groups = new HashMap<>();
                        Calendar ctimeZoneGmt001 = Calendar.getInstance();
                        TimeZone timeZone1 = TimeZone.getTimeZone("GMT+00:00");
                        ctimeZoneGmt001.setTimeZone(timeZone1);
                        groups.put("GroupType", groupModel.getGroupType());
                        int badge = 1;
                        groups.put("badge", badge);
                        groups.put("date", ctimeZoneGmt001.getTimeInMillis() / 1000);
                        groups.put("gqbid", groupModel.getGroupQbid());
                        groups.put("groupname", groupModel.getGroupName());
                        FirebaseListeners
                                .getUserPath(String.valueOf(model.getQbid()))
                                .child("groups")
                                .child(groupModel.getGroupQbid())
                                .updateChildren(groups);
                    }
                    // Added at the front of the home list unless an equal group is already there,
                    // so the new group appears first.
                    if (!HomeFragment.mGroupList.contains(groupModel)) {
                        HomeFragment.mGroupList.add(0, groupModel);
                    }
                    // Safety groups only: a notification record goes to each member whose phone
                    // differs from the current user's, compared ignoring case. Video groups skip
                    // this loop.
                    for (int i = 0; i < members.size(); i++) {
                        if (!group_type.equalsIgnoreCase("video")) {
                            if (!members.get(i).getNumber().equalsIgnoreCase(usersModel.getPhone())) {
                                // Passes type "4" and no group name, so the record carries no
                                // groupName key.
                                updateNotificationData(members.get(i).getNumber(), usersModel.getPhone(), null, " added you as an emergency contact ", "4");
                            }
                        }
                    }

                    //sending push notification
                    List<String> recipientsQBIds = new ArrayList<>();
                    // Members other than the current user, compared by qbid, receive the push.
                    for (MyDataModel item : members) {
                        if (item.getQbid() != Integer.parseInt(currentUser.getId())) {
                            recipientsQBIds.add(String.valueOf(item.getQbid()));
                        }
                    }

                    //add sent notification message
                    if (group_type.equalsIgnoreCase("video")) {
                        CommonUtil.sendCustomNotfication(currentUser.getName() + " added you to the group " + groupModel.getGroupName(), "Sesh", recipientsQBIds);
                    } else {
                        CommonUtil.sendCustomNotfication(currentUser.getName() + " added you as an emergency contact ", "Sesh", recipientsQBIds);
                    }

                    if (group_type.equalsIgnoreCase("video")) {
                        // Only video groups get a history entry, with the name wrapped in the
                        // double_quotes string.
                        GroupHistoryUtils.updateHistoryOnGroupCreated(groupID, " created group " + getString(R.string.double_quotes) + strGroupName + getString(R.string.double_quotes), currentUser.getPhone());
                        // Removes the dummy video group from the home list once a real one exists;
                        // contains and indexOf rely on equals with the value getDummyVideoGroup
                        // returns.
                        if (HomeFragment.mGroupList.contains(NewGroupAdapter.getDummyVideoGroup())) {
                            Log.e(TAG, "createGroupOnFB: dumy exits and im removing it");
                            HomeFragment.mGroupList.remove(HomeFragment.mGroupList.indexOf(NewGroupAdapter.getDummyVideoGroup()));
                        } else {
                            Log.e(TAG, "createGroupOnFB: dumy does not exits ");
                        }

                    }
                    cancelProgressDialog();
                    if(groupType.equals("video")) {
                        FBEventLog.logevent(getActivity(), CustomEvent.createGroupSuccess, null);
                    }
                    else {
                        FBEventLog.logevent(getActivity(), CustomEvent.createSafetyGroupSuccess, null);
                    }
                    // The SMS intent starts before the fragment is popped, since sendSms reads
                    // editGroupName and getContext from this fragment.
                    if (phoneNumber.length() != 0) {
                        SelectContactFragment.this.sendSms();
                    }
                    // Pops this fragment at once; getActivity must still return the host when the
                    // callback arrives.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                });
    }

    /**
     * True only while the first sync into an empty database is pending; the receiver clears it.
     */
    private boolean isInitialLoading=false;
    /**
     * Set when getAllRecords returns null; the scroll listener checks it.
     */
    private boolean isLastPage = false;
    //indicates a page load is in progress
    private boolean isLoading = false;
    /**
     * Counts loadMoreItems calls; the receiver resets it to zero so the next load replaces the
     * list.
     */
    private int currentPage = 0;
    private int selectedSortByKey = 0;
    private int selectedSortOrderKey = 1;
    /**
     * Calls loadMoreItems; with currentPage above zero arrItem is not cleared, so the records are
     * appended to the current list.
     */
    View.OnClickListener btnViewMoreClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMoreItems();
        }
    };


    private String sortByValue = "relevant";
    private String sortOrderValue = "desc";


    /**
     * Reads all records and appends them to arrItem, then passes arrItem to the adapter, clears
     * isLoading and stops the spinner. A null result sets isLastPage and leaves isLoading and the
     * spinner unchanged.
     */
    public void DBcontacts( int offset, final long pageSize){

        List<MyDataModel> myDataRecords = null;
            myDataRecords = mydb.getAllRecords();
        if(myDataRecords!=null) {
            arrItem.addAll(myDataRecords);
            Log.e(TAG, "Array size: " + arrItem.size());
            isLoading = false;
            contactsAdapter.updateList((arrItem));
            swipeRefresh.setRefreshing(false);
        }else{
            isLastPage=true;
        }
    }

    /**
     * On page zero the list is cleared first, so a reload replaces rather than extends it.
     * Example: the receiver sets currentPage to 0, this call clears, loads all records and leaves
     * currentPage at 1.
     */
    private void loadMoreItems(){
        Log.e(TAG, "loadMoreItems: " );
        if (currentPage == 0 && arrItem != null) {
            arrItem.clear();
        }
        isLoading = true;
        DBcontacts((int) (currentPage * PAGE_SIZE), PAGE_SIZE);
        currentPage++;
        Log.e(TAG, " "+arrItem.size());
    }

    /**
     * Attaches a lasting value listener to each member's user node. The current user's record
     * supplies userName, every other record adds its device token, and the push goes out once
     * tokens hold members.size() minus one entries and a name is known. Example: three members
     * including the current user need two tokens. Later changes keep firing the listeners, but
     * needNotification stops a second push.
     */
    private void getUsersToken(List<MyDataModel> members, int currentUserId, boolean isNormalGroup) {
        Log.e(TAG, "getUsersToken: sending notification to video groupmembers");
        tokens.clear();
        for (MyDataModel model : members) {
            FirebaseListeners.getUserPath(String.valueOf(model.getQbid())).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "onDataChange: sending notificaion to" + dataSnapshot.toString());
                    if (dataSnapshot != null) {
                        UsersDataModel user = dataSnapshot.getValue(UsersDataModel.class);
                        if (user != null) {
                            if (user.getQbid() == currentUserId) {
                                userName = user.getName();
                            } else {
                                tokens.add(user.getDevicetoken());
                            }
                            // notify once the tokens of all other members are collected
                            if (tokens.size() == members.size() - 1 && userName != null && needNotification) {
                                triggerNotification(isNormalGroup);
                                needNotification = false;
                            } else {
                                Log.e(TAG, "not triggerNotification: new group");
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Sends one push request with every collected token and groupID, tagged "GroupChat"; only the
     * text differs between a normal group and an emergency contact group. Any exception while
     * reading or parsing the response dismisses the progress dialog.
     */
    private void triggerNotification(boolean isNormalGroup) {
        Log.e(TAG, "triggerNotification: of new group" + tokens.toString());
        if (isNormalGroup) {
            RestClient.getNotificationServices()
                    .sendPushMesage(NotificationPojo.getNotificationDataGroup(tokens,
                            userName + " added you to " + groupName, groupID, "GroupChat"))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // For an unsuccessful HTTP response Retrofit gives a null body,
                                // which lands in the catch.
                                String result = response.body().string();
                                Log.e(TAG, "New Group Users Notification Success:" + result);
                                if (!TextUtils.isEmpty(result)) {
                                    new JSONObject(result).optInt("success");
                                }
                            } catch (Exception e) {
                                cancelProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "New Group Users Notification Failure: " + call.toString());
                        }
                    });
        } else {
            RestClient.getNotificationServices()
                    .sendPushMesage(NotificationPojo.getNotificationDataGroup(tokens,
                            userName + " added you as an emergency contact", groupID, "GroupChat"))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String result = response.body().string();
                                if (!TextUtils.isEmpty(result)) {
                                    new JSONObject(result).optInt("success");
                                }
                            } catch (Exception e) {
                                cancelProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
        }
    }

    /**
     * Receives the ContactService sync result. Every broadcast stops the spinner, clears the
     * "LOADING_CONTACTS" preference and hides the loading panel. Only a "success" message reloads,
     * and only while nothing is picked, because the reload clears arrItem.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive: ");
            swipeRefresh.setRefreshing(false);
            sharedPref.edit().putBoolean("LOADING_CONTACTS",false).apply();
            if(llLoading.isShown()) {
                llLoading.setVisibility(View.GONE);
            }
            if (isInitialLoading){
                isInitialLoading=false;
                llLoading.setVisibility(View.GONE);
            }
            // A broadcast without a "message" extra gives null and the equalsIgnoreCase call
            // throws.
            String msg = intent.getStringExtra("message");
            Log.e(TAG, "onReceive: "+msg);
            if (msg.equalsIgnoreCase("success")) {
                // With picks present the current list is kept, so the selections shown stay in
                // place.
                if(selectedList.isEmpty()) {
                    currentPage = 0;
                    loadMoreItems();
                    refreshedManualy = false;
                }else{
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    };

    /**
     * Public no-argument constructor; the scroll listener is built here before any view exists, so
     * bindControls can attach it.
     */
    public SelectContactFragment(){
        this.recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 10 rows on screen, the first fully visible at position 490 and 500
                // items give 500 >= 500, the end-of-list condition.
                int visibleItemCount = SelectContactFragment.this.recyclerContacts.getLayoutManager().getChildCount();
                int totalItemCount = SelectContactFragment.this.recyclerContacts.getLayoutManager().getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) SelectContactFragment.this.recyclerContacts.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // The test also needs no load in progress and isLastPage false.
                if (!SelectContactFragment.this.isLoading && !SelectContactFragment.this.isLastPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount ) {
                }
            }
        };
    }
}
