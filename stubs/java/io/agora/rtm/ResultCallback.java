/*
 * Replacement for io.agora.rtm.ResultCallback of the Agora RTM SDK 1.x: the result of an
 * asynchronous call, delivered on the RTM delivery thread.
 */
package io.agora.rtm;

/**
 * Receives the result of one call.
 */
public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
