/*
 * Binds a list of group history entries to rows, each either a text event (type "1") or a session
 * record showing start time, duration, message and member counts, plus a horizontal strip of
 * member numbers. For text events, the actor's and the affected members' display names are spliced
 * into the stored message. getNameFromNumber then rewrites the phone numbers in the row from user
 * records as they load, using a per-bind tag token so that late replies for a recycled row are
 * dropped. A date header appears only where the date differs from the row above. In an admin
 * safety-session view, a long press opens a dialog that deletes the entry from the database and
 * from the list.
 */
package com.app.sesh.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.model.HistoryData;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.DateTimeUtils;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.GroupHistoryUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {
    String TAG = this.getClass().getSimpleName();
    Context context;
    /**
     * Holds the caller's list by reference, not a copy, so a delete from the dialog also removes
     * the entry from the list the caller passed in or later gave to updateList.
     */
    private ArrayList<HistoryData> historyData = new ArrayList<>();
    /**
     * Shared by every bind: each onBindViewHolder call overwrites it before reading it, so it
     * holds only the text of the last bound row.
     */
    String message;
    String username;

    private boolean isFromSafetySesh;
    private boolean isFromAdmin;
    private DatabaseReference historyRef;
    private final AgoraUser currentUser;
    /**
     * Phone number shown as the only member of a session row when a non-admin views a safety
     * session.
     */
    private String createdBy = "0";

    /**
     * isFromSafetySesh and isFromAdmin stay fixed for the adapter's life and select the delete,
     * member-strip and play-control behaviour in onBindViewHolder; the current user is read once
     * here for the own-number checks.
     */
    public HistoryAdapter(Context context, ArrayList<HistoryData> historyData, DatabaseReference historyRef, boolean isFromSafetySesh, boolean isFromAdmin, String createdBy) {
        this.context = context;
        this.historyData = historyData;
        this.historyRef = historyRef;
        this.isFromSafetySesh = isFromSafetySesh;
        this.isFromAdmin = isFromAdmin;
        this.createdBy = createdBy;
        currentUser = CommonUtil.getCurrentUser(context);
    }

    /**
     * Confirms and then deletes the entry at a position captured when its row was bound; the entry
     * lives at historyRef/<node>/<key>, so both values must be set on the HistoryData.
     */
    private void showConfirmationPopUp(final int position) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView textMessage = (TextView) dialog.findViewById(R.id.text_dialog_message);
        TextView textLeave = (TextView) dialog.findViewById(R.id.text_dialog_leave);
        TextView textCancel = (TextView) dialog.findViewById(R.id.text_dialog_cancel);
        textLeave.setText("OK");
        textMessage.setText("Are you sure you want to delete this history log?");

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        textLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database remove is requested first, while the entry is still in the list;
                // the local removal and full refresh then rebind every row, so the positions
                // captured by the long-press listeners match the shortened list.
                historyRef.child(historyData.get(position).getNode()).child(historyData.get(position).getKey()).removeValue();
                historyData.remove(position);
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    @NonNull
    @Override
    public HistoryAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_detail_adapter_layout, viewGroup, false);
        HistoryAdapter.MyViewHolder myViewHolder = new HistoryAdapter.MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Captured by the long-press listener, which reads it when pressed, so it stays correct
        // only until a later change rebinds the row.
        int localPositision = position;
        // Clearing the tag invalidates the token of any earlier getNameFromNumber call on this
        // recycled view, so its pending replies return without touching the text; session rows
        // keep the null tag.
        holder.showmsg.setTag(null);

        Log.e("HistoryAdapter", "onBindViewHolder() messege type: " + historyData.get(position).getType());

        holder.historyDetailLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only an admin in a safety-session view can delete; for everyone else the press
                // is consumed and no dialog opens.
                if (isFromSafetySesh && isFromAdmin) {
                    showConfirmationPopUp(localPositision);
                    return false;
                }
                return true;
            }
        });
        // Objects.equals keeps a null type from throwing and sends it, like any value other than
        // "1", down the session-row branch.
        if (Objects.equals(historyData.get(localPositision).getType(), "1")) {
            holder.showmsg.setVisibility(View.VISIBLE);
            holder.broadcastlayout.setVisibility(View.GONE);
            message = historyData.get(localPositision).getMessage();
            Log.e("HistoryAdapter", "onBindViewHolder() messege : " + message);
            String doneByName = historyData.get(localPositision).getDoneBy();
            // The own number and other numbers are looked up with a different flag; an empty or
            // null actor is left as it is and prepended unchanged.
            if (!TextUtils.isEmpty(doneByName)) {
                if (doneByName.equalsIgnoreCase(currentUser.getPhone())) {
                    doneByName = GroupHistoryUtils.getContactDisplayNameByNumber(doneByName, context, true);
                } else {
                    doneByName = GroupHistoryUtils.getContactDisplayNameByNumber(doneByName, context, false);
                }
            }
            if (!TextUtils.isEmpty(message)) {
                ArrayList<String> parts = new ArrayList<>();
                String names = "";
                // Affected members are resolved the same way and joined with ", ", so two numbers
                // become "NameA, NameB"; with no numbers the names stay empty.
                if (historyData.get(localPositision).getNumbers() != null) {
                    for (String part : historyData.get(localPositision).getNumbers()) {
                        if (part.equalsIgnoreCase(currentUser.getPhone())) {
                            part = GroupHistoryUtils.getContactDisplayNameByNumber(part, context, true);
                        } else {
                            part = GroupHistoryUtils.getContactDisplayNameByNumber(part, context, false);
                        }
                        parts.add(part);
                    }
                    names = TextUtils.join(", ", parts);
                }
                // The first keyword found decides the format: "created group", "changed" and
                // "left" only prefix the actor, while "added" and "removed" also append the
                // members, so "added" becomes "Actor added NameA, NameB"; a message with none of
                // these keywords is shown unchanged.
                if (message.contains("created group")) {
                    message = doneByName + " " + message;

                } else if (message.contains("added")) {
                    message = doneByName + " " + message + " " + names;

                } else if (message.contains("changed")) {
                    message = doneByName + " " + message;
                } else if (message.contains("left")) {
                    message = doneByName + " " + message;

                } else if (message.contains("removed")) {
                    message = doneByName + " " + message + " " + names;

                }
                holder.showmsg.setText(message);
                boolean isLeft = false;
                // This runs on the rewritten text, which now includes the actor's name, so "left"
                // anywhere in it matches; when true, only the actor's number is resolved below.
                if (message.contains("left")) {
                    isLeft = true;
                }
                // Runs after setText, so the row first shows the composed text and is then patched
                // as each lookup returns.
                getNameFromNumber(holder.showmsg, message, names, doneByName, isLeft);
                holder.broadcastlayout.setVisibility(View.GONE);
            }
            // A header shows at row 0 and wherever the date string differs from the row above, so
            // dates [A, A, B] give headers at rows 0 and 2; only adjacent rows are compared, so
            // the list must be grouped by date to get one header per day.
            if (position > 0) {
                if ((historyData.get(localPositision).getDate()).equalsIgnoreCase(historyData.get(position - 1).getDate())) {
                    holder.showday.setVisibility(View.GONE);
                } else {
                    holder.showday.setVisibility(View.VISIBLE);
                    holder.showday.setText(DateTimeUtils.getDateTitle(historyData.get(localPositision).getDate()));
                }
            } else {
                holder.showday.setVisibility(View.VISIBLE);
                holder.showday.setText(DateTimeUtils.getDateTitle(historyData.get(localPositision).getDate()));
            }
        } else {
            holder.showmsg.setVisibility(View.GONE);
            holder.broadcastlayout.setVisibility(View.VISIBLE);
            message = historyData.get(localPositision).getMessage();
            // Both the start time and the duration come from the entry's millisecond start and end
            // times.
            holder.tv_start_time.setText(DateTimeUtils.getTimeFromMilli(historyData.get(localPositision).getStartTime()));
            holder.tv_time_difference.setText(DateTimeUtils.timeToHourMinute(historyData.get(localPositision).getStartTime(), historyData.get(localPositision).getEndTime()));
            holder.broadcastlayout.setVisibility(View.VISIBLE);
            holder.showmsg.setText(username + " " + historyData.get(localPositision).getMessage());
            holder.msg.setText(String.valueOf(historyData.get(localPositision).getMessagesCount()));
            // The member count is the number of keys in the entry's members map, independent of
            // the strip filled below.
            holder.user.setText(String.valueOf(historyData.get(localPositision).getMembers().keySet().size()));
            if (position > 0) {
                if ((historyData.get(localPositision).getDate()).equalsIgnoreCase(historyData.get(position - 1).getDate())) {
                    holder.showday.setVisibility(View.GONE);
                } else {
                    holder.showday.setText(DateTimeUtils.getDateTitle(historyData.get(localPositision).getDate()));
                    holder.showday.setVisibility(View.VISIBLE);
                }
            } else {
                holder.showday.setVisibility(View.VISIBLE);
                holder.showday.setText(DateTimeUtils.getDateTitle(historyData.get(localPositision).getDate()));
            }
            // Copying the keys into a new list lets the safety case clear it without altering the
            // entry's members map.
            List<String> numberList = new ArrayList<String>(historyData.get(localPositision).getMembers().keySet());
            // A non-admin in a safety-session view sees only the creator's number in the strip
            // instead of all members.
            if (!isFromAdmin && isFromSafetySesh) {
                numberList.clear();
                numberList.add(createdBy);
            }
            // A new inner adapter is built on each bind; the cast holds because numberList is
            // always an ArrayList here.
            Recycler_History_user_Adapter recyclerHistoryUserAdapter = new Recycler_History_user_Adapter(context, (ArrayList<String>) numberList);
            holder.recycler_history_user.setAdapter(recyclerHistoryUserAdapter);
        }
        // Play controls are hidden and the finish row is aligned to the start outside safety
        // sessions; nothing here shows them again, and since the flag is fixed per adapter, every
        // row gets the same layout.
        if (!isFromSafetySesh) {
            holder.play.setVisibility(View.GONE);
            holder.clickToplay.setVisibility(View.GONE);
            holder.seshFinishRR.setGravity(Gravity.START);
        }
    }

    private void addListeners(final TextView phonenumber, final String message, DatabaseReference groupInfoRef) {
        Log.e("message in lestener 1", message);
        groupInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("Badge", "snapshot: " + snapshot);
                Log.e("message in lestener", message);
                if (message.equals("")) {
                    phonenumber.setText("");
                }
                String get_usernumber = "";
                if (snapshot.child("number").getValue() != null) {
                    get_usernumber = (String) snapshot.child("number").getValue();
                    Log.e("get user number is", get_usernumber);
                }
                if (!TextUtils.isEmpty(get_usernumber) && !get_usernumber.equals("0")) {
                    phonenumber.setText(get_usernumber + " " + message);
                    phonenumber.setVisibility(View.VISIBLE);
                } else {
                    phonenumber.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }


    /**
     * Replaces the list reference and redraws all rows; later deletes remove entries from this new
     * list.
     */
    public void updateList(ArrayList<HistoryData> list) {
        historyData = list;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return historyData.size();
    }

    /**
     * Declared non-static so the constructor can use the adapter's context for the member strip's
     * layout manager.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_start_time;
        public TextView tv_time_difference;
        public TextView user;
        public TextView msg;
        public TextView showday;
        public TextView showmsg;
        public TextView clickToplay;
        public TextView seshfinishedtxt;
        LinearLayout showMsgLayout;
        ImageView play;
        LinearLayout broadcastlayout;
        LinearLayout historyDetailLayout;
        RecyclerView recycler_history_user;
        RelativeLayout seshFinishRR;

        public MyViewHolder(View itemView) {
            super(itemView);

            tv_start_time = (TextView) itemView.findViewById(R.id.history_start_time);
            tv_time_difference = (TextView) itemView.findViewById(R.id.history_end_time);
            user = (TextView) itemView.findViewById(R.id.history_user);
            msg = (TextView) itemView.findViewById(R.id.history_no_of_msg);
            showday = (TextView) itemView.findViewById(R.id.showday);
            seshfinishedtxt = (TextView) itemView.findViewById(R.id.seshfinishedtxt);
            recycler_history_user = (RecyclerView) itemView.findViewById(R.id.recycler_history_users);
            showmsg = (TextView) itemView.findViewById(R.id.showmsg);
            broadcastlayout = (LinearLayout) itemView.findViewById(R.id.broadcastlayout);
            showMsgLayout = (LinearLayout) itemView.findViewById(R.id.ly_showmsg);
            clickToplay = (TextView) itemView.findViewById(R.id.click_to_play);
            play = (ImageView) itemView.findViewById(R.id.play);
            historyDetailLayout = (LinearLayout) itemView.findViewById(R.id.lay_group_detail);
            seshFinishRR = (RelativeLayout) itemView.findViewById(R.id.seshfinish_rr);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recycler_history_user.setLayoutManager(linearLayoutManager);
            recycler_history_user.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        }

    }

    // Replaces each phone number in the message with "number(appname)" as the user records load.
    public void getNameFromNumber(TextView obj, String message, String numbers, String doneBy, boolean isLeft) {
        Log.e(TAG, "getNameFromNumber() called: " + message);
        String[] s = {""};
        int[] finalCount = {0};
        String ms = message;

        String strToReplace;
        // A single-element array lets the anonymous callbacks update the accumulated text; each
        // reply applies its replacement to the text left by earlier replies, in whatever order the
        // replies arrive.
        final String[] newStr = {ms};
        // A fresh token is created per call and stored on the view; callbacks compare it by
        // identity, so a later call on the same view, or the null tag set at bind time, makes them
        // do nothing.
        final Object bindToken = new Object();
        obj.setTag(bindToken);
        if (isLeft) {
            strToReplace = doneBy;
        } else {
            // numbers already holds display names joined by ", ", so adding doneBy gives text such
            // as "NameA, +15550100,+15550101", which the split below turns into three entries.
            strToReplace = numbers + "," + doneBy;
        }

        if (strToReplace != null) {
            Log.e(TAG, "getNameFromNumber (strToReplace != null) ");

            // The pattern absorbs spaces around each comma, so ", " and "," separate entries the
            // same way.
            List<String> numberString = Arrays.asList(strToReplace.split("\\s*,\\s*"));
            for (final String numberToChange : numberString) {
                if (numberToChange.matches(".*\\d+.*")) {
                    Log.e(TAG, "numberToChange:  " + numberToChange);
                }
            }
            for (final String numberToChange : numberString) {
                // Only entries shaped like a phone number are looked up: an optional leading +, an
                // optional bracketed prefix of 1-4 digits, then digits, spaces, dots, slashes or
                // dashes; a resolved name such as "NameA" fails the pattern and is skipped.
                if (numberToChange.matches("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[-\\s\\./0-9]*$")) {
                    String s1 = String.valueOf(numberToChange.charAt(0));
                    String finalNumberToChange = numberToChange;
                    // The pattern guarantees at least one character for charAt(0); the leading +
                    // is dropped for both the lookup path and the text search, so the + already in
                    // the row stays in front of the inserted "number(appname)".
                    if (s1.equals("+")) {
                        finalNumberToChange = numberToChange.replace("+", "");
                    }

                    String finalNumberToChange1 = finalNumberToChange;
                    // One single-value read is made per number; replies can arrive in any order
                    // and after the row has been rebound.
                    FirebaseListeners.getRawUserPath(finalNumberToChange).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (obj.getTag() != bindToken) {
                                return;
                            }
                            finalCount[0]++;
                            Log.e(TAG, "getNameFromNumber dataSnapshot: " + dataSnapshot);
                            // A missing user, or a record without a number, leaves the text
                            // unchanged; only the log records it.
                            if (dataSnapshot.getValue() != null) {
                                String appaname = dataSnapshot.child("appname").getValue(String.class);
                                String number = dataSnapshot.child("number").getValue(String.class);

                                if (number != null) {
                                    s[0] = "+" + number;
                                    String replaceWith = number + "(" + appaname + ")";
                                    // String.replace substitutes every occurrence. One number that
                                    // is a substring of another can corrupt the longer one. A
                                    // holder rebound before the callback fires is left untouched.
                                    newStr[0] = newStr[0].replace(finalNumberToChange1, replaceWith);
                                    Log.e(TAG, "getNameFromNumber dataSnapshotfinalCount >= onDataChange[0]: " + newStr[0]);
                                    // The row is set to the cumulative text on every reply, so
                                    // once all replies are in, each resolved number has been
                                    // replaced.
                                    obj.setText(newStr[0]);

                                    Log.e(TAG, "getNameFromNumber dataSnapshot: " + dataSnapshot.getValue());

                                } else {
                                    Log.e(TAG, "getNameFromNumber null dataSnapshot: ");

                                }

                            } else {
                                Log.e(TAG, "getNameFromNumber null user: ");
                            }

                        }


                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "databaseError: " + databaseError);


                        }
                    });

                }
            }
        } else {
            Log.e(TAG, "getNameFromNumber null strToreplace: ");
        }
    }

}
