package com.app.sesh.newvideoconf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.sesh.R;

/**
 * Base of the call fragments: inflates the subclass's layout and binds its toolbar (id toolbar).
 */
public abstract class BaseToolbarFragmentNew extends Fragment {
    private static final String TAG = "BaseToolbarFragmentNew";

    /**
     * Set by subclasses from the host activity's support action bar.
     */
    protected ActionBar actionBar;
    protected Toolbar toolbar;
    /**
     * Posts to the main thread, e.g. delayed tile updates.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);
        toolbar = view.findViewById(R.id.toolbar);
        return view;
    }
}
