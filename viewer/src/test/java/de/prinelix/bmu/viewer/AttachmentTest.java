/*
 * Checks attachments embedded as Base64 in an ENSN message in three ways: the controller lists
 * them with id, name, layer, section and decoded size, extracts them byte for byte, and the viewer
 * shows them in its attachment dialog. Both tests share the message body built in the static
 * block, and ViewerTestSupport.tempHome runs once before either of them.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.DocumentController;
import de.prinelix.bmu.BMUAttachment;

class AttachmentTest {

	/**
	 * 300 bytes push the values past 255, so the cast wraps them. They also give 400 Base64
	 * characters, which the MIME encoder breaks into lines of 76, so the parser must skip line
	 * breaks inside the attachment.
	 */
	static final byte[] PDF = new byte[300];
	static final String ENSN;
	static {
		for (int i = 0; i < PDF.length; i++) {
			PDF[i] = (byte) i;
		}
		// A1 sits in a Bereich of a layer, A2 directly in a layer with no Bereich, and A9 in the
		// unsigned area. The expected rows below leave layer or section empty where that level is
		// missing.
		ENSN = "<msg:ENSNDokument Nummer=\"ENA1\"><msg:Layer Id=\"L1\" Name=\"Erzeuger\"><msg:Bereich Name=\"Deckblatt\">"
				+ "<msg:Dateianhang Id=\"A1\" Dateiname=\"analyse.pdf\">" + Base64.getMimeEncoder().encodeToString(PDF)
				+ "</msg:Dateianhang></msg:Bereich></msg:Layer><msg:Layer Id=\"L2\" Name=\"Entsorger\">"
				+ "<msg:Dateianhang Id=\"A2\" Dateiname=\"foto.jpg\">AAEC</msg:Dateianhang></msg:Layer><msg:UnsignierterBereich>"
				+ "<msg:Dateianhang Id=\"A9\" Dateiname=\"brief.txt\">SGFsbG8=</msg:Dateianhang></msg:UnsignierterBereich></msg:ENSNDokument>";
	}

	@BeforeAll
	static void home() throws Exception {
		ViewerTestSupport.tempHome();
	}

	@Test
	void listsAndExtractsAttachmentsThroughController() throws Exception {
		BMUDokument dok = DocumentController.parseBMU(new FileInputStream(ViewerTestSupport.message("1.06", ENSN)),
				BMUController.getRuleSet());
		List<String> rows = new ArrayList<>();
		for (BMUAttachment a : BMUController.getAttachmentList(dok)) {
			rows.add(a.getId() + " " + a.getFileName() + " " + a.getLayer() + "/" + a.getSection() + " " + a.getSize());
		}
		// Sizes are decoded byte counts: 300 for the PDF, 3 for the four Base64 characters of A2,
		// and 5 for the eight characters of A9 with one padding sign.
		assertEquals(List.of("A1 analyse.pdf Erzeuger/Deckblatt 300", "A2 foto.jpg Entsorger/ 3", "A9 brief.txt / 5"), rows);
		// The overload that takes the DOM document alone must find the same three attachments.
		assertEquals(3, BMUController.getAttachmentList(dok.getDocument()).size());

		File dir = Files.createTempDirectory("bmu-extract").toFile();
		// Each extract overload, one taking the parsed document and one its DOM, writes the
		// attachment with the given id under the given file name into dir.
		BMUController.extractAttachment(dok, "a.pdf", "A1", dir.getAbsolutePath());
		BMUController.extractAttachment(dok.getDocument(), "b.txt", "A9", dir.getAbsolutePath());
		assertArrayEquals(PDF, Files.readAllBytes(new File(dir, "a.pdf").toPath()));
		assertEquals("Hallo", Files.readString(new File(dir, "b.txt").toPath()));
	}

	@Test
	void dialogListsNameLayerSectionAndSize() throws Throwable {
		// Selecting the button opens the dialog as its own shell, which is found by its title
		// among all shells of the display.
		ViewerTestSupport.runViewer(ViewerTestSupport.message("1.06", ENSN), viewer -> {
			ViewerTestSupport.button(viewer, "Dateianhänge anzeigen").notifyListeners(SWT.Selection, new Event());
			for (Shell s : Display.getCurrent().getShells()) {
				if ("Liste der Dateianhänge".equals(s.getText())) {
					StringBuilder rows = new StringBuilder();
					for (Control c : s.getChildren()) {
						// Labels and Text fields add their text and a bar; any other child adds a
						// newline. In the expected string below, each attachment row therefore
						// ends at such a control.
						rows.append(c instanceof Label ? ((Label) c).getText() + "|" : c instanceof Text ? ((Text) c).getText() + "|" : "\n");
					}
					// Disposing before the assertion closes the dialog even when the check fails.
					s.dispose();
					// An attachment in the unsigned area shows that area as its layer and an empty
					// section.
					assertEquals("Dateiname|Layer|Bereich|Größe||analyse.pdf|Erzeuger|Deckblatt|300 bytes|\nfoto.jpg|Entsorger||3 bytes|\n"
							+ "brief.txt|unsignierter Bereich||5 bytes|\n", rows.toString());
					return;
				}
			}
			// Reached only when no shell carries the dialog's title.
			throw new AssertionError("no attachment list");
		});
	}
}
