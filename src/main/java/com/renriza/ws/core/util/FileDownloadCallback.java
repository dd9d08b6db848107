/*
 * Reads a download reply in two steps. The first MIME attachment, if there is one, is copied into
 * the destination file, and then the message body is unmarshalled with the template's
 * unmarshaller. A wrapping JAXBElement is removed, so callers get the status object itself.
 */
package com.renriza.ws.core.util;

import com.renriza.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.bind.JAXBElement;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.mime.Attachment;
import org.springframework.ws.mime.MimeMessage;
import org.springframework.ws.support.MarshallingUtils;

/**
 * Writes the attachment of a download reply to the destination file and returns the reply's
 * status. A reply without an attachment leaves the destination untouched.
 */
public class FileDownloadCallback implements WebServiceMessageExtractor<Object> {

	private final WebServiceTemplate template;

	private final File destination;

	public FileDownloadCallback(WebServiceTemplate template, File destination) {
		this.template = template;
		this.destination = destination;
	}

	public Object extractData(WebServiceMessage message) throws IOException {
		// The cast requires a MIME message; any other message type throws ClassCastException.
		Iterator<Attachment> attachments = ((MimeMessage) message).getAttachments();
		// Only the first attachment is written, and any later ones are ignored.
		if (attachments.hasNext()) {
			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = attachments.next().getInputStream();
				// Opening the output stream creates or truncates the destination, so this happens
				// only when an attachment exists.
				out = new FileOutputStream(destination);
				FileUtil.copy(in, out);
			} finally {
				FileUtil.close(in);
				// Both streams are closed in finally even if the copy throws, and close ignores
				// null when a failure came before out was opened.
				FileUtil.closeAgain(out);
			}
		}
		// The body is read from the same message after the attachment, whether or not a file was
		// written.
		Object status = MarshallingUtils.unmarshal(template.getUnmarshaller(), message);
		return status instanceof JAXBElement ? ((JAXBElement<?>) status).getValue() : status;
	}
}
