/*
 * Declares one callback that hands a FirebaseGroup to whoever updates the home screen.
 */
package com.app.sesh.callbacks;

import com.app.sesh.utils.FirebaseGroup;

public interface HomeUpdateCallback {

    void updateHomeWhileAppInBackground(FirebaseGroup group);
}
