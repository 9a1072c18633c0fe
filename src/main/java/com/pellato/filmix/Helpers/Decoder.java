/*
 * Trims the input and decodes it from Base64 into UTF-8 text. Input that is not valid Base64 makes
 * android.util.Base64 throw IllegalArgumentException.
 */
package com.pellato.filmix.Helpers;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The site hides its player and trailer links in Base64; Decode gives the plain link back.
 */
public class Decoder {
    public static String Decode(String encoded) {
        return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
