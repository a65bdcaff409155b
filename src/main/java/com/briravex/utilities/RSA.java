package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	/**
	 * Reads an RSA private key in PKCS#8 DER form and closes the stream.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream pStream) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int count; (count = pStream.read(buffer)) != -1;) key.write(buffer, 0, count);
		} finally {
			pStream.close();
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.toByteArray()));
	}

	/**
	 * Decrypts Base64 text encrypted with RSA and PKCS#1 v1.5 padding, giving UTF-8 text.
	 */
	public static String rsaDecrypt(PrivateKey pKey, String pText) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pKey);
		return new String(cipher.doFinal(Base64.decode(pText, Base64.DEFAULT)), "UTF-8");
	}
}
