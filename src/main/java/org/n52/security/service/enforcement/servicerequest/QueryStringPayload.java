/*
 * Parses a query string into an ordered map from case-insensitive Key to decoded value.
 * AuthorizationInterceptor reads the REQUEST value through get.
 */
package org.n52.security.service.enforcement.servicerequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL-decoded name and value pairs of a query string, in order.
 */
public class QueryStringPayload {

    private Map mParameters = new LinkedHashMap();

    public QueryStringPayload(String pQuery) {
        // Nothing strips a leading question mark, so callers pass only the part after it.
        String[] lPairs = pQuery.split("&");
        for (int i = 0; i < lPairs.length; i++) {
            // Skips the empty pieces left by && or by a trailing &.
            if (lPairs[i].length() > 0) {
                int lEquals = lPairs[i].indexOf('=');
                // A pair without = is a name with an empty value, so a&b=1 gives a as empty and b
                // as 1. Only the first = splits, so x=1=2 gives x the value 1=2.
                String lName = lEquals == -1 ? lPairs[i] : lPairs[i].substring(0, lEquals);
                String lValue = lEquals == -1 ? "" : lPairs[i].substring(lEquals + 1);
                // A repeated name replaces the earlier value but keeps its first position:
                // REQUEST=a&request=b gives b.
                mParameters.put(new Key(decode(lName)), decode(lValue));
            }
        }
    }

    private static String decode(String pValue) {
        try {
            // Turns + into a space and %XX escapes into UTF-8 bytes, so a%20b becomes a b.
            return URLDecoder.decode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch never runs in practice.
            throw new IllegalStateException(e);
        }
    }

    public int size() {
        return mParameters.size();
    }

    /**
     * Map.Entry of Key to String.
     */
    public Iterator iterator() {
        return mParameters.entrySet().iterator();
    }

    public String get(Key pKey) {
        return (String) mParameters.get(pKey);
    }
}
