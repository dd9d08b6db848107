/*
 * Turns any Throwable into a readable message for display. getMessageFromThrowable first unwraps
 * reflection and Spring transport wrappers. It then picks a prefix or replacement text by
 * exception type and appends the direct cause's text once. JAXB linked exceptions are folded in by
 * the same method, recursively. Checks against Spring and SOAP fault classes go through
 * isInstance, which matches class names up the superclass chain, so those types need no import.
 */
package com.renriza.ws.core.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;

import org.xml.sax.SAXParseException;

public class ExceptionUtil {

	/**
	 * Shared prefix used by the RuntimeException branch below.
	 */
	private static String RUNTIME_EXCEPTION_MESSAGE = "An internal error has occurred.";

	public static String getMessageFromThrowable(Throwable t) {
		return getMessageFromThrowable(t, false);
	}

	public static String getMessageFromThrowable(Throwable t, boolean isCause) {

		if (t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}

		String message = t.getMessage();

		// A null or empty message falls back to the class's toString, e.g. "class
		// java.lang.IllegalStateException".
		if (message == null || "".equals(message)) {
			message = t.getClass().toString();
		} else {
			// Drops everything from the marker onward, so "Unexpected element x. Possible tag
			// names are: a, b" keeps only "Unexpected element x. ".
			if (message.contains("Possible tag names are:")) {
				message = message.substring(0, message.indexOf("Possible tag names are:"));
			}
		}


		// The message was already read from the wrapper, so only the type checks below see the
		// unwrapped cause.
		if (isInstance(t, "org.springframework.ws.client.WebServiceIOException") && t.getCause() != null) {
			t = t.getCause();
		}

		// for web service client and SOAP fault exceptions, keep only the text
		// after the last colon of the message
		if (isInstance(t, "org.springframework.ws.client.WebServiceClientException") || isInstance(t, "com.sun.xml.wss.impl.WssSoapFaultException")) {
			// Example: "Connection failed: timed out" gives "timed out". A colon at index 0, or no
			// colon at all, falls through. This early return also skips the cause appended at the
			// end.
			int i = t.getMessage().lastIndexOf(':');
			if (i > 0 && i < t.getMessage().length()) {
				return t.getMessage().substring(i + 1).trim();
			}
		}

		// Branch order matters: the network, encoding and URL exceptions all extend IOException,
		// and NumberFormatException and the charset exceptions are RuntimeExceptions. Each must
		// therefore be tested before the generic IOException and RuntimeException branches.
		if (t instanceof JAXBException) {
			JAXBException jax = (JAXBException) t;
			// Linked JAXB exceptions are not expanded; any other linked exception is formatted
			// with its own cause and added in parentheses.
			if (jax.getLinkedException() != null && !(jax.getLinkedException() instanceof JAXBException)) {
				message += "\n\n(" + getMessageFromThrowable(jax.getLinkedException()) + ")";
			}
		} else if (t instanceof SAXParseException) {
			SAXParseException s = (SAXParseException) t;
			if (s.getSystemId() != null) {
				message += "\n\nFile: \"" + s.getSystemId() + "\"";
			}
			// The line number is appended even when SAX does not know it, in which case it reports
			// -1.
			message += "  (line " + s.getLineNumber() + ")";
		} else if (t instanceof UnknownHostException) {
			// Built from the raw message rather than the class-name fallback above.
			message = "Unknown host: " + t.getMessage();
		} else if (t instanceof ConnectException) {
			message = "Unable to connect to server.";
		} else if (t instanceof NumberFormatException) {
			message = "Number format error: " + message;
		} else if (t instanceof UnsupportedEncodingException || t instanceof IllegalCharsetNameException
			|| t instanceof UnsupportedCharsetException) {
			message = "Unsupported text encoding: " + message;
		} else if (t instanceof SocketException) {
			message = "Networking error: " + message;
		} else if (t instanceof MalformedURLException
			|| isInstance(t, "org.springframework.ws.client.WebServiceTransportException")) {
			message = "Invalid URL: " + message;
		} else if (t instanceof IOException) {
			message = "IOException: " + message;
		} else if (t instanceof NoSuchMethodException) {
			message = "No such method: " + message;
		} else if (t instanceof ClassNotFoundException) {
			message = "Class not found: " + message;
		} else if (t instanceof UnmarshalException) {
			message = t.getMessage();
			if (message == null && ((UnmarshalException) t).getLinkedException() != null) {
				message = ((UnmarshalException) t).getLinkedException().getMessage();
			}
		} else if (isInstance(t, "org.springframework.ws.soap.client.SoapFaultClientException") && (message.contains("Access Denied"))) {
			message = "Access Denied.  Please ensure the requested project exists and the supplied user has appropriate permissions.";
		} else if (isInstance(t, "org.springframework.ws.soap.SoapMessageCreationException") && (message.contains("Could not create message from InputStream: Invalid"))) {
			message = "Server response indicates that communication was attempted with an invalid Web Service endpoint.  An html/text reponse was returned.";
		} else if (t instanceof RuntimeException) {
			// A null pointer exception gets fixed text instead of its own message or class name.
			if (t instanceof NullPointerException) {
				message = RUNTIME_EXCEPTION_MESSAGE + "\n("
				+ "Null pointer exception.)";
			} else {
				message = RUNTIME_EXCEPTION_MESSAGE + "\n("
				+ t.getClass().getName() + ": " + message + ")";
			}
		}

		// append the direct cause's message if it differs from this exception's message
		if (!isCause && t.getCause() != null) {
			// Passing isCause as true stops further recursion, so only one level of cause is
			// added. The comparison uses this exception's raw message, not the formatted one.
			String causeMessage = getMessageFromThrowable(t.getCause(), true);
			if (causeMessage != null && !causeMessage.equals(t.getMessage())) {
				message += "\n(" + causeMessage + ")";
			}
		}
		return message;
	}

	// checks the class hierarchy of the object by class name
	private static boolean isInstance(Object o, String className) {
		return isSubClass(o.getClass(), className);
	}

	@SuppressWarnings("unchecked")
	private static boolean isSubClass(Class clazz, String className) {
		// Reached after Object, whose superclass is null. Interfaces are never checked, and names
		// must match exactly, e.g. "java.lang.RuntimeException".
		if (clazz == null) {
			return false;
		}

		if (className.equals(clazz.getName())) {
			return true;
		} else {
			return isSubClass(clazz.getSuperclass(), className);
		}
	}
}
