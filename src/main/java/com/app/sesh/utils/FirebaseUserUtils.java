package com.app.sesh.utils;

import android.content.Context;
import android.util.Log;

import com.app.sesh.Agora.AgoraUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes to the group entries that each user keeps under appusers/<qbid>/groups/<gid>
 * ({GroupType, badge, date, gqbid, groupname}); the home list reads badge and date from there.
 */
public class FirebaseUserUtils {

    private static final String TAG = "FirebaseUserUtils";

    /**
     * Marks a change in the group for its members: every member's entry for groupId gets date =
     * now in epoch seconds, so the group moves up in their lists, and every member other than the
     * current user gets badge + 1, so the unread count shows; the current user made the change and
     * has seen it. Opening the group (GroupDetailFragment, SafetySeshGroupDetailFragment) sets the
     * badge back to 0.
     * Each entry is read once first, to add to its badge. A member with no entry for the group
     * (one who has just left or was removed, or an invited member without an account) is skipped,
     * so that no stray entry is made.
     */
    public static void updateTimeStampAndBadges(Collection<MyDataModel> members, String groupId, Context context) {
        AgoraUser currentUser = CommonUtil.getCurrentUser(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        final long date = calendar.getTimeInMillis() / 1000L;

        for (MyDataModel member : members) {
            final String memberId = String.valueOf(member.getQbid());
            final boolean isCurrentUser = memberId.equals(currentUser.getId());
            final DatabaseReference groupEntry = FirebaseListeners.getUserPath(memberId).child("groups").child(groupId);
            groupEntry.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        Log.e(TAG, "updateTimeStampAndBadges: no entry of group " + groupId + " for " + memberId);
                        return;
                    }
                    Map<String, Object> update = new HashMap<>();
                    update.put("date", date);
                    if (!isCurrentUser) {
                        long badge = 0;
                        Object stored = dataSnapshot.child("badge").getValue();
                        if (stored instanceof Number) {
                            badge = ((Number) stored).longValue();
                        }
                        update.put("badge", badge + 1);
                    }
                    groupEntry.updateChildren(update);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "updateTimeStampAndBadges: " + databaseError);
                }
            });
        }
    }
}
