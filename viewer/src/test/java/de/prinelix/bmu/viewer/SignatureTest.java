/*
 * Checks signature verification on material made by SignTestSupport. A message whose two layers
 * are signed, stamped and then edited goes through BMUController.checkSignature. A signed PDF goes
 * through PdfSignatureUtils before and after an edit. Each result is compared as the triple of
 * signature valid, timestamped and timestamp valid.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.prinelix.pdf.PdfSignatureUtils;
import de.prinelix.xml.XmlUtil;
import de.prinelix.xmlsec.FileSignInfo;

/** The signature check: XML layer signatures as the viewer asks for them, and signed PDF attachments. */
class SignatureTest {

	private static List<Boolean> status(FileSignInfo fis) {
		return List.of(fis.getSigValid(), fis.getIsTimeStamped(), fis.getIsTimeStampValid());
	}

	@Test
	void everyOrOneLayerSignatureWithChangedLayerAndTimestamps() throws Exception {
		Document doc = BMUDokumentImpl.parse(ViewerTestSupport.message("1.06", BMUViewerStartTest.ENSN), null).getDocument();
		SignTestSupport.stamp(SignTestSupport.sign(doc, "L1", SignTestSupport.KEYS.getPrivate(), SignTestSupport.CERT), null);
		// L1's token covers its own signature value, while L2's covers one unrelated byte, so only
		// L1's timestamp can match.
		SignTestSupport.stamp(SignTestSupport.sign(doc, "L2", SignTestSupport.KEYS.getPrivate(), SignTestSupport.CERT), new byte[] { 1 });
		// The edit changes text inside L1 only, so L1's signature breaks and L2's holds.
		String changed = XmlUtil.getDocAsString(doc).replace("12,5 t", "13,5 t");
		BMUDokument dok = BMUDokumentImpl.parse(new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)), null);

		// With 0, both signatures come back, keyed by their Id and in document order.
		Map<String, FileSignInfo> all = BMUController.checkSignature(null, dok, 0);
		assertEquals(List.of("S-L1", "S-L2"), List.copyOf(all.keySet()));
		FileSignInfo l1 = all.get("S-L1");
		assertEquals(List.of("XML", "Erzeuger", "CN=Erzeuger GmbH", SignTestSupport.TIME),
				List.of(l1.getType(), l1.getSigNodeName(), l1.getSigSubjectName(), l1.getSigningTime()));
		assertEquals(List.of(false, true, true), status(l1));
		assertEquals(List.of(true, true, false), status(all.get("S-L2")));

		// Here 1 gives no signature, 2 only S-L2, and 3 still reports S-L1 as invalid.
		assertTrue(BMUController.checkSignature(null, dok, 1).isEmpty());
		assertEquals(Set.of("S-L2"), BMUController.checkSignature(null, dok, 2).keySet());
		assertFalse(BMUController.checkSignature(null, dok, 3).get("S-L1").getSigValid());
	}

	@Test
	void pdfSignatureValidTimestampedThenChanged() throws Exception {
		byte[] pdf = SignTestSupport.signedPdf();
		File f = File.createTempFile("analyse", ".pdf");
		f.deleteOnExit();
		Files.write(f.toPath(), pdf);
		Map<String, FileSignInfo> result = PdfSignatureUtils.verifySignatures(f);
		assertEquals(1, result.size(), result.toString());
		FileSignInfo fis = result.values().iterator().next();
		assertEquals(List.of("PDF", "CN=Erzeuger GmbH"), List.of(fis.getType(), fis.getSigSubjectName()));
		assertEquals(List.of(true, true, true), status(fis));

		// ISO-8859-1 maps each byte to one char and back, and both titles are equally long, so
		// only signed bytes change and every offset stays; the signature breaks while its
		// timestamp, which covers the signature value, stays valid.
		Files.write(f.toPath(), new String(pdf, StandardCharsets.ISO_8859_1).replace("Analyse 1", "Analyse 2")
				.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(List.of(false, true, true), status(PdfSignatureUtils.verifySignatures(f).values().iterator().next()));
	}
}
