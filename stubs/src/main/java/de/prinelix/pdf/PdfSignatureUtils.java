/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import de.prinelix.xmlsec.FileSignInfo;

/**
 * Checks the signatures of a PDF file. No trust store: a signature is valid when it verifies with the certificate it
 * carries and the signed bytes are unchanged.
 */
public final class PdfSignatureUtils {

	private PdfSignatureUtils() {
	}

	/** @return one result per signed signature field, keyed "file name/field name", in the file's order */
	public static Map<String, FileSignInfo> verifySignatures(File pdfFile) throws Exception {
		Map<String, FileSignInfo> result = new LinkedHashMap<>();
		byte[] bytes = Files.readAllBytes(pdfFile.toPath());
		try (PDDocument pdf = Loader.loadPDF(bytes)) {
			for (PDSignatureField field : pdf.getSignatureFields()) {
				PDSignature sig = field.getSignature();
				if (sig == null) {
					continue;
				}
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(bytes)),
						new ByteArrayInputStream(sig.getContents()));
				SignerInformation si = cms.getSignerInfos().iterator().next();
				X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
				boolean valid;
				try {
					valid = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
				} catch (CMSSignerDigestMismatchException e) {
					valid = false;
				}
				Attribute stamp = si.getUnsignedAttributes() == null ? null
						: si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				String id = pdfFile.getName() + "/" + field.getFullyQualifiedName();
				result.put(id, new FileSignInfo(id, "PDF", field.getFullyQualifiedName(), cert.getSubject().toString(),
						sig.getSignDate() == null ? null : sig.getSignDate().toInstant().toString(), valid, stamp != null,
						stamp != null && verifyTimeStamp(stamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(),
								si.getSignature())));
			}
		}
		return result;
	}

	/**
	 * Checks an RFC 3161 timestamp token: it verifies with the certificate it carries, and its message imprint is the
	 * hash of the stamped bytes, which are the signature value it stamps (for a PDF the CMS signer's signature).
	 */
	public static boolean verifyTimeStamp(byte[] token, byte[] stamped) throws Exception {
		TimeStampToken tst = new TimeStampToken(new CMSSignedData(token));
		X509CertificateHolder cert = (X509CertificateHolder) tst.getCertificates().getMatches(tst.getSID()).iterator().next();
		try {
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (TSPException e) {
			return false;
		}
		return Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(),
				MessageDigest.getInstance(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()).digest(stamped));
	}
}
