package com.caldenex.sdk.stats;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The new mode's encoding of what it posts: AES with the MD5 of the key, written as URL-safe
 * Base64 without padding, so the result goes into a form body as it is.
 */
final class Encoder
{
  static String encode(String data, String key) throws Exception
  {
    byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
    byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
    return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
