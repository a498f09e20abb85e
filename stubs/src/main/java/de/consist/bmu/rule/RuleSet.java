/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.util.List;

import org.w3c.dom.Element;

import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.consist.bmu.rule.schema.SchemaValidator;
import de.prinelix.bmu.BMUUtils;
import de.prinelix.xmlsec.FileSignInfo;

/**
 * The rules of one RuleConfig, built by RuleFactory.createRuleSet.
 */
public class RuleSet {

	public static final String RULE_SCHEMA = "SCHEMA";
	public static final String RULE_SIGNATUR = "SIGNATUR";
	public static final String RULE_TESTNACHRICHT = "TESTNACHRICHT";

	private final List<String> _ruleIds;

	public RuleSet(List<String> ruleIds) {
		_ruleIds = ruleIds;
	}

	public List<String> getRuleIds() {
		return _ruleIds;
	}

	/** Runs each rule of the set on the message. */
	public RuleSetResult execute(BMUDokument bmuDok) throws Exception {
		Element root = bmuDok.getDocument().getDocumentElement();
		RuleSetResult result = new RuleSetResult(bmuDok.getMessageType().getBMUType(),
				BMUDokumentImpl.getDokumentElement(bmuDok.getDocument()).getAttribute("Nummer"));
		for (String ruleId : _ruleIds) {
			if (RULE_SCHEMA.equals(ruleId)) {
				for (String finding : SchemaValidator.validate(bmuDok.getDocument())) {
					result.add(ruleId, RuleSetResult.SEVERITY_ERROR, finding);
				}
			} else if (RULE_SIGNATUR.equals(ruleId)) {
				for (FileSignInfo fsi : BMUUtils.verifyLayerSignature(null, bmuDok, 0).values()) {
					if (!fsi.getSigValid()) {
						result.add(ruleId, RuleSetResult.SEVERITY_ERROR, "Die Signatur " + fsi.getSigID() + " (" + fsi.getSigNodeName()
								+ ") ist ungültig: das Dokument wurde nach der Signatur verändert");
					}
				}
			} else if (RULE_TESTNACHRICHT.equals(ruleId) && Boolean.parseBoolean(root.getAttribute("test"))) {
				result.add(ruleId, RuleSetResult.SEVERITY_ERROR, "Testnachrichten (test=\"true\") sind in dieser Konfiguration nicht zulässig");
			}
		}
		return result;
	}
}
