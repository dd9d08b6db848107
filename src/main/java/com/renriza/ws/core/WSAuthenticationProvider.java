/*
 * Supplies either a user name and password or a token, and isUsingTokenAuth tells which of the two
 * applies.
 */
package com.renriza.ws.core;

/**
 * The credentials a client signs its requests with: a user name and password, or a token.
 */
public interface WSAuthenticationProvider {

	String getUserName();

	String getPassword();

	boolean isUsingTokenAuth();

	String getToken();
}
