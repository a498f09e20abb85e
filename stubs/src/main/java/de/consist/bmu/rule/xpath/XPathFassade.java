/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.xpath;

import de.prinelix.bmu.BmuNamespaceContext;
import de.prinelix.xml.XPathFacade;

/**
 * XPath over BMU messages, with the BMU namespace prefixes always bound.
 */
public final class XPathFassade extends XPathFacade {

	private static final XPathFassade INSTANCE = new XPathFassade();

	private XPathFassade() {
		setNamespaceContext(BmuNamespaceContext.getNamespaceContext());
	}

	public static XPathFassade getInstance() {
		return INSTANCE;
	}
}
