/*
 * Builds the key material that the signature tests check against, all of it made fresh when the
 * class loads: an RSA signer key pair with a self-signed certificate, and a second pair whose
 * certificate may issue timestamps. sign puts an enveloped XML signature into a message layer and
 * adds a ds:Object carrying a signing time. stamp then appends a timestamp token to that same
 * ds:Object, so it must get the element that sign returned. timeStamp acts as the timestamp
 * authority for both the XML stamps and the PDF, and signedPdf builds a PDF, reloads it and adds a
 * CMS signature carrying such a token.
 */
package de.prinelix.bmu.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Makes keys, self-signed certificates, XML layer signatures, RFC 3161 timestamps and a signed PDF at run time. */
final class SignTestSupport {

	/**
	 * The signing time that sign writes into every signature and that the checks expect back.
	 */
	static final String TIME = "2026-03-02T10:15:00Z";
	static final KeyPair KEYS;
	static final X509Certificate CERT;
	private static final KeyPair TSA_KEYS;
	private static final X509Certificate TSA_CERT;

	static {
		// Keys and certificates are made once per run; any failure stops class loading instead of
		// leaving the final fields unset.
		try {
			KEYS = keys();
			CERT = cert(KEYS, "CN=Erzeuger GmbH", false);
			TSA_KEYS = keys();
			TSA_CERT = cert(TSA_KEYS, "CN=TSA", true);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private SignTestSupport() {
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA, used for both the signer and the timestamp authority.
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** @return a self-signed certificate, for a timestamp authority when tsa */
	static X509Certificate cert(KeyPair kp, String dn, boolean tsa) throws Exception {
		// Issuer equals subject, so the certificate is self-signed; validity runs from one minute
		// before now to 86400000 ms, one day, after it.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(dn), kp.getPublic());
		if (tsa) {
			// Bouncy Castle's timestamp generator accepts a TSA certificate only if its extended
			// key usage is critical and is timeStamping alone.
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/**
	 * Signs the msg:Layer with that Id as the format says: enveloped ds:Signature Id="S-" + layerId with the certificate,
	 * and a ds:Object holding xades:SigningTime TIME.
	 */
	static Element sign(Document doc, String layerId, PrivateKey key, X509Certificate cert) throws Exception {
		// Matches any element whose Id attribute equals layerId, not only a msg:Layer.
		Element layer = (Element) XPathFactory.newInstance().newXPath().evaluate("//*[@Id='" + layerId + "']", doc, XPathConstants.NODE);
		// The layer is the parent of the new signature, so the signature sits inside what it signs
		// and becomes the layer's last child.
		DOMSignContext ctx = new DOMSignContext(key, layer);
		// A DOM parsed without a schema does not treat Id as an ID attribute; registering it lets
		// the reference "#" + layerId resolve.
		ctx.setIdAttributeNS(layer, null, "Id");
		ctx.setDefaultNamespacePrefix("ds");
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// Inclusive canonicalization, RSA-SHA256 and one SHA-256 reference to the layer; the
		// enveloped transform strips the signature itself from the digested content, and the key
		// info carries the certificate.
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(f.newReference("#" + layerId,
						f.newDigestMethod(DigestMethod.SHA256, null), List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
				kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))), null, "S-" + layerId, null).sign(ctx);
		Element sig = (Element) layer.getLastChild();
		// Added after signing: the enveloped transform drops the whole signature, this ds:Object
		// included, from the digest, and SignedInfo does not cover it, so the signature stays
		// valid.
		add(add(sig, XMLSignature.XMLNS, "ds:Object", null), "http://uri.etsi.org/01903/v1.3.2#", "xades:SigningTime", TIME);
		return sig;
	}

	/** Adds xades:EncapsulatedTimeStamp over the bytes (null: over the signature's value) to the signature's ds:Object. */
	static void stamp(Element sig, byte[] over) throws Exception {
		// The signature value is decoded from its Base64 text so that the default token covers the
		// raw signature bytes.
		byte[] value = Base64.decodeBase64(sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent());
		// The ds:Object added by sign must still be the signature's last child here; stamping
		// other bytes gives a token whose imprint does not match the signature value.
		add((Element) sig.getLastChild(), "http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedTimeStamp",
				Base64.encodeBase64String(timeStamp(over == null ? value : over)));
	}

	private static Element add(Element parent, String ns, String name, String text) {
		// Per DOM, setTextContent with null leaves the element without text.
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/** @return an RFC 3161 token over the data, by the TSA */
	static byte[] timeStamp(byte[] data) throws Exception {
		// The TSA key signs the token with SHA256withRSA; the SHA-1 calculator serves the token's
		// certificate identifier, not the message imprint.
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", TSA_KEYS.getPrivate(), TSA_CERT),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		// The TSA certificate goes into the token, because the request below asks for it with
		// setCertReq.
		g.addCertificates(new JcaCertStore(List.of(TSA_CERT)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		request.setCertReq(true);
		// The imprint is the SHA-256 of the data; every token has serial 1 and the current time.
		return g.generate(request.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)),
				BigInteger.ONE, new Date()).getEncoded();
	}

	/** @return a one-page PDF titled "Analyse 1", signed by CERT with a timestamp over the signature */
	static byte[] signedPdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.getDocumentInformation().setTitle("Analyse 1");
			// Saved without compression so that the title stays plain text in the bytes, which
			// SignatureTest edits in place.
			doc.save(out, CompressParameters.NO_COMPRESSION);
		}
		// Reloaded from those bytes so that saveIncremental has a source to append to; out is
		// reset and then receives the loaded bytes plus the signed update.
		try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
			out.reset();
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			sig.setSignDate(Calendar.getInstance());
			// PDFBox hands over the bytes outside the signature contents, and the CMS signature
			// over them is detached, since false leaves the content out.
			doc.addSignature(sig, content -> {
				try {
					CMSSignedDataGenerator g = new CMSSignedDataGenerator();
					g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", KEYS.getPrivate(), CERT));
					g.addCertificates(new JcaCertStore(List.of(CERT)));
					CMSSignedData cms = g.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
					SignerInformation si = cms.getSignerInfos().iterator().next();
					// The timestamp covers the signer's signature value and goes in as the
					// unsigned attribute signatureTimeStampToken, so adding it changes nothing
					// that was signed.
					si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
							new DERSet(ASN1Primitive.fromByteArray(timeStamp(si.getSignature()))))));
					return CMSSignedData.replaceSigners(cms, new SignerInformationStore(si)).getEncoded();
				} catch (Exception e) {
					// The callback may only throw IOException, so any other failure is wrapped.
					throw new IOException(e);
				}
			});
			doc.saveIncremental(out);
		}
		return out.toByteArray();
	}
}
