/*
 * Encrypts and decrypts byte arrays with AES under a caller-supplied raw key, and derives a
 * 128-bit key from a seed string.
 */
package com.ixmenia.utils;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {

    public static byte[] encrypt(byte[] key, byte[] value) throws Exception {
        Key SKS = new SecretKeySpec(key, "AES");
        // The transformation names only the algorithm, so mode and padding are the provider's
        // defaults; encrypt and decrypt must use the same provider to match. Keys must be 16, 24
        // or 32 bytes or init throws.
        Cipher AESCipher = Cipher.getInstance("AES");
        AESCipher.init(Cipher.ENCRYPT_MODE, SKS);
        return AESCipher.doFinal(value);
    }

    public static byte[] decrypt(byte[] key, byte[] value) throws Exception {
        Key SKS = new SecretKeySpec(key, "AES");
        Cipher AESCipher = Cipher.getInstance("AES");
        AESCipher.init(Cipher.DECRYPT_MODE, SKS);
        return AESCipher.doFinal(value);
    }

    /**
     * The seed string is turned into bytes with the platform default charset, so the same text can
     * give different seed bytes where that default differs.
     */
    public byte[] keygen(String Seed) throws Exception {
        byte[] tmpval = Seed.getBytes();
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(tmpval);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] key = skey.getEncoded();
        return key;
    }
}
