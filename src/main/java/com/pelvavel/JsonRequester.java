package com.pelvavel;

/**
 * Receives the result of an asynchronous {@link JsonRequest}, on the event dispatch thread
 */
public interface JsonRequester<T> {
	void processResult(T result);
}
