/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Serializes, saves and transforms DOM documents.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	public static String getDocAsString(Document doc) throws XmlException {
		StringWriter writer = new StringWriter();
		copy(doc, new StreamResult(writer));
		return writer.toString();
	}

	public static void save(Document doc, File file) throws XmlException {
		copy(doc, new StreamResult(file));
	}

	/**
	 * Transforms doc with the stylesheet xslt; imports and includes are looked up on the classpath below baseDir.
	 */
	public static Document transform(Document doc, InputStream xslt, String baseDir, Map<String, Object> params) throws XmlException {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setURIResolver((href, base) -> {
				InputStream is = XmlUtil.class.getResourceAsStream(baseDir + "/" + href);
				return is == null ? null : new StreamSource(is);
			});
			Transformer tf = factory.newTransformer(new StreamSource(xslt));
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				tf.setParameter(entry.getKey(), entry.getValue());
			}
			DOMResult result = new DOMResult();
			tf.transform(new DOMSource(doc), result);
			return (Document) result.getNode();
		} catch (Exception e) {
			throw new XmlException("Fehler bei der Transformation", e);
		}
	}

	private static void copy(Document doc, Result result) throws XmlException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), result);
		} catch (Exception e) {
			throw new XmlException("Fehler beim Schreiben des Dokuments", e);
		}
	}
}
