/*
 * A single shared factory that buffers a whole input stream into a Transferable, with a payload
 * and an optional Content-Type header attribute. The stream is consumed completely before the
 * Transferable is built, so callers get bytes that no longer depend on the source.
 */
package org.n52.security.common.protocol.artifact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TransferableFactory {

    /**
     * Created eagerly when the class loads; the factory holds no state, so one instance serves
     * every caller.
     */
    private static TransferableFactory sInstance = new TransferableFactory();

    public static TransferableFactory getInstance() {
        return sInstance;
    }

    /**
     * Reads the stream to its end and closes it; a null stream gives an empty payload. A null
     * content type adds no Content-Type attribute.
     */
    public Transferable createStreamTransferable(String pContentType, InputStream pStream,
            String pCharset) throws IOException {
        ByteArrayOutputStream lData = new ByteArrayOutputStream();
        if (pStream != null) {
            byte[] lBuffer = new byte[4096];
            int lLen;
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte stream takes reads of
            // 4096, 4096 and 1808 bytes, then the final -1.
            while ((lLen = pStream.read(lBuffer)) != -1) {
                lData.write(lBuffer, 0, lLen);
            }
            // The stream is closed here, so callers must not read it afterwards.
            pStream.close();
        }
        Transferable lTransferable = new Transferable(new Payload(lData.toByteArray(), pCharset));
        if (pContentType != null) {
            lTransferable.addAttribute(
                    HttpHeaderAttribute.createHttpHeaderAttribute("Content-Type", pContentType));
        }
        return lTransferable;
    }
}
