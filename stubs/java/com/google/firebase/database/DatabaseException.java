/*
 * Replacement for com.google.firebase.database.DatabaseException of the Firebase Realtime Database
 * (not served for the support library): thrown for a bad path or key, and for a value that cannot
 * be mapped to or from the type asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
