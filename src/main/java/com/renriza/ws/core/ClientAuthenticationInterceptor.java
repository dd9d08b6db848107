/*
 * Secures each outgoing SOAP message with WSS4J, taking credentials from a delegate provider, and
 * also acts as a provider itself by forwarding every getter to that delegate.
 * setAuthenticationProvider must be called before any message is secured or any getter is used,
 * because every method dereferences the delegate. Under token auth the username and password are
 * blank and the token goes into the SOAP header as an attribute.
 */
package com.renriza.ws.core;

import javax.xml.namespace.QName;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.security.WsSecurityValidationException;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityInterceptor;

public class ClientAuthenticationInterceptor
    extends Wss4jSecurityInterceptor implements WSAuthenticationProvider {

    private WSAuthenticationProvider authenticationProvider;

    private static final QName token = new QName("www.renriza.com/schema", "token");

	/**
	 * The handler gets this interceptor, so credential lookups during validation also reach the
	 * same delegate.
	 */
	public ClientAuthenticationInterceptor() {
			this.setValidationCallbackHandler(
                    new WSAuthenticationProviderDelegatingCallbackHandler(this));
	}

	@Override
	protected void secureMessage(SoapMessage soapMessage, MessageContext messageContext)
			throws WsSecurityValidationException {

        // The blanks are written back on every call, so credentials set for an earlier message
        // never carry over into a token-auth message.
        String username = "";
        String password = "";

        if (!authenticationProvider.isUsingTokenAuth()){
            username = authenticationProvider.getUserName();
            password = authenticationProvider.getPassword();
        }
        
        this.setSecurementUsername(username);
		this.setSecurementPassword(password);
		// The base call builds the security header from the securement values, so they must be set
		// before it.
		super.secureMessage(soapMessage, messageContext);

        if (authenticationProvider.isUsingTokenAuth()) {
			soapMessage.getSoapHeader().addAttribute(
                    token, authenticationProvider.getToken());
        }
	}

	public void setAuthenticationProvider(WSAuthenticationProvider auth) {
		this.authenticationProvider = auth;
	}

	@Override
	public String getUserName() {
		return authenticationProvider.getUserName();
	}

	@Override
	public String getPassword() {
		return authenticationProvider.getPassword();
	}

	@Override
	public boolean isUsingTokenAuth() {
		return authenticationProvider.isUsingTokenAuth();		
	}

    @Override
    public String getToken() {
		return authenticationProvider.getToken();
	}
}
