/*
 * Checked exception whose message is taken from a status message, with an optional cause.
 */
package com.renriza.ws.client;

import com.renriza.manager.schema.Status;

/**
 * Thrown by the clients when the manager answers a non-zero status, or when a request fails on
 * the client side. The message is the status message.
 */
public class FortifyWebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public FortifyWebServiceException(Status status) {
		// status must not be null, because its message is read while the exception is being built.
		super(status.getMsg());
	}

	public FortifyWebServiceException(Status status, Throwable cause) {
		super(status.getMsg(), cause);
	}
}
