/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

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

	public Document toQuittung() {
		throw new UnsupportedOperationException("RuleSetResult.toQuittung: filled by the rule check (issue 8)");
	}

	@Override
	public String toString() {
		return (isOk() ? "OK" : "Fehler") + " " + _meldungen;
	}
}
