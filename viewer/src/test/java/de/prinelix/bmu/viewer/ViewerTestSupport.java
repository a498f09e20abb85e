package de.prinelix.bmu.viewer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Runs BMUViewer on a message as a user starts it and drives its widgets from the UI thread.
 */
final class ViewerTestSupport {

	/**
	 * Declared on msg:Nachricht so that the documents inside can use the msg: prefix without
	 * declaring it.
	 */
	static final String MSG = "xmlns:msg=\"urn:eanv:nachricht\"";

	private ViewerTestSupport() {
	}

	/** Points user.home at a temporary folder, so that the viewer's settings and log stay there. */
	static Path tempHome() throws IOException {
		Path home = Files.createTempDirectory("bmuviewer-home");
		// This only affects code that reads user.home later, so it must run before the viewer or
		// controller starts.
		System.setProperty("user.home", home.toString());
		return home;
	}

	/** @return a message file holding the given document in msg:Nutzdaten */
	static File message(String version, String dokument) throws IOException {
		File f = File.createTempFile("BMU_", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), nachricht(version, dokument), StandardCharsets.UTF_8);
		return f;
	}

	/** @return a message holding the given document in msg:Nutzdaten */
	static String nachricht(String version, String dokument) {
		// For example, ("1.06", "<x/>") gives <msg:Nachricht xmlns:msg="urn:eanv:nachricht"
		// version="1.06"><msg:Nutzdaten><x/></msg:Nutzdaten></msg:Nachricht>. RuleCheckTest edits
		// the "version=" text.
		return "<msg:Nachricht " + MSG + " version=\"" + version + "\"><msg:Nutzdaten>" + dokument + "</msg:Nutzdaten></msg:Nachricht>";
	}

	/** Starts the viewer on the file, runs the checks once its window is open, then closes it. */
	static void runViewer(File file, Consumer<BMUViewer> checks) throws Throwable {
		runViewer(file, "", checks);
	}

	/** As runViewer, with the document number that the caller names before the start (setDocNr). */
	static void runViewer(File file, String docNr, Consumer<BMUViewer> checks) throws Throwable {
		BMUViewer viewer = new BMUViewer();
		viewer.setFilePath(file.getAbsolutePath());
		viewer.setDocNr(docNr);
		Throwable[] failure = new Throwable[1];
		// The checks are queued on the UI thread before run() starts the event loop, and they fire
		// one second later. The finally block closes the viewer so that run() returns even when a
		// check fails.
		Display.getDefault().timerExec(1000, () -> {
			try {
				checks.accept(viewer);
			} catch (Throwable t) {
				// The failure is kept and rethrown on the test thread once run() has returned.
				failure[0] = t;
			} finally {
				viewer.close();
			}
		});
		viewer.run();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** @return the viewer's log so far, read in the platform charset that it is written in */
	static String log() throws IOException {
		// The appender must be named "logfile" and be a FileAppender, or the cast fails.
		FileAppender log = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppender("logfile");
		return Files.readString(Path.of(log.getFileName()), Charset.defaultCharset());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(BMUViewer viewer, String name) {
		try {
			// Only fields declared in BMUViewer itself are found, not inherited ones.
			Field f = BMUViewer.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(viewer);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the file in the running viewer as Datei > Öffnen does: initViewer, a new tool bar, then transform. */
	static void open(BMUViewer viewer, File file) {
		try {
			Method init = BMUViewer.class.getDeclaredMethod("initViewer", String.class, boolean.class);
			Method coolbar = BMUViewer.class.getDeclaredMethod("createCoolbar", Composite.class);
			Method transform = BMUViewer.class.getDeclaredMethod("transform");
			for (Method m : new Method[] { init, coolbar, transform }) {
				m.setAccessible(true);
			}
			// The order is initViewer, then the new tool bar on _main, then transform.
			init.invoke(viewer, file.getAbsolutePath(), true);
			coolbar.invoke(viewer, (Composite) field(viewer, "_main"));
			transform.invoke(viewer);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Chooses the item as a user does, and returns the page that the viewer shows then. */
	static String choose(BMUViewer viewer, Combo combo, String item) {
		// If the item is missing, indexOf gives -1, which select ignores, so the event fires with
		// the old selection.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
		return shown(viewer);
	}

	/** @return the button of the viewer's tool bar whose text is the given one */
	static Button button(BMUViewer viewer, String text) {
		// Each CoolBar child is a Composite of buttons. Button texts are trimmed because they
		// carry padding.
		for (Control item : ((CoolBar) field(viewer, "_coolBar")).getChildren()) {
			for (Control c : ((Composite) item).getChildren()) {
				if (c instanceof Button && text.equals(((Button) c).getText().trim())) {
					return (Button) c;
				}
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** @return the page that the viewer shows */
	static String shown(BMUViewer viewer) {
		try {
			// _transformed is the file that the browser shows, written in UTF-8.
			return Files.readString(((File) field(viewer, "_transformed")).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
