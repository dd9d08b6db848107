/*
 * Supplies token-only credentials: getToken returns the constructor's token, user name and
 * password are always null, and isUsingTokenAuth always returns true.
 */
package com.renriza.ws.core.util;

import com.renriza.ws.core.WSAuthenticationProvider;

public class TokenAuthenticationProvider implements WSAuthenticationProvider {

	private String token;

	public TokenAuthenticationProvider(String token) {
		this.token = token;
	}

	public String getPassword() {
		return null;
	}

	public String getToken() {
		return this.token;
	}

	public String getUserName() {
		return null;
	}

	public boolean isUsingTokenAuth() {
		return true;
	}

}
