/*
 * Demonstrates the token round trip against the manager. A client built on a password provider
 * asks for a token, and a second client built only on that token lists the caller's tokens. Both
 * clients share one core, whose getUri builds the service address.
 */
package com.renriza.example;

import com.renriza.manager.schema.AuthenticationToken;
import com.renriza.ws.client.AuthenticationTokenClient;
import com.renriza.ws.core.ClientCore;
import com.renriza.ws.core.util.PasswordAuthenticationProvider;
import com.renriza.ws.core.util.TokenAuthenticationProvider;

/**
 * Example caller: signs in with a password, gets a token, and calls again with that token.
 * Run it against the stand-in manager (see the README).
 */
public class Example extends ClientCore {

	public String getUri() {
		// The port comes from the system property standin.port and falls back to 8180 when that
		// property is unset.
		return "http://localhost:" + System.getProperty("standin.port", "8180") + "/ssc/fm-ws/services";
	}

	public static void main(String[] args) throws Exception {
		Example core = new Example();
		AuthenticationTokenClient byPassword = new AuthenticationTokenClient(core,
			new PasswordAuthenticationProvider("admin", "admin"), null);
		// The token comes back as a plain string, and it is the only credential the second client
		// gets.
		String token = byPassword.getAuthenticationToken("WSClient", 7);
		System.out.println("Token: " + token);

		AuthenticationTokenClient byToken = new AuthenticationTokenClient(core, new TokenAuthenticationProvider(token), null);
		// Both clients reuse the same core, and each passes null as its third argument.
		for (AuthenticationToken listed : byToken.getAuthenticationTokens()) {
			System.out.println("Token " + listed.getId() + " of " + listed.getUsername() + ", type "
				+ listed.getTokenType() + ", expires " + listed.getExpiry());
		}
	}
}
