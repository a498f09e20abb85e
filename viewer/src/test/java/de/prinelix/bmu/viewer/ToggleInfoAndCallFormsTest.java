/*
 * Tests three parts of the viewer: the XML toggle button, the Hilfe > Info window and the
 * controller's other transform calls. The UI tests start the viewer on an ENSN message through
 * runViewer and reach private fields and tool bar buttons by reflection. The last test runs
 * without the UI and checks that each transform form gives the same page text, whether it gets a
 * file path, a parsed BMUDokument or a bare DOM.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.DocumentController;

class ToggleInfoAndCallFormsTest {

	@BeforeAll
	static void home() throws Exception {
		ViewerTestSupport.tempHome();
	}

	/**
	 * A new 1.06 message file with the ENSN document on each call.
	 */
	private static File ensn() throws Exception {
		return ViewerTestSupport.message("1.06", BMUViewerStartTest.ENSN);
	}

	@Test
	void xmlToggleShowsTheMessageAndDisablesTheCombosMeanwhile() throws Throwable {
		File f = ensn();
		ViewerTestSupport.runViewer(f, viewer -> {
			Browser browser = ViewerTestSupport.field(viewer, "_browser");
			Combo layers = ViewerTestSupport.field(viewer, "_layerCombo");
			Combo bereiche = ViewerTestSupport.field(viewer, "_bereichCombo");
			Button toggle = ViewerTestSupport.button(viewer, "XML-Ansicht");
			// The first press loads the message file itself into the browser, renames the button
			// to lead back, and disables both combos.
			toggle.notifyListeners(SWT.Selection, new Event());
			assertEquals("file://" + f.getAbsolutePath(), browser.getUrl());
			assertEquals("Viewer-Ansicht", toggle.getText().trim());
			assertFalse(layers.isEnabled() || bereiche.isEnabled());
			// The second press returns to the transformed .htm page and enables the combos again.
			toggle.notifyListeners(SWT.Selection, new Event());
			assertTrue(browser.getUrl().endsWith(".htm"), browser.getUrl());
			assertEquals("XML-Ansicht", toggle.getText().trim());
			assertTrue(layers.isEnabled() && bereiche.isEnabled());
		});
	}

	/** Opens Hilfe > Info, checks it, then closes it again; the second time its font is the one of the first, not a new one. */
	@Test
	void infoShowsVersionAndTwoLogos() throws Throwable {
		ViewerTestSupport.runViewer(ensn(), viewer -> {
			Font[] fonts = new Font[2];
			for (int i = 0; i < fonts.length; i++) {
				((Action) ViewerTestSupport.field(viewer, "_infoAction")).run();
				Shell info = Stream.of(Display.getCurrent().getShells()).filter(s -> "BMU-Viewer Info".equals(s.getText()))
						.findFirst().get();
				// Every child is cast to Label, so the window must hold nothing but labels for
				// this check to run.
				assertTrue(Stream.of(info.getChildren())
						.anyMatch(c -> ((Label) c).getText().matches("BMU-Viewer Version \\d+\\.\\d+\\.\\d+(-SNAPSHOT)?")));
				assertEquals(2, Stream.of(info.getChildren()).filter(c -> ((Label) c).getImage() != null).count());
				// The first label's font is kept to compare the two runs.
				fonts[i] = info.getChildren()[0].getFont();
				info.dispose();
			}
			assertSame(fonts[0], fonts[1]);
		});
	}

	@Test
	void controllerCallFormsGiveTheViewersPage() throws Exception {
		// init loads the rule set used for the parse below.
		BMUController.init();
		File f = ensn();
		BMUDokument dok = DocumentController.parseBMU(new FileInputStream(f), BMUController.getRuleSet());
		Document doc = dok.getDocument();
		// Every call names this same Bereich page and passes null as second argument, so every
		// call must give the same page.
		String b = "Verantwortliche Erklärung - Seite 1";
		// The page from transformHTML on the parsed BMUDokument is the reference text.
		String page = Files.readString(BMUController.transformHTML(dok, null, b).toPath());
		assertTrue(page.contains("12,5 t"), page);
		// The other forms that write a file: transformHTML from the DOM, then transform from the
		// file path, from the BMUDokument and from the DOM.
		for (File html : new File[] { BMUController.transformHTML(doc, null, b), BMUController.transform(f.getPath(), null, b),
				BMUController.transform(dok, null, b), BMUController.transform(doc, null, b) }) {
			assertEquals(page, Files.readString(html.toPath()));
		}
		// transformDoc returns a DOM instead of a file, and its string form must equal the page.
		for (Document d : new Document[] { BMUController.transformDoc(new FileInputStream(f), null, b),
				BMUController.transformDoc(doc, null, b), BMUController.transformDoc(dok, null, b) }) {
			assertEquals(page, BMUController.xmlToString(d));
		}
		// The layer map is the same whether it is built from the BMUDokument or from its DOM.
		assertEquals(BMUController.getLayerMap(dok), BMUController.getLayerMap(doc));
	}
}
