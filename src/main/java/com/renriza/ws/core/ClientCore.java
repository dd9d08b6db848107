package com.renriza.ws.core;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * The core class for a Fortify Web Service API client.
 */
public abstract class ClientCore implements WSTemplateProvider {

    /**
     * The Spring application context
     */
	private ApplicationContext appContext;

    /**
     * The Spring configured Web Service Template
     */
	private WebServiceTemplate template = null;

    /**
     * The authentication provider to use with the client
     */
    private WSAuthenticationProvider auth;

    /**
     * Constructs the Client Core. The Spring configuration is loaded with this
     * class's ClassLoader set as the current Thread's context ClassLoader; the
     * previous context ClassLoader is reinstated when the construction is
     * complete or if an exception arises.
     */
    public ClientCore() {

    	// If the config resource cannot be enumerated through this class's loader, construction
    	// fails with a RuntimeException.
    	String wsConfigFile = "ws-client-config.xml";
    	try {
    		Enumeration<URL> resources = this.getClass().getClassLoader().getResources(
                    wsConfigFile);

    		while(resources.hasMoreElements())
    		{
    			URL url = resources.nextElement();
    			if (url.toString().endsWith(wsConfigFile))
    				break;
    		}
    	}
    	catch(IOException e)
    	{
    		throw new RuntimeException("Fatal Error intializing WS Client - " +
                    "Failed to load Spring Configuration File", e);
    	}

        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The context loader is switched to this class's loader, so Spring resolves
            // ws-client-config.xml and the bean classes from the same loader that loaded the
            // client.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            appContext = new ClassPathXmlApplicationContext("ws-client-config.xml");
        }
        catch (Exception e){
            // If loading fails with this class's loader, a second attempt uses the caller's
            // original context loader. A failure there propagates to the caller.
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
            appContext = new ClassPathXmlApplicationContext("ws-client-config.xml");
        }
        finally {
            // The caller's context loader is restored whichever attempt ran and whether or not it
            // succeeded.
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    /**
     * Gets the URI of the server to connect to
     * @return the URI as a String
     */
    public abstract String getUri();

    /* (non-Javadoc)
     * @see com.renriza.ws.core.WSTemplateProvider#getTemplate()
     */
    public WebServiceTemplate getTemplate() {
    	// Fetched from the Spring context on first use and cached after that. Calls are not
    	// synchronized.
    	if (this.template == null)
    	{
    		this.template = (WebServiceTemplate) appContext.getBean("webServiceTemplate");
    	}
    	return this.template;
    }
    
    public WSAuthenticationProvider getAuthenicationProvider() {
    	// The same lazy lookup as the template, using the "authProvider" bean.
    	if (this.auth == null)
    	{
    		this.auth = (WSAuthenticationProvider) appContext.getBean("authProvider");
    	}
    	return this.auth;
    }
}
