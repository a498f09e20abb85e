/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.util.List;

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

	public RuleSetResult execute(BMUDokument bmuDok) {
		throw new UnsupportedOperationException("RuleSet.execute: filled by the rule check (issue 8)");
	}
}
