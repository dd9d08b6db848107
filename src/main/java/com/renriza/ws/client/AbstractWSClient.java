package com.renriza.ws.client;

import com.renriza.manager.schema.AddStatus;
import com.renriza.manager.schema.ClientVersionRequest;
import com.renriza.manager.schema.GenericError;
import com.renriza.manager.schema.ObjectFactory;
import com.renriza.manager.schema.ProjectTemplateUploadResponse;
import com.renriza.manager.schema.Status;
import com.renriza.manager.schema.UploadResponse;
import com.renriza.system.Version;
import com.renriza.ws.core.ClientAuthenticationInterceptor;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.core.util.ExceptionUtil;
import com.renriza.ws.core.util.FileDownloadCallback;
import com.renriza.ws.core.util.MessageDispatcher;
import com.renriza.ws.core.util.WebServiceFileAttacher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;

/**
 * Base for the manager web service clients. It holds the template provider, the credentials and
 * the endpoint, and turns transport failures and non-zero status codes into
 * FortifyWebServiceException.
 */
public abstract class AbstractWSClient {

	/** the provider of the web service template used to send messages **/
	private WSTemplateProvider templateProvider;

	/** The factory used in creating requests. */
	private ObjectFactory factory = new ObjectFactory();

	private WSAuthenticationProvider auth;

	private String uri;


	/**
	 * Constructor for the <code>AbstractWSClient</code>.
	 *
	 * @param templateProvider A provider that provides an instance of a WebServiceTemplate
	 * @param auth optional authentication provider; defaults to the one of the template provider
	 * @param uri optional URL of the Fortify Manager Web Service
	 */
	public AbstractWSClient(WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {
		super();
		this.templateProvider = templateProvider;
		// A null auth or uri falls back to the template provider's own, so subclasses may pass
		// null for either. templateProvider is read here only when one of them is null.
		this.auth = auth != null ? auth : templateProvider.getAuthenicationProvider();
		this.uri = uri != null ? uri : templateProvider.getUri();
	}

	/**
	 * Returns a handle to the webservice template, which can be used to communicate with
	 * the webservices.
	 */
	public WebServiceTemplate getTemplate() {
		// The interceptor and default URI changes below are applied to the template object the
		// provider returns, and they are reapplied on every call.
		WebServiceTemplate template = templateProvider.getTemplate();

		// set the authentication owner so that we use the correct creds.
		if (template != null && template.getInterceptors() != null) {
			// The loop walks a copy of the interceptor array. Only ClientAuthenticationInterceptor
			// entries get this client's auth; other interceptors are left as they are.
			ArrayList<ClientInterceptor> oldInterceptors = new ArrayList<ClientInterceptor>(Arrays.asList(template.getInterceptors()));
			for (ClientInterceptor oldInterceptor : oldInterceptors) {
				if (oldInterceptor instanceof ClientAuthenticationInterceptor) {
					ClientAuthenticationInterceptor clientAuthenticationInterceptor = (ClientAuthenticationInterceptor)oldInterceptor;
					clientAuthenticationInterceptor.setAuthenticationProvider(auth);
				}
			}
		}

		// Override the default 'uri' of the template with this client's uri
		template.setDefaultUri(uri);
		return template;
	}

	protected WSAuthenticationProvider getAuth() {
		return auth;
	}

	protected WSTemplateProvider getTemplateProvider() {
		return templateProvider;
	}

	protected String getUri() {
		return uri;
	}


	/** The logging facility. */
	protected final Log log = LogFactory.getLog(this.getClass());

	protected Status sendRequest(Object request) throws FortifyWebServiceException {
		return sendRequest(request, null);
	}

	/**
	 * A non-null clientVersion requires request to be a ClientVersionRequest, or the cast throws.
	 * With null, ClientVersionRequest instances get the SERVER product version and any other
	 * request is sent unchanged.
	 */
	protected Status sendRequest(Object request, String clientVersion)
			throws FortifyWebServiceException {

		if (clientVersion != null) {
			((ClientVersionRequest) request).setClientVersion(clientVersion);
		} else {
			if (request instanceof ClientVersionRequest) {
				((ClientVersionRequest) request).setClientVersion(Version
					.getVersion(Version.Product.SERVER));
			}
		}

		Status status;
		try {
			// The reply may arrive wrapped in a JAXBElement or as the bare object. Both forms are
			// unwrapped to Status, so the response type must extend Status.
			Object element = getTemplate().marshalSendAndReceive(request);
			if (element instanceof JAXBElement) {
				status = (Status) ((JAXBElement<?>) element).getValue();
			} else {
				status = (Status) element;
			}
		} catch (Exception ex) {
			// Any exception from marshalling or transport is logged and rethrown as
			// FortifyWebServiceException with code -1.
			log.error("Exception sending request", ex);
			throw transformException(ex);
		}

		// A null status is returned as null. Any non-zero code throws, carrying the manager's
		// status.
		if (status != null && status.getCode() != 0) {
			throw new FortifyWebServiceException(status);
		}
		return status;
	}

	/**
	 * Sends request with source attached. The reply is expected wrapped in a JAXBElement<Status>,
	 * unlike sendRequest, which also accepts a bare Status.
	 */
	protected Status uploadFile(File source, Object request)
			throws FortifyWebServiceException {
		JAXBElement<Status> element;
		try {
			element = (JAXBElement<Status>) getTemplate().marshalSendAndReceive(
				request, new WebServiceFileAttacher(source));
		} catch (Exception ex) {
			log.error("Exception sending request", ex);
			throw transformException(ex);
		}

		// Same code rule as sendRequest: non-zero throws, and a null element returns null.
		if (element != null && element.getValue().getCode() != 0) {
			throw new FortifyWebServiceException(element.getValue());
		}
		if (element != null) {
			return element.getValue();
		}
		return null;
	}

	/** sends a project template file to the manager
	 * @param source the file
	 * @param request the Fortify Manager request, which contains the details of the upload request
	 * @return the response to the upload request
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	protected ProjectTemplateUploadResponse uploadProjectTemplateFile(File source,
			Object request) throws FortifyWebServiceException {
		// Here the reply is expected as a bare ProjectTemplateUploadResponse, not wrapped in a
		// JAXBElement.
		ProjectTemplateUploadResponse element;
		try {
			element = (ProjectTemplateUploadResponse) getTemplate()
				.marshalSendAndReceive(request, new WebServiceFileAttacher(source));
		} catch (Exception ex) {
			log.error("Exception sending request", ex);
			throw transformException(ex);
		}

		if (element != null && element.getCode() != 0) {
			throw new FortifyWebServiceException(element);
		}
		return element;
	}

	protected Status downloadFile(File destination, Object request)
			throws FortifyWebServiceException {
		// The callback writes the response payload to destination. The status is checked
		// afterwards with the same non-zero rule as sendRequest.
		Status status;
		WebServiceTemplate template = getTemplate();
		try {
			status = (Status) template.sendAndReceive(
				new MessageDispatcher(request, template),
				new FileDownloadCallback(template,destination));
		} catch (Exception ex) {
			log.error("Exception sending request", ex);
			throw transformException(ex);
		}

		if (status != null && status.getCode() != 0) {
			throw new FortifyWebServiceException(status);
		}
		return status;
	}

	/**
	 * Code -1 marks a failure raised on the client side. The original exception is kept as the
	 * cause, and its message becomes the status message.
	 */
	public static FortifyWebServiceException transformException(Exception ex) {
		Status resp = new GenericError();
		resp.setCode(-1l);
		resp.setMsg(ExceptionUtil.getMessageFromThrowable(ex));
		return new FortifyWebServiceException(resp, ex);
	}


	/**
	 * Code 0 is the success code that every check in these clients tests against.
	 */
	public static Status getGenericSuccessStatus() {
		Status status = new Status();
		status.setCode(0);
		return status;
	}

	/**
	 * Translate response from Fortify Manager Web Service request into a proper status for returning to the web service client.
	 * @param resp the response from Fortify Manager Web Service
	 * @return the status to return for a web service request
	 */
	protected Status getStatusFromResponse(Status resp) {
		Status status = new Status();
		status.setMsg(resp.getMsg());

		// Code -10000 from the manager is reported to the caller as 0 (success); every other code
		// passes through unchanged. The message is copied in both cases, and resp must not be
		// null.
		if (resp.getCode() == -10000) {
			status.setCode(0);
		} else {
			status.setCode(resp.getCode());
		}

		return status;
	}

	/**
	 * Translate response from Fortify Manager Web Service request into a proper status for returning to the web service client.
	 * @param resp the response from Fortify Manager Web Service
	 * @return the status to return for a web service request
	 */
	protected AddStatus getAddStatusFromResponse(Status resp) {
		AddStatus status = new AddStatus();

		// entityId is copied only from an UploadResponse that has one. For any other Status type
		// it stays unset.
		if (resp instanceof UploadResponse) {
			if (((UploadResponse) resp).getEntityId() != null) {
				status.setEntityId(((UploadResponse) resp).getEntityId());
			}
		}
		status.setMsg(resp.getMsg());

		// Same code mapping as getStatusFromResponse: -10000 becomes 0.
		if (resp.getCode() == -10000) {
			status.setCode(0);
		} else {
			status.setCode(resp.getCode());
		}

		return status;
	}

	/**
	 * Returns the factory used in creating requests.
	 *
	 * @return The factory used in creating requests.
	 */
	public ObjectFactory getFactory() {
		return factory;
	}


	/** method to convert a calendar instance to an xmlgregoriancalendar instance
	 * @param calendar the java calendar object to convert
	 * @return the xml time based on the java calendar instance
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public static XMLGregorianCalendar getCalendar(Calendar calendar)
			throws FortifyWebServiceException {
		XMLGregorianCalendar xmlCal;
		try {
			// Only year through second are copied, in the source calendar's time zone.
			GregorianCalendar gcal = new GregorianCalendar(
				calendar.getTimeZone());
			gcal.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
			gcal.set(Calendar.MILLISECOND, 0);
			DatatypeFactory dtf = DatatypeFactory.newInstance();
			xmlCal = dtf.newXMLGregorianCalendar(gcal);

		} catch (DatatypeConfigurationException e) {
			Status status = new Status();
			status.setCode(1);
			status.setMsg("error while creating calendar xml object");
			throw new FortifyWebServiceException(status, e);
		}

		return xmlCal;
	}

	/** returns a data handler to be used to transfer data to and from the manager
	 * @param source the source file
	 * @return the data handler object to use
	 * @throws IOException
	 */
	public static DataHandler getDataHandler(File source) throws IOException {
		// The file is only wrapped here; this method does not check that it exists or can be read.
		return new DataHandler(new FileDataSource(source));
	}

}
