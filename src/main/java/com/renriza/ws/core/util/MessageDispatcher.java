/*
 * Request callback that writes the request object into the outgoing message with the template's
 * marshaller.
 */
package com.renriza.ws.core.util;

import java.io.IOException;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.support.MarshallingUtils;

/**
 * Marshals the request into the outgoing message with the template's marshaller.
 */
public class MessageDispatcher implements WebServiceMessageCallback {

	private final Object request;

	private final WebServiceTemplate template;

	public MessageDispatcher(Object request, WebServiceTemplate template) {
		this.request = request;
		this.template = template;
	}

	public void doWithMessage(WebServiceMessage message) throws IOException {
		// Runs while the template prepares the message, and marshalling errors propagate out of
		// doWithMessage.
		MarshallingUtils.marshal(template.getMarshaller(), request, message);
	}
}
