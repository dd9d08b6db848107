package com.renriza.stub;

import com.renriza.manager.schema.AuthenticationToken;
import com.renriza.manager.schema.AuthenticationTokenListResponse;
import com.renriza.manager.schema.GetAuthenticationTokenRequest;
import com.renriza.manager.schema.GetAuthenticationTokenResponse;
import com.renriza.manager.schema.GetSingleUseFPRDownloadTokenRequest;
import com.renriza.manager.schema.GetSingleUseFPRUploadTokenRequest;
import com.renriza.manager.schema.InvalidateTokenRequest;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

/**
 * Part of the stand-in manager (stubs/): issues, lists and invalidates tokens. Authentication
 * tokens sign SOAP requests; single-use upload and download tokens open one transfer page.
 */
public class TokenService {

	static final String UPLOAD = "SingleUseFPRUpload";

	static final String DOWNLOAD = "SingleUseFPRDownload";

	private final Map<String, AuthenticationToken> tokens = new LinkedHashMap<String, AuthenticationToken>();

	private long nextId = 1;

	TokenService(ManagerStandIn standIn) {
		standIn.on("GetAuthenticationTokenRequest", call -> {
			GetAuthenticationTokenRequest request = (GetAuthenticationTokenRequest) call.request;
			return issue(call.user, request.getTokenType(), request.getDaysToLive());
		});
		standIn.on("GetSingleUseFPRUploadTokenRequest", call ->
			issue(call.user, UPLOAD, ((GetSingleUseFPRUploadTokenRequest) call.request).getDaysToLive()));
		standIn.on("GetSingleUseFPRDownloadTokenRequest", call ->
			issue(call.user, DOWNLOAD, ((GetSingleUseFPRDownloadTokenRequest) call.request).getDaysToLive()));
		standIn.on("AuthenticationTokenListRequest", call -> {
			AuthenticationTokenListResponse response = new AuthenticationTokenListResponse();
			for (AuthenticationToken token : tokens.values()) {
				if (token.getUsername().equals(call.user)) {
					response.getAuthenticationToken().add(token);
				}
			}
			return response;
		});
		standIn.on("InvalidateTokenRequest", call -> {
			InvalidateTokenRequest request = (InvalidateTokenRequest) call.request;
			int count = 0;
			for (Iterator<Map.Entry<String, AuthenticationToken>> it = tokens.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, AuthenticationToken> entry = it.next();
				if (entry.getKey().equals(request.getTokenToInvalidate())
					|| entry.getValue().getUsername().equals(request.getUsernameToInvalidate())
					|| Long.valueOf(entry.getValue().getId()).equals(request.getIdToInvalidate())
					|| Boolean.TRUE.equals(request.isInvalidateAll())) {
					it.remove();
					count++;
				}
			}
			return standIn.ok(count + " token(s) invalidated");
		});
	}

	private GetAuthenticationTokenResponse issue(String user, String type, BigInteger daysToLive) throws Exception {
		AuthenticationToken token = new AuthenticationToken();
		token.setId(nextId++);
		token.setUsername(user);
		token.setTokenType(type);
		GregorianCalendar expiry = new GregorianCalendar();
		expiry.add(GregorianCalendar.DATE, daysToLive == null ? 1 : daysToLive.intValue());
		token.setExpiry(DatatypeFactory.newInstance().newXMLGregorianCalendar(expiry));
		String value = UUID.randomUUID().toString();
		tokens.put(value, token);
		GetAuthenticationTokenResponse response = new GetAuthenticationTokenResponse();
		response.setToken(value);
		return response;
	}

	private AuthenticationToken live(String value) {
		AuthenticationToken token = value == null ? null : tokens.get(value);
		if (token != null && token.getExpiry().toGregorianCalendar().getTimeInMillis() <= System.currentTimeMillis()) {
			tokens.remove(value);
			return null;
		}
		return token;
	}

	/** @return the user of a live authentication token, or null */
	String userOf(String value) {
		AuthenticationToken token = live(value);
		return token == null || UPLOAD.equals(token.getTokenType()) || DOWNLOAD.equals(token.getTokenType())
			? null : token.getUsername();
	}

	/** Uses up a live single-use token of the given kind. @return whether there was one */
	boolean useSingleUse(String value, boolean upload) {
		AuthenticationToken token = live(value);
		if (token == null || !token.getTokenType().equals(upload ? UPLOAD : DOWNLOAD)) {
			return false;
		}
		tokens.remove(value);
		return true;
	}
}
