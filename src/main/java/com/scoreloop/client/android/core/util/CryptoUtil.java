/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, using 16 bytes derived from a password
 * and a second string by mixing their SHA-1 digests. The same derived array is both the key and
 * the IV. One Cipher is re-initialised on every call, so an instance must not be used from two
 * threads at once. Base64 wrappers turn ciphertext into text and back, and every checked failure
 * comes out as an IllegalStateException.
 */
package com.scoreloop.client.android.core.util;

import com.scoreloop.client.android.core.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private final Cipher cipher;
    private SecretKeySpec key;
    private final byte[] iv;

    public CryptoUtil(String password, String aad) {
        this.cipher = createCipher();
        this.iv = deriveKeyBytes(password, aad);
        key = new SecretKeySpec(iv, "AES");
    }
    
    /**
     * Hashes aad and password separately with SHA-1 into 20-byte digests, then XORs bytes at
     * shifted offsets together with a constant. For i = 0 it mixes password digest byte 3 with aad
     * digest byte 6. Only the aad index wraps, going back to byte 0 at i = 14. getBytes uses the
     * platform default charset, so non-ASCII input may derive different keys on different
     * platforms.
     */
    private byte[] deriveKeyBytes(String password, String aad) {
        MessageDigest digest = null;
        
        try {
            digest = MessageDigest.getInstance("SHA1");
            
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException();
        }
        
        digest.reset();
        digest.update(aad.getBytes());
        
        final byte[] aadbytes = digest.digest();
        
        digest.reset();
        digest.update(password.getBytes());
        
        final byte[] passwordbytes = digest.digest();
        
        final byte[] key = new byte[16];
        
        for (int i=0;i<key.length;i++) {
            key[i] = (byte)(passwordbytes[(i+3)%passwordbytes.length] 
                    ^ aadbytes[(i+6)%aadbytes.length] ^ 0x3E);
        }
        
        return key;
    }

    public String encryptToBase64(final String data) {
        return Base64.encode(encrypt(data));
    }
    
    public byte[] encrypt(final String data) {
        try {
            // PKCS5 padding always adds at least one byte, so 5 UTF-8 bytes encrypt to 16 bytes
            // and 16 bytes encrypt to 32.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(data.getBytes("UTF8"));
            
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException(gse);
            
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee);
        }
    }

    public String decryptFromBase64(final String encrypted) {
        try {
            return decrypt(Base64.decode(encrypted));
            
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }    

    public String decrypt(final byte[] encrypted) {
        try {
            // A wrong password, a wrong aad or altered ciphertext usually fails the padding check
            // and surfaces as an IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return new String(cipher.doFinal(encrypted), "UTF8");
            
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException(gse);
            
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee);
        }
    }
    
    private Cipher createCipher() {
        try {
            if (Settings.cryptoProvider != null) {
                return Cipher.getInstance("AES/CBC/PKCS5Padding", Settings.cryptoProvider); 
                
            } else {
                return Cipher.getInstance("AES/CBC/PKCS5Padding"); 
            }
            
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException();
            
        } catch (NoSuchPaddingException nspe) {
            throw new IllegalStateException();
            
        } catch (NoSuchProviderException nspe) {
            throw new IllegalStateException();
        }
    }
}
