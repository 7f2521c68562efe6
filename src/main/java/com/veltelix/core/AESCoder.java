package com.veltelix.core;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {
	// AES/ECB/PKCS5Padding under the 16-byte key; the cipher text comes back Base64-encoded
	public static byte[] encrypt(byte[] data, byte[] key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// A key that is not 16, 24 or 32 bytes long makes init throw InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encode(cipher.doFinal(data));
	}
}
