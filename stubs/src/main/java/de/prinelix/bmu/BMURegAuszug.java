/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A register extract: its Deckblatt and its charges in document order.
 */
public class BMURegAuszug {

	private final String _nummer;
	private BMURegDeckblatt _deckblatt = null;
	private final SortedMap<String, BMURegCharge> _chargeMap = new TreeMap<>();

	public BMURegAuszug(String nummer) {
		_nummer = nummer;
	}

	void setDeckblatt(BMURegDeckblatt deckblatt) {
		_deckblatt = deckblatt;
	}

	public BMURegDeckblatt getDeckblatt() {
		return _deckblatt;
	}

	public SortedMap<String, BMURegCharge> getChargeMap() {
		return _chargeMap;
	}

	/** @return the charge document with that number, nested ones included, or null */
	public BMURegCharge getCharge(String nummer) {
		for (BMURegCharge charge : _chargeMap.values()) {
			if (charge instanceof BMURegChargeBGSMitUNS) {
				BMURegChargeBGSMitUNS group = (BMURegChargeBGSMitUNS) charge;
				if (group.getBGS() != null && nummer.equals(group.getBGS().getNummer())) {
					return group.getBGS();
				}
				for (BMURegChargeUNS uns : group.getUNSMap().values()) {
					if (nummer.equals(uns.getNummer())) {
						return uns;
					}
				}
			} else if (nummer.equals(charge.getNummer())) {
				return charge;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Registerauszug " + _nummer;
	}
}
