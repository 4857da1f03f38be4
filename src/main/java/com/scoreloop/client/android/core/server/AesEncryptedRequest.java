/*
 * Sends a request body encrypted with AES in CBC mode with PKCS7 padding under a fixed byte key,
 * and decrypts the server's reply with the same key. The constructor fetches one Cipher and keeps
 * it. sendRequest initializes that Cipher for encryption, hands the ciphertext to the inherited
 * sendBytes, then reinitializes the same Cipher for decryption and decodes the result as UTF-8.
 */
package com.scoreloop.client.android.core.server;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;

final class AesEncryptedRequest extends ServerRequest {

	private final Cipher		cipher;
	private final byte[]		key;

	AesEncryptedRequest(final Context context, final URI uri, final byte[] key) {
		super(context, uri);
		try {
			// Cipher lookup failures are rethrown as unchecked IllegalStateException, so
			// construction fails instead of returning a request with no cipher.
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		catch (final NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		}
		this.key = key;
	}

	@Override
	protected final String contentType() {
		return "x-application/sjson";
	}

	// Encrypts the body, sends it and decrypts the response; the key doubles as IV.
	@Override
	final String sendRequest(HttpPost httpPost, String message) throws IOException, ClientProtocolException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        byte[] encrypted;
        try
        {
            // init is called before each direction because one Cipher instance serves both
            // encryption and decryption.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(key));
            encrypted = cipher.doFinal(message.getBytes("UTF8"));
        }
        catch(GeneralSecurityException e) { throw new IllegalStateException(e); }
        byte[] response = super.sendBytes(httpPost, encrypted);
        try
        {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(key));
            return new String(cipher.doFinal(response), "UTF8");
        }
        catch(GeneralSecurityException e) { throw new IllegalStateException(e); }
	}
}
