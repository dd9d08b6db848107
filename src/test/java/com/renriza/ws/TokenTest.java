/*
 * Checks that tokens issued under password login authenticate through TokenAuthenticationProvider
 * until they are invalidated by value, by user, by id or all at once, and that single-use transfer
 * tokens are refused as request credentials. All tests share one server, so token lists also hold
 * tokens from earlier tests.
 */
package com.renriza.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renriza.manager.schema.AuthenticationToken;
import com.renriza.ws.client.AuthenticationTokenClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.util.PasswordAuthenticationProvider;
import com.renriza.ws.core.util.TokenAuthenticationProvider;

import java.util.List;

import org.junit.Test;

public class TokenTest extends StandInTestBase {

	/**
	 * Any authenticated call would do. A refused token must raise an error whose message starts
	 * with "Access Denied."
	 */
	private static void assertDenied(String token) {
		try {
			new AuthenticationTokenClient(core, new TokenAuthenticationProvider(token), null).getAuthenticationTokens();
			fail("token still authenticates");
		} catch (FortifyWebServiceException e) {
			assertTrue(e.getMessage().startsWith("Access Denied."));
		}
	}

	@Test
	public void tokenAuthenticatesUntilInvalidated() throws Exception {
		AuthenticationTokenClient client = new AuthenticationTokenClient(core, admin(), null);
		String token = client.getAuthenticationToken("WSClient", 3);
		List<AuthenticationToken> tokens = new AuthenticationTokenClient(core, new TokenAuthenticationProvider(token), null)
			.getAuthenticationTokens();
		// Relies on the newest token being listed last, after tokens from earlier tests.
		AuthenticationToken listed = tokens.get(tokens.size() - 1);
		assertEquals("admin", listed.getUsername());
		// Whole days left, truncated. A 3-day token has slightly under 259200000 ms left by now,
		// e.g. 259199990 / 86400000 gives 2.
		long days = (listed.getExpiry().toGregorianCalendar().getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
		assertEquals(2, days);
		client.invalidateToken(token);
		assertDenied(token);
	}

	@Test
	public void invalidateByUserIdAndAll() throws Exception {
		AuthenticationTokenClient admin = new AuthenticationTokenClient(core, admin(), null);
		AuthenticationTokenClient jdoe = new AuthenticationTokenClient(core, new PasswordAuthenticationProvider("jdoe", "secret"), null);
		String mine = admin.getAuthenticationToken("WSClient");
		String theirs = jdoe.getAuthenticationToken("WSClient");
		admin.invalidateTokenByUser("jdoe");
		assertDenied(theirs);
		// No assertion: the call throws if invalidating jdoe's tokens had also caught admin's.
		new AuthenticationTokenClient(core, new TokenAuthenticationProvider(mine), null).getAuthenticationTokens();

		List<AuthenticationToken> listed = admin.getAuthenticationTokens();
		// Relies on mine being the last listed, so its id is the one invalidated.
		admin.invalidateTokenById(listed.get(listed.size() - 1).getId());
		assertDenied(mine);

		String another = jdoe.getAuthenticationToken("WSClient");
		admin.invalidateAllTokens();
		assertDenied(another);
	}

	@Test
	public void singleUseTokensDoNotSignRequests() throws Exception {
		AuthenticationTokenClient client = new AuthenticationTokenClient(core, admin(), null);
		String upload = client.getSingleUseFPRUploadToken();
		assertNotEquals(upload, client.getSingleUseFPRDownloadToken(2));
		assertDenied(upload);
	}
}
