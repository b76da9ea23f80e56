/*
 * Extends ArrayList so several elements can be added in one call, and renders the contents as a
 * comma-joined string of each element's toString.
 */
package com.app.sesh.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class StringifyArrayList<T> extends ArrayList<T> {

    public StringifyArrayList(){

    }

    public StringifyArrayList(Collection<? extends T> collection){
        super(collection);
    }

    public void add(T... elements){
        addAll(Arrays.asList(elements));
    }

    public String getItemsAsString(){
        return TextUtils.join(",",this);
    }

    @Nullable
    public String getItemsAsStringOrNull(){
        String result = size() > 0 ? getItemsAsString() : "";

        // Returns null for an empty list, or when the joined text is only whitespace; a lone " "
        // element trims to empty.
        return result.trim().length() == 0 ? null : result;
    }
}
