/*
 * Evaluates XPath expressions against one fixed DOM node and returns either node lists or the text
 * of the first match.
 */
package org.n52.security.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {

    private Node mNode;

    public XPathHelper(Node pNode) {
        mNode = pNode;
    }

    public NodeList queryXPath(String pXPath) throws XPathExpressionException {
        // XPath objects are not thread-safe, so making a new one on each call lets a single helper
        // be used from several threads.
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(pXPath, mNode,
                XPathConstants.NODESET);
    }

    /**
     * The string value of the first match, or null when nothing matches.
     */
    public String querySimpleXPath(String pXPath) throws XPathExpressionException {
        NodeList lNodes = queryXPath(pXPath);
        // When several nodes match, all but the first are ignored.
        return lNodes.getLength() == 0 ? null : lNodes.item(0).getTextContent();
    }
}
