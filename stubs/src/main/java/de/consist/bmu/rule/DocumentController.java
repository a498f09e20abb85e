/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.io.InputStream;

import de.consist.bmu.rule.error.BMUException;
import de.consist.bmu.rule.impl.BMUDokumentImpl;

/**
 * Entry point for parsing BMU messages.
 */
public final class DocumentController {

	private DocumentController() {
	}

	public static BMUDokument parseBMU(InputStream is, RuleSet ruleSet) throws BMUException {
		return BMUDokumentImpl.parse(is, ruleSet);
	}
}
