/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.app.sesh.Interface;

public interface JoinListner {
}
