package com.branerix.dmp.common.oauth.zerolegged.client.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth 1.0a HMAC-SHA256 signature method: a signature is the Base64 of the HMAC-SHA256 of the
 * signature base string under the key it is built with.
 */
public class HMAC_SHA256SignatureMethod {

	public static final String SIGNATURE_NAME = "HMAC-SHA256";

	private final SecretKeySpec key;

	public HMAC_SHA256SignatureMethod(SecretKeySpec key) {
		this.key = key;
	}

	public String getName() {
		return SIGNATURE_NAME;
	}

	public String sign(String signatureBaseString) {
		try {
			// A new Mac for each call, because a Mac instance holds state and is not meant to be
			// shared between threads.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return Base64.getEncoder().encodeToString(mac.doFinal(signatureBaseString.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException | InvalidKeyException exc) {
			// HmacSHA256 is part of every Java platform, so either cause is unexpected; both
			// become an unchecked exception.
			throw new IllegalStateException(exc.getMessage(), exc);
		}
	}

	/**
	 * @throws RuntimeException if the signature is not the one this key gives the base string
	 */
	public void verify(String signatureBaseString, String signature) {
		byte[] expected = sign(signatureBaseString).getBytes(StandardCharsets.UTF_8);
		// A null signature is compared as empty bytes, so it fails the check instead of throwing.
		byte[] actual = signature == null ? new byte[0] : signature.getBytes(StandardCharsets.UTF_8);
		// MessageDigest.isEqual takes the same time wherever the bytes differ, so the timing does
		// not show how much of the signature matched.
		if (!MessageDigest.isEqual(expected, actual)) {
			throw new RuntimeException("signature mismatch; validation is being failed");
		}
	}
}
