/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Validates XML documents and files against a schema file.
 */
public final class SchemaValidator {

	private final boolean _namespaceAware;

	private String _schemaRootDir = null;

	private SchemaValidator(boolean namespaceAware) {
		_namespaceAware = namespaceAware;
	}

	public static SchemaValidator getInstance(boolean namespaceAware) {
		return new SchemaValidator(namespaceAware);
	}

	/** The folder that relative schema files are read from. */
	public void setSchemaRootDir(String schemaRootDir) {
		_schemaRootDir = schemaRootDir;
	}

	public boolean validate(Document doc, File xsdFile, String fileName) {
		return de.consist.bmu.rule.schema.SchemaValidator.validate(doc, schemaFile(xsdFile), false).isEmpty();
	}

	public boolean validate(File xmlFile, File xsdFile) throws XmlException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(_namespaceAware);
			return validate(dbf.newDocumentBuilder().parse(xmlFile), xsdFile, xmlFile.getPath());
		} catch (Exception e) {
			throw new XmlException("Datei kann nicht gelesen werden: " + xmlFile, e);
		}
	}

	private File schemaFile(File xsdFile) {
		return xsdFile.isAbsolute() || xsdFile.exists() || _schemaRootDir == null ? xsdFile : new File(_schemaRootDir, xsdFile.getPath());
	}
}
