/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.consist.bmu.rule.error.BMUException;
import de.consist.bmu.rule.impl.FXSType;
import de.consist.bmu.rule.schema.SchemaValidator;

/**
 * Builds the rule set of a RuleConfig and loads the FXS configuration.
 */
public final class RuleFactory {

	/** Who runs the check: the viewer, ASYS, or a test setup that accepts test messages. */
	public enum RuleConfig {
		BMUVIEWER, ASYS, TEST
	}

	private static final RuleFactory INSTANCE = new RuleFactory();

	private Map<String, FXSType> _fxsTypes = new HashMap<>();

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

	/** Loads the FXS document types of configFile, whose schema files lie in schemaDir (also the message schema folder from now on). */
	public void loadFXSConfig(File configFile, File schemaDir) throws BMUException {
		Map<String, FXSType> types = new HashMap<>();
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getElementsByTagName("FXSType");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				types.put(e.getAttribute("id"), new FXSType(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("schema"),
						List.of(e.getAttribute("dokNrXPath"))));
			}
		} catch (Exception e) {
			throw new BMUException("FXS-Konfiguration kann nicht geladen werden: " + configFile, e);
		}
		_fxsTypes = types;
		SchemaValidator.setSchemaDir(schemaDir);
	}

	/** @return the FXS document types by id, empty while no FXS configuration is loaded */
	public Map<String, FXSType> getFXSTypes() {
		return _fxsTypes;
	}
}
