/*
 * Derives an AES key from an API key and decrypts Base64 text with it, and builds short-lived JSON
 * Web Tokens signed with HMAC-SHA256. initDecryption must run before decrypt, because it stores
 * the configured cipher in the shared cipher field. While that field is null, decrypt returns its
 * input unchanged. The SHA-256 digest of the key string serves as the AES key, and the JWT payload
 * carries the getVersion value as its issuer.
 */
package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper for cryptography and date related tasks.
 */
class CryptographyHelper {
    /**
     * Set only by initDecryption and reused by every later decrypt; after doFinal a JCE cipher
     * returns to its initialized state, so repeated calls use the same key and IV.
     */
    private Cipher cipher;

    private final String charset = "US-ASCII";

    Date getCurrentDate() {
        return new Date();
    }

    String getVersion() {
        return "2.1.0";
    }

    /**
     * SHA-256 always yields 32 bytes, so the key built from it is an AES-256 key whatever the
     * length of the input string.
     */
    byte[] hashSha256(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(key.getBytes(charset));
    }

    void initDecryption(String apiKey, String mobileIv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A null or empty key or IV sets the cipher to null even if it was initialized before,
        // which turns later decrypt calls into pass-through.
        if (apiKey != null && !apiKey.isEmpty() && mobileIv != null && !mobileIv.isEmpty()) {
            SecretKeySpec skeySpec = new SecretKeySpec(hashSha256(apiKey), "AES");
            // CBC needs a 16-byte IV; any other decoded length makes cipher.init throw
            // InvalidAlgorithmParameterException.
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(mobileIv, Base64.NO_WRAP));

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
    }

    String decrypt(String encrypted) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        if (cipher != null) {
            // Input is Base64 without line breaks; a wrong key or IV, or corrupted text, usually
            // surfaces as BadPaddingException from doFinal.
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] original = cipher.doFinal(encryptedBytes);
            SMLog.i("SM_SDK", "AES decryption successful!");
            encrypted = new String(original, "UTF-8");
        } else {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
        }
        return encrypted;
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    String createJwt(String secret, String audience, String url, String method){
        // Stays empty when any step below throws, since the catch only logs, so callers receive an
        // empty string rather than an exception.
        String jwt = "";

        // Current date and time
        final Date now = getCurrentDate();

        // JWT token expiration date and time
        final Calendar expDate = Calendar.getInstance();
        expDate.setTime(now);
        expDate.add(Calendar.SECOND, 5); //expires in 5 seconds

        try {
            SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Without this, Gson would write characters such as = and & in the url claim as
            // unicode escapes, changing the signed bytes.
            gsonBuilder.disableHtmlEscaping();
            Gson gsonInstance = gsonBuilder.create();

            Map<String, Object> headerClaims = new HashMap<>();
            Map<String, Object> payloadClaims = new HashMap<>();
            headerClaims.put("alg", "HS256");
            payloadClaims.put("iss", getVersion());
            payloadClaims.put("aud", audience);
            // Times are whole seconds: with now at 10,000,500 ms, nbf and iat are 10000 and exp is
            // 10005.
            payloadClaims.put("nbf", (int) (now.getTime() / 1000)); // nbf JWT token not valid before now
            payloadClaims.put("iat", (int) (now.getTime() / 1000)); // iat JWT token issued at now
            payloadClaims.put("exp", (int) (expDate.getTimeInMillis() / 1000)); // exp JWT token expires at expDate
            payloadClaims.put("url", url); // SDK url where the JWT token is used
            payloadClaims.put("method", method); // SDK method where the JWT token is used

            // URL-safe Base64 without padding or line breaks gives the base64url form that JWT
            // segments use.
            String header = Base64.encodeToString(gsonInstance.toJson(headerClaims).getBytes("UTF-8"), Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
            String claims = Base64.encodeToString(gsonInstance.toJson(payloadClaims).getBytes("UTF-8"), Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
            final String signedData = header + "." + claims;

            // compute the signature
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            // The signature covers exactly the header and claims text joined by a dot, so the
            // token reads header.claims.signature.
            final byte[] signature = mac.doFinal(signedData.getBytes("UTF-8"));

            jwt = signedData + "." + Base64.encodeToString(signature, Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
        }

        return (jwt);
    }
}
