/*
 * Turns parsed BMU XML messages into viewable HTML or DOM output, and offers helpers for layers,
 * attachments, signatures, rule checks and register extracts. init() must run first. It seeds a
 * per-user properties file, reads its switches, picks the rule configuration and builds the static
 * _ruleSet that every parse and validate call here uses. Each transform first parses its input
 * into a BMUDokument if needed. selectXslt then picks a classpath stylesheet from the message type
 * and the caller's "bereich" view name, and the stylesheet is applied with the params map.
 * Transform methods catch failures and return null instead of throwing.
 */
package de.prinelix.bmu.viewer;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.BMUMessageType;
import de.consist.bmu.rule.BMUMessageTypeEnum;
import de.consist.bmu.rule.DocumentController;
import de.consist.bmu.rule.RuleFactory;
import de.consist.bmu.rule.RuleFactory.RuleConfig;
import de.consist.bmu.rule.RuleSet;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.error.BMUException;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.consist.bmu.rule.impl.FXSDokument;
import de.consist.bmu.rule.xmlsec.XmlSecFassade;
import de.consist.bmu.rule.xpath.XPathFassade;
import de.prinelix.bmu.BMUAttachment;
import de.prinelix.bmu.BMURegAuszug;
import de.prinelix.bmu.BMUUtils;
import de.prinelix.bmu.BmuNamespaceContext;
import de.prinelix.error.ITUException;
import de.prinelix.util.FileUtil;
import de.prinelix.xml.SchemaValidator;
import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;
import de.prinelix.xml.XmlUtil;
import de.prinelix.xmlsec.FileSignInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BMUController {

	/**
	 * View names callers pass as bereich; selectBereichXslt and selectXslt compare them with
	 * equals, so BEREICH_UEBERSICHT and BEREICH_ERZ_ENT_UEBERSICHT, both "Übersicht", cannot be
	 * told apart there.
	 */
	public final static String BEREICH_BB = "Behördenbestätigung";
	public final static String BEREICH_ANHAENGE = "unsignierte Anhänge";
	public final static String BEREICH_ALLE_SEITEN_RE = "alle Seiten RE";
	public final static String BEREICH_ALLE_SEITEN = "alle Seiten";
	public final static String BEREICH_AGS = "AGS Bescheid";
	public final static String BEREICH_EGF = "Ergänzendes Formblatt";
	public final static String BEREICH_DA = "Deklarationanalyse";
	public final static String BEREICH_NF = "Nachforderung";
	public final static String BEREICH_BB_ANO = "Behördenbestätigung / Anordnung";
	public final static String BEREICH_EB = "Eingangsbestätigung";
	public final static String BEREICH_AE = "Annahmeerklärung";
	public final static String BEREICH_VE_SEITE_2 = "Verantwortliche Erklärung - Seite 2";
	public final static String BEREICH_VE_SEITE_1 = "Verantwortliche Erklärung - Seite 1";
	public final static String BEREICH_DECKBLATT = "Deckblatt";
	public final static String BEREICH_UEBERSICHT = "Übersicht";
	public final static String BEREICH_XTRA = "Weitere Angaben";

	public final static String BEREICH_G11_FORMULAR = "Formularansicht";
	public final static String BEREICH_ERZ_ENT_UEBERSICHT = "Übersicht";
	public final static String BEREICH_ERZ_ENT_VOLLSTAENDIG = "Vollständig";
	public final static String BEREICH_G11_VOLLSTAENDIG = "Vollständige Ansicht";

	private static final Logger _logger = LogManager.getLogger(BMUController.class);

	/**
	 * Keys read by init from the user properties file; boolean switches go through
	 * Boolean.parseBoolean, so any value other than "true" (ignoring case) leaves the feature off.
	 */
	private static final String PROP_KEY_DISABLE_VALIDATE_PARSE = "disableValidateOnParse";
	private static final String PROP_KEY_FORCE_1_04A = "forceSchemaVersion104a";
	private static final String PROP_KEY_BMU_TEST = "testBMU";
	private static final String PROP_KEY_FXSCONFIG_PATH = "fxsConfigPath";
	private static final String PROP_KEY_XSD_PATH = "fxsSchemaPath";

	/**
	 * Set by setRuleConfig before init, defaulted to BMUVIEWER by init when still null, and
	 * replaced by TEST when the testBMU switch is on.
	 */
	private static RuleConfig _ruleConfig = null;

	/**
	 * Built once at the end of init; it stays null if init was never called or failed on first
	 * call, and validate(BMUDokument) would then throw a NullPointerException.
	 */
	private static RuleSet _ruleSet = null;

	/**
	 * Resolves xsl:import and xsl:include targets as classpath resources below a base directory,
	 * because stylesheets are loaded from streams that carry no system id to resolve against.
	 */
	public static class MyResolver implements URIResolver {
		private String _xsltBaseDir = null;

		public MyResolver(String baseDir) {
			super();
			this._xsltBaseDir = baseDir;
		}

		@Override
		public Source resolve(String href, String base) throws TransformerException {
			Source src = null;
			_logger.debug("<resolve> href=" + href + ", base=" + base);
			// The base argument is ignored; for example, base dir "/xslt" and href "common.xsl"
			// give the absolute classpath name "/xslt/common.xsl".
			String name = _xsltBaseDir + "/" + href;
			InputStream is = BMUController.class.getResourceAsStream(name);
			if (is != null) {
				src = new StreamSource(is);
				_logger.debug("<resolve> source found: " + name);
			} else {
				_logger.warn("<resolve> source not found: " + name);
			}
			// A null result tells the JAXP processor to try resolving the href itself.
			return src;
		}
	}

	/**
	 * Only takes effect if called before init, which builds the rule set from this value; the
	 * testBMU switch still overrides it, and ASYS also silences the missing-properties warning.
	 */
	public static void setRuleConfig(RuleConfig ruleConfig) {
		BMUController._ruleConfig = ruleConfig;
	}

	public static void init() {
		String userHome =System.getProperty("user.home");
		// Per-user config directory; mkdirs creates any missing parents, and its boolean result is
		// not checked.
		File userHomeViewer = new File(userHome+"/.BMU-Viewer");
		if(!userHomeViewer.exists()) {
			userHomeViewer.mkdirs();
		}
		File userHomePropFile = new File(userHomeViewer, "BMUViewer.properties");
		File propFile = new File("config/BMUViewer.properties");
		// The bundled file, relative to the working directory, is copied only when no user copy
		// exists, so later user edits survive restarts; a copy failure is printed and init goes
		// on.
		if(!userHomePropFile.exists()) {
			try {
				if (propFile.exists()) {
					FileUtil.copyfile(propFile, userHomePropFile, false);
				}
			} catch (ITUException e) {
				e.printStackTrace();
			}
		}
		// Sets the JVM-wide JAXP default to Xalan before this class calls
		// TransformerFactory.newInstance, so transformHTML and xmlToString get Xalan after init.
		System.setProperty(
				"javax.xml.transform.TransformerFactory",
				"org.apache.xalan.processor.TransformerFactoryImpl");

		// props may be null; the else branch further down handles that case.
		Properties props = BMUViewerInitializer.getInstance().init(userHomePropFile.getAbsolutePath());
		try {
			XmlSecFassade.getInstance().init();

			RuleFactory ruleFactory = RuleFactory.getInstance();

			if (BMUController._ruleConfig == null) {
				BMUController._ruleConfig = RuleConfig.BMUVIEWER;
			}
			XPathFacade.getInstance().setNamespaceContext(BmuNamespaceContext.getNamespaceContext());

			if (props != null) {
				String fxsConfigPath = props.getProperty(PROP_KEY_FXSCONFIG_PATH);
				String fxsSchemaPath = props.getProperty(PROP_KEY_XSD_PATH);
				// Both paths must be configured; if either is missing, both fall back to defaults
				// relative to the working directory.
				if (fxsConfigPath != null && fxsSchemaPath != null) {
					_logger.info("fxsConfigPath : " + fxsConfigPath + ", fxsSchemaPath : " + fxsSchemaPath );
				}
				else {
					fxsConfigPath = "config/FXSConfig.xml";
					fxsSchemaPath = "xsd";
				}
				File fxsConfigFile = new File(fxsConfigPath);
				File fxsSchemaFile = new File(fxsSchemaPath);
				// FXS definitions load only when both the config file and the schema directory
				// exist; otherwise it is logged and init continues without them.
				if (fxsConfigFile.exists() && fxsSchemaFile.exists()) {
					_logger.debug("loading fxs-config: " + fxsConfigFile.getAbsolutePath() + ", xsd-path: " + fxsSchemaFile.getAbsolutePath());
					ruleFactory.loadFXSConfig(fxsConfigFile, fxsSchemaFile);
				}
				else {
					_logger.info("fxs-config NOT loaded: " + fxsConfigFile.getAbsolutePath() + ", xsd-path: " + fxsSchemaFile.getAbsolutePath());
				}
				// props.get returns Object, so toString is applied before parsing the flag.
				Object disableValidateOnParse = props.get(PROP_KEY_DISABLE_VALIDATE_PARSE);
				if (disableValidateOnParse != null && Boolean.parseBoolean(disableValidateOnParse.toString())) {
					BMUDokumentImpl.setValidateParse(false);
					_logger.info("Keine Schema-Validierung beim parsen!");
				}
				Object force40A = props.get(PROP_KEY_FORCE_1_04A);
				if (force40A != null && Boolean.parseBoolean(force40A.toString())) {
					de.consist.bmu.rule.schema.SchemaValidator.setForceVersion1_04a(true);
					_logger.info("Schema Version 1.04a aktiviert!");
				}
				// Prüfbibliothek in den Test-Modus versetzen
				Object testBMU = props.get(PROP_KEY_BMU_TEST);
				// Test mode wins over both the default and any value given through setRuleConfig.
				if (testBMU != null && Boolean.parseBoolean(testBMU.toString())) {
					BMUController._ruleConfig = RuleConfig.TEST;
					_logger.info("Test-Konfiguration der Prüfbibliothek aktiviert!");
				}
			}
			else {
				if (BMUController._ruleConfig == null || ! BMUController._ruleConfig.equals(RuleConfig.ASYS)) {
					_logger.warn("Propery file not found: " + propFile.getAbsolutePath());
				}
			}

			// Built last, so that any test-mode override above is already in _ruleConfig; on
			// BMUException _ruleSet keeps its previous value.
			BMUController._ruleSet =  ruleFactory.createRuleSet(
					ruleFactory.loadRuleSetDef(BMUController._ruleConfig));
		} catch (BMUException e) {
			_logger.error("Fehler beim Initialisieren der Prüfbibliothek", e);
		}
	}

	/**
	 * Parses the stream against the rule set and delegates to the BMUDokument overload; any
	 * failure, including a parse error, yields null, and the stream is not closed here.
	 */
	public static Document transformDoc(InputStream inStream, Map<String, Object> params, String bereich) {
		try {
			BMUDokument bmuDok = DocumentController.parseBMU(inStream, _ruleSet);
			return transformDoc(bmuDok, params, bereich);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Serialises the DOM to a string, re-encodes it as UTF-8 and parses it again into a
	 * BMUDokument, so it costs a full round trip rather than using doc directly.
	 */
	@Deprecated
	public static Document transformDoc(Document doc, Map<String, Object> params, String bereich) {
		Document trans = null;
		try {
			String docAsString = XmlUtil.getDocAsString(doc);
			BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
			BMUMessageType bmt = bmuDok.getMessageType();
			_logger.info("BMU Nachrichtentyp: " + bmt);

			// A fresh map is needed because selectXslt writes into params (layerName,
			// positionsnummer, CURRENT_DATE); a caller-supplied map is mutated in place.
			if (params == null) {
				params = new HashMap<String, Object>();
			}

			InputStream is = selectXslt(bmuDok, params, bereich);
			trans = XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return trans;
	}


	/**
	 * Uses the already parsed BMUDokument, so no reparse; it returns null on any exception.
	 */
	public static Document transformDoc(BMUDokument bmuDok, Map<String, Object> params, String bereich) {
		Document trans = null;
		try {
			BMUMessageType bmt = bmuDok.getMessageType();
			_logger.info("BMU Nachrichtentyp: " + bmt);
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			InputStream is = selectXslt(bmuDok, params, bereich);
			trans = XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trans;
	}


	/**
	 * Parses the file, renders it and saves the result to a new temp file in the default temp
	 * directory; nothing here deletes that file.
	 */
	public static File transform(String filePath, Map<String, Object> params, String bereich) {
		try {
			File input = new File(filePath);
			BMUDokument bmuDok = DocumentController.parseBMU(new FileInputStream(input), _ruleSet);
			BMUMessageType bmt = bmuDok.getMessageType();
			_logger.info("BMU Nachrichtentyp: " + bmt);

			Document trans = null;
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			InputStream is = selectXslt(bmuDok, params, bereich);
			trans = XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);
			// The "Temp" suffix keeps the prefix at least three characters long, as
			// File.createTempFile requires, even for a short BMU type name; a type "X" gives a
			// file named like "XTemp123.htm".
			File f = File.createTempFile(bmt.getBMUType() + "Temp", ".htm");
			XmlUtil.save(trans, f);

			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Same output as the path overload, but it starts from an already parsed BMUDokument.
	 */
	public static File transform(BMUDokument bmuDok, Map<String, Object> params, String bereich) {
		try {
			Document trans = null;
			if (params == null) {
				params = new HashMap<String, Object>();
			}

			InputStream is = selectXslt(bmuDok, params, bereich);
			trans = XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);
			File f = File.createTempFile(bmuDok.getMessageType().getBMUType() + "Temp", ".htm");
			XmlUtil.save(trans, f);

			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Reparses the DOM through a UTF-8 string before selecting and applying the stylesheet, like
	 * the other deprecated Document overloads.
	 */
	@Deprecated
	public static File transform(Document doc, Map<String, Object> params, String bereich) {
		try {
			Document trans = null;
			if (params == null) {
				params = new HashMap<String, Object>();
			}

			String docAsString = XmlUtil.getDocAsString(doc);
			BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
			InputStream is = selectXslt(bmuDok, params, bereich);
			trans = XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);

			File f = File.createTempFile(bmuDok.getMessageType().getBMUType() + "Temp", ".htm");
			XmlUtil.save(trans, f);

			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Builds its own Transformer instead of using XmlUtil.transform, with HTML output, indentation
	 * and no XML declaration, and streams the result straight into a temp file.
	 */
	public static File transformHTML(BMUDokument bmuDok, Map<String, Object> params, String bereich) {
		try {

			if (params == null) {
				params = new HashMap<String, Object>();
			}

			InputStream is = selectXslt(bmuDok, params, bereich);
			// An unsupported message type or a missing stylesheet gives a null stream; returning
			// here means no temp file is created.
			if (is == null) {
				return null;
			}
			TransformerFactory factory = TransformerFactory.newInstance();
			// Lets the stylesheet import its siblings from the /xslt classpath directory.
			factory.setURIResolver(new MyResolver("/xslt"));
			Transformer tf = factory.newTransformer(new StreamSource(is));

			tf.setOutputProperty(OutputKeys.METHOD, "html");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			// Values go in as objects, so positionsnummer defaulted by selectXslt arrives as the
			// Integer 1.
			for (Entry<String, Object> entry : params.entrySet()) {
				tf.setParameter(entry.getKey(), entry.getValue());
			}

			File f = File.createTempFile(bmuDok.getMessageType().getBMUType() + "Temp", ".htm");
			tf.transform(new DOMSource(bmuDok.getDocument()), new StreamResult(f));
			return f;
		} catch (Exception e) {
			_logger.error("Fehler in transformHTML:", e);
		}
		return null;
	}


	/**
	 * Reparses the DOM and then follows the same path as the BMUDokument overload, except that
	 * errors are printed rather than logged.
	 */
	@Deprecated
	public static File transformHTML(Document doc, Map<String, Object> params, String bereich) {
		try {

			if (params == null) {
				params = new HashMap<String, Object>();
			}

			String docAsString = XmlUtil.getDocAsString(doc);
			BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
			InputStream is = selectXslt(bmuDok, params, bereich);
			if (is == null) {
				return null;
			}
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setURIResolver(new MyResolver("/xslt"));
			Transformer tf = factory.newTransformer(new StreamSource(is));

			tf.setOutputProperty(OutputKeys.METHOD, "html");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			for (Entry<String, Object> entry : params.entrySet()) {
				tf.setParameter(entry.getKey(), entry.getValue());
			}

			File f = File.createTempFile(bmuDok.getMessageType().getBMUType() + "Temp", ".htm");
			tf.transform(new DOMSource(bmuDok.getDocument()), new StreamResult(f));
			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Sorted map of layer keys; selectXslt derives the default layerName parameter from its first
	 * key.
	 */
	public static SortedMap<String, String> getLayerMap(BMUDokument bmuDok) throws Exception {
		return BMUUtils.getBMULayer(bmuDok);
	}


	/**
	 * Reparses the DOM before reading the layers; exceptions propagate to the caller.
	 */
	@Deprecated
	public static SortedMap<String, String> getLayerMap(Document doc) throws Exception {
		String docAsString = XmlUtil.getDocAsString(doc);
		BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
		return BMUUtils.getBMULayer(bmuDok);
	}

	public static List<BMUAttachment> getAttachmentList(BMUDokument bmuDok) throws Exception {
		List<BMUAttachment> blist = BMUUtils.getAttachmentList(bmuDok);
		return blist;
	}

	/**
	 * Reparses the DOM and then delegates to BMUUtils.getAttachmentList.
	 */
	@Deprecated
	public static List<BMUAttachment> getAttachmentList(Document doc) throws Exception {
		String docAsString = XmlUtil.getDocAsString(doc);
		BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
		List<BMUAttachment> blist = BMUUtils.getAttachmentList(bmuDok);
		return blist;
	}

	@Deprecated
	public static void extractAttachment(String inputPath, String name, String docID, String outPath) {
		// not implemented
	}


	/**
	 * Runs /xslt/extract.xslt with the document name, target path and id as parameters; the
	 * transform result is discarded. Only XmlException is caught, so runtime exceptions reach the
	 * caller.
	 */
	public static void extractAttachment(BMUDokument bmuDok, String name, String docID, String outPath) {
		try {
			InputStream is = BMUController.class.getResourceAsStream("/xslt/extract.xslt");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("DOCNAME", name);
			params.put("DOCPATH", outPath);
			params.put("DOCID", docID);
			XmlUtil.transform(bmuDok.getDocument(), is, "/xslt", params);
		} catch (XmlException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same as the BMUDokument overload but applies the stylesheet to the given DOM without
	 * reparsing it.
	 */
	@Deprecated
	public static void extractAttachment(Document doc, String name, String docID, String outPath) {
		try {
			InputStream is = BMUController.class.getResourceAsStream("/xslt/extract.xslt");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("DOCNAME", name);
			params.put("DOCPATH", outPath);
			params.put("DOCID", docID);
			XmlUtil.transform(doc, is, "/xslt", params);
		} catch (XmlException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs every rule of the rule set built by init against the document.
	 */
	public static RuleSetResult validate(BMUDokument bmuDok) throws Exception {
		return BMUController._ruleSet.execute(bmuDok);
	}


	/**
	 * Schema-checks the DOM against xsd/Nachricht.xsd relative to the working directory. If that
	 * fails and fileName names an existing file, the file on disk is validated instead and that
	 * result is returned; otherwise the result stays false and an error is logged.
	 */
	@Deprecated
	public static boolean validate(Document doc, String fileName) throws Exception {

		SchemaValidator sv = SchemaValidator.getInstance(true);
		sv.setSchemaRootDir("xsd");
		File xsdFile = new File("xsd/Nachricht.xsd");

		boolean result = sv.validate(doc, xsdFile, fileName);
		if (!result) {
			File xmlFile = null;
			if (fileName != null) {
				xmlFile = new File(fileName);
			}
			if (xmlFile != null && xmlFile.exists()) {
				result = sv.validate(new File(fileName), xsdFile);
			} else {
				_logger.error("Dateiname wurde nicht angegeben oder Datei existiert nicht: " + fileName);
			}
		}
		return result;
	}


	/**
	 * Delegates to BMUUtils.verifyLayerSignature with the file, the parsed document and pos
	 * unchanged.
	 */
	public static Map<String, FileSignInfo> checkSignature(File f, BMUDokument bmuDok, int pos) throws Exception {
		Map<String, FileSignInfo> result = BMUUtils.verifyLayerSignature(f, bmuDok, pos);

		return result;
	}


	/**
	 * Reparses the DOM before verifying, like the other deprecated overloads.
	 */
	@Deprecated
	public static Map<String, FileSignInfo> checkSignature(File f, Document doc, int pos) throws Exception {
		String docAsString = XmlUtil.getDocAsString(doc);
		BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
		Map<String, FileSignInfo> result = BMUUtils.verifyLayerSignature(f, bmuDok, pos);

		return result;
	}

	/**
	 * Serialises any DOM node with an identity transform and the processor's default output
	 * properties; it returns null on either transformer error.
	 */
	public static String xmlToString(Node node) {
	    try {
	        Source source = new DOMSource(node);
	        StringWriter stringWriter = new StringWriter();
	        Result result = new StreamResult(stringWriter);
	        TransformerFactory factory = TransformerFactory.newInstance();
	        Transformer transformer = factory.newTransformer();
	        transformer.transform(source, result);
	        return stringWriter.getBuffer().toString();
	    } catch (TransformerConfigurationException e) {
	        e.printStackTrace();
	    } catch (TransformerException e) {
	        e.printStackTrace();
	    }

	    return null;
	}

	public static RuleSet getRuleSet() {
		return _ruleSet;
	}

	/**
	 * Returns an open stream for the stylesheet matching the message type and bereich, or null
	 * when none matches or the resource is missing. Layer documents are routed by bereich and get
	 * layerName and positionsnummer defaults in params; other types go through the switch. xslt is
	 * opened early only in the Mitteilung case; otherwise the stream is opened once at the end.
	 */
	private static InputStream selectXslt(BMUDokument bmuDok, Map<String, Object> params, String bereich) throws Exception {

		InputStream xslt = null;
		String xsltPath = null;
		BMUMessageType bmt = bmuDok.getMessageType();
		_logger.info("Nachrichtentyp: " + bmt.getEnumType() + ", bereich: " + bereich + ", layer-Doc: " + bmt.isLayerDoc() + ", params: " + params);

		if (bmt.isLayerDoc()) {
			// A null bereich becomes "", because selectBereichXslt calls equals on it; "" matches
			// no name and falls to the default deckblatt_en.xsl or fr.xsl.
			if (BMUMessageTypeEnum.ENSNDokument.equals(bmt.getEnumType()) || BMUMessageTypeEnum.FRDokument.equals(bmt.getEnumType())) {
				if (bereich != null) {
					xsltPath = BMUController.selectBereichXslt(bmt.getEnumType(), bereich);
				}
				else {
					xsltPath = BMUController.selectBereichXslt(bmt.getEnumType(), "");
				}
			}
			else if (BMUMessageTypeEnum.BGSDokument.equals(bmt.getEnumType()) || BMUMessageTypeEnum.UNSDokument.equals(bmt.getEnumType())) {
				xsltPath = "/xslt/bgs.xsl";
			}
			else if (BMUMessageTypeEnum.RegisterAuszug.equals(bmt.getEnumType())) {
				// With no bereich a register extract uses reg_ra.xsl; any other name goes through
				// the shared ENSN table, where unknown names fall back to deckblatt_en.xsl. Layer
				// documents of other types leave xsltPath null.
				if (bereich != null && bereich.length() > 0) {
					xsltPath = BMUController.selectBereichXslt(bmt.getEnumType(), bereich);
				}
				else {
					xsltPath = "/xslt/reg_ra.xsl";
				}
			}
			if (!params.containsKey("layerName")) {
				// Takes the first key of the sorted layer map and keeps the text from two
				// characters past its first "."; for example "1. Erzeuger" has "." at index 1, so
				// substring(3) gives "Erzeuger". A key without "." loses its first character, and
				// an empty map throws NoSuchElementException.
				String layerName = BMUUtils.getBMULayer(bmuDok).keySet().iterator().next();
				int cut = layerName.indexOf(".");
				params.put("layerName", layerName.substring(cut + 2));
			}
			// A caller's positionsnummer is kept; otherwise the Integer 1 is used.
			if (!params.containsKey("positionsnummer")) {
				params.put("positionsnummer", 1);
			}
		}
		else {
			switch (bmt.getEnumType()) {
				case EGFDokument:
					xsltPath = "/xslt/egf.xsl";
					break;
				case AGSBescheid:
					xsltPath = "/xslt/agsb.xsl";
					break;
				case Abfallverbringungsdokument:
					// The NotificationDocument check runs first, so a document holding both
					// element kinds uses the ntz stylesheets. Only BEREICH_G11_FORMULAR selects
					// the form view; any other bereich, null included, selects the full view.
					if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), "count(descendant::wmsg:NotificationDocument) > 0")) {
						if (BEREICH_G11_FORMULAR.equals(bereich)) {
							xsltPath = "/xslt/ntz_11.xsl";
						} else {
							xsltPath = "/xslt/ntz_11_full.xsl";
						}
					}
					else if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), "count(descendant::wmsg:WasteMovementDocument) > 0")) {
						if (BEREICH_G11_FORMULAR.equals(bereich)) {
							xsltPath = "/xslt/bgf_11.xsl";
						} else {
							xsltPath = "/xslt/bgf_11_full.xsl";
						}
					}
					else {
						xsltPath = "/xslt/bgf.xsl";
					}
					break;
				case Mitteilung:
					List<FXSDokument> fxsList = bmt.getFXSDokumentList();
					// With no FXS document attached, the plain message stylesheet is used;
					// otherwise only the first list entry decides.
					if (fxsList.isEmpty()) {
						xsltPath = "/xslt/mt.xsl";
					}
					else {
						FXSDokument fxsDok = fxsList.get(0);
						// Built from the FXS type id; an id "ABC" becomes "/xslt/fx_abc.xsl" after
						// lowercasing, or "/xslt/fx_abc_short.xsl" for BEREICH_UEBERSICHT.
						xsltPath = "/xslt/fx_" + fxsDok.getFxsType().getId() + ".xsl";
						if (BEREICH_UEBERSICHT.equals(bereich)) {
							xsltPath = "/xslt/fx_" + fxsDok.getFxsType().getId() + "_short.xsl";
							Date today = new Date();
							String val = new SimpleDateFormat("yyyy-MM-dd").format(today);
							// The short view also receives today's date as yyyy-MM-dd in
							// CURRENT_DATE.
							params.put("CURRENT_DATE", val);
						}
						xsltPath = xsltPath.toLowerCase();
						// Opening the resource doubles as an existence check. If it exists, this
						// stream is returned as is, because the final load runs only while xslt is
						// null; if not, mt.xsl is loaded at the end.
						xslt = BMUController.class.getResourceAsStream(xsltPath);
						if (xslt == null) {
							xsltPath = "/xslt/mt.xsl";
						}
					}
					break;
				case Quittung:
					xsltPath = "/xslt/qt.xsl";
					break;
				case Registrierungsantrag:
				case RegistrierungsantragZKS:
					xsltPath = "/xslt/ran.xsl";
					break;
				case Registrierungsauftrag:
				case RegistrierungsauftragZKS:
					xsltPath = "/xslt/rau.xsl";
					break;
				case RegisterAnforderung:
					xsltPath = "/xslt/reg.xsl";
					break;
				case Adressantwort:
					xsltPath = "/xslt/adress_antwort.xsl";
					break;
				case Adressauskunft:
					xsltPath = "/xslt/adress_auskunft.xsl";
					break;
				case Nachweisliste:
					xsltPath = "/xslt/nwl.xsl";
					break;
				case DADokument:
					xsltPath = "/xslt/da.xsl";
					break;
				case BGSNrZuteilung:
					xsltPath = "/xslt/nrz.xsl";
					break;
				case Envelope:
					xsltPath = "/xslt/osci_quittung.xsl";
					break;
				// Routed through the ENSNVorlageLayerRE table, with a null or empty bereich mapped
				// to "" so it falls to deckblatt_en.xsl.
				case ENSNVorlageLayerRE:
					if (bereich != null && bereich.length() > 0) {
						xsltPath = BMUController.selectBereichXslt(bmt.getEnumType(), bereich);
					}
					else {
						xsltPath = BMUController.selectBereichXslt(bmt.getEnumType(), "");
					}
					// Unlike the layer branch, this always overwrites any layerName the caller
					// supplied.
					params.put("layerName", "ENSNVorlageLayerRE");
					break;
				case ZKSAuftrag:
					xsltPath = "/xslt/zka.xsl";
					break;
				case ZKSErgebnis:
					xsltPath = "/xslt/zke.xsl";
					break;
				case Registrierungsquittung:
					xsltPath = "/xslt/rqt.xsl";
					break;
				// Leaves xsltPath null, so selectXslt returns null and the callers return null or
				// pass a null stream on.
				default:
					_logger.warn("Nachrichtentyp wird nicht unterstützt: " + bmt.getEnumType());
					break;
			}
		}
		_logger.info("xslt: " + xsltPath);
		// getResourceAsStream returns null for a missing resource, which callers see the same as
		// an unsupported type.
		if (xsltPath != null && xslt == null) {
			xslt = BMUController.class.getResourceAsStream(xsltPath);
		}
		return xslt;
	}


	/**
	 * Maps a view name to a stylesheet path for the three layer families; bereich must not be
	 * null, since equals is called on it. ENSN documents and register extracts share one table, FR
	 * documents and ENSNVorlageLayerRE have smaller ones, and each falls back to its cover-page
	 * stylesheet for unknown names. Any other type gets null.
	 */
	private static String selectBereichXslt(BMUMessageTypeEnum bmt, String bereich) {
		String xslt = null;
		if (bmt.equals(BMUMessageTypeEnum.ENSNDokument) || bmt.equals(BMUMessageTypeEnum.RegisterAuszug)) {
			if (bereich.equals(BEREICH_DECKBLATT)) {
				xslt = "/xslt/deckblatt_en.xsl";
			}
			else if (bereich.equals(BEREICH_VE_SEITE_1)) {
				xslt = "/xslt/ve_en.xsl";
			}
			else if (bereich.equals(BEREICH_VE_SEITE_2)) {
				xslt = "/xslt/ve2_en.xsl";
			}
			else if (bereich.equals(BEREICH_AE)) {
				xslt = "/xslt/ae_en.xsl";
			}
			else if (bereich.equals(BEREICH_EB)) {
				xslt = "/xslt/eb_en.xsl";
			}
			else if (bereich.equals(BEREICH_BB_ANO)) {
				xslt = "/xslt/bb_en.xsl";
			}
			else if (bereich.equals(BEREICH_NF)) {
				xslt = "/xslt/nf_en.xsl";
			}
			else if (bereich.equals(BEREICH_DA)) {
				xslt = "/xslt/da_en.xsl";
			}
			else if (bereich.equals(BEREICH_EGF)) {
				xslt = "/xslt/egf_en.xsl";
			}
			else if (bereich.equals(BEREICH_AGS)) {
				xslt = "/xslt/agsb_en.xsl";
			}
			else if (bereich.equals(BEREICH_ALLE_SEITEN)) {
				xslt = "/xslt/all_en.xsl";
			}
			else if (bereich.equals(BEREICH_ALLE_SEITEN_RE)) {
				xslt = "/xslt/all_en_ra.xsl";
			}
			else if (bereich.equals(BEREICH_ANHAENGE)) {
				xslt = "/xslt/anhang_en.xsl";
			}
			else if (bereich.equals(BEREICH_UEBERSICHT)) {
				xslt = "/xslt/uebersicht_en.xsl";
			}
			else if (bereich.equals(BEREICH_XTRA)) {
				xslt = "/xslt/xtra_en.xsl";
			}
			else {
				xslt = "/xslt/deckblatt_en.xsl";
			}
		}
		else if (bmt.equals(BMUMessageTypeEnum.FRDokument)) {
			if (bereich.equals(BEREICH_DECKBLATT)) {
				xslt = "/xslt/fr.xsl";
			}
			else if (bereich.equals(BEREICH_BB)) {
				xslt = "/xslt/bb_fr.xsl";
			}
			else if (bereich.equals(BEREICH_ALLE_SEITEN)) {
				xslt = "/xslt/all_fr.xsl";
			}
			else {
				xslt = "/xslt/fr.xsl";
			}
		}
		else if (bmt.equals(BMUMessageTypeEnum.ENSNVorlageLayerRE)) {
			if (bereich.equals(BEREICH_DECKBLATT)) {
				xslt = "/xslt/deckblatt_en.xsl";
			}
			else if (bereich.equals(BEREICH_VE_SEITE_1)) {
				xslt = "/xslt/ve_en.xsl";
			}
			else if (bereich.equals(BEREICH_VE_SEITE_2)) {
				xslt = "/xslt/ve2_en.xsl";
			}
			else if (bereich.equals(BEREICH_AE)) {
				xslt = "/xslt/ae_en.xsl";
			}
			else if (bereich.equals(BEREICH_DA)) {
				xslt = "/xslt/da_en.xsl";
			}
			else if (bereich.equals(BEREICH_ALLE_SEITEN_RE)) {
				xslt = "/xslt/all_en_ra.xsl";
			}
			else {
				xslt = "/xslt/deckblatt_en.xsl";
			}
		}
		return xslt;
	}


	/**
	 * Reads the register extract only for RegisterAuszug messages; any other type is logged as a
	 * warning and gives null.
	 */
	public static BMURegAuszug getRegAuszug(BMUDokument bmuDok) throws Exception {
		BMURegAuszug regAuszug = null;
		if (BMUMessageTypeEnum.RegisterAuszug.equals(bmuDok.getMessageType().getEnumType())) {
			regAuszug = BMUUtils.getRegAuszug(bmuDok);
		}
		else {
			_logger.warn("Dokument ist kein Registerauszug!");
		}
		return regAuszug;
	}
	
	/**
	 * Reparses the DOM through a UTF-8 string first, then applies the same type check as the
	 * BMUDokument overload.
	 */
	public static BMURegAuszug getRegAuszug(Document doc) throws Exception {
		BMURegAuszug regAuszug = null;
		String docAsString = XmlUtil.getDocAsString(doc);
		BMUDokument bmuDok = DocumentController.parseBMU(new ByteArrayInputStream(docAsString.getBytes(StandardCharsets.UTF_8)), _ruleSet);
		if (BMUMessageTypeEnum.RegisterAuszug.equals(bmuDok.getMessageType().getEnumType())) {
			regAuszug = BMUUtils.getRegAuszug(bmuDok);
		}
		else {
			_logger.warn("Dokument ist kein Registerauszug!");
		}
		return regAuszug;
	}

}
