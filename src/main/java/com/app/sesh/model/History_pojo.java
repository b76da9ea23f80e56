package com.app.sesh.model;

/**
 * Element type of a history list that is only declared and cleared (SafetySeshGroupDetailFragment);
 * the history entries themselves are HistoryData. It has no fields.
 */
public class History_pojo {
}
