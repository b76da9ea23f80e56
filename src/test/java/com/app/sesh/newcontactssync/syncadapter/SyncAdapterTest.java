/*
 * Reproduces, under Robolectric, the system's side of the app's account handshakes and checks what
 * the app's own services do in response. The first test signs in, then opens and closes Home so
 * that the account exists. It then finds the sync service through the manifest, checks the
 * service's descriptor against the account and binds the service. It starts a sync, waits for it
 * to finish on a latch, and reads the local contacts table. The second test binds the
 * authenticator service the same way and checks that addAccount answers with an intent for the
 * sign-in screen.
 */
package com.app.sesh.newcontactssync.syncadapter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.TestHost;
import com.app.sesh.activity.RegisterActivity;
import com.app.sesh.newcontactssync.SyncConstants;
import com.app.sesh.utils.MyDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /** The device's contacts provider, which the host lacks: the sync thread only acquires it. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true lets Robolectric finish creating the provider; the other methods answer
         * null or zero and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds a local contact row with only the name and number set.
     */
    private static MyDataModel contact(String name, String number) {
        MyDataModel m = new MyDataModel();
        m.setName(name);
        m.setNumber(number);
        return m;
    }

    /**
     * The signed-in start makes the account and turns its sync on; then does what the system's
     * sync manager does for that account: finds the manifest's sync service, reads its
     * descriptor, binds it and starts a sync; then the registered contacts are marked.
     */
    @Test
    public void syncOfTheAccountMarksRegisteredContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in user 21 with the number later inserted for Ann, so the sync has exactly one
        // registered number to match.
        TestHost.signIn(21, "15550001", "Ann S");
        // Starting Home and closing it is what creates the account and turns its sync on; every
        // assertion below depends on it.
        TestHost.closeHome(TestHost.startHome());
        Account[] accounts = AccountManager.get(app).getAccountsByType(SyncConstants.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(SyncConstants.ACCOUNT, accounts[0].name);
        ContactsDBHelper db = new ContactsDBHelper(app);
        // Ann's number matches the signed-in user and Bob's matches nobody, giving one row to mark
        // and one to leave alone.
        db.insertRecord(Arrays.asList(contact("Ann", "15550001"), contact("Bob", "15550002")));

        // The sync manager finds adapters by this action; limiting it to the app's package means
        // only the app's own service can come back.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        // The GET_META_DATA flag in the query above fills the meta-data that loadXmlMetaData reads
        // the descriptor from.
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
        // Skips the XML prolog up to the first start tag, the sync-adapter element whose
        // attributes are read next.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        String ns = "http://schemas.android.com/apk/res/android";
        assertEquals(SyncConstants.ACCOUNT_TYPE, xml.getAttributeValue(ns, "accountType"));
        // The authority is read from the descriptor, not a constant, so the checks follow whatever
        // the manifest declares.
        String authority = xml.getAttributeValue(ns, "contentAuthority");
        // Syncable state 1 and automatic sync must both be set for exactly the adapter's authority
        // on the app's account.
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], authority));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
        // Registers the empty provider under the adapter's authority, so that acquiring a client
        // for it succeeds during the sync.
        Robolectric.setupContentProvider(Contacts.class, authority);

        // Loads the service class named in the manifest by reflection and runs only create, as the
        // system does before binding.
        Service service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(Service.class), intent).create().get();
        // Counted down from onFinished, which can run off the test thread; the await below bounds
        // the wait at 10 seconds.
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        // Goes through the binder interface returned by onBind, the same path the sync manager
        // takes; the empty Bundle carries no extras.
        ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.countDown(); }
        }, authority, accounts[0], new Bundle());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Runs anything the sync posted to the main thread before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Ann's row can be found by id 21 only if the sync wrote the registered user's id onto it.
        // Bob's row stays at id 0, unregistered, and a count of 2 shows no row was added.
        MyDataModel ann = db.getUserById("21");
        assertEquals("15550001", ann.getNumber());
        assertEquals("Ann", ann.getName());
        assertEquals(1, ann.getIsRegistered());
        assertEquals(0, db.getUserById("0").getIsRegistered());
        assertEquals(2, db.getRowCount());
    }

    /**
     * The system's accounts screen adds a com.seshin account: the account manager binds the
     * manifest's authenticator service and calls addAccount; the answer opens the sign-in screen.
     */
    @Test
    public void addingAnAccountOpensSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account manager finds authenticators by ACTION_AUTHENTICATOR_INTENT; the package
        // filter keeps the lookup to this app.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        Service service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(Service.class), intent).create().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // held by the system
        // A one-element array lets the anonymous callback hand the result back. It is read right
        // after the call, so addAccount must answer before it returns.
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(service.onBind(intent)).addAccount(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override public void onResult(Bundle result) { answer[0] = result; }
                    @Override public void onRequestContinued() { }
                    @Override public void onError(int code, String message) { }
                }, SyncConstants.ACCOUNT_TYPE, null, null, new Bundle());
        // The answer carries an intent under KEY_INTENT instead of an account, so adding an
        // account finishes in the activity that intent names.
        Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(RegisterActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
