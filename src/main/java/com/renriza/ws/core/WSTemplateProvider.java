/*
 * Gives each client the Spring WebServiceTemplate to send with, the fallback credentials and the
 * service address.
 */
package com.renriza.ws.core;

import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * Hands the clients the web service template, the default credentials and the manager's URI.
 */
public interface WSTemplateProvider {

	WebServiceTemplate getTemplate();

	WSAuthenticationProvider getAuthenicationProvider();

	String getUri();
}
