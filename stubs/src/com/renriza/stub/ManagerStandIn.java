package com.renriza.stub;

import com.renriza.manager.schema.GenericError;
import com.renriza.manager.schema.ObjectFactory;
import com.renriza.manager.schema.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the manager server, which cannot be had here. It is not the manager: it keeps what
 * it is sent in memory and answers each request from that and from its seed (stubs/seed.xml).
 * It serves the SOAP endpoint at /ssc/fm-ws/services and the file transfer pages under /ssc,
 * on localhost. Start it with -Dstandin.port=PORT (default 8180).
 */
public class ManagerStandIn {

	/** Handles one SOAP request and returns the reply body (a Status or a JAXBElement of one). */
	public interface Handler {
		Object handle(Call call) throws Exception;
	}

	/** Handles one page request and returns a Status, or the bytes of a download. */
	public interface Page {
		Object handle(Map<String, String> params, byte[] file) throws Exception;
	}

	/** One SOAP request: the authenticated user, the request, its attachments and the reply's. */
	public static class Call {
		public String user;
		public Object request;
		public final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
		public byte[] replyAttachment;
	}

	/** Thrown by a handler to answer a non-zero status. */
	public static class Refusal extends RuntimeException {
		final long code;

		public Refusal(long code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private static final String CONTEXT = "/ssc";

	private static final QName TOKEN = new QName("www.renriza.com/schema", "token");

	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public final ObjectFactory factory = new ObjectFactory();

	private final JAXBContext jaxb;

	private final Element seed;

	private final Map<String, Handler> handlers = new HashMap<String, Handler>();

	private final Map<String, Page> pages = new HashMap<String, Page>();

	private final TokenService tokens;

	/** Projects, versions and their uploads, for tests to read what no client reads back. */
	public final ProjectService projects;

	private HttpServer server;

	public ManagerStandIn(File seedFile) throws Exception {
		jaxb = JAXBContext.newInstance("com.renriza.manager.schema");
		seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seedFile).getDocumentElement();
		tokens = new TokenService(this);
		projects = new ProjectService(this);
		new AuditService(this);
		new ReportService(this);
		new AnalysisService(this);
	}

	public static void main(String[] args) throws Exception {
		ManagerStandIn standIn = new ManagerStandIn(new File(System.getProperty("standin.seed", "stubs/seed.xml")));
		int port = standIn.start(Integer.parseInt(System.getProperty("standin.port", "8180")));
		System.out.println("Stand-in manager listening at " + standIn.getUri(port));
		Thread.currentThread().join();
	}

	/**
	 * Starts listening on localhost.
	 * @param port the port, or 0 for a free one
	 * @return the port it listens on
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(CONTEXT + "/", this::serve);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUri(int port) {
		return "http://localhost:" + port + CONTEXT + "/fm-ws/services";
	}

	/** Registers the handler of the request whose root element has this name. */
	public void on(String requestName, Handler handler) {
		handlers.put(requestName, handler);
	}

	/** Registers a page, by its path under the context, such as /upload/resultFileUpload.html. */
	public void page(String path, Page page) {
		pages.put(path, page);
	}

	/** @return the seed's elements with this tag name */
	public List<Element> seed(String tag) {
		List<Element> elements = new ArrayList<Element>();
		NodeList list = seed.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	/** @return a success status whose message is msg */
	public JAXBElement<Status> ok(String msg) {
		Status status = new Status();
		status.setMsg(msg);
		return factory.createStatus(status);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
			if (path.equals("/fm-ws/services")) {
				soap(exchange);
			} else {
				page(exchange, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void soap(HttpExchange exchange) throws Exception {
		MimeHeaders headers = new MimeHeaders();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			for (String value : header.getValue()) {
				headers.addHeader(header.getKey(), value);
			}
		}
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage message = messageFactory.createMessage(headers, exchange.getRequestBody());
		SOAPMessage answer = messageFactory.createMessage();
		Call call = new Call();
		call.user = authenticate(message.getSOAPHeader());
		Element payload = firstElement(message.getSOAPBody());
		Handler handler = payload == null ? null : handlers.get(payload.getLocalName());
		int code = 200;
		if (call.user == null || handler == null) {
			answer.getSOAPBody().addFault(new QName(answer.getSOAPPart().getEnvelope().getNamespaceURI(), "Client"),
				call.user == null ? "Access Denied" : "No such operation " + (payload == null ? null : payload.getLocalName()));
			code = 500;
		} else {
			Object request = jaxb.createUnmarshaller().unmarshal(payload);
			call.request = request instanceof JAXBElement ? ((JAXBElement<?>) request).getValue() : request;
			Iterator<?> parts = message.getAttachments();
			while (parts.hasNext()) {
				AttachmentPart part = (AttachmentPart) parts.next();
				call.attachments.put(part.getContentId(), part.getRawContentBytes());
			}
			Object result;
			try {
				result = handler.handle(call);
			} catch (Refusal refusal) {
				result = error(refusal.code, refusal.getMessage());
			}
			jaxb.createMarshaller().marshal(result, answer.getSOAPBody());
			if (call.replyAttachment != null) {
				AttachmentPart part = answer.createAttachmentPart();
				part.setRawContentBytes(call.replyAttachment, 0, call.replyAttachment.length, "application/octet-stream");
				answer.addAttachmentPart(part);
			}
		}
		answer.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		answer.writeTo(out);
		reply(exchange, code, answer.getMimeHeaders().getHeader("Content-Type")[0], out.toByteArray());
	}

	/**
	 * @return the user of a known account whose UsernameToken password matches, or the user of a
	 * live authentication token sent as the header's token attribute; otherwise null
	 */
	private String authenticate(SOAPHeader header) {
		if (header == null) {
			return null;
		}
		String token = header.getAttributeNS(TOKEN.getNamespaceURI(), TOKEN.getLocalPart());
		if (token != null && !token.isEmpty()) {
			return tokens.userOf(token);
		}
		NodeList users = header.getElementsByTagNameNS(WSSE, "Username");
		NodeList passwords = header.getElementsByTagNameNS(WSSE, "Password");
		if (users.getLength() == 0 || passwords.getLength() == 0) {
			return null;
		}
		String user = users.item(0).getTextContent();
		for (Element account : seed("account")) {
			if (account.getAttribute("user").equals(user)
				&& account.getAttribute("password").equals(passwords.item(0).getTextContent())) {
				return user;
			}
		}
		return null;
	}

	private void page(HttpExchange exchange, String path) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Page page = pages.get(path);
		Object result;
		if (page == null) {
			reply(exchange, 404, "text/plain", ("No page " + path).getBytes(StandardCharsets.UTF_8));
			return;
		} else if (!tokens.useSingleUse(params.get("mat"), path.startsWith("/upload/"))) {
			result = error(-1, "Access Denied: invalid transfer token");
		} else {
			try {
				result = page.handle(params, fileOf(exchange));
			} catch (Refusal refusal) {
				result = error(refusal.code, refusal.getMessage());
			}
		}
		if (result instanceof byte[]) {
			reply(exchange, 200, "application/octet-stream", (byte[]) result);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			jaxb.createMarshaller().marshal(result, out);
			reply(exchange, 200, "text/xml", out.toByteArray());
		}
	}

	/** @return the bytes of the multipart form's file, or null for a request without one */
	private static byte[] fileOf(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type == null || !type.contains("boundary=")) {
			return null;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static GenericError error(long code, String msg) {
		GenericError error = new GenericError();
		error.setCode(code);
		error.setMsg(msg);
		return error;
	}

	private static Element firstElement(SOAPBody body) {
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
