/*
 * Runs Mitteilung messages built from fxs:Dokument elements through the viewer and the parser.
 * mitteilung wraps the documents in a version 1.06 Mitteilung that declares the fxs namespace, and
 * fxs builds one document from a Typ, an optional BehoerdlicheNummer and a Name. The tests check
 * which numbers fill the number combo, the view combo for ERZ documents, the XML toggle, a
 * document number given at start and the BEF view. They also check that a missing number fails
 * schema validation.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.consist.bmu.rule.DocumentController;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.error.BMUParseException;

/** Mitteilungen with FXS documents, as config/FXSConfig.xml names their types. */
class FXSMitteilungTest {

	@BeforeAll
	static void home() throws Exception {
		ViewerTestSupport.tempHome();
	}

	/**
	 * Documents are joined in argument order, and the number combo follows that order.
	 */
	private static File mitteilung(String... docs) throws Exception {
		return ViewerTestSupport.message("1.06", "<msg:Mitteilung xmlns:fxs=\"urn:eanv:fxs\">" + String.join("", docs) + "</msg:Mitteilung>");
	}

	/**
	 * A null nr omits the BehoerdlicheNummer element, which the schema test uses to break the
	 * schema.
	 */
	private static String fxs(String typ, String nr, String name) {
		return "<fxs:Dokument Typ=\"" + typ + "\">" + (nr == null ? "" : "<fxs:BehoerdlicheNummer>" + nr + "</fxs:BehoerdlicheNummer>")
				+ "<fxs:Name>" + name + "</fxs:Name></fxs:Dokument>";
	}

	@Test
	void erzNumbersAndViewsAreChosenInTheCombos() throws Throwable {
		// The overview page must contain today's date; the full view must not.
		String today = LocalDate.now().toString();
		File ensn = ViewerTestSupport.message("1.06", BMUViewerStartTest.ENSN);
		ViewerTestSupport.runViewer(mitteilung(fxs("ERZ", "E111", "Muster GmbH"), fxs("ENT", "X999", "Entsorgung GmbH"),
				fxs("ERZ", "E222", "Beispiel AG")), viewer -> {
			Combo nummern = ViewerTestSupport.field(viewer, "_behNrCombo");
			Combo ansicht = ViewerTestSupport.field(viewer, "_erzEntCombo");
			// Only the ERZ documents give numbers, in message order; the ENT document's X999 is
			// left out.
			assertArrayEquals(new String[] { "E111", "E222" }, nummern.getItems());
			assertEquals("Übersicht", ansicht.getText());
			String start = ViewerTestSupport.shown(viewer);
			assertTrue(start.contains("E111") && start.contains(today), start);

			String second = ViewerTestSupport.choose(viewer, nummern, "E222");
			assertTrue(second.contains("E222") && second.contains(today), second);
			assertFalse(second.contains("E111"), second);

			// The full view shows only the document chosen in the number combo, E222 of Beispiel
			// AG, without the other document or today's date.
			String full = ViewerTestSupport.choose(viewer, ansicht, "Vollständig");
			assertTrue(full.contains("Beispiel AG"), full);
			assertFalse(full.contains("Muster GmbH") || full.contains(today), full);

			// A first click shows the XML view and disables the view combo; a second click enables
			// it again.
			Button toggle = ViewerTestSupport.button(viewer, "XML-Ansicht");
			toggle.notifyListeners(SWT.Selection, new Event());
			assertFalse(ansicht.isEnabled());
			toggle.notifyListeners(SWT.Selection, new Event());
			assertTrue(ansicht.isEnabled());

			// After another file is opened, the XML view points the browser at that file's
			// absolute path as a file URL.
			ViewerTestSupport.open(viewer, ensn);
			ViewerTestSupport.button(viewer, "XML-Ansicht").notifyListeners(SWT.Selection, new Event());
			assertEquals("file://" + ensn.getAbsolutePath(), ViewerTestSupport.<Browser>field(viewer, "_browser").getUrl());
		});
	}

	@Test
	void docNrNamedBeforeTheStartShowsThatDocument() throws Throwable {
		// E222 is passed to runViewer before the viewer starts; the viewer then selects that
		// number and shows only its document.
		ViewerTestSupport.runViewer(mitteilung(fxs("ERZ", "E111", "Muster GmbH"), fxs("ERZ", "E222", "Beispiel AG")), "E222", viewer -> {
			assertEquals("E222", ViewerTestSupport.<Combo>field(viewer, "_behNrCombo").getText());
			String page = ViewerTestSupport.shown(viewer);
			assertTrue(page.contains("E222") && !page.contains("E111"), page);
		});
	}

	@Test
	void befShowsNumberComboAndChosenDocumentInMitteilungView() throws Throwable {
		ViewerTestSupport.runViewer(mitteilung(fxs("BEF", "B333", "Fuhr KG"), fxs("BEF", "B444", "Trans AG")), viewer -> {
			Combo nummern = ViewerTestSupport.field(viewer, "_behNrCombo");
			assertArrayEquals(new String[] { "B333", "B444" }, nummern.getItems());
			// BEF documents get no view combo, so the field stays null.
			assertNull(ViewerTestSupport.field(viewer, "_erzEntCombo"));
			String page = ViewerTestSupport.shown(viewer);
			// The page carries the Mitteilung heading and shows only the first document until
			// another number is chosen.
			assertTrue(page.contains("<h1>Mitteilung</h1>") && page.contains("Fuhr KG") && !page.contains("Trans AG"), page);
			String second = ViewerTestSupport.choose(viewer, nummern, "B444");
			assertTrue(second.contains("Trans AG") && !second.contains("Fuhr KG"), second);
		});
	}

	@Test
	void fxsSchemaBreakFailsTheParse() throws Exception {
		// This test does not start the viewer, so it calls init itself before passing the
		// controller's rule set to parseBMU.
		BMUController.init();
		BMUParseException e = assertThrows(BMUParseException.class, () -> DocumentController
				.parseBMU(new FileInputStream(mitteilung(fxs("ERZ", null, "Muster GmbH"))), BMUController.getRuleSet()));
		// The first message names the SCHEMA rule and the missing BehoerdlicheNummer element.
		RuleSetResult.Meldung m = e.getRuleSetResult().getMeldungen().get(0);
		assertEquals("SCHEMA", m.getRuleId());
		assertTrue(m.getText().contains("BehoerdlicheNummer"), m.getText());
	}
}
