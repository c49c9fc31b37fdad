package com.dordania.google;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signature verification for purchase data.
 */
public class Security {
    private static final String TAG = "BillingSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * This must match the algorithm the signer used, or every check returns false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, but not encrypted)
     * @param signature       the signature for the data, signed with the private key
     * @return true if the signature is valid, false otherwise or on invalid input
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty input returns false before any key parsing.
        if (TextUtils.isEmpty(signedData) || 
            TextUtils.isEmpty(base64PublicKey) || 
            TextUtils.isEmpty(signature)) {
            Log.e(TAG, "verifyPurchase: Invalid input parameters");
            return false;
        }

        // Every exception is caught, including a malformed key or signature, so callers only ever
        // see true or false.
        try {
            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        } catch (Exception e) {
            Log.e(TAG, "verifyPurchase: Signature verification failed", e);
            return false;
        }
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     * @throws InvalidKeySpecException  if the key is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key. Otherwise
        // InvalidKeySpecException is thrown, which verifyPurchase turns into false.
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey      public key used for verification
     * @param signedData     signed data
     * @param signatureStr   Base64-encoded signature
     * @throws NoSuchAlgorithmException     if the algorithm does not match any of the implemented providers
     * @throws InvalidKeyException          if the public key is inappropriate for signature verification operation
     * @throws SignatureException           if this signature cannot be processed
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signatureStr)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(publicKey);
        // getBytes uses the platform default charset, which is UTF-8 on Android. Verification
        // needs the exact signed bytes, so signedData must be the original JSON string,
        // unmodified.
        sig.update(signedData.getBytes());
        byte[] signature = Base64.decode(signatureStr, Base64.DEFAULT);
        return sig.verify(signature);
    }
}
