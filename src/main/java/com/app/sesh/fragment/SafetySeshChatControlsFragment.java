/*
 * Runs the chat and call controls over a safety session call and shares the group creator's
 * position with the other members. When the current user created the group, fused location updates
 * are reverse-geocoded off the main thread, shown in the address bar and written to a Firebase
 * node keyed by group and session. Every other member listens to that same node and shows the
 * stored address and coordinates. Otto bus events feed the chat list and the online count, while
 * view clicks go to the host call activity or to the ChatoverlayInterface and MainChatListner set
 * from outside. The location and bus hooks are added in onResume and onStart and removed in
 * onPause and onStop, so each pair must stay balanced.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.ChatoverlayInterface;
import com.app.sesh.Interface.MainChatListner;
import com.app.sesh.R;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.adapters.MainChatAdapter;
import com.app.sesh.model.ChatModel;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.pojo.LastLocation;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.StaticValues;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * The admin check compares firebaseGroup.getCreatedBy() with the current user's id. It decides
 * whether this instance sends its location or watches someone else's, and whether the hamburger
 * menu is shown.
 */
public class SafetySeshChatControlsFragment extends BaseFragment{
    TextView tvCount,tvAddress;
    Typeface typeface;
    LinearLayout llCount,llMainChat,llChat,llMessage,llMessageEffect,llMoveToChat,lyAddress,lySafetySesh;
    ImageView ivChat,ivSend,imgHam;
    EditText etMessage;
    RelativeLayout rlChatControls;
    private static final String TAG = "ssChatControlsFragment";
    FrameLayout flChatControls;
    MainChatAdapter mainChatAdapter;
    RecyclerView recyclerMainChat;
    private ArrayList<ChatModel> arrChat;
    private SafetySeshCallActivityNew seshCallActivity;
    public static SafetySeshChatControlsFragment newInstance() {
        SafetySeshChatControlsFragment fragment = new SafetySeshChatControlsFragment();
        return fragment;
    }
    List<Address> addresses;
    Geocoder geocoder;
    public String colorCode;
    ToggleButton toggleCamera,toggleMic;
    ImageButton hangupCall;
    String imageUrl;
    /**
     * Last participant count passed to enableJoinButton or disableJoinButton; it starts at 4 until
     * one of those is called.
     */
    int count = 4;

    Boolean listner=true;

    /**
     * True means the popup label reads "Pause" and the next tap pauses the video; it flips on
     * every tap of that item.
     */
    private boolean isVideoPaused = true;
    ChatoverlayInterface chatoverlayInterface;

    MainChatListner mainChatListner;

    /*********************locations stuff*/
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of the 10000 ms normal interval, so location updates arrive no more often than every
     * 5000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mCurrentLocation;
    private LocationCallback mLocationCallback;
    private Boolean mRequestingLocationUpdates;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Latest coordinates shown in the address bar: the device's own fix for the creator, or the
     * remote fix for watchers. Tapping the address bar opens a map at these values.
     */
    private double lat, longg;
    private String labelLocation;
    private AgoraUser currentUser;
    private LocationManager locationManager;
    /**
     * Request code for the location settings screen opened from turnOnGpsRequest.
     */
    private final int GPS_RESULT_CODE=1212;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the layout id to BaseFragment, which inflates it.
        super.onCreate(savedInstanceState, R.layout.fragment_chat_controls_safety_sesh);
    }

    public void setMainChatListner(MainChatListner mainChatListner) {
        this.mainChatListner = mainChatListner;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: " );
        // Only the group creator runs GPS, so only the creator removes the GPS status listener and
        // stops fused updates. Watchers detach their Firebase listener instead. This mirrors
        // onResume so no listener outlives the visible fragment.
        if(firebaseGroup.getCreatedBy().equals(currentUser.getId())) {
            //cancle callback
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onPause: removing gps listner"  );
                locationManager.removeGpsStatusListener(gpsListner);
            }

            // Updates are stopped even when GPS has been switched off since they started; onResume
            // starts them again while the GPS provider is on.
            stopLocationUpdates();

        } else {
            //stop observe location
            FirebaseListeners.getSafetySeshGroupLastLocationPath()
                    .child(firebaseGroup.getGroupQbid())
                    .child(firebaseGroup.getSessionId())
                    .removeEventListener(safetyLocationLister);
            Log.e(TAG, "onPause: no getting location because im not admin" );
        }
    }

    @Override
    protected void initView(View v) {
        // Fetched first because bindControls and the lifecycle methods compare this user's id with
        // the group creator.
        currentUser = CommonUtil.getCurrentUser(getContext());
        llCount = (LinearLayout) v.findViewById(R.id.ll_user);
        llMainChat = (LinearLayout) v.findViewById(R.id.ll_main_chat);
        llMoveToChat = (LinearLayout) v.findViewById(R.id.ll_moveToChat);
        lyAddress = (LinearLayout) v.findViewById(R.id.ly_address);
        lySafetySesh = (LinearLayout) v.findViewById(R.id.ly_safety_sesh);
        flChatControls = (FrameLayout) v.findViewById(R.id.fl_chat_controls);
        llChat = (LinearLayout) v.findViewById(R.id.ll_chat);
        llMessage = (LinearLayout) v.findViewById(R.id.ll_message_main);
        llMessageEffect = (LinearLayout) v.findViewById(R.id.ll_message_effect);
        imgHam = (ImageView) v.findViewById(R.id.img_ham);
        tvAddress = (TextView) v.findViewById(R.id.tv_address);

        rlChatControls = (RelativeLayout) v.findViewById(R.id.rl_chat_controls);
        ivChat = (ImageView) v.findViewById(R.id.iv_chat);
        ivSend = (ImageView) v.findViewById(R.id.iv_send);
        etMessage = (EditText) v.findViewById(R.id.et_message);
        tvCount = (TextView) v.findViewById(R.id.tv_count);
        recyclerMainChat = (RecyclerView) v.findViewById(R.id.recycler_chat_main);
        // With no item animator, each message inserted at position 0 appears at once instead of
        // animating in.
        recyclerMainChat.setItemAnimator(null);

        toggleCamera=v.findViewById(R.id.toggle_camera);
        toggleMic=v.findViewById(R.id.toggle_mic);
        hangupCall=v.findViewById(R.id.button_hangup_call);

        // Used for the GPS provider check and the GPS status listener.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Synchronous reverse geocoding that returns the first match. It returns null when the
     * geocoder finds nothing or throws IOException, and it blocks the calling thread while the
     * lookup runs.
     */
    public Address getAddress(double latitude, double longitude)
    {
        try {
            // Asks for at most one result.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Detaches mLocationCallback from the fused client. It does nothing if startLocationUpdates
     * never ran, because the client is created there.
     */
    public void stopLocationUpdates() {
        Log.e(TAG, "Stop :  getting location because im admin" );
        if (mFusedLocationClient != null) {
            // The completion listener is tied to the host activity, so it is dropped if the
            // activity stops first.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(seshCallActivity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: " );

        // Needs firebaseGroup and currentUser, which bindControls and initView set, so this
        // depends on those having run before the first resume.
        if(firebaseGroup.getCreatedBy().equals(currentUser.getId())) {
            Log.e(TAG, "onResume: admin" );
            //setup gps callback
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onResume: setting gps callback" );
                // Lets GPS being switched on or off at runtime start updates or show a toast (see
                // gpsListner).
                locationManager.addGpsStatusListener(gpsListner);
            } else {
                Log.e(TAG, "onResume: not setting gps callback" );
            }

            //check gps on required location request
            if(isGpsEnable()) {
                startLocationUpdates();
            } else {
                turnOnGpsRequest();
            }
        } else {
            Log.e(TAG, "onResume: not getting location because im not admin"  );
            // A watcher does not use GPS. It listens for the creator's last location at group id /
            // session id and updates through safetyLocationLister.
            FirebaseListeners.getSafetySeshGroupLastLocationPath()
                    .child(firebaseGroup.getGroupQbid())
                    .child(firebaseGroup.getSessionId())
                    .addValueEventListener(safetyLocationLister);
        }

        super.onResume();
    }

    /**
     * Checks only the GPS provider; network-based location alone counts as off.
     */
    private boolean isGpsEnable() {
        Log.e(TAG, "isGpsEnable: "+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void turnOnGpsRequest() {
        Log.e(TAG, "turnOnGpsRequest: dialog showing "  );
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the only way out is OK, which opens the system location settings.
        builder.setMessage("Turn On Gps")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    dialog.cancel();
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_RESULT_CODE);
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates new fused and settings clients on each call, bound to seshCallActivity. That field
     * is set in onAttach only when the host is SafetySeshCallActivityNew.
     */
    private void startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(seshCallActivity);
        mSettingsClient = LocationServices.getSettingsClient(seshCallActivity);
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(seshCallActivity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");

                        // Looper.myLooper() here is the main looper, since activity-scoped task
                        // listeners run on the main thread, so mLocationCallback also runs on the
                        // UI thread and may touch views.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(seshCallActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");

                    }
                });
    }

    /**
     * Reacts to the GPS engine starting or stopping while the creator's screen is resumed. A start
     * restarts fused updates and a stop only shows a toast.
     */
    GpsStatus.Listener gpsListner = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int i) {
            switch (i) {
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.e(TAG, "onGpsStatusChanged: stop");
                    Toast.makeText(seshCallActivity, "GPS is requried", Toast.LENGTH_LONG).show();
                    break;

                case GpsStatus.GPS_EVENT_STARTED:
                    Log.e(TAG, "onGpsStatusChanged: started");
                    startLocationUpdates();
                    break;

            }
        }
    };

    @Override
    protected void bindControls() {
        // The group arrives in the arguments under "firebase_group". Every admin check and
        // Firebase path in this fragment reads it.
        firebaseGroup= (FirebaseGroup) getArguments().getSerializable("firebase_group");
        if(firebaseGroup==null)
            getActivity().finish();
        // The hamburger menu (pause and group management) is shown only to the group creator.
        if(firebaseGroup.getCreatedBy().equals(currentUser.getId())) {
            imgHam.setVisibility(View.VISIBLE);
        } else {
            imgHam.setVisibility(View.GONE);
        }
        // Uses the device's default locale, so the address text follows the phone's language.
        geocoder = new Geocoder(getContext(), Locale.getDefault());

        // Each fix shows the address bar and stores the coordinates. Geocoding then runs in
        // AsyncGeocoder, which fills tvAddress and, when the address parses, writes it to Firebase
        // for the watchers.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.e(TAG, "onLocationResult: ");
                if(locationResult.getLastLocation()!=null) {
                    lyAddress.setVisibility(View.VISIBLE);
                    lySafetySesh.setVisibility(View.VISIBLE);
                    mCurrentLocation = locationResult.getLastLocation();
                    lat=locationResult.getLastLocation().getLatitude();
                    longg=locationResult.getLastLocation().getLongitude();

                    //lat,lon to address
                    Log.e(TAG, "onLocationResult: ");
                    new AsyncGeocoder().execute(new AsyncGeocoderObject(geocoder,mCurrentLocation,tvAddress,null));
                }
            }
        };

        mRequestingLocationUpdates = false;

        // High-accuracy request every 10 s with a floor of 5 s. The same request is wrapped into
        // mLocationSettingsRequest so the settings check tests exactly what will be requested.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();


        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        tvCount.setTypeface(typeface);
        // Keeps the chat controls above sibling views so their taps are not swallowed.
        rlChatControls.bringToFront();

        // One-time read of the user's image URL into imageUrl.
        GetUserImage();

        listner=false;
        LinearLayoutManager linearLayoutManagerUser = new LinearLayoutManager(getContext());
        // Reversed layout with stack-from-end puts position 0 at the bottom. Messages inserted at
        // index 0 therefore appear as the newest line at the bottom of the list.
        linearLayoutManagerUser.setReverseLayout(true);
        linearLayoutManagerUser.setStackFromEnd(true);
        recyclerMainChat.setLayoutManager(linearLayoutManagerUser);

        arrChat = new ArrayList<>();
        mainChatAdapter = new MainChatAdapter(this,getContext(), arrChat);
        recyclerMainChat.setAdapter(mainChatAdapter);
        recyclerMainChat.invalidate();

        hangupCall.setEnabled(true);
        // In the listener role the hang-up button shows a back arrow instead of the cross. Its
        // click still goes to onClickClose either way.
        if(StaticValues.asListenerRole) {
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

        // The camera toggle's checked state is not used here; each change only forwards to
        // onClickToggleCamera when an overlay interface is set.
        toggleCamera.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
            if(chatoverlayInterface !=null){
                chatoverlayInterface.onClickToggleCamera();
            }
        });


        // Opens a map view intent at the stored lat/longg, labelled with labelLocation. For
        // watchers these are the remote creator's coordinates set in setupRemoteLocation.
        lyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String geoUriString = "geo:" + 37.7749 + "," + -122.4194;
                Uri geo = Uri.parse(geoUriString);
                Double laty = lat;
                Double longy = longg;
                Log.e(TAG, "onClick:address " + lat + " " + longg);

                Log.e(TAG, "onClick:address " + laty + " " + longy);



                Uri gmmIntentUri = Uri.parse("geo:" + laty + "," + longy + "?q=" + laty + "," + longy + "(" + labelLocation + ")");

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limits the intent to the named maps package instead of offering a chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        imgHam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] loc_int = new int[2];
                // The popup is placed from the icon's screen position, 250 px left and 120 px
                // below. For example, an icon at (900, 80) opens the popup at (650, 200).
                imgHam.getLocationOnScreen(loc_int);
                Point point = new Point();
                point.x = loc_int[0] - 250;
                point.y = loc_int[1] + 120;
                showPopupWindow(point);
            }
        });
        toggleMic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
            ((SafetySeshCallActivityNew) getActivity()).setLocalAudio(!isChecked);
            if(isChecked){
                ((SafetySeshCallActivityNew) getActivity()).updateMuteStatusOnScreen(((SafetySeshCallActivityNew) getActivity()).getCurrentUserId(),"3");
                toggleMic.setBackgroundResource(R.drawable.unmute);
                StaticValues.SELF_MUTED = false;
            }else {
                ((SafetySeshCallActivityNew) getActivity()).updateMuteStatusOnScreen(((SafetySeshCallActivityNew) getActivity()).getCurrentUserId(),"2");
                toggleMic.setBackgroundResource(R.drawable.mute);
                StaticValues.SELF_MUTED = true;
            }
        });

        // Listeners never see mic or camera controls, whatever the count; speakers always do.
        if(StaticValues.asListenerRole) {
            if (count <= 5) {
                toggleMic.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.GONE);
            } else {
                toggleMic.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.GONE);
            }
        } else {
            toggleMic.setVisibility(View.VISIBLE);
            toggleCamera.setVisibility(View.VISIBLE);
        }

        // Closing the soft keyboard also hides the message bar and its effect row, so the input
        // never stays on screen without a keyboard.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // hide the message input once the keyboard closes
                        if (!isOpen) {
                            llMessage.setVisibility(View.GONE);
                            llMessageEffect.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Overwrites the single LastLocation node for this group and session, so watchers only ever
     * see the newest address. The completion result is only logged.
     */
    private void sendMyLocationToWatchers(String address,double latitude, double longitude) {
        Log.e(TAG, "sendMyLocationToWatchers: " );
        FirebaseListeners.getSafetySeshGroupLastLocationPath()
                .child(firebaseGroup.getGroupQbid())
                .child(firebaseGroup.getSessionId())
                .setValue(new LastLocation(address,latitude,longitude))
                .addOnCompleteListener(task -> {
                    if(task!=null && task.isComplete() && task.isSuccessful()) {
                        Log.e(TAG, "onComplete: location updated successfully" );
                    } else {
                        Log.e(TAG, "onComplete: location updated not successfully"  );
                    }
                });
    }

    /**
     * Watcher side. Each change to the creator's location node is read as a LastLocation and
     * shown. A missing node or a null value is ignored, so the address bar stays hidden until the
     * first write.
     */
    ValueEventListener safetyLocationLister = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Log.e(TAG, "onDataChange: location receive = "+snapshot.toString() );
            LastLocation location = snapshot.getValue(LastLocation.class);
            if(location!=null) {
                setupRemoteLocation(location);
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
        }
    };
    /**
     * Stores the remote coordinates so a tap on the address bar opens the creator's position, and
     * shows the address text carried in the record.
     */
    public void setupRemoteLocation(LastLocation location) {
        lat=location.getLatitude();
        longg=location.getLongitude();
        lyAddress.setVisibility(View.VISIBLE);
        lySafetySesh.setVisibility(View.VISIBLE);
        tvAddress.setText(location.getLastLocation());
    }

    /**
     * Builds the creator's options menu with group management and pause or unpause. Any exception
     * while inflating or showing it is printed and the menu is not shown.
     */
    public void showPopupWindow(final Point p) {
        try {
            RelativeLayout viewGroup = (RelativeLayout) getActivity().findViewById(R.id.optionmenuLayout);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.optionmenupopup, viewGroup);
            // 360 px wide and focusable, so a tap outside dismisses it.
            final PopupWindow pw = new PopupWindow(layout, 360, WindowManager.LayoutParams.WRAP_CONTENT, true);
            pw.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);
            pw.setFocusable(true);
            TextView textView1 = (TextView) layout.findViewById(R.id.text_group_management);
            TextView textView2 = (TextView) layout.findViewById(R.id.text_pause);
            // Set from isVideoPaused on every open, so the label always matches the action the
            // next tap performs.
            if (isVideoPaused) {
                textView2.setText("Pause");
            } else {
                textView2.setText("Unpause");
            }
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //popup Dialog
                    showConfirmationPopUp();
                    pw.dismiss();
                }
            });
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    // Pausing sets SELF_PAUSED, sends status "2" for this user and passes false to
                    // onClickPauseVideo. Unpausing does the reverse with "3" and true.
                    if (isVideoPaused) {
                        StaticValues.SELF_PAUSED=true;
                        isVideoPaused = false;
                        ((SafetySeshCallActivityNew) getActivity()).updatePausedStatus(((SafetySeshCallActivityNew) getActivity()).getCurrentUserId(),"2");
                        chatoverlayInterface.onClickPauseVideo(isVideoPaused);
                    } else {
                        StaticValues.SELF_PAUSED=false;
                        isVideoPaused = true;
                        ((SafetySeshCallActivityNew) getActivity()).updatePausedStatus(((SafetySeshCallActivityNew) getActivity()).getCurrentUserId(),"3");
                        chatoverlayInterface.onClickPauseVideo(isVideoPaused);

                    }
                }
            });
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Set from the arguments in bindControls. It is passed on under the key "firebaseGroup" when
     * opening group info, which differs from the argument key "firebase_group".
     */
    private FirebaseGroup firebaseGroup = null;
    /**
     * Confirmation dialog for group management: Cancel just dismisses, and the other button
     * dismisses and opens GroupInforActivity for this group.
     */
    private void showConfirmationPopUp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.text_dialog_message);
        TextView tvLeave = (TextView) dialog.findViewById(R.id.text_dialog_leave);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.text_dialog_cancel);
        // A transparent window background lets the dialog layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                Intent intent1=new Intent(getActivity(),GroupInforActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("firebaseGroup", firebaseGroup);
                intent1.putExtras(bundle);
                startActivity(intent1);
            }
        });
    }

    /**
     * Null check, because the host may call this before initView has looked up the button.
     */
    public void setEnableCrossButton(){
        if(hangupCall!=null) {
            hangupCall.setEnabled(true);
        }
    }
    /**
     * Records the participant count and sets mic and camera visibility from the listener role;
     * disableJoinButton does the same.
     */
    public void enableJoinButton(int count) {
        this.count = count;
        if (StaticValues.asListenerRole){
            toggleMic.setVisibility(View.GONE);
            toggleCamera.setVisibility(View.GONE);
        }
        else{
            toggleMic.setVisibility(View.VISIBLE);
            toggleCamera.setVisibility(View.VISIBLE);
        }
    }

    public void disableJoinButton(int count) {
        this.count = count;
        if (StaticValues.asListenerRole){
            toggleMic.setVisibility(View.GONE);
            toggleCamera.setVisibility(View.GONE);
        }
        else{
            toggleMic.setVisibility(View.VISIBLE);
            toggleCamera.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so bus messages and counts are only applied
        // while the fragment is started.
        BusProvider.getInstance().register(this);
        super.onStart();
    }

    @Override
    public void onClick(View view) {

        // Handles the views given this fragment as click listener in bindControls; any other id
        // falls through unhandled.
        switch (view.getId()) {

            // The participant bar and the chat shortcut ask the listener to move to pages 0 and 2.
            // Nothing happens until setMainChatListner is called.
            case R.id.ll_user:
                if(mainChatListner!=null) {
                    mainChatListner.moveToPrticipant(0);
                }
                break;
            case R.id.ll_moveToChat:
                if(mainChatListner!=null) {
                    mainChatListner.moveToPrticipant(2);
                }
                break;
            case R.id.rl_chat_controls:

                hideKeyboard(getActivity());
                // Toggles the controls panel. When hiding, the animation starts before GONE; when
                // showing, VISIBLE is set before animating so the slide is actually drawn. The
                // message bar is hidden with the panel.
                if (flChatControls.getVisibility() == View.VISIBLE) {
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));
                    flChatControls.setVisibility(View.GONE);
                    llMessage.setVisibility(View.GONE);
                    llMessageEffect.setVisibility(View.GONE);
                } else {
                    flChatControls.setVisibility(View.VISIBLE);
                    flChatControls.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
                }
                // The chat list and count bar toggle independently of the panel, so they use
                // INVISIBLE and keep their layout space.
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
            case R.id.ll_main_chat:

                // Same toggle as the controls background, except the keyboard is hidden only when
                // the panel collapses.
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
                // Toggles the message input. Opening shows the keyboard and focuses the field so
                // typing starts at once.
                if(llMessage.getVisibility()==View.VISIBLE){
                    hideKeyboard(getActivity());
                    llMessage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llMessage.setVisibility(View.GONE);
                    llMessageEffect.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_down));
                    llMessageEffect.setVisibility(View.GONE);
                }else {
                    showKeyboard(getActivity());
                    etMessage.requestFocus();
                    llMessage.setVisibility(View.VISIBLE);
                    llMessage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                    llMessageEffect.setVisibility(View.VISIBLE);
                    llMessageEffect.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.chat_up));
                }
                break;
            case R.id.iv_send:
                // Sends the trimmed text as type "3" with colorCode through the host activity. The
                // field is cleared only if sending did not throw, so a failed send keeps the text.
                if (!etMessage.getText().toString().trim().equals("")) {
                    try {
                        ((SafetySeshCallActivityNew) getActivity()).sendMessage(etMessage.getText().toString().trim(), "3", colorCode);
                        etMessage.setText("");
                    } catch (Exception e) {
                        Log.e(TAG, "sendMessage: Exception:" + e);
                    }
                } else {
                    CommonUtil.showShortToast(getActivity(), "enter message");
                }
                break;
            case R.id.button_hangup_call:
                // Closing goes through ChatoverlayInterface; without one set, the tap only plays
                // the animation.
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                if(chatoverlayInterface!=null) {
                    chatoverlayInterface.onClickClose();
                }
                break;
        }
    }

    public void setToggleListner(ChatoverlayInterface chatoverlayInterface) {

        this.chatoverlayInterface = chatoverlayInterface;
    }



    /**
     * Otto calls this on each posted AgoraMessage while registered (onStart to onStop).
     */
    @Subscribe
    public void onSinglemessageReceivedEvent(AgoraMessage messageReceived) {
        Log.e(TAG, "onSinglemessageReceivedEvent" + messageReceived);
        handleIncomingMessages(messageReceived);
    }

    /**
     * Any Integer posted on the bus is treated as the participant count and shown as is.
     */
    @Subscribe
    public void messeageCountEvent(Integer messageReceived) {
        Log.e(TAG, "userCount" + messageReceived);
        tvCount.setText(String.valueOf(messageReceived));
    }

    /**
     * Refreshes the count from the activity's static onlineCount, then picks the name prefix. Type
     * "3" messages show "You" or the sender name. Other messages depend on the body: "watching"
     * gives "You are" or "<name> is ", "joined" or "left" gives "You" or the name, and anything
     * else gives no prefix. Any exception is logged and the message is dropped.
     */
    private void handleIncomingMessages(AgoraMessage messageReceived) {
        try {
            tvCount.setText(String.valueOf(SafetySeshCallActivityNew.onlineCount));
            String username = "";

            if ("3".equals(messageReceived.getType())) {
                // The current user is recognized by display name, not id, so two users with the
                // same name both show as "You".
                if (messageReceived.getUsername().equals(currentUser.getName())) {
                    username = "You";
                } else {
                    username = messageReceived.getUsername();
                }
            } else {// messages received when users join and leave the call
                if (messageReceived.getUsername().equals(currentUser.getName())) {// for current user profile
                    if (messageReceived.getBody().contains("watching")) {
                        username = "You are";
                    } else if (messageReceived.getBody().contains("joined") || messageReceived.getBody().contains("left")) {
                        username = "You";
                    } else {
                        username = "";
                    }
                } else {// for other users profiles
                    if (messageReceived.getBody().contains("watching")) {
                        username = messageReceived.getUsername() + " is ";
                    } else if (messageReceived.getBody().contains("joined") || messageReceived.getBody().contains("left")) {
                        username = messageReceived.getUsername();
                    } else {
                        username = "";
                    }

                }
            }
            ChatModel chat = new ChatModel(username, getDateCurrentTimeZone(messageReceived.getDateSent()), messageReceived.getType(), messageReceived.getBody(), String.valueOf(messageReceived.getImageUrl()), String.valueOf(messageReceived.getColor()));
            // Index 0 is the bottom row in the reversed layout, and scrolling to 0 keeps the
            // newest message visible.
            arrChat.add(0, chat);
            mainChatAdapter.notifyItemInserted(0);
            recyclerMainChat.smoothScrollToPosition(0);
        } catch (Exception e) {
            Log.e(TAG, "handleIncomingMessages() exception: " + e);
        }
    }

    /**
     * Reads appusers/<user id>/image/ once into imageUrl. keepSynced(true) keeps that node cached
     * locally, and a cancelled read leaves imageUrl unchanged.
     */
    public void GetUserImage() {

        String id1 = currentUser.getId();
        Log.e("user id is", id1);
        String user_info_val = "appusers/" + id1 + "/image/";
        DatabaseReference mFirebasedatabaseReference = FirebaseDatabase.getInstance().getReference(user_info_val);
        mFirebasedatabaseReference.keepSynced(true);
        mFirebasedatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Image_url of user", "" + dataSnapshot.getValue());
                imageUrl = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop: " );
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Reverse geocodes one fix on a background thread and applies the result on the UI thread. The
     * outer-class call to sendMyLocationToWatchers happens there, so only creator fixes reach
     * Firebase.
     */
    public class AsyncGeocoder extends AsyncTask<AsyncGeocoderObject, Void, AsyncGeocoderObject> {

        private TextView textView;

        @Override
        protected AsyncGeocoderObject doInBackground(AsyncGeocoderObject... params) {
            AsyncGeocoderObject asyncGeocoderObject = params[0];
            int numAddresses = 1;

            try {
                List<Address> addresses = asyncGeocoderObject.geocoder.getFromLocation(
                        asyncGeocoderObject.location.getLatitude(), asyncGeocoderObject.location.getLongitude(), numAddresses
                );

                // No match or an IOException leaves the address null, and then onPostExecute
                // changes nothing.
                if (addresses != null && !addresses.isEmpty()) {
                    asyncGeocoderObject.setAddress(addresses.get(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return asyncGeocoderObject;
        }

        @Override
        protected void onPostExecute(AsyncGeocoderObject asyncGeocoderObject) {
            Address address = asyncGeocoderObject.getAddress();

            if (address != null) {
                // Removes "<feature name>," from the first address line and keeps the text before
                // the locality. Example: line "12, Main St, Springfield, IL" with feature "12"
                // gives " Main St, Springfield, IL"; the locality sits at index 10, so the text is
                // " Main St, " + " Springfield". Only this branch sends the location to watchers,
                // with the street part only.
                if (address.getAddressLine(0) != null && address.getFeatureName() != null && address.getLocality() != null) {
                    try {
                        int end = address.getAddressLine(0).replace(address.getFeatureName() + ",", "").indexOf(address.getLocality());
                        asyncGeocoderObject.getTextView().setText(address.getAddressLine(0).replace(address.getFeatureName() + ",", "").subSequence(0, end) + " " + address.getLocality());
                        sendMyLocationToWatchers(address.getAddressLine(0).replace(address.getFeatureName() + ",", "").subSequence(0, end).toString(),
                                asyncGeocoderObject.getLocation().getLatitude(),
                                asyncGeocoderObject.getLocation().getLongitude());
                    } catch (Exception e) {
                        asyncGeocoderObject.getTextView().setText(address.getFeatureName());
                    }
                } else if (address.getLocality() != null) {
                    asyncGeocoderObject.getTextView().setText(address.getLocality());
                } else if (address.getCountryName() != null) {
                    asyncGeocoderObject.getTextView().setText(address.getCountryName());
                } else {
                    asyncGeocoderObject.getTextView().setText(asyncGeocoderObject.getLocation().getLatitude() + " " + asyncGeocoderObject.getLocation().getLongitude());
                }

            }
        }
    }

    /**
     * Carries the geocoder, the fix, the target TextView and the found address between
     * doInBackground and onPostExecute. The address starts as passed in (null from the location
     * callback) and is set only on a match.
     */
    public class AsyncGeocoderObject {
        public Location location;
        Geocoder geocoder;
        TextView textView;
        Address address;

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Geocoder getGeocoder() {
            return geocoder;
        }

        public void setGeocoder(Geocoder geocoder) {
            this.geocoder = geocoder;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }

        public AsyncGeocoderObject(Geocoder geocoder, Location location, TextView textView, Address address) {
            this.geocoder = geocoder;
            this.location = location;
            this.textView = textView;
            this.address = address;
        }
    }

    /**
     * Formats an epoch-millisecond timestamp as 12-hour time in the device time zone and locale.
     * For example, a time of 13:05 local gives "01:05 PM". It returns an empty string if
     * formatting throws.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            Date currenTimeZone = calendar.getTime();
            Log.d(TAG, "getDateCurrentTimeZone: "+sdf.format(currenTimeZone));
            return sdf.format(currenTimeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // seshCallActivity stays null under any other host, and startLocationUpdates and
            // stopLocationUpdates bind their clients and listeners to it.
            if(context instanceof SafetySeshCallActivityNew) {
                seshCallActivity= (SafetySeshCallActivityNew) context;
            }
        } catch (Exception e) {
            Log.e(TAG, "onAttach: ",e );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings result is only logged; location updates are started by the isGpsEnable
        // check in onResume when the user returns.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: "+requestCode+" "+resultCode );
    }
}
