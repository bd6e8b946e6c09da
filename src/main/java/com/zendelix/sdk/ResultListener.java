package com.zendelix.sdk;

/**
 * Receives the result of a request on the main thread; a failed request delivers null.
 */
public interface ResultListener<T> {
    void onResult(T result);
}
