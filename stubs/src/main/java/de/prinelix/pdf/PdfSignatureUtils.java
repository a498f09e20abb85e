/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.pdf;

import java.io.File;
import java.util.Map;

import de.prinelix.xmlsec.FileSignInfo;

/**
 * Checks the signatures of a PDF file.
 */
public final class PdfSignatureUtils {

	private PdfSignatureUtils() {
	}

	public static Map<String, FileSignInfo> verifySignatures(File pdfFile) throws Exception {
		throw new UnsupportedOperationException("PdfSignatureUtils.verifySignatures: filled by the signature issue (issue 7)");
	}
}
