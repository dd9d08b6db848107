/*
 * Checks the authentication paths. A token issued through a password works on its own, a wrong
 * password is denied, and a client built without a provider falls back to the core's configured
 * default.
 */
package com.renriza.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renriza.ws.client.AuthenticationTokenClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.util.PasswordAuthenticationProvider;
import com.renriza.ws.core.util.TokenAuthenticationProvider;

import org.junit.Test;

public class CredentialsTest extends StandInTestBase {

	@Test
	public void passwordThenTokenAuthenticate() throws Exception {
		// The one-argument form issues a token of type WSClient, which the client authenticated by
		// that token then lists.
		String token = new AuthenticationTokenClient(core, admin(), null).getAuthenticationToken("WSClient");
		AuthenticationTokenClient byToken = new AuthenticationTokenClient(core, new TokenAuthenticationProvider(token), null);
		assertEquals("WSClient", byToken.getAuthenticationTokens().get(0).getTokenType());
	}

	@Test
	public void wrongPasswordIsDenied() {
		try {
			new AuthenticationTokenClient(core, new PasswordAuthenticationProvider("admin", "wrong"), null).getAuthenticationTokens();
			fail();
		} catch (FortifyWebServiceException e) {
			// Denial arrives as the client exception with a message starting "Access Denied.", and
			// fail's AssertionError is not caught here.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Access Denied."));
		}
	}

	@Test
	public void clientWithoutProviderUsesTheConfiguredDefault() throws Exception {
		// Checks which default the core supplies before showing that a client relying on it is
		// denied.
		assertEquals("", core.getAuthenicationProvider().getUserName());
		try {
			// With a null provider the request is still sent and then denied, rather than failing
			// inside the client.
			new AuthenticationTokenClient(core, null, null).getAuthenticationTokens();
			fail();
		} catch (FortifyWebServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Access Denied."));
		}
	}
}
