/*
 * Sends a file to, or fetches a file from, a web service by HTTP POST with Apache Commons
 * HttpClient, and reads the server's reply as a Status. The constructor splits the target URL into
 * a scheme-host-port base, used for the connection, and a context path, used in the request path.
 * Both upload and download first get a single-use token through AuthenticationTokenClient and
 * store it with the client version in the shared parameters map. They then build the request path
 * with getParameterizedMethod and connect through createHostConfiguration. Parameters added with
 * addParameter persist across calls on the same instance.
 */
package com.renriza.ws.core.util;

import com.renriza.manager.schema.Status;
import com.renriza.system.Version;
import com.renriza.util.FileUtil;
import com.renriza.ws.client.AbstractWSClient;
import com.renriza.ws.client.AuthenticationTokenClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransferUtil {

	private static final String CLIENT_VERSION_ATTR_NAME = "clientVersion";
	private final URL url;
	private final File payload;
	private final String method;
	private final WSTemplateProvider templateProvider;
	private final WSAuthenticationProvider auth;

	private static Log log = LogFactory.getLog(FileTransferUtil.class);

	/**
	 * Path prefix before the "fm-ws" segment; it stays empty when the path has no such segment or
	 * the segment directly follows the first slash.
	 */
	private String context = "";
	/**
	 * Holds only scheme, host and port; the host configuration is built from it, while the path
	 * travels in the request line.
	 */
	private URL strippedURL;
	private Map<String, String> parameters;
	private static final int CONNECT_TIMEOUT = 60000;
	/**
	 * 60000 * 30 ms is 1,800,000 ms, a 30-minute read timeout, against a one-minute connect
	 * timeout.
	 */
	private static final int SOCKET_TIMEOUT = 60000 * 30;
	private static final int HTTPS_PORT = 443;
	private static final int HTTP_PORT = 80;

	public FileTransferUtil(WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri, File payload, String method) throws MalformedURLException
	{
		this.templateProvider = templateProvider;
		this.auth = auth;

		// A null uri falls back to the template provider's URI; either must parse as a URL, or the
		// constructor throws MalformedURLException.
		if (uri != null) {
			this.url = new URL(uri);
		} else {
			this.url = new URL(templateProvider.getUri());
		}

		// Also sets context as a side effect, which getParameterizedMethod relies on.
		this.strippedURL = getStrippedURL(this.url);

		this.payload = payload;
		this.method = method;

		this.parameters = new HashMap<String, String>();

	}

	public Status upload() throws FortifyWebServiceException, IOException {

		final AuthenticationTokenClient atc = new AuthenticationTokenClient(templateProvider, auth, url.toExternalForm());

		// Both keys are put again on every call, so a repeated upload replaces the earlier token
		// and version.
		parameters.put("mat", atc.getSingleUseFPRUploadToken());
		parameters.put(CLIENT_VERSION_ATTR_NAME, Version.getVersion(Version.Product.SERVER));

		PostMethod post = null;
		Status status;
		try {
			HttpClient client = new HttpClient();
			HostConfiguration hostConfiguration = createHostConfiguration(client, strippedURL, null, null, null);
			post = new PostMethod(getParameterizedMethod());
			// The file travels as a single multipart part named "file".
			Part[] parts = { new FilePart("file", payload) };
			post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
			// The HTTP status code is only logged; the body is unmarshalled as a Status whatever
			// the code.
			int response = client.executeMethod(hostConfiguration, post);

			log.info("Executed method: " + method + " Response: " + response);

			StreamSource streamSource = null;
			try {
				streamSource = new StreamSource(post.getResponseBodyAsStream());
				status = (Status) templateProvider.getTemplate().getUnmarshaller().unmarshal(streamSource);
			} finally {
				FileUtil.close(post.getResponseBodyAsStream());
			}
		} finally {
			// Returns the connection to the client's manager even when execution or unmarshalling
			// throws.
			if (post != null) {
				post.releaseConnection();
			}
		}
		return status;
	}

	public Status download() throws FortifyWebServiceException, IOException {
		final AuthenticationTokenClient atc = new AuthenticationTokenClient(templateProvider, auth, url.toExternalForm());

		parameters.put("mat", atc.getSingleUseFPRDownloadToken());
		parameters.put(CLIENT_VERSION_ATTR_NAME, Version.getVersion(Version.Product.SERVER));

		InputStream asStream = null;
		FileOutputStream fos = null;
		PostMethod post = null;
		try {
			HttpClient client = new HttpClient();
			HostConfiguration hostConfiguration = createHostConfiguration(client, strippedURL, null, null, null);
			post = new PostMethod(getParameterizedMethod());
			int response = client.executeMethod(hostConfiguration, post);

			log.info("Executed method: " + method + " Response: " + response);

			asStream = post.getResponseBodyAsStream();
			// Overwrites the payload file with the whole response body.
			fos = new FileOutputStream(payload);
			FileUtil.copy(asStream, fos);

		} finally {
			// Both streams are closed before the file is reopened for reading below.
			FileUtil.close(asStream);
			FileUtil.closeAgain(fos);
			if (post != null) {
				post.releaseConnection();
			}
		}
		StreamSource streamSource = null;
		// Re-reads the saved file to see whether the server answered with a Status document
		// instead of file content.
		FileInputStream fis = new FileInputStream(payload);
		boolean delete = false;
		try {
			streamSource = new StreamSource(fis);
			Status status = (Status) templateProvider.getTemplate().getUnmarshaller().unmarshal(streamSource);
			// Set only after a successful parse, so a status reply is removed from disk while an
			// unparseable download stays in payload.
			delete = true;
			return status;
		} catch (Exception e) {
			// the payload is not a status document, so the download is treated as successful
			return AbstractWSClient.getGenericSuccessStatus();
		} finally {
			FileUtil.close(fis);
			if (delete) {
				payload.delete();
			}

		}

	}

	private URL getStrippedURL(URL url) throws MalformedURLException
	{
		String path = url.getPath();
		String urlBase = url.toExternalForm();
		int index = urlBase.indexOf(path);
		urlBase = urlBase.substring(0, index);
		int servletindex = path.indexOf("fm-ws");
		// A path of "/fm-ws/x" gives index 1 and leaves context empty.
		if (servletindex > 0 ){
			this.context = path.substring(0, servletindex - 1);
		}
		return new URL(urlBase);
	}

	public static HostConfiguration createHostConfiguration(HttpClient client, URL url,
		Credentials connectionCredentials, Proxy proxy, Credentials proxyCredentials) {

		// Client and URL are required; credentials and proxy may be null.
		if (client == null || url == null) {
			throw new IllegalArgumentException();
		}

		final String host = url.getHost();
		final int port = getPortWithDefault(url);

		HostConfiguration hostConfiguration = new HostConfiguration();
		// Timeouts go on the client's connection manager, so they apply to every request this
		// client makes, not only to this host configuration.
		client.getHttpConnectionManager().getParams().setSoTimeout(
			FileTransferUtil.SOCKET_TIMEOUT);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
			FileTransferUtil.CONNECT_TIMEOUT);

		FileTransferUtil.setUpProxy(client, hostConfiguration, proxy, proxyCredentials);


		if (connectionCredentials != null) {
			// The credentials apply to this host and port in any realm.
			final AuthScope authScope = new AuthScope(host, port, AuthScope.ANY_REALM);
			client.getState().setCredentials(authScope, connectionCredentials);
		}

		if (FileTransferUtil.isHttpsURL(url)) {
			ProtocolSocketFactory socketFactory = new SSLProtocolSocketFactory();

			Protocol protocol = new Protocol("https", socketFactory, port);
			hostConfiguration.setHost(host, port, protocol);
		} else {
			ProtocolSocketFactory socketFactory = new DefaultProtocolSocketFactory();
			Protocol protocol = new Protocol("http", socketFactory, port);
			hostConfiguration.setHost(host, port, protocol);
		}

		if (log.isDebugEnabled()) {
			log.debug("Initializing com with url: " + url.toExternalForm());
			log.debug(hostConfiguration);
		}
		return hostConfiguration;
	}

	public static int getPortWithDefault(URL url) {
		int port = url.getPort();
		// java.net.URL reports -1 when no port is given, so the port is chosen by scheme: 443 or
		// 80.
		if (port == -1) {
			return FileTransferUtil.isHttpsURL(url) ? HTTPS_PORT : HTTP_PORT;
		}
		return port;
	}

	public static void setUpProxy(HttpClient client,
		HostConfiguration hostConfiguration, Proxy proxy, Credentials proxyCredentials) {

		// A null proxy and Proxy.NO_PROXY both mean a direct connection, so any proxy host on the
		// configuration is cleared.
		if ((proxy == null) || Proxy.NO_PROXY.equals(proxy)) {
			hostConfiguration.setProxyHost(null);
		} else {
			// The cast holds because java.net.Proxy accepts only an InetSocketAddress for
			// non-direct types.
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			hostConfiguration.setProxy(address.getHostName(), address.getPort());

			if (proxyCredentials != null) {
				final AuthScope proxyAuthScope = new AuthScope(address.getHostName(), address.getPort(),
					AuthScope.ANY_REALM);

				client.getState().setProxyCredentials(proxyAuthScope, proxyCredentials);
			}
		}
	}

	private static boolean isHttpsURL(URL url) {
		return url.getProtocol().equals("https");
	}

	public String getParameterizedMethod() {
		String paramString = "";
		int i = 0;
		// Keys come in HashMap iteration order, which is unspecified, so parameter order can vary;
		// separators go only between entries.
		for (String key : this.parameters.keySet()) {
			paramString += key + "=" + this.parameters.get(key);
			if (i < this.parameters.keySet().size() - 1) {
				paramString += "&";
			}
			i++;
		}
		// The URL's own query is kept only when at least one parameter was written, e.g.
		// "mat=t&clientVersion=v&q=1"; with no parameters it is dropped.
		if (this.url.getQuery() != null && !this.url.getQuery().equals("") && i > 0) {
			paramString += "&" + this.url.getQuery();
		}
		// Example: context "/ctx" and method "upload" give "/ctx/upload?mat=t&clientVersion=v";
		// with no parameters, no "?" is added.
		if (!paramString.equals("")) {
			paramString = "?" + paramString;
		}

		// insert a slash between the context and the method unless one of them already provides it
		return context + (context.endsWith("/") || method.startsWith("/") ? "" : "/") + method + paramString;
	}

	/**
	 * A later put under the same name replaces the earlier value, and upload and download
	 * overwrite any caller value for their own two keys.
	 */
	public void addParameter(String name, String value) {
		this.parameters.put(name, value);
	}

	/**
	 * Joins ids with commas and no spaces, e.g. ["a","b","c"] gives "a,b,c"; an empty list gives
	 * "".
	 */
	public static String commafy(List<String> ids) {
		String retVal = "";
		int i = 0;
		for (String id : ids) {
			retVal += id;
			if (i < ids.size() - 1) {
				retVal += ",";
			}
			i++;
		}
		return retVal;
	}
}
