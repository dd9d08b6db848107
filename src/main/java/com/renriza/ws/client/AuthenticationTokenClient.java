package com.renriza.ws.client;

import com.renriza.manager.schema.AuthenticationToken;
import com.renriza.manager.schema.AuthenticationTokenListResponse;
import com.renriza.manager.schema.GetAuthenticationTokenRequest;
import com.renriza.manager.schema.GetAuthenticationTokenResponse;
import com.renriza.manager.schema.GetSingleUseFPRDownloadTokenRequest;
import com.renriza.manager.schema.GetSingleUseFPRUploadTokenRequest;
import com.renriza.manager.schema.InvalidateTokenRequest;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Authentication Client
 * 
 */
public class AuthenticationTokenClient extends AbstractWSClient {

	/**
	 * Constructor for the <code>AuthenticationTokenClient</code>.
	 * 
	 * @param templateProvider
	 *            A provider that provides an instance of a WebServiceTemplate
	 * @param auth
	 *            optional authentication provider; defaults to the one of the template provider
	 * @param uri
	 *            optional URL of the Fortify Manager Web Service
	 */
	public AuthenticationTokenClient(WSTemplateProvider templateProvider,
			WSAuthenticationProvider auth, String uri) {
		super(templateProvider, auth, uri);
	}

	/**
	 * Gets an authentication token.
	 * 
	 * @param tokenType the type of the token
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getAuthenticationToken(String tokenType)
			throws FortifyWebServiceException {
		return getAuthenticationToken(tokenType, null);
	}

	/**
	 * Gets an authentication token with a specific number of days to live.
	 * 
	 * @param tokenType the type of the token
	 * @param daysToLive optional number of days the token stays valid
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getAuthenticationToken(String tokenType, Integer daysToLive)
			throws FortifyWebServiceException {
		// tokenType is sent as given. A null daysToLive leaves the field unset.
		GetAuthenticationTokenRequest req = getFactory()
			.createGetAuthenticationTokenRequest();
		req.setTokenType(tokenType);
		if (daysToLive != null) {
			// The Integer is carried over through its decimal string, e.g. 30 becomes BigInteger
			// 30. Negative and zero values are passed through unchecked.
			req.setDaysToLive(new BigInteger(daysToLive.toString()));
		}
		GetAuthenticationTokenResponse response = (GetAuthenticationTokenResponse) sendRequest(req);
		return response.getToken();
	}

	/**
	 * Gets an authentication token for uploading one FPR.
	 * 
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getSingleUseFPRUploadToken() throws FortifyWebServiceException {
		return getSingleUseFPRUploadToken(null);
	}

	/**
	 * Gets an authentication token for uploading one FPR with a
	 * specific number of days to live.
	 * 
	 * @param daysToLive optional number of days the token stays valid
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getSingleUseFPRUploadToken(Integer daysToLive)
			throws FortifyWebServiceException {
		GetSingleUseFPRUploadTokenRequest req = getFactory()
			.createGetSingleUseFPRUploadTokenRequest();
		if (daysToLive != null) {
			req.setDaysToLive(new BigInteger(daysToLive.toString()));
		}
		// Single-use upload and download token requests both reply with
		// GetAuthenticationTokenResponse.
		GetAuthenticationTokenResponse response = (GetAuthenticationTokenResponse) sendRequest(req);
		return response.getToken();
	}

	/**
	 * Gets an authentication token for downloading one FPR.
	 * 
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getSingleUseFPRDownloadToken() throws FortifyWebServiceException {
		return getSingleUseFPRDownloadToken(null);
	}

	/**
	 * Gets an authentication token for downloading one FPR with a
	 * specific number of days to live.
	 * 
	 * @param daysToLive optional number of days the token stays valid
	 * @return the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String getSingleUseFPRDownloadToken(Integer daysToLive)
			throws FortifyWebServiceException {
		GetSingleUseFPRDownloadTokenRequest req = getFactory()
			.createGetSingleUseFPRDownloadTokenRequest();
		if (daysToLive != null) {
			req.setDaysToLive(new BigInteger(daysToLive.toString()));
		}
		// Same response type and daysToLive handling as the upload token above.
		GetAuthenticationTokenResponse response = (GetAuthenticationTokenResponse) sendRequest(req);
		return response.getToken();
	}

	/**
	 * Invalidate the passed token.
	 * 
	 * @param token the token to invalidate
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void invalidateToken(String token) throws FortifyWebServiceException {
		InvalidateTokenRequest req = getFactory().createInvalidateTokenRequest();
		// Each invalidate method sets exactly one selector on its request: token, username,
		// database id or invalidate-all.
		req.setTokenToInvalidate(token);
		sendRequest(req);
	}

	/**
	 * Invalidate all tokens for a user.
	 * 
	 * @param username the user whose tokens are invalidated
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void invalidateTokenByUser(String username)
			throws FortifyWebServiceException {
		InvalidateTokenRequest req = getFactory().createInvalidateTokenRequest();
		req.setUsernameToInvalidate(username);
		sendRequest(req);
	}

	/**
	 * Invalidate a token by database ID.
	 * 
	 * @param id the database ID of the token
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void invalidateTokenById(Long id) throws FortifyWebServiceException {
		InvalidateTokenRequest req = getFactory().createInvalidateTokenRequest();
		req.setIdToInvalidate(id);
		sendRequest(req);
	}

	/**
	 * Invalidate all tokens.
	 * 
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void invalidateAllTokens() throws FortifyWebServiceException {
		InvalidateTokenRequest req = getFactory().createInvalidateTokenRequest();
		// This invalidates every token, not just the caller's.
		req.setInvalidateAll(true);
		sendRequest(req);
	}
	
	/**
	 * Get a list of authentication tokens.
	 * 
	 * @return List of AuthenticationToken objects
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
    public List<AuthenticationToken> getAuthenticationTokens()
		throws FortifyWebServiceException {
		
		// The list request is a JAXBElement wrapping a null value; it carries no fields.
		JAXBElement<Object> request = getFactory().createAuthenticationTokenListRequest(null);
		AuthenticationTokenListResponse response = (AuthenticationTokenListResponse) sendRequest(request);		
		// The tokens are copied into a new list, so the caller can change it without touching the
		// response object.
		return new ArrayList<AuthenticationToken>(response.getAuthenticationToken());			
	}
}
