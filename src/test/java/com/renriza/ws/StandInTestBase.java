/*
 * The static standIn, uri and core are built once per test class and read by every test in a
 * subclass, so server state carries over between that class's tests until stopStandIn.
 */
package com.renriza.ws;

import com.renriza.stub.ManagerStandIn;
import com.renriza.ws.core.ClientCore;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.util.PasswordAuthenticationProvider;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts a fresh stand-in manager on a free port for each test class, and a ClientCore for it.
 */
public abstract class StandInTestBase {

	protected static ManagerStandIn standIn;

	protected static String uri;

	protected static ClientCore core;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = new ManagerStandIn(new File("stubs/seed.xml"));
		// Port 0 lets the system pick a free port; start returns the port it bound, which getUri
		// turns into the address.
		uri = standIn.getUri(standIn.start(0));
		core = new ClientCore() {
			public String getUri() {
				return uri;
			}
		};
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	protected static WSAuthenticationProvider admin() {
		return new PasswordAuthenticationProvider("admin", "admin");
	}
}
