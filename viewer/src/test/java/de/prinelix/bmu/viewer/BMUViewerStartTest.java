/*
 * Opens a version 1.06 ENSN message with three layers in the viewer and checks the start view,
 * then switching through the layer and section combos. At start the newest layer and its Deckblatt
 * are selected, and the page holds values from the Deckblatt of all three layers. Choosing layer 1
 * drops the values of later layers, and choosing another section shows that section alone.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.swt.widgets.Combo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BMUViewerStartTest {

	/**
	 * Each layer carries a distinctive value, so the page text shows which layers and sections
	 * were rendered; only layer 1 has a second section, holding 12,5 t.
	 */
	static final String ENSN = "<msg:ENSNDokument Nummer=\"ENA0001234567\">"
			+ "<msg:Layer Id=\"L1\" Name=\"Erzeuger\"><msg:Bereich Name=\"Deckblatt\"><msg:Abfallschluessel>170605</msg:Abfallschluessel></msg:Bereich>"
			+ "<msg:Bereich Name=\"Verantwortliche Erklärung - Seite 1\"><msg:Menge>12,5 t</msg:Menge></msg:Bereich></msg:Layer>"
			+ "<msg:Layer Id=\"L2\" Name=\"Entsorger\"><msg:Bereich Name=\"Deckblatt\"><msg:Entsorgernummer>N98765432</msg:Entsorgernummer></msg:Bereich></msg:Layer>"
			+ "<msg:Layer Id=\"L3\" Name=\"Behörde\"><msg:Bereich Name=\"Deckblatt\"><msg:Bestaetigt>2026-11-30</msg:Bestaetigt></msg:Bereich></msg:Layer>"
			+ "</msg:ENSNDokument>";

	@BeforeAll
	static void home() throws Exception {
		ViewerTestSupport.tempHome();
	}

	@Test
	void startShowsDeckblattOfNewestLayerAndSwitchesLayerAndSection() throws Throwable {
		File f = ViewerTestSupport.message("1.06", ENSN);
		ViewerTestSupport.runViewer(f, viewer -> {
			Combo layers = ViewerTestSupport.field(viewer, "_layerCombo");
			Combo bereiche = ViewerTestSupport.field(viewer, "_bereichCombo");
			// Combo entries are numbered in layer order, and the last layer is selected.
			assertEquals("3. Behörde", layers.getText());
			assertEquals("Deckblatt", bereiche.getText());
			String start = ViewerTestSupport.shown(viewer);
			assertTrue(start.contains("170605") && start.contains("N98765432") && start.contains("2026-11-30"), start);

			// The text that choose returns is what the page shows after the entry is chosen.
			String older = ViewerTestSupport.choose(viewer, layers, "1. Erzeuger");
			assertTrue(older.contains("170605"), older);
			assertFalse(older.contains("N98765432"), older);

			String section = ViewerTestSupport.choose(viewer, bereiche, "Verantwortliche Erklärung - Seite 1");
			assertTrue(section.contains("12,5 t"), section);
			// The section view excludes the Deckblatt of the same layer.
			assertFalse(section.contains("170605"), section);
		});
	}
}
