/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.prinelix.pdf.PdfSignatureUtils;
import de.prinelix.xmlsec.FileSignInfo;

/**
 * Reads layers, attachments, register extracts and signatures of a BMU message.
 */
public final class BMUUtils {

	/** Orders the keys "N. Name" by N, newest (highest) first. */
	private static final Comparator<String> NEWEST_FIRST = Comparator
			.comparingInt((String key) -> Integer.parseInt(key.substring(0, key.indexOf('.')))).reversed();

	private BMUUtils() {
	}

	/** @return the layers of the message as "N. Name" to Id, newest first */
	public static SortedMap<String, String> getBMULayer(BMUDokument bmuDok) {
		return getBMULayer(BMUDokumentImpl.getDokumentElement(bmuDok.getDocument()));
	}

	/** @return the layers of a layer document as "N. Name" to Id, newest first */
	public static SortedMap<String, String> getBMULayer(Element dokElement) {
		SortedMap<String, String> layers = new TreeMap<>(NEWEST_FIRST);
		List<Element> layerList = getChildren(dokElement, "Layer");
		for (int i = 0; i < layerList.size(); i++) {
			layers.put((i + 1) + ". " + layerList.get(i).getAttribute("Name"), layerList.get(i).getAttribute("Id"));
		}
		return layers;
	}

	/** @return every msg:Dateianhang of the message, in document order */
	public static List<BMUAttachment> getAttachmentList(BMUDokument bmuDok) {
		List<BMUAttachment> list = new ArrayList<>();
		org.w3c.dom.NodeList nl = bmuDok.getDocument().getElementsByTagNameNS(BmuNamespaceContext.NS_MSG, "Dateianhang");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			list.add(new BMUAttachment(e.getAttribute("Id"), e.getAttribute("Dateiname"),
					Base64.decodeBase64(e.getTextContent()).length, ancestorName(e, "Layer"), ancestorName(e, "Bereich")));
		}
		return list;
	}

	/** @return the register extract's Deckblatt and charges */
	public static BMURegAuszug getRegAuszug(BMUDokument bmuDok) {
		Element ra = BMUDokumentImpl.getDokumentElement(bmuDok.getDocument());
		BMURegAuszug regAuszug = new BMURegAuszug(ra.getAttribute("Nummer"));
		for (Element deckblatt : getChildren(ra, "Deckblatt")) {
			for (Element dok : getChildren(deckblatt, null)) {
				regAuszug.setDeckblatt("ENSNVorlageLayerRE".equals(dok.getLocalName()) ? new BMURegDeckblattLayerRE(dok)
						: new BMURegDeckblattENDok(dok));
			}
		}
		List<Element> charges = getChildren(ra, "Charge");
		for (int i = 0; i < charges.size(); i++) {
			List<Element> doks = getChildren(charges.get(i), null);
			BMURegCharge charge;
			if (doks.size() == 1) {
				charge = newCharge(doks.get(0), i, regAuszug);
			} else {
				BMURegChargeBGSMitUNS group = new BMURegChargeBGSMitUNS(i, regAuszug);
				group.setBGS((BMURegChargeBGS) newCharge(doks.get(0), 0, group));
				for (int j = 1; j < doks.size(); j++) {
					group.getUNSMap().put(key(j - 1), (BMURegChargeUNS) newCharge(doks.get(j), j - 1, group));
				}
				charge = group;
			}
			regAuszug.getChargeMap().put(key(i), charge);
		}
		return regAuszug;
	}

	/**
	 * Checks XML layer signatures (no trust store: valid = verifies with the certificate in ds:KeyInfo/ds:X509Data
	 * and the layer is unchanged). The file is not read: the parsed document is checked.
	 *
	 * @param pos 0 for every ds:Signature of the message, p for the one of the layer named by the p-th entry of
	 *            getBMULayer (newest first, so the layer at index n - p in document order)
	 * @return signature Id to result, in document order; modifiable
	 */
	public static Map<String, FileSignInfo> verifyLayerSignature(File file, BMUDokument bmuDok, int pos) throws Exception {
		Element scope = bmuDok.getDocument().getDocumentElement();
		if (pos > 0) {
			List<Element> layers = getChildren(BMUDokumentImpl.getDokumentElement(bmuDok.getDocument()), "Layer");
			scope = layers.get(layers.size() - pos);
		}
		Map<String, FileSignInfo> result = new LinkedHashMap<>();
		NodeList sigs = scope.getElementsByTagNameNS(BmuNamespaceContext.NS_DS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sig = (Element) sigs.item(i);
			Element layer = (Element) sig.getParentNode();
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.decodeBase64(text(sig, BmuNamespaceContext.NS_DS, "X509Certificate"))));
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
			ctx.setIdAttributeNS(layer, null, "Id");
			XMLSignature xmlSig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			String stamp = text(sig, "*", "EncapsulatedTimeStamp");
			// the timestamp's imprint is the hash of the decoded content of ds:SignatureValue (the raw signature
			// value), not of the canonicalized ds:SignatureValue element as XAdES has it
			result.put(sig.getAttribute("Id"), new FileSignInfo(sig.getAttribute("Id"), "XML", layer.getAttribute("Name"),
					cert.getSubjectX500Principal().getName(), text(sig, "*", "SigningTime"), xmlSig.validate(ctx), stamp != null,
					stamp != null && PdfSignatureUtils.verifyTimeStamp(Base64.decodeBase64(stamp), xmlSig.getSignatureValue().getValue())));
		}
		return result;
	}

	/** @return the child elements with that local name, or all child elements for null */
	public static List<Element> getChildren(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static BMURegCharge newCharge(Element dok, int index, Object parent) {
		boolean layered = !getChildren(dok, "Layer").isEmpty();
		if ("UNSDokument".equals(dok.getLocalName())) {
			return layered ? new BMURegChargeUNSDok(dok, index, parent) : new BMURegChargeUNS(dok, index, parent);
		}
		return layered ? new BMURegChargeBGSDok(dok, index, parent) : new BMURegChargeBGS(dok, index, parent);
	}

	/** @return a map key that sorts in document order */
	private static String key(int index) {
		return String.format("%05d", index);
	}

	/** @return the text of the first descendant with that name, or null */
	private static String text(Element e, String namespace, String localName) {
		Node n = e.getElementsByTagNameNS(namespace, localName).item(0);
		return n == null ? null : n.getTextContent();
	}

	private static String ancestorName(Element e, String localName) {
		for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			if (localName.equals(n.getLocalName())) {
				return ((Element) n).getAttribute("Name");
			}
		}
		return "";
	}
}
