/*
 * Reads the device's phone contacts, turns each number into a digits-only string of country code
 * plus national number, and drops repeats and numbers of nine digits or fewer. The numbers are
 * posted to a remote endpoint that returns the registered ones. Those entries are flagged with
 * their qbid and saved to preferences as JSON, can trigger a one-time "joined" notification, and
 * the whole list is written to the local contacts table by SaveContacts. Results reach listeners
 * as local broadcasts on "contacts_synchronization" and "stop_loader", and the service stops
 * itself after success or failure. The static flags isSyncContacts and loading expose sync state
 * to other code. A second path, fetchContact then syncContacts, normalises numbers by hand and
 * posts them to a different API whose reply is split into Available and Not_Available lists.
 */
package com.app.sesh.sync_contect;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.model.ContactPojo;
import com.app.sesh.model.RequestContacts;
import com.app.sesh.retrofit.RestClient;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All sync work starts from onCreate; the network callbacks, sendSyncFailed and SaveContacts
 * finish it and call stopService.
 */
public class ContactService extends IntentService {
    private static final String TAG = "Contacts";
    /**
     * Holds the list that fetchContact fills and syncContacts sends; syncContacts clears its data
     * once any response body arrives.
     */
    private ContactPojo contactPojo = new ContactPojo();
    /**
     * checkAndSendNewRegisteredContactNotification overwrites this with parsed JSON, and
     * fetchContact passes it to syncContacts, which clears and refills it.
     */
    List<MyDataModel> users = new ArrayList<>();
    /**
     * Within this class it is only appended to, once per successful syncContacts response, with
     * the Available users.
     */
    List<MyDataModel> usersSynchedContact = new ArrayList<>();

    public ContactService() {
        super("ContactService");
    }

    /**
     * Static so other components can read it: set true after a 200 reply or a finished save, and
     * false on any failure.
     */
    public static boolean isSyncContacts = false;
    /**
     * True while a sync is running; sendSyncFailed, the syncContacts catch block and
     * SaveContacts.onPostExecute set it back to false.
     */
    public static boolean loading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = CommonUtil.getSharedPref(getBaseContext());
        editor = sharedPref.edit();
        // Runs fetchContactFaster off the main thread, because provider queries and number parsing
        // must not block it.
        new ContactsBackground().execute();
    }

    SharedPreferences.Editor editor;
    public SharedPreferences sharedPref;

    /**
     * The Boolean result is always null, so completion is signalled by the Retrofit callbacks and
     * SaveContacts, not by this task.
     */
    public class ContactsBackground extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            fetchContactFaster();
            return null;
        }
    }

    /**
     * Fetch contacts
     */

    private String strCode;

    /**
     * Picks a default region, reads every phone row in one query, normalises and de-duplicates the
     * numbers, then posts them asynchronously; the reply is merged into the list inside the
     * callback.
     */
    public void fetchContactFaster() {
        Log.e(TAG, "fetchContactFaster: service ");
        /** TELEPHONY MANAGER CLASS OBJECT TO GATHER INFORMATION ABOUT THE SIM AND NETWORK COUNTRY. */
        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        /** CHECK IF THE SIM CARD IS PRESENT OR NOT, */
        String mNetworkCountryISO = "US";
        // With no SIM the parse region stays "US"; otherwise the network country decides it, and
        // strCode is only computed here, not used by this method's parsing.
        if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            /** IF NO SIM CARD AVAILABLE THEN FALL BACK TO THE US REGION AND COUNTRY CODE 1. */
            strCode = "1";
        } else {
            /** GATHERING THE SIM COUNTRY ISO USING THE TELEPHONY MANAGER CLASS OBJECT. */

            String mSIMCountryISO = manager.getSimCountryIso().toUpperCase();
            /** RETURNS THE CURRENT NETWORK COUNTRY ISO CODE */

            String networkCountryIso = manager.getNetworkCountryIso();
            Log.e(TAG, "fetchContactFaster: " + networkCountryIso + " " + networkCountryIso.toUpperCase());
            // For example a network ISO of "gb" becomes "GB", which libphonenumber needs as the
            // region for numbers written without a leading plus sign.
            mNetworkCountryISO = networkCountryIso.toUpperCase();

            /** GETTING COUNTRY CODE FROM PrefixCode CLASS */
            strCode = PrefixCode.getInstance().prefixFor(mSIMCountryISO);
            // A prefix written as "+44" becomes "44".
            strCode = strCode.replace("+", "").trim();
        }

        ArrayList<MyDataModel> listSingleContacts = new ArrayList<MyDataModel>();
        // One provider client serves the whole read; it is released in the catch below or in the
        // finally block.
        ContentProviderClient cp = getApplicationContext().getContentResolver().acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);

        long startTime = System.nanoTime();
        Cursor cursorPhone = null;
        // The Phone table has one row per number, so a contact with several numbers yields several
        // rows and may produce several entries.
        try {
            // If the query throws, a failure is broadcast and the method returns.
            cursorPhone = cp.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (cp != null)
                cp.release();
            sendSyncFailed();
            return;
        }

        Log.e(TAG, "fetchContact: count = " + cursorPhone.getCount());
        ArrayList<String> contactNumbers = new ArrayList<>();

        try {
        if (cursorPhone.getCount() > 0) {

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            while (cursorPhone.moveToNext()) {

                //INITIALIZING THE INFORMATION i.e NAME , PHONE NUMBER AND PHOTO OF EACH SINGLE USER.
                String contactName = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.DISPLAY_NAME));
                String contactPhoto = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.PHOTO_URI));
                String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.NUMBER));
                Log.e(TAG, "fetchContactFaster:numberParsing number read " + phoneNumber);

                String finalNumber;
                Phonenumber.PhoneNumber number = null;

                try {
                    // Numbers without an international prefix are read in mNetworkCountryISO, e.g.
                    // "555-123-4567" with region "US" gives country code 1 and national number
                    // 5551234567.
                    number = phoneUtil.parse(phoneNumber, mNetworkCountryISO);
                    Log.e(TAG, "fetchContactFaster:numberParsing original phone number after removing everything ecxept number " + phoneNumber);
                    Log.e(TAG, "fetchContactFaster:numberParsing parsed with library " + number);
                    // The result has no plus sign or national trunk prefix, so the example above
                    // becomes "15551234567".
                    finalNumber = number.getCountryCode() + "" + number.getNationalNumber();
                    Log.e(TAG, "fetchContactFaster:numberParsing final " + finalNumber);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    Log.e(TAG, "fetchContactFaster: unable to convert contact");
                    // A number that cannot be parsed is skipped, so a contact whose every number
                    // fails is left out entirely.
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "fetchContactFaster: unable to convert contact");
                    continue;

                }

                Log.e(TAG, "fetchContactFaster: final number " + finalNumber);

                //REMOVING THE DUPLICATE NUMBERS AS WELL AS THE CONTACT WHOSE MOBILE NUMBER'S LENGTH IS 9 OR LESS.
                if (!contactNumbers.contains(finalNumber) && finalNumber.length() > 9) {

                    //INITIALIZING THE PARSED SINGLE USER CONTACT'S DATA
                    MyDataModel singleContact = new MyDataModel();
                    singleContact.setName(contactName);
                    singleContact.setNumber(finalNumber);
                    // Stored images are never null: a missing photo URI becomes an empty string.
                    if (contactPhoto == null)
                        singleContact.setImage("");
                    else
                        singleContact.setImage(contactPhoto);

                    //ADDING THEM TO THE LIST
                    listSingleContacts.add(singleContact);
                    // contactNumbers stays in step with listSingleContacts and is the list
                    // actually sent to the server.
                    contactNumbers.add(finalNumber);


                }
            }

        }
        } finally {
            // Closing and releasing happen even if reading a row throws something other than a
            // parse error.
            cursorPhone.close();
            cp.release();
        }
        long endTime = System.nanoTime();
        long totalTime = endTime - startTime;
        Log.e(TAG, "fetchContact: total time " + totalTime);

        RequestContacts requestContacts = new RequestContacts();
        // Only the normalised numbers are sent; names and photos stay on the device.
        requestContacts.setContacts(contactNumbers);

        // enqueue returns at once, so this method ends before the reply; the callback works on the
        // captured listSingleContacts.
        CloudFunctionHelper.getRetrofitInstance().getRegisteredContacts(requestContacts).enqueue(new Callback<List<MyDataModel>>() {
            @Override
            public void onResponse(@NonNull Call<List<MyDataModel>> call, @NonNull Response<List<MyDataModel>> response) {
                // Retrofit gives a null body for non-2xx replies, and that case is reported as a
                // failed sync.
                if (response.body() == null) {
                    sendSyncFailed();
                    return;
                }
                Log.e(TAG, "onResponse: " + response.body().toString());

                List<MyDataModel> registered_numbers = response.body();

                // Builds one {"qbid","number"} object per registered number; this JSON is both
                // stored in preferences and passed to the notification step.
                JSONArray jsonArray = new JSONArray();
                for (MyDataModel myDataModel : registered_numbers) {

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("qbid", myDataModel.getQbid());
                        jsonObject.put("number", myDataModel.getNumber());
                        jsonArray.put(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "onResponse: contains" + myDataModel.getNumber());
                    // contains and indexOf rely on MyDataModel.equals, so a returned entry is
                    // flagged only if that comparison matches the local entry built from the same
                    // number.
                    if (listSingleContacts.contains(myDataModel)) {

                        listSingleContacts.get(listSingleContacts.indexOf(myDataModel)).setIsRegistered(1);
                        listSingleContacts.get(listSingleContacts.indexOf(myDataModel)).setQbid(myDataModel.getQbid());
                    } else {
                        Log.e(TAG, "onResponse: not contains" + myDataModel.getNumber());
                    }


                }

                // Replaces the stored contact details with this reply's registered numbers.
                utils.setContactDetails(jsonArray.toString(), getApplicationContext());

                // checkAndSendNewRegisteredContactNotification clears this flag, so the joined
                // notice goes out once until the flag is set again.
                if (utils.getFlagToSendNotificationToRegisteredUsers(getApplicationContext())) {
                    checkAndSendNewRegisteredContactNotification(jsonArray.toString());
                }

                // Saves every contact, registered or not; SaveContacts then broadcasts success and
                // stops the service.
                new SaveContacts(listSingleContacts).execute();


            }

            @Override
            public void onFailure(@NonNull Call<List<MyDataModel>> call, @NonNull Throwable t) {
                Log.e(TAG, "onResponse: error" + t.toString());

                sendSyncFailed();
            }
        });


    }

    /**
     * Parses the qbid/number JSON back into models, writes one notification record under each
     * registered number, sends one push to all their qbids, then clears the flag.
     */
    private void checkAndSendNewRegisteredContactNotification(String contacts) {
        Gson gson = new Gson();
        users = gson.fromJson(contacts, new TypeToken<List<MyDataModel>>() {
        }.getType());


        // The sender's own number comes from the "phone" preference, and is empty when it was
        // never stored.
        String phoneNumber = CommonUtil.getSharedPref(getApplicationContext()).getString("phone", "");


        if (users.size() > 0) {
            List<String> userIdsToSendNotification = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {

                // The first argument is the recipient's number, used as the database path; the
                // second is this user's number, stored as doneBy.
                updateNotificationData(users.get(i).getNumber(), phoneNumber, null, " has joined Sesh! Add them to a group!",
                        "2");

                userIdsToSendNotification.add(String.valueOf(users.get(i).getQbid()));
            }

            Log.e(TAG, "onComplete: sending joined notificatoin " + userIdsToSendNotification.toString());
            CommonUtil.sendCustomNotfication(CommonUtil.getCurrentUser(getApplicationContext()).getFullName() + " has joined Sesh! Add them to a group!", "Sesh", userIdsToSendNotification);


        }
        // Cleared even when the list is empty, so an empty reply also uses up the flag.
        utils.setFlagToSendNotificationToRegisteredUsers(false, getApplicationContext());
    }

    /**
     * Builds the record map, leaving groupName out when it is null, and appends it under
     * notifications/<myPhone>; the write's outcome is only logged.
     */
    public void updateNotificationData(String myPhone, String senderPhone, String groupName, String message, String type) {
        Map<String, Object> updates = new HashMap<String, Object>
                ();
        updates.put("doneBy", senderPhone);
        if (groupName != null)
            updates.put("groupName", groupName);

        updates.put("message", message);
        updates.put("timestamp", getTimeStamp());
        updates.put("type", type);
        // push() creates a new unique child key, so every call adds a record instead of
        // overwriting an earlier one.
        getFeedBackPath(myPhone).push().setValue(updates, (databaseError, databaseReference) -> {


            Log.e(TAG, "onComplete: dadabaseError: " + String.valueOf(databaseError) +
                    " , databaseReference: " + String.valueOf(databaseReference));
        });

    }

    public DatabaseReference getFeedBackPath(String number) {
        String str1 = "notifications/" + number;

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(str1);
        // keepSynced makes the Firebase client keep a local copy of this path in step with the
        // server.
        ref.keepSynced(true);
        return ref;
    }

    /**
     * Returns epoch milliseconds, which getTimeInMillis gives the same whatever time zone the
     * calendar holds.
     */
    public static long getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        long time = calendar.getTimeInMillis();
        return time;
    }

    private void fetchContactsNew() {
        loading = true;
        ArrayList<ContactPojo.SingleContact> listSingleContacts = new ArrayList<ContactPojo.SingleContact>();

        ContactPojo.SingleContact singleContact = null;

        for (int i = 0; i < 3500; i++) {
            singleContact = new ContactPojo().new SingleContact();
            singleContact.setName("name" + i);
            singleContact.setNumber("7009875438");
            singleContact.setImage("");

            listSingleContacts.add(singleContact);

        }
        contactPojo.setData(listSingleContacts);
        syncContacts(users);
    }

    /**
     * One query lists all contacts, then a second query per contact that has a number fetches its
     * numbers; each number is normalised by hand with strCode, and the result goes to
     * syncContacts.
     */
    public void fetchContact() {
        Log.e(TAG, "fetchContact: service ");
        /** TELEPHONY MANAGER CLASS OBJECT TO GATHER INFORMATION ABOUT THE SIM COUNTRY CODE. */
        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        /** CHECK IF THE SIM CARD IS PRESENT OR NOT, */
        if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {

        } else {
            /** GATHERING THE SIM COUNTRY ISO USING THE TELEPHONY MANAGER CLASS OBJECT. */

            String mSIMCountryISO = manager.getSimCountryIso().toUpperCase();

            /** GETTING COUNTRY CODE FROM PrefixCode CLASS */
            strCode = PrefixCode.getInstance().prefixFor(mSIMCountryISO);
            strCode = strCode.replace("+", "").trim();
        }

        ArrayList<ContactPojo.SingleContact> listSingleContacts = new ArrayList<ContactPojo.SingleContact>();
        ContentResolver cr = getApplicationContext().getContentResolver();
        ContactsDBHelper mydb = new ContactsDBHelper(getBaseContext());

        long startTime = System.nanoTime();
        Cursor cursorPhone = cr.query(Contacts.CONTENT_URI, new String[]{
                        Contacts._ID,
                        Contacts.DISPLAY_NAME,
                        Contacts.HAS_PHONE_NUMBER,

                },
                null, null, null);

        Log.e(TAG, "fetchContact: count = " + cursorPhone.getCount());
        if (cursorPhone.getCount() > 0) {
            ContactPojo.SingleContact singleContact = null;
            ArrayList<String> contactNumbers = new ArrayList<>();
            String contactId = null;
            String contactName = null;


            while (cursorPhone.moveToNext()) {

                //INITIALIZING THE INFORMATION i.e NAME AND ID OF EACH SINGLE USER.
                contactId = cursorPhone.getString(cursorPhone.getColumnIndex(Contacts._ID));
                contactName = cursorPhone.getString(cursorPhone.getColumnIndex(Contacts.DISPLAY_NAME));


                if (cursorPhone.getInt(cursorPhone.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {
                    // Fetches only this contact's numbers by matching Phone.CONTACT_ID to the
                    // current contact's _ID.
                    Cursor phoneCursor = cr.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (phoneCursor.moveToNext()) {
                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                        String number = phoneNumber;
                        //STRIPPING EVERY NON-DIGIT CHARACTER FROM THE PHONE NUMBER.
                        if (!phoneNumber.matches("[^0-9]")) {
                            // Removes every non-digit, e.g. "+1 (555) 123-4567" becomes
                            // "15551234567".
                            number = phoneNumber.replaceAll("[\\D]", "");
                            Log.d("before", ":" + number);
                        }

                        //CHECKING WHETHER THE MOBILE NUMBER IS LONGER THAN 10 DIGITS AND STARTING WITH 0.
                        if (number.length() > 10 && String.valueOf(number.charAt(0)).equalsIgnoreCase("0")) {
                            number = number.substring(1, number.length());
                            if (String.valueOf(number.charAt(0)).equalsIgnoreCase("0")) {
                                number = number.substring(1, number.length());
                            }
                        }

                        //CHECKING WHETHER THE MOBILE NUMBER IS OF <= 10 DIGITS AND IS THERE ANY COUNTRY CODE ATTACHED OR NOT. IF NO THEN ADD THE COUNTRY CODE FETCHED FROM SIM.
                        if (number.length() <= 10 && !number.equalsIgnoreCase("") && !String.valueOf(number.charAt(0)).equalsIgnoreCase("1")) {
                            number = strCode + number.trim();
                        }

                        Log.d("after", ":" + number);

                        //REMOVING THE DUPLICATE NUMBERS AS WELL AS THE CONTACT WHOSE MOBILE NUMBER'S LENGTH IS 9 OR LESS.
                        if (!contactNumbers.contains(number) && number.length() > 9) {

                            //INITIALIZING THE PARSED SINGLE USER CONTACT'S DATA
                            singleContact = new ContactPojo().new SingleContact();
                            singleContact.setContactid(contactId);
                            singleContact.setName(contactName);
                            singleContact.setNumber(number);
                            singleContact.setImage("");


                            Log.e(TAG, "fetchContact: contact =  " + singleContact.toString());

                            //ADDING THEM TO THE LIST
                            listSingleContacts.add(singleContact);
                            contactNumbers.add(number);


                        }
                    }
                    // Each per-contact cursor is closed before moving to the next contact.
                    phoneCursor.close();
                }
            }

        }
        cursorPhone.close();


        long endTime = System.nanoTime();
        long totalTime = endTime - startTime;
        Log.e(TAG, "fetchContact: total time " + totalTime);
        // syncContacts reads the list from contactPojo, so it must be set before that call.
        contactPojo.setData(listSingleContacts);
        String id = arrayListToString(contactPojo.getData());
        syncContacts(users);

    }

    /**
     * Hit API to sync contacts
     */
    public void syncContacts(List<MyDataModel> usersList) {
        // Posts contactPojo's list and expects
        // {"response":{"code":..,"data":[{"Available":[..]},{"Not_Available":[..]}]}}; on code 200
        // both lists are merged into usersList and saved.
        loading = true;
        Log.e(TAG, "syncContacts: contacts:" + contactPojo.getData().toString());
        RestClient.getServices(false).getContacts(contactPojo.getData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();

                if (responseBody != null) {

                    try {
                        String res = responseBody.string();
                        Log.e(TAG, "onResponse: " + res);
                        JSONObject jsonObject;

                        jsonObject = new JSONObject(res);

                        //JSON PARSING
                        jsonObject = jsonObject.getJSONObject("response");

                        // Both lists are emptied before the status code is checked, so a failing
                        // code still leaves them empty.
                        if (contactPojo.getData() != null) {
                            contactPojo.getData().clear();
                        }

                        usersList.clear();
                        int status = jsonObject.optInt("code", 0);
                        // Codes 404, 500 and 202 report failure; any other code, including a
                        // missing one read as 0, sends no broadcast and leaves loading true.
                        switch (status) {
                            case 404:
                            case 500:
                            case 202:
                                sendSyncFailed();
                                break;
                            case 200:
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                Gson gson = new Gson();
                                // The two lists are read by fixed position, index 0 and index 1; a
                                // missing entry or key throws and lands in the catch block below.
                                JSONObject userAvailableObj = jsonArray.getJSONObject(0);
                                JSONObject getNotAvailableObj = jsonArray.getJSONObject(1);
                                JSONArray usersAvailableJsonArray = userAvailableObj.getJSONArray("Available");
                                JSONArray usersNotAvailableJsonArray = getNotAvailableObj.getJSONArray("Not_Available");
                                // Only the Available users are written to preferences.
                                utils.setContactDetails(usersAvailableJsonArray.toString(), getApplicationContext());

                                usersList.addAll(convertJsonToArralist(String.valueOf(usersAvailableJsonArray)));
                                usersList.addAll(convertJsonToArralist(String.valueOf(usersNotAvailableJsonArray)));
                                usersSynchedContact.addAll(convertJsonToArralist(String.valueOf(usersAvailableJsonArray)));

                                isSyncContacts = true;

                                // SaveContacts gets this same usersList object and clears it in
                                // onPostExecute once the rows are written.
                                new SaveContacts(usersList).execute();
                                break;
                        }
                    } catch (Exception e) {
                        // Reports failure like sendSyncFailed, except that the service is stopped
                        // before the "stop_loader" broadcast goes out.
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                        loading = false;
                        Intent intent = new Intent("contacts_synchronization");
                        intent.putExtra("message", "failed");
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                        stopService(new Intent(getApplicationContext(), ContactService.class));
                        isSyncContacts = false;
                        Intent intent1 = new Intent("stop_loader");
                        intent1.putExtra("message", "failed");
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent1);
                    }
                } else {
                    sendSyncFailed();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.d(TAG, "ONFAiled: " + t.toString());
                sendSyncFailed();
            }
        });
    }

    /**
     * Resets the sync flags, broadcasts "failed" on both channels and stops the service.
     */
    private void sendSyncFailed() {
        // Both broadcasts are sent before stopService, and the static flags are reset first so
        // listeners that read them see the failed state.
        isSyncContacts = false;
        loading = false;
        Intent intent = new Intent("contacts_synchronization");
        intent.putExtra("message", "failed");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        Intent intent1 = new Intent("stop_loader");
        intent1.putExtra("message", "failed");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent1);
        stopService(new Intent(getApplicationContext(), ContactService.class));
    }

    /**
     * Serialises the list with Gson and logs the JSON; "NORES" is returned only if Gson yields
     * null.
     */
    private String arrayListToString(ArrayList<ContactPojo.SingleContact> listSingleContacts) {
        final Gson gson = new Gson();
        final Type type = new TypeToken<ArrayList<ContactPojo.SingleContact>>() {
        }.getType();

        final String json = gson.toJson(listSingleContacts, type);


        if (json == null) {
            return "NORES";
        } else {
            Log.e("ContactsArray", json);
            return json;
        }
    }


    /**
     * Turns a JSON array of user objects into models; "[]" gives an empty list.
     */
    public List<MyDataModel> convertJsonToArralist(String Json) {
        Gson gson = new Gson();
        List<MyDataModel> users = gson.fromJson(Json, new TypeToken<List<MyDataModel>>() {
        }.getType());

        return users;
    }

    String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    /**
     * Replaces the whole local contact table with the given list, then reports success and stops
     * the service.
     */
    public class SaveContacts extends AsyncTask<Object, Object, Void> {

        /**
         * The helper is created when the task is constructed, on the thread that builds it, not in
         * doInBackground.
         */
        ContactsDBHelper mydb = new ContactsDBHelper(getBaseContext());
        List<MyDataModel> users;

        public SaveContacts(List<MyDataModel> usersListClass) {
            users = usersListClass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;

        }

        @Override
        protected Void doInBackground(Object... arg0) {
            // Clearing before inserting means the table holds only the latest sync result.
            mydb.clearContactTable();
            mydb.insertRecord(users);
            Log.e("saved", String.valueOf(users.size()));
            loading = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This clears the caller's own list, since the constructor keeps a reference rather
            // than a copy.
            users.clear();
            isSyncContacts = true;
            loading = false;
            Intent intent1 = new Intent("stop_loader");
            intent1.putExtra("message", "done");
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent1);
            Intent intent = new Intent("contacts_synchronization");
            intent.putExtra("message", "success");
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            stopService(new Intent(getApplicationContext(), ContactService.class));
        }
    }

    /**
     * Counts rows of the Contacts table, one per aggregated contact rather than one per number; a
     * null cursor or any exception gives 0, and the cursor is always closed.
     */
    public int getContactCount() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            cursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            int count = cursor == null ? 0 : cursor.getCount();
            return count;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }
}
