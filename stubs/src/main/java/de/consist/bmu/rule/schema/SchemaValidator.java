/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Validates a message against Nachricht.xsd in the schema folder and checks its version.
 */
public final class SchemaValidator {

	public static final String VERSION_1_04A = "1.04a";

	public static final String NACHRICHT_XSD = "Nachricht.xsd";

	private static boolean _forceVersion1_04a = false;

	private static File _schemaDir = new File("xsd");

	private SchemaValidator() {
	}

	public static void setForceVersion1_04a(boolean force) {
		_forceVersion1_04a = force;
	}

	public static void setSchemaDir(File schemaDir) {
		_schemaDir = schemaDir;
	}

	public static File getSchemaDir() {
		return _schemaDir;
	}

	/** @return the version that a message must name: 1.04a where forced, else the schema's */
	public static String getExpectedVersion(File xsd) throws Exception {
		return _forceVersion1_04a ? VERSION_1_04A
				: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xsd).getDocumentElement().getAttribute("version");
	}

	/** @return the findings, empty where the message is valid */
	public static List<String> validate(Document doc) {
		return validate(doc, new File(_schemaDir, NACHRICHT_XSD), true);
	}

	/** @return the findings of validating doc against xsd, and of the version check if asked for */
	public static List<String> validate(Document doc, File xsd, boolean checkVersion) {
		final List<String> findings = new ArrayList<>();
		try {
			Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
			validator.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) {
					findings.add(e.getMessage());
				}

				public void fatalError(SAXParseException e) {
					findings.add(e.getMessage());
				}
			});
			validator.validate(new DOMSource(doc));
			if (checkVersion) {
				String expected = getExpectedVersion(xsd);
				String actual = doc.getDocumentElement().getAttribute("version");
				if (!expected.equals(actual)) {
					findings.add("Schemaversion der Nachricht " + actual + " entspricht nicht der erwarteten Version " + expected);
				}
			}
		} catch (Exception e) {
			findings.add("Schema-Validierung nicht möglich: " + e.getMessage());
		}
		return findings;
	}
}
