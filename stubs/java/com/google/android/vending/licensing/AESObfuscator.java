package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's AES obfuscator; the licence stand-in stores nothing. */
public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
