/*
 * Tests that each message type renders through the HTML transform with its own heading and
 * content, and that the running viewer's G11 combo switches a waste-movement document between its
 * form view and its full view. The static setup prepares a temporary home and initialises
 * BMUController once, and page depends on it for the rule set and the transform. Each rendered
 * page must show both the expected h1 heading and the marker value.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.DocumentController;

/** Every message type opens in its own view. */
class ViewsTest {

	/**
	 * Marker put into every generated document; finding v42 in the page shows the content was
	 * rendered, not just the heading.
	 */
	static final String F = "<Wert>v42</Wert>";

	@BeforeAll
	static void init() throws Exception {
		// The temporary home is set up before init runs, and all tests share that one setup.
		ViewerTestSupport.tempHome();
		BMUController.init();
	}

	private static String page(String dok, String bereich) throws Exception {
		// Envelope documents go through unchanged. Any other element is wrapped in
		// msg:Nachricht/msg:Nutzdaten with the msg, zks and wmsg namespaces and version 1.06.
		String xml = dok.startsWith("<Envelope") ? dok : "<msg:Nachricht " + ViewerTestSupport.MSG
				+ " xmlns:zks=\"urn:eanv:zks\" xmlns:wmsg=\"urn:eanv:wmsg\" version=\"1.06\"><msg:Nutzdaten>" + dok
				+ "</msg:Nutzdaten></msg:Nachricht>";
		BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				BMUController.getRuleSet());
		// bereich is null for types that have a single view, and each call passes a new empty map.
		File f = BMUController.transformHTML(bmuDok, new HashMap<>(), bereich);
		// A null file fails with the document and bereich in the message, so the failing row can
		// be found.
		assertNotNull(f, dok + " " + bereich);
		// Only these three entities are turned back into letters, so headings with ä, ö or Ü can
		// be matched as plain text.
		return Files.readString(f.toPath(), StandardCharsets.UTF_8).replace("&auml;", "ä").replace("&ouml;", "ö")
				.replace("&Uuml;", "Ü");
	}

	/** element; content: "" = a field, wmsg:X = a field in wmsg:X, Layer = a field in a layer, else a layer with that section; bereich; heading */
	@Test
	void everyTypeRendersItsOwnViewAndContent() {
		String[][] rows = { { "msg:EGFDokument", "", null, "Ergänzendes Formblatt" },
				{ "msg:AGSBescheid", "", null, "AGS-Bescheid" },
				{ "msg:Abfallverbringungsdokument", "wmsg:NotificationDocument", "Formularansicht", "Notifizierungsformular (Formularansicht)" },
				{ "msg:Abfallverbringungsdokument", "wmsg:NotificationDocument", "Vollständige Ansicht", "Notifizierungsformular (Vollständige Ansicht)" },
				{ "msg:Abfallverbringungsdokument", "wmsg:WasteMovementDocument", "Formularansicht", "Begleitformular (Formularansicht)" },
				{ "msg:Abfallverbringungsdokument", "wmsg:WasteMovementDocument", "Vollständige Ansicht", "Begleitformular (Vollständige Ansicht)" },
				{ "msg:Abfallverbringungsdokument", "Layer", null, "Begleitformular" },
				{ "msg:Mitteilung", "", null, "Mitteilung" }, { "msg:Quittung", "", null, "Quittung" },
				{ "zks:Registrierungsantrag", "", null, "Registrierungsantrag" },
				{ "zks:RegistrierungsantragZKS", "", null, "Registrierungsantrag" },
				{ "zks:Registrierungsauftrag", "", null, "Registrierungsauftrag" },
				{ "zks:RegistrierungsauftragZKS", "", null, "Registrierungsauftrag" },
				{ "msg:RegisterAnforderung", "", null, "Registeranforderung" },
				{ "zks:Adressantwort", "", null, "Adressantwort" }, { "zks:Adressauskunft", "", null, "Adressauskunft" },
				{ "msg:Nachweisliste", "", null, "Nachweisliste" }, { "msg:DADokument", "", null, "Deklarationsanalyse" },
				{ "msg:BGSNrZuteilung", "", null, "Begleitscheinnummern-Zuteilung" },
				{ "Envelope", "", null, "OSCI-Quittung" }, { "zks:ZKSAuftrag", "", null, "ZKS-Auftrag" },
				{ "zks:ZKSErgebnis", "", null, "ZKS-Ergebnis" },
				{ "zks:Registrierungsquittung", "", null, "Registrierungsquittung" },
				{ "msg:BGSDokument", "Deckblatt", null, "Begleitschein / Übernahmeschein" },
				{ "msg:UNSDokument", "Layer", null, "Begleitschein / Übernahmeschein" },
				{ "msg:FRDokument", "Deckblatt", "Deckblatt", "Freistellung: Deckblatt" },
				{ "msg:FRDokument", "Behördenbestätigung", "Behördenbestätigung", "Freistellung: Behördenbestätigung" },
				{ "msg:FRDokument", "Deckblatt", "alle Seiten", "Freistellung: alle Seiten" },
				{ "msg:ENSNVorlageLayerRE", "Deckblatt", "alle Seiten RE", "alle Seiten RE" } };
		// The list is a mutable copy so that the loop below can append rows.
		List<String[]> all = new ArrayList<>(List.of(rows));
		// For these five ENSNVorlageLayerRE sections, the section name, the bereich and the
		// heading are the same string.
		for (String s : new String[] { "Deckblatt", "Verantwortliche Erklärung - Seite 1",
				"Verantwortliche Erklärung - Seite 2", "Annahmeerklärung", "Deklarationanalyse" }) {
			all.add(new String[] { "msg:ENSNVorlageLayerRE", s, s, s });
		}
		// assertAll runs every row and reports all failures together instead of stopping at the
		// first one.
		assertAll(all.stream().map(r -> () -> {
			// Traces: "" gives F alone, "wmsg:NotificationDocument" wraps F in that element,
			// "Layer" puts F straight into a layer, and "Deckblatt" puts F in a Bereich named
			// Deckblatt inside the layer.
			String inhalt = r[1].isEmpty() ? F
					: r[1].startsWith("wmsg:") ? "<" + r[1] + ">" + F + "</" + r[1] + ">"
							: "<msg:Layer Id=\"L1\" Name=\"ENSNVorlageLayerRE\">" + (r[1].equals("Layer") ? F
									: "<msg:Bereich Name=\"" + r[1] + "\">" + F + "</msg:Bereich>") + "</msg:Layer>";
			// Apart from the Envelope row, each root element gets Nummer="N1" around the chosen
			// content.
			String html = page(r[0].equals("Envelope") ? "<Envelope><Body>" + F + "</Body></Envelope>"
					: "<" + r[0] + " Nummer=\"N1\">" + inhalt + "</" + r[0] + ">", r[2]);
			assertTrue(html.contains("<h1>" + r[3] + "</h1>") && html.contains("v42"), r[0] + " " + r[2] + ": " + html);
		}));
	}

	@Test
	void g11ComboSwitchesBetweenFormAndFullView() throws Throwable {
		File f = ViewerTestSupport.message("1.06", "<msg:Abfallverbringungsdokument><wmsg:WasteMovementDocument "
				+ "xmlns:wmsg=\"urn:eanv:wmsg\"><Nr>BGF-7</Nr><Abfall><Code>170605</Code></Abfall>"
				+ "</wmsg:WasteMovementDocument></msg:Abfallverbringungsdokument>");
		ViewerTestSupport.runViewer(f, viewer -> {
			// The combo is looked up by its private field name.
			Combo g11 = ViewerTestSupport.field(viewer, "_g11Combo");
			assertEquals("Formularansicht", g11.getText());
			String form = ViewerTestSupport.shown(viewer);
			// The form view shows the number but must not show the waste code 170605.
			assertTrue(form.contains("Begleitformular (Formularansicht)") && form.contains("BGF-7"), form);
			assertFalse(form.contains("170605"), form);

			String full = ViewerTestSupport.choose(viewer, g11, "Vollständige Ansicht");
			// This text does not pass through page, so the ä is still written as an entity.
			assertTrue(full.contains("Vollst&auml;ndige Ansicht") && full.contains("BGF-7") && full.contains("170605"), full);
		});
	}
}
