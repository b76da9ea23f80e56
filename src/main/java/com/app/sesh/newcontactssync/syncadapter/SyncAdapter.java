package com.app.sesh.newcontactssync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.newcontactssync.client.NetworkUtilities;
import com.app.sesh.utils.MyDataModel;

import java.util.List;

/**
 * Sync adapter for the app's account (SyncConstants.ACCOUNT_TYPE) over the contacts authority.
 * Each sync checks the contacts kept in the CONTACT table against the registered users in
 * Firebase and writes the answer back to their STATUS column.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    /**
     * Called by NetworkUtilities once every contact's lookup has answered.
     */
    public interface OnGetContacts {
        void onGetContacts(boolean success, List<MyDataModel> contacts);
    }

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Runs on the sync thread. The lookups answer later on the main thread, where each contact is
     * upserted by phone with STATUS 1 when it is a registered user and 0 otherwise.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        final ContactsDBHelper mydb = new ContactsDBHelper(getContext());
        List<MyDataModel> contacts = mydb.getAllRecords();
        Log.e(TAG, "onPerformSync: " + account + " contacts: " + contacts.size());

        // No sync state is kept, so 0 is passed; NetworkUtilities does not read it.
        NetworkUtilities.syncContactsWithFirebase(getContext(), account, authority, 0L, contacts,
                new OnGetContacts() {
                    @Override
                    public void onGetContacts(boolean success, List<MyDataModel> contacts) {
                        if (!success) {
                            Log.e(TAG, "onGetContacts: lookup failed");
                            return;
                        }
                        for (MyDataModel contact : contacts) {
                            // NetworkUtilities adds null for a record that maps to no model.
                            if (contact != null)
                                mydb.insertOrUpdateUser(contact);
                        }
                    }
                });
    }
}
