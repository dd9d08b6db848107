/*
 * Holds one string as AES-GCM ciphertext under a key and a nonce that are drawn when the bean is
 * built, and decrypts it again on every read. The constructor encrypts once and keeps only the
 * ciphertext. getStoredString builds a fresh cipher from the same key and nonce through cipher().
 * A null value is stored as null and read back as null without touching the cipher.
 */
package com.renriza.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps a string encrypted in memory, under a key made for this bean alone, and decrypts it on
 * each read.
 */
public class EncryptedMemoryBean {

	private static final String CIPHER = "AES/GCM/NoPadding";

	private final SecretKey key;

	/**
	 * Filled with 12 random bytes in the constructor before encryption, then reused for
	 * decryption, which needs the same nonce.
	 */
	private final byte[] iv = new byte[12];

	private final byte[] encrypted;

	public EncryptedMemoryBean(String value) {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = generator.generateKey();
			new SecureRandom().nextBytes(iv);
			// The ciphertext carries the 128-bit GCM tag, so it is 16 bytes longer than the UTF-8
			// input; five ASCII characters give 21 bytes.
			encrypted = value == null ? null : cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the stored string, decrypted, or null if null was stored
	 */
	public String getStoredString() {
		if (encrypted == null) {
			return null;
		}
		try {
			// Decryption checks the tag, and any failure arrives as a GeneralSecurityException
			// that is rethrown unchecked.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		// Encryption and decryption must agree on the tag length, and both go through this method
		// to get it.
		cipher.init(mode, key, new GCMParameterSpec(128, iv));
		return cipher;
	}
}
