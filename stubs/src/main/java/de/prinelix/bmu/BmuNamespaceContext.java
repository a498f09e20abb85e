/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespace prefixes of BMU messages.
 */
public final class BmuNamespaceContext {

	public static final String NS_MSG = "urn:eanv:nachricht";
	public static final String NS_ZKS = "urn:eanv:zks";
	public static final String NS_WMSG = "urn:eanv:wmsg";
	public static final String NS_FXS = "urn:eanv:fxs";
	public static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";

	private static final Map<String, String> PREFIXES = Map.of("msg", NS_MSG, "zks", NS_ZKS, "wmsg", NS_WMSG,
			"fxs", NS_FXS, "ds", NS_DS, "xades", NS_XADES);

	private static final NamespaceContext CONTEXT = new NamespaceContext() {
		@Override
		public String getNamespaceURI(String prefix) {
			return PREFIXES.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
		}

		@Override
		public String getPrefix(String uri) {
			for (Map.Entry<String, String> e : PREFIXES.entrySet()) {
				if (e.getValue().equals(uri)) {
					return e.getKey();
				}
			}
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(String uri) {
			String prefix = getPrefix(uri);
			return prefix == null ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
		}
	};

	private BmuNamespaceContext() {
	}

	public static NamespaceContext getNamespaceContext() {
		return CONTEXT;
	}
}
