/*
 * An exception with an OGC code that can render itself as a text/xml ServiceExceptionReport
 * Transferable, encoded in UTF-8.
 */
package org.n52.security.common.protocol.artifact;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An error with an OGC exception code, answered as a ServiceExceptionReport.
 */
public class ServiceException extends Exception {

    private String mCode;

    public ServiceException(String pMessage, String pCode) {
        super(pMessage);
        mCode = pCode;
    }

    public ServiceException(String pMessage, String pCode, Throwable pCause) {
        super(pMessage, pCause);
        mCode = pCode;
    }

    public Transferable getAsTransferable() throws IOException {
        // Escapes the XML special characters of the message; String.valueOf turns a null message
        // into the text null. The ampersand is replaced first so the entities added after it are
        // not escaped again: a<b becomes a&lt;b, not a&amp;lt;b.
        String lMessage = String.valueOf(getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        String lXml = "<ServiceExceptionReport version=\"1.1\"><ServiceException code=\"" + mCode
                + "\">" + lMessage + "</ServiceException></ServiceExceptionReport>";
        return TransferableFactory.getInstance().createStreamTransferable("text/xml",
                new ByteArrayInputStream(lXml.getBytes("UTF-8")), "UTF-8");
    }
}
