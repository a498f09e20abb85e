/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import org.w3c.dom.Document;

/**
 * A parsed BMU message.
 */
public interface BMUDokument {

	Document getDocument();

	BMUMessageType getMessageType();
}
