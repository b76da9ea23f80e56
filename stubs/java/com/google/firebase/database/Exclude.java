/*
 * Replacement for com.google.firebase.database.Exclude of the Firebase Realtime Database (not
 * served for the support library): a getter, setter or public field marked with it is left out when
 * an object is mapped to or from the database.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
