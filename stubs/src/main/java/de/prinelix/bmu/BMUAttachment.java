/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

/**
 * An attachment (msg:Dateianhang) of a message.
 */
public class BMUAttachment {

	private final String _id;
	private final String _fileName;
	private final int _size;
	private final String _layer;
	private final String _section;

	public BMUAttachment(String id, String fileName, int size, String layer, String section) {
		_id = id;
		_fileName = fileName;
		_size = size;
		_layer = layer;
		_section = section;
	}

	public String getId() {
		return _id;
	}

	public String getFileName() {
		return _fileName;
	}

	/** @return the decoded size in bytes */
	public int getSize() {
		return _size;
	}

	/** @return the enclosing layer's name, "" in the unsigned area */
	public String getLayer() {
		return _layer;
	}

	/** @return the enclosing section's name, else "" */
	public String getSection() {
		return _section;
	}
}
