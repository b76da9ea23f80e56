package com.app.sesh.newcontactssync.syncadapter;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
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
import com.app.sesh.newcontactssync.SyncConstants;
import com.app.sesh.utils.MyDataModel;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /** The device's contacts provider, which the host lacks: the sync thread only acquires it. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static MyDataModel contact(String name, String number) {
        MyDataModel m = new MyDataModel();
        m.setName(name);
        m.setNumber(number);
        return m;
    }

    /**
     * Does what the system's sync manager does for the account: finds the manifest's sync service,
     * reads its descriptor, binds it and starts a sync; then the registered contacts are marked.
     */
    @Test
    public void syncOfTheAccountMarksRegisteredContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.resetForTests();
        Map<String, Object> signUp = new HashMap<>();
        signUp.put("number", "15550001");
        signUp.put("qbid", 21);
        signUp.put("appname", "Ann S");
        FirebaseDatabase.getInstance().getReference("users/15550001").updateChildren(signUp);
        ContactsDBHelper db = new ContactsDBHelper(app);
        db.insertRecord(Arrays.asList(contact("Ann", "15550001"), contact("Bob", "15550002")));

        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlResourceParser.START_TAG) { }
        String ns = "http://schemas.android.com/apk/res/android";
        assertEquals(SyncConstants.ACCOUNT_TYPE, xml.getAttributeValue(ns, "accountType"));
        String authority = xml.getAttributeValue(ns, "contentAuthority");
        Robolectric.setupContentProvider(Contacts.class, authority);

        Service service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(Service.class), intent).create().get();
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.countDown(); }
        }, authority, new Account(SyncConstants.ACCOUNT, SyncConstants.ACCOUNT_TYPE), new Bundle());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        MyDataModel ann = db.getUserById("21");
        assertEquals("15550001", ann.getNumber());
        assertEquals("Ann", ann.getName());
        assertEquals(1, ann.getIsRegistered());
        assertEquals(0, db.getUserById("0").getIsRegistered());
        assertEquals(2, db.getRowCount());
    }
}
