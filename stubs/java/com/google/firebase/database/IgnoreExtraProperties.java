/*
 * Replacement for com.google.firebase.database.IgnoreExtraProperties of the Firebase Realtime
 * Database (not served for the support library): a class marked with it is read from the database
 * without a warning for keys it has no setter or field for.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
