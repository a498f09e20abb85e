/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.BMUMessageType;
import de.consist.bmu.rule.BMUMessageTypeEnum;
import de.consist.bmu.rule.RuleFactory;
import de.consist.bmu.rule.RuleSet;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.error.BMUException;
import de.consist.bmu.rule.error.BMUParseException;
import de.consist.bmu.rule.schema.SchemaValidator;
import de.prinelix.bmu.BmuNamespaceContext;

/**
 * A parsed BMU message: well-formed, of a known type and, unless switched off, valid against the schema.
 * A Mitteilung lists its FXS documents of the types of the loaded FXS configuration, each valid against its type's schema.
 */
public class BMUDokumentImpl implements BMUDokument {

	public static final String RULE_XML = "XML";
	public static final String RULE_TYP = "TYP";

	private static boolean _validateParse = true;

	private final Document _document;
	private final BMUMessageType _messageType;

	private BMUDokumentImpl(Document document, BMUMessageType messageType) {
		_document = document;
		_messageType = messageType;
	}

	public static void setValidateParse(boolean validateParse) {
		_validateParse = validateParse;
	}

	public static BMUDokument parse(File file, RuleSet ruleSet) throws BMUException {
		try (InputStream is = new FileInputStream(file)) {
			return parse(is, ruleSet);
		} catch (IOException e) {
			throw new BMUException("Datei kann nicht gelesen werden: " + file, e);
		}
	}

	public static BMUDokument parse(InputStream is, RuleSet ruleSet) throws BMUException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw fail("", "", RULE_XML, "Die Nachricht ist kein wohlgeformtes XML: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		if ("Envelope".equals(root.getLocalName())) {
			return new BMUDokumentImpl(doc, new BMUMessageType(BMUMessageTypeEnum.Envelope, new ArrayList<>()));
		}
		Element dokElement = getDokumentElement(doc);
		BMUMessageTypeEnum type = null;
		if (BmuNamespaceContext.NS_MSG.equals(root.getNamespaceURI()) && "Nachricht".equals(root.getLocalName()) && dokElement != null) {
			for (BMUMessageTypeEnum t : BMUMessageTypeEnum.values()) {
				if (t.name().equals(dokElement.getLocalName()) && t.getNamespace() != null
						&& t.getNamespace().equals(dokElement.getNamespaceURI())) {
					type = t;
				}
			}
		}
		if (type == null) {
			throw fail("", "", RULE_TYP, "Unbekannter Nachrichtentyp: "
					+ (dokElement == null ? "keine msg:Nutzdaten" : "{" + dokElement.getNamespaceURI() + "}" + dokElement.getLocalName()), null);
		}
		String nummer = dokElement.getAttribute("Nummer");
		if (_validateParse) {
			checkSchema(type, nummer, SchemaValidator.validate(doc));
		}
		List<FXSDokument> fxsList = new ArrayList<>();
		if (type == BMUMessageTypeEnum.Mitteilung) {
			NodeList nl = dokElement.getElementsByTagNameNS(BmuNamespaceContext.NS_FXS, "Dokument");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				FXSType fxsType = RuleFactory.getInstance().getFXSTypes().get(e.getAttribute("Typ"));
				if (fxsType == null) {
					continue;
				}
				if (_validateParse) {
					Document fxsDoc = doc.getImplementation().createDocument(null, null, null);
					fxsDoc.appendChild(fxsDoc.importNode(e, true));
					checkSchema(type, nummer, SchemaValidator.validate(fxsDoc, new File(SchemaValidator.getSchemaDir(), fxsType.getSchemaFile()), false));
				}
				fxsList.add(new FXSDokument(fxsType, e));
			}
		}
		return new BMUDokumentImpl(doc, new BMUMessageType(type, fxsList));
	}

	private static void checkSchema(BMUMessageTypeEnum type, String nummer, List<String> findings) throws BMUParseException {
		if (!findings.isEmpty()) {
			RuleSetResult result = new RuleSetResult(type.name(), nummer);
			for (String finding : findings) {
				result.add(RuleSet.RULE_SCHEMA, RuleSetResult.SEVERITY_ERROR, finding);
			}
			throw new BMUParseException(result, null);
		}
	}

	/** @return the one document element in msg:Nutzdaten, or null */
	public static Element getDokumentElement(Document doc) {
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Nutzdaten".equals(n.getLocalName())) {
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element) {
						return (Element) c;
					}
				}
			}
		}
		return null;
	}

	private static BMUParseException fail(String type, String nummer, String ruleId, String text, Throwable cause) {
		RuleSetResult result = new RuleSetResult(type, nummer);
		result.add(ruleId, RuleSetResult.SEVERITY_ERROR, text);
		return new BMUParseException(result, cause);
	}

	@Override
	public Document getDocument() {
		return _document;
	}

	@Override
	public BMUMessageType getMessageType() {
		return _messageType;
	}
}
