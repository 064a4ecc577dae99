/*
 * Holds raw bytes with an optional charset name, which can be read either as a fresh stream or as
 * decoded text.
 */
package org.n52.security.common.protocol.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Payload {

    private byte[] mData;
    private String mCharset;

    public Payload(byte[] pData, String pCharset) {
        mData = pData;
        mCharset = pCharset;
    }

    public InputStream getAsStream() {
        // Each call returns a new stream over the same array, so the payload can be read more than
        // once.
        return new ByteArrayInputStream(mData);
    }

    /**
     * Decodes the data with its charset, UTF-8 when none is given.
     */
    public String toString() {
        return new String(mData, Charset.forName(mCharset == null ? "UTF-8" : mCharset));
    }
}
