/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.consist.bmu.rule.error.BMUException;

/**
 * Builds the rule set of a RuleConfig and loads the FXS configuration.
 */
public final class RuleFactory {

	/** Who runs the check: the viewer, ASYS, or a test setup that accepts test messages. */
	public enum RuleConfig {
		BMUVIEWER, ASYS, TEST
	}

	private static final RuleFactory INSTANCE = new RuleFactory();

	private RuleFactory() {
	}

	public static RuleFactory getInstance() {
		return INSTANCE;
	}

	/** @return the ids of the rules that the config runs */
	public List<String> loadRuleSetDef(RuleConfig config) throws BMUException {
		if (config == null) {
			throw new BMUException("Keine Regelkonfiguration angegeben");
		}
		List<String> ruleIds = new ArrayList<>(List.of(RuleSet.RULE_SCHEMA, RuleSet.RULE_SIGNATUR));
		if (config != RuleConfig.TEST) {
			ruleIds.add(RuleSet.RULE_TESTNACHRICHT);
		}
		return ruleIds;
	}

	public RuleSet createRuleSet(List<String> ruleIds) throws BMUException {
		return new RuleSet(ruleIds);
	}

	public void loadFXSConfig(File configFile, File schemaDir) throws BMUException {
		throw new UnsupportedOperationException("RuleFactory.loadFXSConfig: filled by the FXS issue (issue 4)");
	}
}
