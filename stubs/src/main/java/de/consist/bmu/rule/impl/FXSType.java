/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.impl;

import java.util.List;

/**
 * One FXS document type of config/FXSConfig.xml.
 */
public class FXSType {

	private final String _id;
	private final String _name;
	private final String _schemaFile;
	private final List<String> _dokNrXPath;

	public FXSType(String id, String name, String schemaFile, List<String> dokNrXPath) {
		_id = id;
		_name = name;
		_schemaFile = schemaFile;
		_dokNrXPath = dokNrXPath;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getSchemaFile() {
		return _schemaFile;
	}

	public List<String> getDokNrXPath() {
		return _dokNrXPath;
	}
}
