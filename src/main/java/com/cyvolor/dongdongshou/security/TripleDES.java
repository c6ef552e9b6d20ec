/*
 * Encrypts and decrypts short strings with DESede in ECB mode with PKCS5 padding under a fixed
 * key, Base64-encoding the ciphertext without line breaks so it can be stored as text. Both public
 * methods return null or empty input unchanged, and crypt turns any cipher failure into an
 * IllegalStateException.
 */
package com.cyvolor.dongdongshou.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.text.TextUtils;
import android.util.Base64;

/** 保存密码的3DES加解密 */
public class TripleDES {

	private static final byte[] KEY = "dongdongshou.cyvolor.key".getBytes(StandardCharsets.UTF_8);

	public static String encryptIfNotEmptyStr(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		byte[] data = crypt(Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decryptIfNotEmptyStr(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		// Decryption expects the exact Base64 output of encryptIfNotEmptyStr; an altered
		// ciphertext fails the padding check in doFinal and surfaces as IllegalStateException.
		byte[] data = crypt(Cipher.DECRYPT_MODE, Base64.decode(str, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
