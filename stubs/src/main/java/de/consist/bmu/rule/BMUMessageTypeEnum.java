/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import de.prinelix.bmu.BmuNamespaceContext;

/**
 * The BMU message types: each constant is the local name of the document element in msg:Nutzdaten.
 */
public enum BMUMessageTypeEnum {
	ENSNDokument("Entsorgungs-/Sammelentsorgungsnachweis", true),
	FRDokument("Freistellung", true),
	BGSDokument("Begleitschein", true),
	UNSDokument("Übernahmeschein", true),
	RegisterAuszug("Registerauszug", true),
	ENSNVorlageLayerRE("Nachweisvorlage (Layer RE)", false),
	Mitteilung("Mitteilung", false),
	Quittung("Quittung", false),
	Abfallverbringungsdokument("Abfallverbringungsdokument", false),
	EGFDokument("Ergänzendes Formblatt", false),
	AGSBescheid("AGS-Bescheid", false),
	Registrierungsantrag("Registrierungsantrag", false, BmuNamespaceContext.NS_ZKS),
	RegistrierungsantragZKS("Registrierungsantrag ZKS", false, BmuNamespaceContext.NS_ZKS),
	Registrierungsauftrag("Registrierungsauftrag", false, BmuNamespaceContext.NS_ZKS),
	RegistrierungsauftragZKS("Registrierungsauftrag ZKS", false, BmuNamespaceContext.NS_ZKS),
	Registrierungsquittung("Registrierungsquittung", false, BmuNamespaceContext.NS_ZKS),
	RegisterAnforderung("Registeranforderung", false),
	Adressantwort("Adressantwort", false, BmuNamespaceContext.NS_ZKS),
	Adressauskunft("Adressauskunft", false, BmuNamespaceContext.NS_ZKS),
	Nachweisliste("Nachweisliste", false),
	DADokument("Deklarationsanalyse", false),
	BGSNrZuteilung("Begleitscheinnummern-Zuteilung", false),
	ZKSAuftrag("ZKS-Auftrag", false, BmuNamespaceContext.NS_ZKS),
	ZKSErgebnis("ZKS-Ergebnis", false, BmuNamespaceContext.NS_ZKS),
	Envelope("OSCI-Quittung", false, null);

	private final String _name;
	private final boolean _layerDoc;
	private final String _namespace;

	BMUMessageTypeEnum(String name, boolean layerDoc) {
		this(name, layerDoc, BmuNamespaceContext.NS_MSG);
	}

	BMUMessageTypeEnum(String name, boolean layerDoc, String namespace) {
		_name = name;
		_layerDoc = layerDoc;
		_namespace = namespace;
	}

	public String getName() {
		return _name;
	}

	public boolean isLayerDoc() {
		return _layerDoc;
	}

	/** @return the namespace of the document element, null for any */
	public String getNamespace() {
		return _namespace;
	}
}
