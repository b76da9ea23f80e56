/*
 * Shows the signed-in user's notifications in a list, updated live from the realtime database node
 * keyed by their phone number. bindControls attaches one value listener. onStop detaches it and
 * sets a flag, so onStart attaches it again only after a detach. Each snapshot rebuilds the shared
 * list from scratch. Entries are parsed, marked read on the server the first time they are seen,
 * filtered and sorted newest first, then handed to a new adapter; if nothing is left, the
 * empty-state text is shown.
 */
package com.app.sesh.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.adapters.NotificationsAdapter;
import com.app.sesh.model.NotificationModel;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class NotificationFragment extends BaseFragment {

    String TAG = "GroupInfo";
    FirebaseGroup group;
    RecyclerView recyclerGroupinfo;
    String groupId;
    int size = 0;
    ImageView ivAddParticipant;
    String groupType;
    TextView tvNoData;
    NotificationsAdapter notificationsAdapter;
    /**
     * Cleared and refilled on every snapshot, so it only ever holds the entries of the latest one.
     */
    ArrayList<NotificationModel> notificationModels = new ArrayList<>();
    ContactsDBHelper contactsDB;
    /**
     * Set by onStop right after the listener is removed. onStart checks it so the listener is
     * re-added only after a detach, not a second time while the first is still attached.
     */
    boolean listenerDetached = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.safety_sesh_dependants);
    }

    /**
     * The listener is attached before contactsDB is created, and its "joined" filter calls
     * contactsDB. The helper must therefore exist by the time the first snapshot is delivered.
     */
    private void iniVariables() {
        loadNotificationData();
        getGroupDetails();
        textMainTitle.setText("Notifications");
        tvNoData.setVisibility(View.GONE);
        contactsDB = new ContactsDBHelper(getContext());
    }

    private void getGroupDetails() {
    }

    private void loadNotificationData() {

        // The timestamp ordering requested here is lost once onDataChange converts the snapshot to
        // a HashMap, which is why the list is sorted again there.
        FirebaseListeners.getNotificationData(CommonUtil.getCurrentUser(getContext()).getPhone()).orderByChild("timestamp").addValueEventListener(notificationListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listenerDetached) {
            listenerDetached = false;
            loadNotificationData();
        }

    }

    @Override
    public void onStop() {
        // Stops updates from arriving while the fragment is not visible. The flag set next lets
        // onStart restore the listener.
        FirebaseListeners.getNotificationData(CommonUtil.getCurrentUser(getContext()).getPhone()).removeEventListener(notificationListener);
        listenerDetached = true;
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void initView(View v) {
        initToolBar();
        recyclerGroupinfo = (RecyclerView) v.findViewById(R.id.recyclerSeshDependants);
        recyclerGroupinfo.setLayoutManager(new LinearLayoutManager(getActivity()));
        ivAddParticipant = (ImageView) v.findViewById(R.id.img_notification);
        tvNoData = v.findViewById(R.id.tv_no_data);
        ivAddParticipant.setImageResource(R.drawable.ic_addparticipant);
        imgBack.setImageResource(R.drawable.back_icon);

    }

    /**
     * Relies on the views found in initView, so initView must have run first.
     */
    @Override
    protected void bindControls() {
        iniVariables();
        ivAddParticipant.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
            case R.id.layback:
                getActivity().onBackPressed();
                break;

        }
    }

    /**
     * Runs once with the current data and again after every change under the node, including the
     * status writes it makes itself.
     */
    ValueEventListener notificationListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.e(TAG, "onDataChange: loadNotificationData = " + dataSnapshot.toString());
            notificationModels.clear();

            if (dataSnapshot.getValue() != null) {
                // Each child key is used as the notification id and its value as a map of fields;
                // the cast assumes every child is such a map.
                for (Map.Entry<String, Object> entry : ((HashMap<String, Object>) dataSnapshot.getValue()).entrySet()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) entry.getValue();
                    NotificationModel notificationModel = new NotificationModel();
                    try {
                        notificationModel.setNotificationId((String) entry.getKey());
                        notificationModel.setDoneBy(String.valueOf(data.get("doneBy")));

                        notificationModel.setGroupName(String.valueOf(data.get("groupName")));
                        notificationModel.setMessage(String.valueOf(data.get("message")));
                        // A missing or non-numeric timestamp makes parseLong throw, because
                        // String.valueOf(null) gives "null". The catch below then logs the entry
                        // and skips it.
                        notificationModel.setTimestamp(Long.parseLong(String.valueOf(data.get("timestamp"))));
                        notificationModel.setType(String.valueOf(data.get("type")));
                        if (!data.containsKey("status")) {
                            // Mark unseen notifications as read on the server
                            Log.e(TAG, "onDataChange: reading notification");
                            // This write changes the node, so the listener fires again. In that
                            // next pass the entry has a status key and its model gets status
                            // "read"; in the current pass the model's status stays unset.
                            FirebaseListeners.getNotificationData(CommonUtil.getCurrentUser(getContext()).getPhone() + "/" + (String) entry.getKey()).child("status").setValue("read");
                        } else {
                            notificationModel.setStatus("read");
                        }


                    } catch (Exception e) {
                        Log.e(TAG, "onDataChange: ", e);
                        continue;
                    }
                    // The list is rebuilt for each snapshot; this check stops repeats within it and
                    // depends on how NotificationModel defines equality.
                    if (!notificationModels.contains(notificationModel)) {
                        // "joined" notifications are only shown for people in the local contacts
                        if (notificationModel.getMessage().contains("has joined Sesh!")) {
                            if (contactsDB.findRecord(notificationModel.getDoneBy())) {
                                notificationModels.add(notificationModel);
                            }
                        } else {
                            notificationModels.add(notificationModel);
                        }

                    }

                }
                if (notificationModels != null && notificationModels.size() > 0) {
                    // Newest first
                    Collections.sort(notificationModels, new Comparator<NotificationModel>() {
                        @Override
                        public int compare(NotificationModel m1, NotificationModel m2) {
                            // Passing the arguments in reverse order gives a descending sort:
                            // timestamps 200 and 100 put the 200 entry first.
                            return m2.getTimeStamp().compareTo(m1.getTimeStamp());
                        }
                    });
                    // A new adapter is created for every snapshot rather than notifying the
                    // existing one.
                    getActivity().runOnUiThread(() -> {
                        notificationsAdapter = new NotificationsAdapter(getContext(), notificationModels);
                        recyclerGroupinfo.setAdapter(notificationsAdapter);
                        recyclerGroupinfo.setVisibility(View.VISIBLE);
                        tvNoData.setVisibility(View.GONE);
                    });
                } else {
                    // This branch runs only when every entry in this snapshot was skipped or
                    // filtered out.
                    recyclerGroupinfo.setVisibility(View.GONE);
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("Currently there are no notifications");
                }

            } else {
                // Reached when the node has no value at all, for example when the user has no
                // notifications yet.
                recyclerGroupinfo.setVisibility(View.GONE);
                tvNoData.setVisibility(View.VISIBLE);
                tvNoData.setText("Currently there are no notifications");
            }
        }

        // Errors are ignored, so the screen keeps whatever the last snapshot showed.
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };


}
