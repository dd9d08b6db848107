/*
 * Checks how failures become client exceptions: a refused connection, the messages built from
 * common throwables, and the static helpers on the client base for calendars, attachments and the
 * success status.
 */
package com.renriza.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.renriza.ws.client.AbstractWSClient;
import com.renriza.ws.client.CloudCtrlClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.util.ExceptionUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;

public class ErrorsTest extends StandInTestBase {

	@Test
	public void refusedConnectionIsReported() throws Exception {
		int port;
		// Port 0 asks the OS for a free port, and closing the socket at once leaves nothing
		// listening there, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			// The explicit URI replaces the core's address for this client only.
			new CloudCtrlClient(core, admin(), "http://localhost:" + port + "/ssc/fm-ws/services").getCloudCtrlUrl();
			fail();
		} catch (FortifyWebServiceException e) {
			assertEquals("Unable to connect to server.", e.getMessage());
		}
	}

	@Test
	public void messagesNameTheFailure() {
		// UnknownHostException is reported with its message, while NullPointerException gets a
		// fixed text inside the generic internal-error message.
		assertEquals("Unknown host: nowhere", ExceptionUtil.getMessageFromThrowable(new UnknownHostException("nowhere")));
		assertEquals("An internal error has occurred.\n(Null pointer exception.)",
			ExceptionUtil.getMessageFromThrowable(new NullPointerException()));
		IllegalStateException cause = new IllegalStateException("x");
		FortifyWebServiceException e = AbstractWSClient.transformException(cause);
		assertSame(cause, e.getCause());
		// Other throwables get the generic message wrapped around their toString, and the original
		// is kept as the cause.
		assertEquals("An internal error has occurred.\n(java.lang.IllegalStateException: x)", e.getMessage());
	}

	@Test
	public void staticHelpers() throws Exception {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+02:00"));
		// set keeps the milliseconds from the current time, which is why only the first 19
		// characters are compared below.
		cal.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		XMLGregorianCalendar xml = AbstractWSClient.getCalendar(cal);
		assertEquals("2026-03-04T05:06:07", xml.toXMLFormat().substring(0, 19));
		// The zone offset is kept in minutes, so GMT+02:00 gives 120.
		assertEquals(120, xml.getTimezone());
		// The data handler takes its name from the file's name.
		assertEquals("x.fpr", AbstractWSClient.getDataHandler(new File("x.fpr")).getName());
		assertEquals(0, AbstractWSClient.getGenericSuccessStatus().getCode());
	}
}
