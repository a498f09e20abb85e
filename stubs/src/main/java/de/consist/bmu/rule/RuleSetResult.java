/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.consist.bmu.rule.schema.SchemaValidator;
import de.prinelix.bmu.BmuNamespaceContext;

/**
 * The findings of a rule check or of a failed parse.
 */
public class RuleSetResult {

	public static final String SEVERITY_ERROR = "Fehler";

	/** One finding: the rule that found it, its severity and its text. */
	public static class Meldung {
		private final String _ruleId;
		private final String _severity;
		private final String _text;

		public Meldung(String ruleId, String severity, String text) {
			_ruleId = ruleId;
			_severity = severity;
			_text = text;
		}

		public String getRuleId() {
			return _ruleId;
		}

		public String getSeverity() {
			return _severity;
		}

		public String getText() {
			return _text;
		}

		@Override
		public String toString() {
			return _ruleId + " (" + _severity + "): " + _text;
		}
	}

	private final String _messageType;
	private final String _nummer;
	private final List<Meldung> _meldungen = new ArrayList<>();

	/**
	 * @param messageType the checked message's type, "" where unknown
	 * @param nummer the checked message's number, "" where unknown
	 */
	public RuleSetResult(String messageType, String nummer) {
		_messageType = messageType;
		_nummer = nummer;
	}

	public void add(String ruleId, String severity, String text) {
		_meldungen.add(new Meldung(ruleId, severity, text));
	}

	public List<Meldung> getMeldungen() {
		return _meldungen;
	}

	public String getMessageType() {
		return _messageType;
	}

	public String getNummer() {
		return _nummer;
	}

	public boolean isOk() {
		return _meldungen.isEmpty();
	}

	/** @return a message of type Quittung holding the checked message's type and number, the result and the findings */
	public Document toQuittung() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element nachricht = doc.createElementNS(BmuNamespaceContext.NS_MSG, "msg:Nachricht");
		nachricht.setAttribute("version", SchemaValidator.getExpectedVersion(
				new File(SchemaValidator.getSchemaDir(), SchemaValidator.NACHRICHT_XSD)));
		doc.appendChild(nachricht);
		Element quittung = add(add(nachricht, "Nutzdaten", null), "Quittung", null);
		add(quittung, "Nachrichtentyp", _messageType);
		add(quittung, "Nummer", _nummer);
		add(quittung, "Ergebnis", isOk() ? "OK" : "Fehler");
		for (Meldung m : _meldungen) {
			Element meldung = add(quittung, "Meldung", null);
			add(meldung, "Regel", m.getRuleId());
			add(meldung, "Schwere", m.getSeverity());
			add(meldung, "Text", m.getText());
		}
		return doc;
	}

	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(BmuNamespaceContext.NS_MSG, "msg:" + name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	@Override
	public String toString() {
		return (isOk() ? "OK" : "Fehler") + " " + _meldungen;
	}
}
