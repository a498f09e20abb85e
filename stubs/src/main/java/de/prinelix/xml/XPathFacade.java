/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions with the namespace context set on it.
 */
public class XPathFacade {

	private static final XPathFacade INSTANCE = new XPathFacade();

	private NamespaceContext _namespaceContext = null;

	protected XPathFacade() {
	}

	public static XPathFacade getInstance() {
		return INSTANCE;
	}

	public void setNamespaceContext(NamespaceContext namespaceContext) {
		_namespaceContext = namespaceContext;
	}

	public String evaluate(Node node, String expression) throws XmlException {
		return (String) eval(node, expression, XPathConstants.STRING);
	}

	public boolean evalBool(Node node, String expression) throws XmlException {
		return (Boolean) eval(node, expression, XPathConstants.BOOLEAN);
	}

	public NodeList evaluateNodeList(Node node, String expression) throws XmlException {
		return (NodeList) eval(node, expression, XPathConstants.NODESET);
	}

	private Object eval(Node node, String expression, javax.xml.namespace.QName type) throws XmlException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (_namespaceContext != null) {
			xpath.setNamespaceContext(_namespaceContext);
		}
		try {
			return xpath.evaluate(expression, node, type);
		} catch (XPathExpressionException e) {
			throw new XmlException("XPath-Fehler in " + expression, e);
		}
	}
}
