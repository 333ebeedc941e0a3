/*
 * Stand-in for the javabase64 library (it.sauronsoftware.base64), which Maven Central does not
 * serve: decodes for real through java.util.Base64.
 */
package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

public class Base64 {

    public static String decode(String encoded, String charset) {
        try {
            return new String(java.util.Base64.getMimeDecoder().decode(encoded), charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
