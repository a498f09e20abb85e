/*
 * Drives the viewer on a register extract and checks both its tree and the model behind it. Each
 * UI test starts the viewer on the same message through runViewer. It picks tree items by their
 * position under the extract's root item and reads the page written to the viewer's transform file
 * after each step. The last test parses the message without the UI and checks how
 * BMUController.getRegAuszug numbers the charges and links nested ones to their group.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.prinelix.bmu.viewer.ViewerTestSupport.*;

import java.io.FileInputStream;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.consist.bmu.rule.DocumentController;
import de.prinelix.bmu.BMURegAuszug;
import de.prinelix.bmu.BMURegCharge;
import de.prinelix.bmu.BMURegChargeBGSMitUNS;

class RegAuszugTest {

	/**
	 * A register extract with the ENSN document as Deckblatt and three charges: BGS1 with two
	 * layers, then a group of BGS2 with UNS1 and UNS2 where only UNS2 has a layer, then UNS7 alone
	 * without layers. Under the root item the tests reach these as items 0 to 3.
	 */
	static final String V = "1.06", RA = "<msg:RegisterAuszug Nummer=\"RA-1\"><msg:Deckblatt>" + BMUViewerStartTest.ENSN + "</msg:Deckblatt>"
			+ "<msg:Charge><msg:BGSDokument Nummer=\"BGS1\"><msg:Layer Id=\"B1\" Name=\"Erzeuger\"><msg:Menge>3 t</msg:Menge></msg:Layer>"
			+ "<msg:Layer Id=\"B2\" Name=\"Entsorger\"><msg:Annahme>ja</msg:Annahme></msg:Layer></msg:BGSDokument></msg:Charge>"
			+ "<msg:Charge><msg:BGSDokument Nummer=\"BGS2\"/><msg:UNSDokument Nummer=\"UNS1\"/><msg:UNSDokument Nummer=\"UNS2\">"
			+ "<msg:Layer Id=\"U2\" Name=\"Erzeuger\"><msg:Menge>4 t</msg:Menge></msg:Layer></msg:UNSDokument></msg:Charge>"
			+ "<msg:Charge><msg:UNSDokument Nummer=\"UNS7\"/></msg:Charge></msg:RegisterAuszug>";

	@BeforeAll
	static void home() throws Exception {
		tempHome();
	}

	/**
	 * Reaches the tree through the private _tv field by reflection.
	 */
	private static Tree tree(BMUViewer viewer) {
		return ((TreeViewer) field(viewer, "_tv")).getTree();
	}

	/** @return the page shown after a double-click on the item */
	private static String doubleClick(BMUViewer viewer, TreeItem item) {
		// The event sent below carries no item, so the item is made the tree's selection first.
		item.getParent().setSelection(item);
		item.getParent().notifyListeners(SWT.DefaultSelection, new Event());
		return shown(viewer);
	}

	@Test
	void choosingChargesShowsEachWithItsLayersAndTheFlatViewShowsAll() throws Throwable {
		runViewer(message(V, RA), viewer -> {
			TreeItem ra = tree(viewer).getItem(0);
			// Before any choice the page shows the cover document.
			assertTrue(shown(viewer).contains("170605"));

			// Item 1 is BGS1; its page opens on the Entsorger layer, so it holds that layer's "ja"
			// and nothing of the cover page.
			String bgs = doubleClick(viewer, ra.getItem(1));
			Combo layers = field(viewer, "_layerCombo");
			// Layers are listed last one first and numbered in document order: B2 becomes "2.
			// Entsorger" and B1 "1. Erzeuger".
			assertEquals(List.of("2. Entsorger", "1. Erzeuger"), List.of(layers.getItems()));
			assertTrue(bgs.contains("ja") && !bgs.contains("170605"), bgs);
			assertFalse(choose(viewer, layers, "1. Erzeuger").contains("ja"));

			// Item 2 is the group, and its child 2 is UNS2, the only document in the group with a
			// layer.
			assertTrue(doubleClick(viewer, ra.getItem(2).getItem(2)).contains("4 t"));
			assertTrue(doubleClick(viewer, ra.getItem(3)).contains("UNS7"));
			// UNS7 has no layers, and the viewer then holds no layer combo at all.
			assertNull(field(viewer, "_layerCombo"));

			doubleClick(viewer, ra.getItem(0));
			// Back on the cover page, the Bereich combo picks the page that holds "12,5 t".
			assertTrue(choose(viewer, field(viewer, "_bereichCombo"), "Verantwortliche Erklärung - Seite 1").contains("12,5 t"));

			Button flat = field(viewer, "_rgaFlatViewButton");
			// The flat view shows the content of every charge on one page, without the cover page,
			// and disables the tree while it is on.
			flat.notifyListeners(SWT.Selection, new Event());
			String all = shown(viewer);
			assertTrue(all.contains("ja") && all.contains("4 t") && !all.contains("12,5 t"), all);
			assertFalse(tree(viewer).getEnabled());
			// A second press leaves the flat view and shows the cover page chosen before it again.
			flat.notifyListeners(SWT.Selection, new Event());
			assertTrue(tree(viewer).getEnabled());
			assertTrue(shown(viewer).contains("12,5 t"));
		});
	}

	@Test
	void docNrSelectsNestedChargeOnActivation() throws Throwable {
		runViewer(message(V, RA), viewer -> {
			viewer.setDocNr("UNS2");
			// The document number takes effect when the shell is activated, so that event is sent
			// by hand; it finds UNS2 inside the group.
			viewer.getShell().notifyListeners(SWT.Activate, new Event());
			assertEquals("Übernahmeschein UNS2", tree(viewer).getSelection()[0].getText());
			assertTrue(shown(viewer).contains("4 t"));
		});
	}

	@Test
	void getRegAuszugIndexesChargesAndFindsThemByNumber() throws Exception {
		BMURegAuszug ra = BMUController.getRegAuszug(DocumentController.parseBMU(
				new FileInputStream(message(V, RA)), BMUController.getRuleSet()));
		// In the map's order the group comes second, and the third charge has index 2, so indexes
		// count from 0.
		List<BMURegCharge> charges = List.copyOf(ra.getChargeMap().values());
		assertEquals(2, charges.get(2).getIndex());
		BMURegChargeBGSMitUNS group = (BMURegChargeBGSMitUNS) charges.get(1);
		BMURegCharge uns2 = ra.getCharge("UNS2");
		// Inside the group, UNS2 has index 1, its parent is the group, and the group's BGS is the
		// same object that getCharge returns for BGS2.
		assertEquals(1, uns2.getIndex());
		assertSame(group, uns2.getParent());
		assertSame(group.getBGS(), ra.getCharge("BGS2"));

		// An ENSN message parsed without a rule set is no register extract, so getRegAuszug
		// returns null and logs the reason.
		assertNull(BMUController.getRegAuszug(DocumentController.parseBMU(
				new FileInputStream(message(V, BMUViewerStartTest.ENSN)), null).getDocument()));
		assertTrue(log().contains("Dokument ist kein Registerauszug!"));
	}
}
