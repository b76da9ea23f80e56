/*
 * Replacement for com.google.firebase.database.DatabaseError of the Firebase Realtime Database
 * (not served for the support library). The in-memory database never refuses a read or a write, so
 * nothing makes one: it exists for the onCancelled and onComplete signatures.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
