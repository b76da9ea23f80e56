/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.app.sesh.fragment;

public class NewVideoFragment {}
