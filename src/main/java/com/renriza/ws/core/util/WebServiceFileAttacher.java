/*
 * Request callback that adds each non-null file to the outgoing message as a MIME attachment.
 */
package com.renriza.ws.core.util;

import java.io.File;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.mime.MimeMessage;

/**
 * Attaches the given files, in order and each under its file name, to the outgoing message.
 * Null files are left out.
 */
public class WebServiceFileAttacher implements WebServiceMessageCallback {

	/**
	 * The varargs array is kept as given and read each time doWithMessage runs.
	 */
	private final File[] sources;

	public WebServiceFileAttacher(File... sources) {
		this.sources = sources;
	}

	public void doWithMessage(WebServiceMessage message) {
		for (File source : sources) {
			// Skipping nulls lets callers pass optional files. Only the base name is used, so two
			// files with the same name get the same attachment name.
			if (source != null) {
				((MimeMessage) message).addAttachment(source.getName(), source);
			}
		}
	}
}
