/*
 * Declares an empty class with no fields or methods.
 */
package com.app.sesh.utils;

public class CollectionsUtils {
}
