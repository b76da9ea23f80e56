/*
 * Replacement for com.google.firebase.storage.FirebaseStorage (not served for the support
 * library): a store of files kept under the app's files folder, one file per reference path.
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the store. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
