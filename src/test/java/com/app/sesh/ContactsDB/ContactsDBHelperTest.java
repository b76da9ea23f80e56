/*
 * Checks under Robolectric that a second insertRecord call makes the contacts table match the
 * newer list, so only its numbers remain.
 */
package com.app.sesh.ContactsDB;


import com.app.sesh.utils.MyDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsDBHelperTest {

    /**
     * Every contact is marked registered; the qbid is what the test later passes, as a string, to
     * getUserById.
     */
    private static MyDataModel contact(String name, String number, int qbid) {
        MyDataModel m = new MyDataModel();
        m.setName(name);
        m.setNumber(number);
        m.setQbid(qbid);
        m.setIsRegistered(1);
        return m;
    }

    /** insertRecord brings the table in line with the list: kept rows are updated, others deleted. */
    @Test
    public void insertRecordReplacesTheSetAndFindsByPhone() {
        ContactsDBHelper db = new ContactsDBHelper(RuntimeEnvironment.getApplication());
        db.insertRecord(Arrays.asList(contact("Ann", "15550001", 11), contact("Bob", "15550002", 12)));
        // Ann's number returns with a new name, Bob's is absent and Cy's is new, so two rows are
        // expected: Ann B and Cy.
        db.insertRecord(Arrays.asList(contact("Ann B", "15550001", 11), contact("Cy", "15550003", 13)));

        assertTrue(db.findRecord("15550001"));
        assertFalse(db.findRecord("15550002"));
        assertTrue(db.findRecord("15550003"));
        assertEquals(2, db.getRowCount());
        // Qbid 11 must give "Ann B", which shows the kept row was updated rather than left as
        // "Ann".
        assertEquals("Ann B", db.getUserById("11").getName());
    }
}
