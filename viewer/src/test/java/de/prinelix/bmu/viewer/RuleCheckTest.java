/*
 * Tests the Schnittstellenkonformität check through BMUController. Each test writes user settings
 * into a fresh temporary home and runs BMUController.init so that they take effect. It then parses
 * a message and turns the findings into "ruleId: text" strings. Several settings end up in static
 * state of BMUController, BMUDokumentImpl and SchemaValidator; that state outlives a test and is
 * put back after each one. The last tests start the viewer itself, catch the Quittung window it
 * opens with a display timer, and read the HTML file shown in its browser.
 */
package de.prinelix.bmu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.RuleFactory.RuleConfig;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.consist.bmu.rule.schema.SchemaValidator;
import de.prinelix.xml.XmlUtil;

/** The "Schnittstellenkonformität" check: its rules, the settings that steer it, and its Quittung window. */
class RuleCheckTest {

	/**
	 * A minimal ENSN with one named layer; BROKEN lacks the layer's Name, which the schema check
	 * reports.
	 */
	static final String ENSN = "<msg:ENSNDokument Nummer=\"E1\"><msg:Layer Id=\"L1\" Name=\"Erzeuger\"/></msg:ENSNDokument>";
	static final String BROKEN = "<msg:ENSNDokument Nummer=\"E1\"><msg:Layer Id=\"L1\"/></msg:ENSNDokument>";

	private Path _home;

	@BeforeEach
	void home() throws Exception {
		// A new home per test, so each test's settings file starts from nothing.
		_home = ViewerTestSupport.tempHome();
	}

	@AfterEach
	void reset() {
		// These flags are static, and forceSchemaVersion104aExpects104a shows one of them
		// surviving a later init, so each is restored after every test.
		BMUController.setRuleConfig(null);
		BMUDokumentImpl.setValidateParse(true);
		SchemaValidator.setForceVersion1_04a(false);
	}

	/** Starts the controller with the given user settings. */
	private void init(String settings) throws Exception {
		// The settings file sits in .BMU-Viewer under the temporary home, where init picks it up.
		Files.createDirectories(_home.resolve(".BMU-Viewer"));
		Files.writeString(_home.resolve(".BMU-Viewer/BMUViewer.properties"), settings);
		BMUController.init();
	}

	/** Starts the controller with the given user settings, then checks the message. */
	private List<String> check(String settings, File message) throws Exception {
		init(settings);
		BMUDokument dok = BMUDokumentImpl.parse(message, BMUController.getRuleSet());
		RuleSetResult result = BMUController.validate(dok);
		// The rule Id comes first, so tests can match the kind of a finding by its prefix.
		return result.getMeldungen().stream().map(m -> m.getRuleId() + ": " + m.getText()).collect(Collectors.toList());
	}

	private static File testMessage(String version) throws Exception {
		File f = ViewerTestSupport.message(version, ENSN);
		// The only "version=" in the message is on msg:Nachricht, so this marks the whole message
		// as a test message.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("version=", "test=\"true\" version="));
		return f;
	}

	@Test
	void testMessageIsAFindingUnlessTestBMU() throws Exception {
		// With default settings a test message yields exactly one TESTNACHRICHT finding;
		// testBMU=true drops it, and the ASYS rule config keeps it.
		List<String> findings = check("", testMessage("1.06"));
		assertEquals(1, findings.size(), findings.toString());
		assertTrue(findings.get(0).startsWith("TESTNACHRICHT"), findings.toString());
		assertEquals(List.of(), check("testBMU=true", testMessage("1.06")));
		BMUController.setRuleConfig(RuleConfig.ASYS);
		assertEquals(1, check("", testMessage("1.06")).size());
	}

	@SuppressWarnings("deprecation")
	@Test
	void deprecatedValidateChecksAgainstNachrichtXsdThenTheFile() throws Exception {
		File valid = ViewerTestSupport.message("1.06", ENSN);
		File broken = ViewerTestSupport.message("1.06", BROKEN);
		// With validation on parse off, the broken file parses into a DOM instead of failing.
		BMUDokumentImpl.setValidateParse(false);
		Document brokenDoc = BMUDokumentImpl.parse(broken, null).getDocument();
		assertTrue(BMUController.validate(BMUDokumentImpl.parse(valid, null).getDocument(), null));
		assertEquals(false, BMUController.validate(brokenDoc, null));
		assertEquals(false, BMUController.validate(brokenDoc, broken.getPath()));
		// With a path given, the file at that path is what gets checked, so the broken document
		// passes when the valid file's path is given.
		assertTrue(BMUController.validate(brokenDoc, valid.getPath()));
	}

	@Test
	void disableValidateOnParseOpensSchemaBreakAndCheckReportsIt() throws Exception {
		// With validation on parse off, the broken message opens and the missing Name comes out as
		// exactly one SCHEMA finding.
		List<String> findings = check("disableValidateOnParse=true", ViewerTestSupport.message("1.06", BROKEN));
		assertEquals(1, findings.size(), findings.toString());
		assertTrue(findings.get(0).startsWith("SCHEMA") && findings.get(0).contains("Name"), findings.toString());
	}

	@Test
	void forceSchemaVersion104aExpects104a() throws Exception {
		assertEquals(List.of(), check("forceSchemaVersion104a=true", ViewerTestSupport.message("1.04a", ENSN)));
		// The force flag set by the first init is still on, so the 1.06 message is checked as
		// 1.04a and the finding names that version; parse validation is off so the message reaches
		// the check.
		List<String> findings = check("disableValidateOnParse=true", ViewerTestSupport.message("1.06", ENSN));
		assertTrue(findings.get(0).contains("1.04a"), findings.toString());
	}

	@Test
	void changedSignatureIsAFinding() throws Exception {
		File f = ViewerTestSupport.message("1.06", BMUViewerStartTest.ENSN);
		Document doc = BMUDokumentImpl.parse(f, null).getDocument();
		// Signs layer L1 and saves the result; the untouched file yields no findings.
		SignTestSupport.sign(doc, "L1", SignTestSupport.KEYS.getPrivate(), SignTestSupport.CERT);
		XmlUtil.save(doc, f);
		assertEquals(List.of(), check("", f));
		// Changing text in the file after signing yields exactly one SIGNATUR finding that names
		// the signature S-L1.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("170605", "170606"));
		List<String> findings = check("", f);
		assertEquals(1, findings.size(), findings.toString());
		assertTrue(findings.get(0).startsWith("SIGNATUR") && findings.get(0).contains("S-L1"), findings.toString());
	}

	@Test
	void failedInitLogsItsCause() throws Exception {
		// createTempFile leaves the file empty, so init cannot load it as FXS configuration and
		// logs its path.
		File fxsConfig = File.createTempFile("FXSConfig", ".xml");
		fxsConfig.deleteOnExit();
		init("fxsConfigPath=" + fxsConfig + "\nfxsSchemaPath=xsd");
		assertTrue(ViewerTestSupport.log().contains("FXS-Konfiguration kann nicht geladen werden: " + fxsConfig));
	}

	/** @return the text of the Quittung window that the viewer opened, which is then closed */
	static String closeQuittung() throws Exception {
		// Searches every open shell for the Quittung by its title; its first child is the Browser,
		// whose URL is a file URI of the HTML it shows.
		for (Shell s : Display.getCurrent().getShells()) {
			if (s.getText().startsWith("Prüfergebnis als BMU-Quittung")) {
				String html = Files.readString(Path.of(new java.net.URI(((Browser) s.getChildren()[0]).getUrl())));
				s.dispose();
				return html;
			}
		}
		// Returned instead of thrown, so the caller's assertion message shows what went wrong.
		return "no Quittung window";
	}

	@Test
	void quittungWindowShowsResultOfCheckAndOfFailedParse() throws Throwable {
		String[] html = new String[2];
		ViewerTestSupport.runViewer(ViewerTestSupport.message("1.06", ENSN), viewer -> {
			// Set before the press; a second later it reads and closes the Quittung while the
			// viewer still runs.
			Display.getCurrent().timerExec(1000, () -> html[0] = call(RuleCheckTest::closeQuittung));
			ViewerTestSupport.button(viewer, "Schnittstellenkonformität").notifyListeners(SWT.Selection, null);
		});
		// A clean check gives the result OK and lists no rule.
		assertTrue(html[0].contains("Ergebnis") && html[0].contains("OK") && !html[0].contains("Regel"), html[0]);

		// Set before the second start, on the display left by the first run; for a 1.05 message
		// the Quittung shows an error naming that version.
		Display.getCurrent().timerExec(2000, () -> html[1] = call(RuleCheckTest::closeQuittung));
		ViewerTestSupport.runViewer(ViewerTestSupport.message("1.05", ENSN), viewer -> { });
		assertTrue(html[1].contains("Fehler") && html[1].contains("1.05"), html[1]);
	}

	/**
	 * Timer runnables cannot throw checked exceptions, so any failure is returned as text and ends
	 * up in the assertion.
	 */
	private static String call(java.util.concurrent.Callable<String> c) {
		try {
			return c.call();
		} catch (Exception e) {
			return e.toString();
		}
	}
}
