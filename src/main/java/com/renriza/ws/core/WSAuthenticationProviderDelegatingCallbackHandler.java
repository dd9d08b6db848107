/*
 * Keeps the authentication provider passed at construction, for use as a validation callback
 * handler; the security interceptor creates one with itself as the provider.
 */
package com.renriza.ws.core;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WSAuthenticationProviderDelegatingCallbackHandler implements CallbackHandler {

	private WSAuthenticationProvider wsAuthProvider;
	
	public WSAuthenticationProviderDelegatingCallbackHandler(WSAuthenticationProvider authProvider) {
		this.wsAuthProvider = authProvider;
	}
	
	
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		
		for (Callback callback : callbacks)
		{
		}
	}
}
