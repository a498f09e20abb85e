/*
 * Checks which messages parseBMU rejects, reading the single Meldung of each BMUParseException.
 * Two static switches change the outcome: setValidateParse turns schema validation on or off, and
 * setForceVersion1_04a makes validation expect version 1.04a. Both are static, so reset turns
 * validation back on and forcing off after each test, and every test starts from the same state.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.consist.bmu.rule.BMUMessageTypeEnum;
import de.consist.bmu.rule.DocumentController;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.error.BMUParseException;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.consist.bmu.rule.schema.SchemaValidator;

/** Parsing as the viewer opens a file: what does not open, and why. */
class ParseTest {

	@AfterEach
	void reset() {
		BMUDokumentImpl.setValidateParse(true);
		SchemaValidator.setForceVersion1_04a(false);
	}

	/**
	 * Asserts that the parse throws with exactly one Meldung and returns it; the exception message
	 * is passed along to show the cause when the count differs.
	 */
	private static RuleSetResult.Meldung failure(String xml) {
		BMUParseException e = assertThrows(BMUParseException.class, () -> DocumentController
				.parseBMU(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), BMUController.getRuleSet()));
		assertEquals(1, e.getRuleSetResult().getMeldungen().size(), e.getMessage());
		return e.getRuleSetResult().getMeldungen().get(0);
	}

	@Test
	void notWellFormedAndUnknownTypeFailWithAndWithoutValidation() {
		// These failures do not depend on validation: an unclosed root gives rule XML, an unknown
		// element is named in the text, and an empty Nachricht gives TYP.
		for (boolean validate : new boolean[] { true, false }) {
			BMUDokumentImpl.setValidateParse(validate);
			assertEquals("XML", failure("<msg:Nachricht " + ViewerTestSupport.MSG + ">").getRuleId());
			assertTrue(failure(ViewerTestSupport.nachricht("1.06", "<msg:Lieferschein/>")).getText().contains("Lieferschein"));
			assertEquals("TYP", failure("<msg:Nachricht " + ViewerTestSupport.MSG + " version=\"1.06\"/>").getRuleId());
		}
	}

	/**
	 * A minimal ENSN with one named layer, used where only the version should make the parse fail.
	 */
	static final String ENSN = "<msg:ENSNDokument Nummer=\"E1\"><msg:Layer Id=\"L1\" Name=\"Erzeuger\"/></msg:ENSNDokument>";

	@Test
	void layerDocumentsWithoutLayersBreakTheSchema() {
		// An ENSN without layers and an empty Abfallverbringungsdokument must both fail the
		// schema; dok labels the assertion.
		for (String dok : new String[] { "<msg:ENSNDokument Nummer=\"E1\"/>", "<msg:Abfallverbringungsdokument/>" }) {
			assertEquals("SCHEMA", failure(ViewerTestSupport.nachricht("1.06", dok)).getRuleId(), dok);
		}
	}

	@Test
	void schemaBreakFailsOnlyWhileValidating() throws Exception {
		// The Layer lacks its Name attribute, so the schema message names Name.
		String broken = ViewerTestSupport.nachricht("1.06", "<msg:ENSNDokument Nummer=\"E1\"><msg:Layer Id=\"L1\"/></msg:ENSNDokument>");
		RuleSetResult.Meldung m = failure(broken);
		assertEquals("SCHEMA", m.getRuleId());
		assertTrue(m.getText().contains("Name"), m.getText());

		// With validation off, the same text parses even with a null rule set and is typed as
		// ENSNDokument.
		BMUDokumentImpl.setValidateParse(false);
		assertEquals(BMUMessageTypeEnum.ENSNDokument, DocumentController
				.parseBMU(new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8)), null).getMessageType().getEnumType());
	}

	@Test
	void otherVersionFailsNamingBothAndForce104aExpects104a() throws Exception {
		// A 1.05 message fails with a text naming both its own version and the expected 1.06.
		String text = failure(ViewerTestSupport.nachricht("1.05", ENSN)).getText();
		assertTrue(text.contains("1.05") && text.contains("1.06"), text);

		SchemaValidator.setForceVersion1_04a(true);
		// While forcing, a 1.06 message fails naming 1.04a, and a 1.04a message parses.
		assertTrue(failure(ViewerTestSupport.nachricht("1.06", ENSN)).getText().contains("1.04a"));
		assertEquals(BMUMessageTypeEnum.ENSNDokument, DocumentController.parseBMU(new FileInputStream(
				ViewerTestSupport.message("1.04a", ENSN)), null).getMessageType().getEnumType());
	}
}
