/*
 * Bottom sheet that inflates the sesh_select_botton layout. It then finds its list of all
 * participants, its list of selected participants and its start-sesh button.
 */
package com.app.sesh.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.app.sesh.R;
import com.app.sesh.adapters.ParticipantsAdapter;
import com.app.sesh.adapters.SelectSeshAdaptor;

public class SelectBottomSheet extends BottomSheetDialogFragment {
    private RecyclerView allParticipantRecycle;
    private RecyclerView selectedParticipantRecycle;
    private LinearLayout startSesh;
    private SelectSeshAdaptor selectSeshAdaptor;
    private ParticipantsAdapter participantsAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        View v = inflater.inflate(R.layout.sesh_select_botton, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView returns, so these ids resolve inside the inflated layout.
        allParticipantRecycle = view.findViewById(R.id.all_participants);
        selectedParticipantRecycle = view.findViewById(R.id.selected_participants);
        startSesh = view.findViewById(R.id.start_sesh);
    }
}
