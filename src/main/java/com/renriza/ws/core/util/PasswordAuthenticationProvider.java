/*
 * Supplies user-name-and-password credentials. The password is held in an EncryptedMemoryBean from
 * construction and read back through getStoredString, while getToken always returns null and
 * isUsingTokenAuth always returns false.
 */
package com.renriza.ws.core.util;

import com.renriza.crypto.EncryptedMemoryBean;
import com.renriza.ws.core.WSAuthenticationProvider;

public class PasswordAuthenticationProvider implements WSAuthenticationProvider {

	private String userName;

	private EncryptedMemoryBean password;

	public PasswordAuthenticationProvider(String userName, String password) {
		this.userName = userName;
		this.password = new EncryptedMemoryBean(password);
	}

	public String getPassword() {
		return this.password.getStoredString();
	}

	public String getToken() {
		return null;
	}

	public String getUserName() {
		return this.userName;
	}

	public boolean isUsingTokenAuth() {
		return false;
	}

}
