/*
 * Computes a Double Metaphone primary code with one shared commons-codec encoder, so that words
 * which sound alike give equal strings.
 */
package com.zaltenor.zihome.phonetic;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * Phonetic signature of a text, so that words that sound alike compare equal.
 */
public final class PhoneticEncoder {

    private static final DoubleMetaphone ENCODER = new DoubleMetaphone();

    private PhoneticEncoder() {
    }

    public static String encode(String text) {
        return ENCODER.doubleMetaphone(text);
    }
}
