/*
 * Encrypts strings to bytes and decrypts hex text back to bytes with one shared Cipher, using a
 * key and IV built once from fixed fields. It also converts between byte arrays and lowercase hex,
 * and gives a SHA-256 fingerprint of the key text. The cipher is created in the constructor and
 * re-initialised on every encrypt or decrypt call. Because of that, one instance must not be used
 * from two threads at once.
 */
package com.galdarix.soundpop;

import android.util.Xml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper{

    String ivText = "" ;
    String keyText =  "1234567812345678";
    private IvParameterSpec ivSpec= new IvParameterSpec(ivText.getBytes());
    private Cipher cipher;
    private SecretKeySpec keySpec = new SecretKeySpec(keyText.getBytes(),String.valueOf( new char[]{}));

    public AesHelper() {
        try {
            // If this lookup throws, the exception is only printed and cipher stays null. Later
            // encrypt or decrypt calls then fail inside their try blocks and are rethrown as plain
            // Exceptions.
            cipher = Cipher.getInstance(String.valueOf( new char[]{}));

        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            ex.printStackTrace();
        }
    }

    public static String toHexString(byte[] array) {

        if (array == null) {
            return (null);
        }

        String hex = AppState.empty;
        for (byte i : array) {
            // Masking with 0xff maps negative bytes to 0..255, so -1 becomes 255 and prints as
            // "ff".
            char c1 = (char) (i & 0xff);
            // Values below 0x10 get a leading "0" so every byte yields exactly two digits: 0x0a
            // becomes "0a", not "a".
            if (c1 < 0x10) {
                hex += 0;
                hex += Integer.toHexString(c1);
            } else {
                hex += Integer.toHexString(c1);
            }


        }
        return hex;
    }

    public static byte[] fromHexString(String hexString) {

        if (hexString == null) {
            return (null);
        }

        // Inputs shorter than two characters give null. For an odd length the last character is
        // dropped because the size rounds down: "abc" yields the single byte 0xab. A non-hex pair
        // throws NumberFormatException.
        if (hexString.length() < 2) {
            return (null);
        }

        byte[] array = new byte[hexString.length() / 2];
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        return (array);

    }

    public byte[] encrypt(final String message) throws Exception {

        // Null or empty input is rejected with a message-less Exception before the cipher is
        // touched.
        if (message == null || message.length() == 0) {
            throw new Exception();
        }
        try {

            // init is called on every use, so each message starts from the same key and IV.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(message.getBytes(Xml.Encoding.UTF_8.name()));
            return encrypted;

        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception carrying only the message, so the
            // original type and stack trace are lost to callers.
            throw new Exception(ex.getMessage());
        }


    }

    public byte[] decrypt(final String message) throws Exception {

        if (message == null || message.length() == 0) {
            throw new Exception();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // The input must be hex text, two digits per byte, as produced by toHexString;
            // fromHexString turns it into the cipher bytes.
            byte[] otp=cipher.doFinal(fromHexString(message));
            return otp;

        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }

    }

    // A fingerprint of the key (SHA-256, hex): enough to tell whether the key changed, without the key itself
    public String getKey() {
        try {
            return toHexString(MessageDigest.getInstance("SHA-256").digest(keyText.getBytes()));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
    }


}
