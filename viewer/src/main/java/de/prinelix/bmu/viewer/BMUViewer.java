/*
 * Shows a single BMU message file in an SWT window, with a browser pane for the rendered HTML or
 * raw XML and a tree pane for register extracts. Startup goes run(), then initViewer(), then
 * open(), which calls createContents() and createMainComposite(). Parsing fills _bmuDok, and
 * createCoolbar() then builds only the selector combos and buttons that fit its message type.
 * Combos, tree clicks and toggle buttons each write shared view fields such as _position,
 * _layerName, _bereich, the charge indexes, _xmlView and _rgaFlatView. They then call transform(),
 * which turns those fields into stylesheet parameters and points the browser at the result. PDF
 * files skip parsing and transformation and go straight to the browser.
 */
package de.prinelix.bmu.viewer;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.BMUMessageTypeEnum;
import de.consist.bmu.rule.DocumentController;
import de.consist.bmu.rule.RuleSetResult;
import de.consist.bmu.rule.error.BMUParseException;
import de.consist.bmu.rule.impl.BMUDokumentImpl;
import de.consist.bmu.rule.impl.FXSDokument;
import de.consist.bmu.rule.xpath.XPathFassade;
import de.prinelix.bmu.BMUAttachment;
import de.prinelix.bmu.BMURegAuszug;
import de.prinelix.bmu.BMURegCharge;
import de.prinelix.bmu.BMURegChargeBGS;
import de.prinelix.bmu.BMURegChargeBGSDok;
import de.prinelix.bmu.BMURegChargeBGSMitUNS;
import de.prinelix.bmu.BMURegChargeUNS;
import de.prinelix.bmu.BMURegChargeUNSDok;
import de.prinelix.bmu.BMURegDeckblattENDok;
import de.prinelix.bmu.BMURegDeckblattLayerRE;
import de.prinelix.bmu.BMUUtils;
import de.prinelix.pdf.PdfSignatureUtils;
import de.prinelix.xml.XmlUtil;
import de.prinelix.xmlsec.FileSignInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BMUViewer extends ApplicationWindow {

  private static final Logger _logger = LogManager.getLogger(BMUViewer.class);

  /**
   * Path of the opened file. It may be set before run() through main() or setFilePath(), and
   * initViewer() replaces it once a file loads.
   */
  private String _filepath;

  private BMUViewer.ExitAction _exitAction;

  private BMUViewer.OpenAction _openAction;

  private BMUViewer.InfoAction _infoAction;

  private BMUViewer.HelpAction _helpAction;

  private Browser _browser = null;

  private BMUDokument _bmuDok = null;

  private File _xmlFile = null;

  /**
   * Whether the XML toggle button is shown. transform() clears it when no HTML view exists and the
   * raw XML is shown instead.
   */
  private boolean _visibleXMLButton = true;

  /**
   * File the browser currently shows: the generated HTML, or the XML file itself as a fallback.
   */
  private File _transformed = null;

  /**
   * 1-based position passed to the stylesheet as "positionsnummer". The layer, Behörden-number and
   * G11 combos set it from their selection index plus one.
   */
  private int _position = 1;

  /**
   * Area name passed to transformHTML. It holds the text of the selected area, G11 or ERZ/ENT
   * combo entry, and the empty string means the default view.
   */
  private String _bereich = "";

  /**
   * Layer name passed as "layerName". It is taken from the layer combo text after the "N. "
   * prefix, or set to a fixed name for an RE cover-sheet item.
   */
  private String _layerName = "";

  private Composite _main = null;

  private Combo _layerCombo = null;

  private Combo _bereichCombo = null;

  private Combo _g11Combo = null;

  private Combo _behNrCombo = null;

  private Combo _erzEntCombo = null;

  private CoolBar _coolBar = null;

  private CoolBar _coolBarCombo = null;

  private TreeViewer _tv = null;

  private Button _rgaFlatViewButton = null;

  private BMURegAuszug _regAuszug = null;

  /**
   * Tree element last chosen in a register extract. isLayerDoc, isBereichDoc and the combo
   * builders read it, so which selectors appear depends on this element.
   */
  private Object _selectedRAItem = null;

  /**
   * 1-based charge number passed as "positionsnummerCharge"; 0 means no charge is selected.
   */
  private int _regAuszugChargeIndex = 0;

  /**
   * 1-based UNS number within a charge, passed as "positionsnummerUNS"; 0 means none.
   */
  private int _regAuszugUNSIndex = 0;

  /**
   * Extra width in pixels added to each cool item's computed width so its control is not clipped.
   */
  private int nOffset = 20;

  /**
   * When true, transform() ignores the selections and renders every charge document of a register
   * extract at once.
   */
  private boolean _rgaFlatView = false;

  /**
   * When true, transform() shows the raw file instead of rendering HTML. The PDF path also sets
   * it, so later transform() calls just reload the PDF.
   */
  private boolean _xmlView = false;

  private boolean _pdf = false;

  /**
   * Layer to preselect, counted from the end of the combo list; -1 or any out-of-range value
   * selects the first entry.
   */
  private int _layerPos = -1;

  /**
   * When true, the area combo preselects its "alle Seiten" entry instead of the first entry.
   */
  private boolean _alleSeiten = false;

  /**
   * Makes run() keep asking for another file until one parses or the dialog is cancelled.
   */
  private boolean _fileOpenDialog = false;

  /**
   * Document number to jump to in a register extract tree, and to preselect in the Behörden-number
   * combo.
   */
  private String _selectedDocNr = "";

  private ImageRegistry _imageRegistry = null;

  /**
   * Constructor
   */
  public BMUViewer() {
    // With no parent shell, the window is top-level. All four menu actions are created here
    // because createMenuManager(), which the superclass calls, adds these fields.
    super(null);
    _exitAction = new BMUViewer.ExitAction(this);
    _openAction = new BMUViewer.OpenAction(this);
    _infoAction = new BMUViewer.InfoAction(this);
    _helpAction = new BMUViewer.HelpAction(this);
  }

  /**
   * Constructor
   * 
   * @param parentShell
   *          Parent shell
   */
  public BMUViewer(Shell parentShell) {
    super(parentShell);
    _exitAction = new BMUViewer.ExitAction(this);
    _openAction = new BMUViewer.OpenAction(this);
    _infoAction = new BMUViewer.InfoAction(this);
    _helpAction = new BMUViewer.HelpAction(this);
  }

  /**
   * Initializes viewer
   * 
   * @param filepath
   *          the file path to document
   * @return true if correct initialized
   */
  private boolean initViewer(String filepath, boolean reset) {
    // Loads a file and fills the shared document state, returning true only if the file could be
    // opened. A ".pdf" suffix (case ignored) skips parsing and removes both cool bars, since the
    // PDF view has no controls. Any other file is parsed and checked against the rule set. A parse
    // failure shows the rule results as a receipt, and any other exception shows an error box;
    // both return false. With reset true, the view selections go back to their defaults, so the
    // first page of the new file is shown.
    boolean retVal = false;
    try {
      addMenuBar();
      if (filepath != null && filepath.toLowerCase().endsWith(".pdf")) {
        _pdf = true;
        _filepath = filepath;
        _xmlView = true;
        Composite c = null;
        // Remember the parent before disposing the bar, so the freed space can be laid out again
        // below.
        if (_coolBar != null && !_coolBar.isDisposed()) {
          c = _coolBar.getParent();
          _coolBar.dispose();
        }
        if (_coolBarCombo != null && !_coolBarCombo.isDisposed())
          _coolBarCombo.dispose();
        if (c != null)
          c.layout();
        retVal = true;
      } else {
        _pdf = false;
        _logger.info("Initializing Viewer, loading file: " + filepath);
        _xmlFile = new File(filepath);
        // Parsing also validates against the controller's rule set; a violation arrives as
        // BMUParseException carrying the RuleSetResult.
        _bmuDok = DocumentController.parseBMU(new FileInputStream(_xmlFile), BMUController.getRuleSet());
        _filepath = filepath;
        // Register extracts need the tree, so it is shown and refreshed and its content provider
        // picks up the new _regAuszug. Every other message type hides the tree.
        if (BMUMessageTypeEnum.RegisterAuszug.equals(_bmuDok.getMessageType().getEnumType())) {
          _regAuszug = BMUUtils.getRegAuszug(_bmuDok);
          if (_tv != null) {
            _tv.getTree().setVisible(true);
            _tv.getTree().clearAll(true);
            _tv.refresh(true);
            _tv.getTree().getParent().layout(true);
            _main.redraw();
          }
        } else {
          if (_tv != null) {
            _tv.getTree().setVisible(false);
            _tv.getTree().getParent().layout(true);
          }
        }
        // run() passes false on the first load, so positions set beforehand through setChargePos,
        // setUnsPos and the other setters survive until the first render.
        if (reset) {
          _bereich = "";
          _regAuszugChargeIndex = 0;
          _regAuszugUNSIndex = 0;
          _selectedRAItem = null;
          _rgaFlatView = false;
          _xmlView = false;
          _position = 1;
        }
        retVal = true;
      }
    } catch (BMUParseException e) {
      _logger.error("Fehler beim Öffnen der Datei: " + filepath, e);
      showRuleResults(e.getRuleSetResult());
    } catch (Exception e) {
      _logger.error("Fehler bei der Initialisierung", e);
      showError(e.getMessage());
    }

    return retVal;
  }

  /**
   * Transform the xml file to html file and display in the browser
   * 
   * @return true if correct transformed
   */
  private boolean transform() {
    // In XML view the browser loads the original file directly and the result of setUrl is
    // returned, with no stylesheet run.
    if (_xmlView) {
      return _browser.setUrl("file://" + _filepath);
    } else {
      _visibleXMLButton = true;
      Map<String, Object> params = new HashMap<>();
      // Flat view uses fixed parameters: position 1, no layer, charge -1 and UNS 0, with an empty
      // area. These show all charge documents instead of the current selection.
      if (_rgaFlatView) {
        params.put("positionsnummer", 1);
        params.put("layerName", "");
        params.put("positionsnummerCharge", -1);
        params.put("positionsnummerUNS", 0);
        _transformed = BMUController.transformHTML(_bmuDok, params, "");
      } else {
        params.put("positionsnummer", _position);
        params.put("layerName", _layerName);
        params.put("positionsnummerCharge", _regAuszugChargeIndex);
        params.put("positionsnummerUNS", _regAuszugUNSIndex);
        _transformed = BMUController.transformHTML(_bmuDok, params, _bereich);
      }
      // A null result means no HTML view exists for this message type. The viewer tells the user,
      // shows the XML file instead and switches into XML view with the XML toggle hidden.
      if (_transformed == null) {
        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION);
        mb.setMessage("Für dieses BMU-Dokument gibt es keine aufbereitete Viewer-Ansicht.\n"
            + "Es wird daher in der XML-Ansicht angezeigt.");
        mb.setText(_bmuDok.getMessageType().getName());
        mb.open();
        _transformed = _xmlFile;
        _visibleXMLButton = false;
        _rgaFlatView = false;
        _xmlView = true;
      }
      // The browser is checked for null because createMainComposite() calls this before the
      // browser exists; it then sets the URL itself.
      if (_browser != null)
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      return (_transformed != null);
    }
  }

  /**
   * @return behNrList Liste mit Stammbehörden-Nummern
   */
  private List<String> getStammBehNrListe() {

    // Lists the authority numbers for the Behörden-number combo. Only a Mitteilung whose first FXS
    // document has type ERZ, ENT, BEF or MAK yields entries: one per node matched by that type's
    // first document-number XPath. Every other case, and any exception, gives an empty list, which
    // hides the combo.
    List<String> list = new ArrayList<String>();

    try {
      if (BMUMessageTypeEnum.Mitteilung.equals(_bmuDok.getMessageType().getEnumType())) {
        List<FXSDokument> fxsDocs = _bmuDok.getMessageType().getFXSDokumentList();
        if (fxsDocs != null && fxsDocs.size() > 0) {
          FXSDokument doc = fxsDocs.get(0);
          if ("ERZ".equals(doc.getFxsType().getId()) || "ENT".equals(doc.getFxsType().getId())
              || "BEF".equals(doc.getFxsType().getId()) || "MAK".equals(doc.getFxsType().getId())) {
            NodeList nl = XPathFassade.getInstance().evaluateNodeList(_bmuDok.getDocument(),
                doc.getFxsType().getDokNrXPath().get(0));
            for (int i = 0; i < nl.getLength(); i++) {
              Node node = nl.item(i);
              list.add(node.getTextContent());
            }
          }
        }
      }
    } catch (Exception e) {
      _logger.error("Fehler beim Ermitteln des Dokument-Typs", e);
    }
    return list;
  }

  /**
   * @return is ERZ or ENT message
   */
  private boolean isERZ_ENT() {

    // True only for a Mitteilung whose first FXS document has type ERZ or ENT. Such messages get
    // the Übersicht/Vollständig combo. Exceptions are logged and count as false.
    boolean b = false;

    try {
      if (BMUMessageTypeEnum.Mitteilung.equals(_bmuDok.getMessageType().getEnumType())) {
        List<FXSDokument> fxsDocs = _bmuDok.getMessageType().getFXSDokumentList();
        if (fxsDocs != null && fxsDocs.size() > 0) {
          FXSDokument doc = fxsDocs.get(0);
          if ("ERZ".equals(doc.getFxsType().getId()) || "ENT".equals(doc.getFxsType().getId())) {
            b = true;
          }
        }
      }
    } catch (Exception e) {
      _logger.error("Fehler beim Ermitteln des Dokument-Typs", e);
    }

    return b;
  }

  /**
   * @return wether is g11 message
   */
  private boolean isG11Doc() {
    // Treats the document as G11 if the root has at least one NotificationDocument or
    // WasteMovementDocument descendant in the wmsg namespace. An evaluation error counts as false.
    boolean g11Doc = false;
    try {
      g11Doc = (XPathFassade.getInstance().evalBool(_bmuDok.getDocument().getDocumentElement(),
          "count(descendant::wmsg:NotificationDocument) > 0") ||
          XPathFassade.getInstance().evalBool(_bmuDok.getDocument().getDocumentElement(),
              "count(descendant::wmsg:WasteMovementDocument) > 0"));
    } catch (Exception e) {
      _logger.error("Fehler beim Ermitteln des Dokument-Typs", e);
    }
    return g11Doc;
  }

  /**
   * @return wether is layer message
   */
  private boolean isLayerDoc() {
    // Decides whether the layer combo and the layer signature check apply. For a layered register
    // extract, this holds only while a document item (EN cover sheet, BGS document or UNS
    // document) is selected in the tree. Other layered types always count. Among non-layered
    // types, only Abfallverbringungsdokument counts.
    boolean layerDoc = false;
    if (_bmuDok.getMessageType().isLayerDoc()) {
      if (BMUMessageTypeEnum.RegisterAuszug.equals(_bmuDok.getMessageType().getEnumType())) {
        if (_selectedRAItem instanceof BMURegDeckblattENDok || _selectedRAItem instanceof BMURegChargeBGSDok
            || _selectedRAItem instanceof BMURegChargeUNSDok) {
          layerDoc = true;
        }
      } else {
        layerDoc = true;
      }
    } else if (BMUMessageTypeEnum.Abfallverbringungsdokument.equals(_bmuDok.getMessageType().getEnumType())) {
      layerDoc = true;
    }
    return layerDoc;
  }

  /**
   * @return wether is Bereich document
   */
  private boolean isBereichDoc() {
    // Area selection applies to ENSN documents, RE templates, FR documents, and register extracts
    // while an EN or RE cover-sheet item is selected.
    boolean isBereich = (BMUMessageTypeEnum.ENSNDokument.equals(_bmuDok.getMessageType().getEnumType())
        || BMUMessageTypeEnum.ENSNVorlageLayerRE.equals(_bmuDok.getMessageType().getEnumType())
        || BMUMessageTypeEnum.FRDokument.equals(_bmuDok.getMessageType().getEnumType())
        || (BMUMessageTypeEnum.RegisterAuszug.equals(_bmuDok.getMessageType().getEnumType())
            && (_selectedRAItem instanceof BMURegDeckblattENDok
                || _selectedRAItem instanceof BMURegDeckblattLayerRE)));
    return isBereich;
  }

  /**
   * Determines wether the loaded document is of the given message type
   * 
   * @param bmt
   *          given BMUMessageTypeEnum to decide
   * @return wether the given type matches the loaded document
   */
  private boolean isType(BMUMessageTypeEnum bmt) {
    // Returns false while no document is loaded, so controls can be built before a file is open.
    if (_bmuDok != null)
      return bmt.equals(_bmuDok.getMessageType().getEnumType());
    return false;
  }

  /**
   * Create a menu
   * 
   * @return MenuManager (menu)
   */
  @Override
  protected MenuManager createMenuManager() {
    // Builds the Datei menu (open, separator, exit) and the Hilfe menu (help, info). "&" marks the
    // mnemonic letter.
    MenuManager menuBar = new MenuManager(null);
    MenuManager fileMenu = new MenuManager("&Datei");
    fileMenu.add(_openAction);
    fileMenu.add(new Separator());
    fileMenu.add(_exitAction);
    MenuManager helpMenu = new MenuManager("&Hilfe");
    helpMenu.add(_helpAction);
    helpMenu.add(_infoAction);
    menuBar.add(fileMenu);
    menuBar.add(helpMenu);

    return menuBar;
  }

  /**
   * Makes the first resize maximize the shell; later resizes leave the user's size alone.
   */
  private boolean firstMaximized = false;

  /**
   * Create a shell
   * 
   * @return parent Adds the menu and the coolbar
   */
  @Override
  public Control createContents(Composite parent) {

    // The icon is stored under "eye" only if the resource exists; other dialogs fetch it by that
    // key.
    final Shell shell = parent.getShell();
    InputStream image = BMUViewer.class.getResourceAsStream("/Images/EYE.ICO");
    _imageRegistry = new ImageRegistry(Display.getCurrent());
    if (image != null) {
      _imageRegistry.put("eye", new Image(Display.getCurrent(), image));
    }
    shell.setText("BMU-Viewer -- " + _filepath);
    shell.setImage(_imageRegistry.get("eye"));
    shell.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event event) {
        if (shell != null && !shell.isDisposed() && !firstMaximized) {
          shell.setMaximized(true);
          firstMaximized = true;
          shell.layout();
        }
      }
    });

    _main = createMainComposite(shell);

    // When the window is activated with a document number set, this finds that item in the
    // register extract: the cover sheet if its number matches, otherwise the charge with that
    // number. It renders the item, opens the parent charge node for a nested UNS or BGS entry, and
    // selects and reveals the item in the tree.
    ShellAdapter shellActivatedAdapter = new ShellAdapter() {
      @Override
      public void shellActivated(ShellEvent shellevent) {
        if (_bmuDok != null && BMUMessageTypeEnum.RegisterAuszug.equals(_bmuDok.getMessageType().getEnumType())
            && _selectedDocNr != null && !_selectedDocNr.isEmpty()) {
          Object selectedElement = null;
          BMURegCharge chargeParent = null;
          if (_selectedDocNr.equals(_regAuszug.getDeckblatt().getNummer())) {
            selectedElement = _regAuszug.getDeckblatt();
          } else {
            selectedElement = _regAuszug.getCharge(_selectedDocNr);
            if (selectedElement != null && selectedElement instanceof BMURegCharge) {
              BMURegCharge regCharge = (BMURegCharge) selectedElement;
              if (regCharge.getParent() != null && regCharge.getParent() instanceof BMURegCharge) {
                chargeParent = (BMURegCharge) regCharge.getParent();
              }
            }
          }
          if (selectedElement != null) {
            chargeSelected(selectedElement);
            if (chargeParent != null)
              _tv.expandToLevel(chargeParent, 1);
            _tv.setSelection(new StructuredSelection(selectedElement), true);
          }
        }
      }
    };

    shell.addShellListener(shellActivatedAdapter);

    shell.setMaximized(true);
    shell.layout();

    return parent;
  }

  /**
   * Creates the main composite, widgets for the coolbar and the tree (Register
   * Extract) are added. The transform method creates the result as an html file
   * and must be called before adding the browser.
   * 
   * @param shell
   *          the shell
   * @return main the composite
   */
  public Composite createMainComposite(Shell shell) {
    // Builds the window body as one column: cool bars on top, then a horizontal sash. For a PDF
    // the sash holds only the browser. For XML it holds the tree (20%) and the browser (80%), and
    // transform() runs before the browser is created so the first HTML file exists to load.
    _logger.debug("<createMainComposite> start...");
    GridLayout gl = new GridLayout(1, true);
    final Composite main = new Composite(shell, SWT.NULL);
    main.setSize(shell.getSize());
    main.setLayout(gl);
    if (_pdf) {
      SashForm sash = new SashForm(main, SWT.HORIZONTAL);
      sash.setLayoutData(new GridData(GridData.FILL_BOTH));
      _browser = new Browser(sash, SWT.BORDER);
      _browser.setLayoutData(new GridData(GridData.FILL_BOTH));
      _browser.setUrl("file://" + _filepath);
    } else {
      createCoolbar(main);
      SashForm sash = new SashForm(main, SWT.HORIZONTAL);
      sash.setLayoutData(new GridData(GridData.FILL_BOTH));

      createTreeViewer(sash);

      transform();
      _browser = new Browser(sash, SWT.BORDER);
      _browser.setLayoutData(new GridData(GridData.FILL_BOTH));
      _browser.setUrl("file://" + _transformed.getAbsolutePath());

      sash.setWeights(new int[]{
          20,
          80});
      // The tree is created for every XML document but hidden unless the message is a register
      // extract.
      if (BMUMessageTypeEnum.RegisterAuszug.equals(_bmuDok.getMessageType().getEnumType())) {
        try {
          _regAuszug = BMUController.getRegAuszug(_bmuDok);
        } catch (Exception e) {
          _logger.error("Fehler beim Verarbeiten des Registerauszugs", e);
        }
      } else {
        _tv.getTree().setVisible(false);
      }
    }
    // The body follows the shell size on every resize, because the shell has no layout of its own
    // managing this composite.
    shell.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event event) {
        main.setSize(shell.getSize());
      }
    });

    main.pack();
    _logger.debug("<createMainComposite> end.");
    return main;

  }

  /**
   * Creates the coolbar items and adds them to the shell. 1st item: The combo to
   * choose a layer (f. ex. "Herkunftslayer Nr.1") 2nd item: The combo to choose
   * between "Aufbereitter Bereich" or "Unsignierter Bereich" 3rd item: Button to
   * initiate verification of signatures 4th item: Button to initiate extraction
   * of attachments
   * 
   * @param c
   *          the parent composite
   */
  private void createCoolbar(Composite c) {

    // Rebuilds both cool bars for the current document and tree selection. It resets _layerName,
    // _position and _bereich first; the combo builders called below then set them again to match
    // their initial selection. The combo bar appears only if at least one selector applies. The
    // main bar gets the signature, conformance, attachment, certificate, XML and flat-view buttons
    // according to message type and PDF mode.
    _logger.debug("<createCoolbar> start...");

    // Neu erzeugen, da bei neuem Öffnen alter Inhalt immer mit übernommen
    // wird!
    if (_coolBar != null) {
      _coolBar.dispose();
    }

    if (_coolBarCombo != null) {
      _coolBarCombo.dispose();
    }
    _coolBar = new CoolBar(c, SWT.FLAT);
    CoolItem item;
    Point size = null;
    // Nach neuem Bereich kann kein Layer mehr angezeigt werden, deshalb
    // erst einmal die Anzeige mit Standardwerten:
    _layerName = "";
    _position = 1;
    _bereich = "";

    // New methods which return composites should be called here and in the
    // following only the widget positions
    // have to be set and the corresponding composite has to be added to the
    // root composite "composite"! For size
    // computing there are two ways which are equivalent:
    // size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // and
    // composite.pack();
    // size = composite.getSize();
    _layerCombo = null;
    _bereichCombo = null;
    _g11Combo = null;
    _behNrCombo = null;
    _erzEntCombo = null;

    boolean layerDoc = isLayerDoc();
    boolean bereichDoc = isBereichDoc();
    boolean g11Doc = isG11Doc();
    boolean erzEnt = isERZ_ENT();
    List<String> behNrList = getStammBehNrListe();

    if (layerDoc || bereichDoc || g11Doc || erzEnt || behNrList.size() > 0) {
      _coolBarCombo = new CoolBar(c, SWT.FLAT);
      // Inhaltsverzeichnis erstellen
      if (layerDoc && !g11Doc) {
        item = new CoolItem(_coolBarCombo, SWT.NONE);
        Composite comboLayer = createLayerCombo(_coolBarCombo);
        size = comboLayer.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        item.setPreferredSize(size.x + nOffset, size.y);
        item.setControl(comboLayer);
      }

      if (bereichDoc) {
        CoolItem item1 = new CoolItem(_coolBarCombo, SWT.NONE);
        Composite comboBereich = createBereichCombo(_coolBarCombo);
        size = comboBereich.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        item1.setPreferredSize(size.x + nOffset, size.y);
        item1.setControl(comboBereich);
      }
      if (g11Doc) {
        CoolItem item1 = new CoolItem(_coolBarCombo, SWT.NONE);
        Composite comboG11 = createG11Combo(_coolBarCombo);
        size = comboG11.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        item1.setPreferredSize(size.x + nOffset, size.y);
        item1.setControl(comboG11);
      }
      if (behNrList.size() > 0) {
        CoolItem item1 = new CoolItem(_coolBarCombo, SWT.NONE);
        Composite comboBehNr = createBehNrCombo(_coolBarCombo, behNrList);
        size = comboBehNr.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        item1.setPreferredSize(size.x + nOffset, size.y);
        item1.setControl(comboBehNr);
      }
      if (erzEnt) {
        CoolItem item1 = new CoolItem(_coolBarCombo, SWT.NONE);
        Composite comboG11 = createErzEntCombo(_coolBarCombo);
        size = comboG11.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        item1.setPreferredSize(size.x + nOffset, size.y);
        item1.setControl(comboG11);
      }

      // Because moveAbove(null) runs for the combo bar first and then for the main bar below, the
      // main bar ends up first in the parent's child order, followed by the combo bar, both ahead
      // of the sash.
      _coolBarCombo.setLocked(true);
      _coolBarCombo.pack();
      _coolBarCombo.moveAbove(null);
    }

    // The layer signature button appears only for layered types other than register extracts and
    // Abfallverbringungsdokument, and it checks the layer at _position.
    if (isLayerDoc() && !isType(BMUMessageTypeEnum.RegisterAuszug)
        && !isType(BMUMessageTypeEnum.Abfallverbringungsdokument)) {
      CoolItem item2 = new CoolItem(_coolBar, SWT.NONE);
      Composite sigCheckLayer = createSigCheckItem(_coolBar, false);
      size = sigCheckLayer.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      item2.setPreferredSize(size.x + nOffset, size.y);
      item2.setControl(sigCheckLayer);
    }

    // Envelopes get no signature, conformance or attachment buttons; all other types get the
    // check-all signature button.
    if (!isType(BMUMessageTypeEnum.Envelope)) {
      Composite sigCheck = createSigCheckItem(_coolBar, true); // true ->
      // Checkall mode
      size = sigCheck.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      CoolItem item3 = new CoolItem(_coolBar, SWT.NONE);
      item3.setPreferredSize(size.x + nOffset, size.y);
      item3.setControl(sigCheck);
      if (!_pdf) {
        Composite pbCheck = createPBItem(_coolBar);
        size = pbCheck.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        CoolItem itemPB = new CoolItem(_coolBar, SWT.NONE);
        itemPB.setSize(size.x + nOffset, size.y);
        itemPB.setControl(pbCheck);

        Composite attachments = createAttachItem(_coolBar);
        size = attachments.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        CoolItem item5 = new CoolItem(_coolBar, SWT.NONE);
        item5.setSize(size.x + nOffset, size.y);
        item5.setControl(attachments);
      }
    }

    // An address lookup carries a certificate, so only that type gets the save-certificate button.
    if (isType(BMUMessageTypeEnum.Adressauskunft)) {
      Composite certExtract = createCertificateItem(_coolBar);
      size = certExtract.computeSize(SWT.DEFAULT, SWT.DEFAULT);

      CoolItem item6 = new CoolItem(_coolBar, SWT.NONE);
      item6.setSize(size.x + nOffset, size.y);
      item6.setControl(certExtract);

    }

    if (!_pdf) {
      Composite xmlitem = createXMLItem(_coolBar);
      size = xmlitem.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      CoolItem item7 = new CoolItem(_coolBar, SWT.NONE);
      item7.setSize(size.x + nOffset, size.y);
      item7.setControl(xmlitem);

      // The flat-view item is always added for XML files, but its button is visible only for
      // register extracts.
      Composite rgaFlatItem = createRGAFlatItem(_coolBar);
      size = rgaFlatItem.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      CoolItem item8 = new CoolItem(_coolBar, SWT.NONE);
      item8.setSize(size.x + nOffset, size.y);
      item8.setControl(rgaFlatItem);
    }

    _coolBar.setLocked(true);
    _coolBar.pack();
    _coolBar.moveAbove(null);
    c.layout();
    _logger.debug("<createCoolbar> end.");
  }

  private void createTreeViewer(Composite c) {
    // Builds the register extract tree, replacing any previous tree. Auto-expand level 3 opens the
    // extract, its charges and their first nested level. The input string "root" is only a
    // placeholder: the content provider returns the loaded extract in its place once _regAuszug is
    // set.
    _logger.debug("<createTreeViewer> start...");
    // Neu erzeugen, da bei neuem Öffnen alter Inhalt immer mit übernommen
    // wird!

    if (_tv != null)
      _tv.getTree().dispose();

    _tv = new TreeViewer(c);
    _tv.setAutoExpandLevel(3);
    _tv.getTree().setLayoutData(new GridData(GridData.FILL_VERTICAL));
    _tv.setContentProvider(new RegAuszugTreeContentProvider());
    _tv.setLabelProvider(new RegAuszugTreeLabelProvider());
    _tv.setInput("root");
    _tv.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        TreeSelection ts = (TreeSelection) event.getSelection();
        Object selItem = ts.getFirstElement();
        // A double-click renders the clicked element; a single click only selects it.
        chargeSelected(selItem);
      }
    });
    _logger.debug("<createTreeViewer> end.");
  }

  /**
   * Renders the view for a tree element. Cover sheets store the item with both indexes 0. A charge
   * nested in a parent charge gets charge = parent index + 1, and UNS = its own index + 1 if it is
   * UNS, else 0; for example, UNS index 0 under parent index 2 gives Charge=3, UNS=1. A top-level
   * charge gets charge = its index + 1 and UNS 0. Any other element clears the selection. The cool
   * bar is then rebuilt, because the available selectors depend on the item.
   */
  private void chargeSelected(Object selItem) {
    _regAuszugChargeIndex = 0;
    _regAuszugUNSIndex = 0;
    if ((selItem instanceof BMURegDeckblattENDok) || (selItem instanceof BMURegDeckblattLayerRE)) {
      _selectedRAItem = selItem;
    } else if ((selItem instanceof BMURegChargeBGS) || (selItem instanceof BMURegChargeUNS)) {
      _selectedRAItem = selItem;
      BMURegCharge regCharge = (BMURegCharge) selItem;
      if (regCharge.getParent() instanceof BMURegCharge) {
        _regAuszugChargeIndex = ((BMURegCharge) regCharge.getParent()).getIndex() + 1;
        if (regCharge instanceof BMURegChargeUNS) {
          _regAuszugUNSIndex = regCharge.getIndex() + 1;
        } else {
          _regAuszugUNSIndex = 0;
        }
      } else {
        _regAuszugChargeIndex = regCharge.getIndex() + 1;
        if (regCharge instanceof BMURegChargeUNS) {
          _regAuszugUNSIndex = 0;
        } else {
          _regAuszugUNSIndex = 0;
        }
      }
    } else {
      if (_selectedRAItem != null)
        _selectedRAItem = null;
    }
    _logger.info(_selectedRAItem + ", Charge=" + _regAuszugChargeIndex + ", UNS=" + _regAuszugUNSIndex);
    // The cool bar must be rebuilt before transform(), since the combo builders reset and set
    // _position, _layerName and _bereich, which transform() reads.
    createCoolbar(_main);
    _main.layout(true);
    transform();
    _browser.setUrl("file://" + _transformed.getAbsolutePath());
  }

  /**
   * Texte und Bilder für die Baumanzeige
   */
  class RegAuszugTreeLabelProvider implements ILabelProvider {

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public Image getImage(Object element) {
      return null;
    }

    @Override
    public String getText(Object element) {
      return element.toString();
    }
  }

  /**
   * Supplies the register extract hierarchy. The root lists the cover sheet first, then the
   * charges in key order. A charge of type BGS with UNS lists its BGS part first, then its UNS
   * entries in key order. Every other element is a leaf.
   */
  class RegAuszugTreeContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      ArrayList<Object> list = new ArrayList<>();

      if (parentElement instanceof BMURegAuszug) {
        list.add(((BMURegAuszug) parentElement).getDeckblatt());
        SortedMap<String, BMURegCharge> chargeMap = ((BMURegAuszug) parentElement).getChargeMap();
        Iterator<String> iter = chargeMap.keySet().iterator();
        while (iter.hasNext()) {
          list.add(chargeMap.get(iter.next()));
        }
      } else if (parentElement instanceof BMURegChargeBGSMitUNS) {
        list.add(((BMURegChargeBGSMitUNS) parentElement).getBGS());
        SortedMap<String, BMURegChargeUNS> chargeMap = ((BMURegChargeBGSMitUNS) parentElement).getUNSMap();
        Iterator<String> iter = chargeMap.keySet().iterator();
        while (iter.hasNext()) {
          list.add(chargeMap.get(iter.next()));
        }
      }
      // Leaves return null instead of an empty array; hasChildren keeps the viewer from asking for
      // them.
      if (list.size() > 0) {
        return list.toArray();
      }
      return null;
    }

    @Override
    public Object getParent(Object element) {
      // No parent links are given, so expandToLevel and setSelection rely on elements already
      // present in the tree.
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      if (element instanceof BMURegAuszug) {
        return true;
      }
      if (element instanceof BMURegChargeBGSMitUNS) {
        return true;
      }
      return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
      _logger.debug("<getElements> " + inputElement);
      // Before an extract is loaded, the placeholder input itself is shown as the only root
      // element.
      if (_regAuszug != null) {
        return new BMURegAuszug[]{
            _regAuszug};
      }
      return new Object[]{
          inputElement};
    }

  }

  /**
   * Creates a button to show a table and list and open all attachments
   * 
   * @param parent
   *          the parent coolbar
   * @return composite the button
   */
  private Composite createAttachItem(CoolBar parent) {
    // Builds the "Dateianhänge anzeigen" button. A click fetches the attachment list: an empty
    // list gives an info box, otherwise a modal 1024x768 shell opens with a table of the
    // attachments. Errors while listing or building are shown in an error box.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    // The empty label above each button pads it to the height of the labelled combos in the other
    // cool items.
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    Button itemAttach = new Button(composite, SWT.PUSH);
    itemAttach.setText("Dateianhänge anzeigen");
    itemAttach.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {

        try {

          List<BMUAttachment> blist = BMUController.getAttachmentList(_bmuDok);

          if (blist.size() == 0) {
            MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION);
            mb.setMessage("Es sind keine Dateianhänge vorhanden");
            mb.open();

          } else {
            final Shell s = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.APPLICATION_MODAL);
            s.setSize(1024, 768);
            s.setText("Liste der Dateianhänge");
            s.setImage(_imageRegistry.get("eye"));

            s.addPaintListener(new PaintListener() {
              @Override
              public void paintControl(PaintEvent event) {

                Composite composite = (Composite) event.widget;
                Control[] children = composite.getChildren();
                Point size = composite.getSize();
                for (int i = 0; i < children.length; i++) {
                  Control c = children[i];
                  Rectangle b = c.getBounds();
                  GC gc = event.gc;
                  gc.drawLine(b.x - 5, 0, b.x - 5, size.y);
                  gc.drawLine(0, b.y - 5, size.x, b.y - 5);
                }
              }
            });
            // Layered documents get the extra Layer and Bereich columns.
            createAttachTable(s, blist, isLayerDoc());
            s.pack();
            s.open();
          }

        } catch (Exception e) {
          MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
          _logger.error("Beim Öffnen der Dateianhänge ist ein Fehler aufgetreten", e);
          mb.setMessage("Beim Öffnen der Dateianhänge ist ein Fehler aufgetreten: "
              + e.getMessage());
          mb.open();
        }
      }
    });
    return composite;
  }

  private void createAttachTable(final Shell s, List<BMUAttachment> blist, boolean layered) {

    // Fills the shell as a grid, with one row per attachment: file name, optional layer and area,
    // size, and a save button. The number of header cells must equal the number of row cells (5
    // with layers, 3 without), or the cells would wrap into the wrong columns.
    GridLayout gl = null;

    if (layered)
      gl = new GridLayout(5, true);
    else
      gl = new GridLayout(3, true);

    s.setLayout(gl);
    // Every label cell shares this 190x25 layout data.
    GridData gd = new GridData(190, 25); // Anpassen der Überschriften

    Label name = new Label(s, SWT.NONE);
    name.setText("Dateiname");
    name.setLayoutData(gd);
    Font initialFont = name.getFont();
    FontData[] fontData = initialFont.getFontData();
    for (int i = 0; i < fontData.length; i++) {
      fontData[i].setHeight(10);
      fontData[i].setStyle(SWT.BOLD);
    }
    // The bold font goes into the JFace registry under a fixed key, so repeated openings reuse the
    // registry's font.
    FontRegistry fontRegistry = JFaceResources.getFontRegistry();
    fontRegistry.put("text-10-bold", fontData);
    Font newFont = fontRegistry.get("text-10-bold");
    name.setFont(newFont);

    if (layered) {
      Label layer = new Label(s, SWT.NONE);
      layer.setLayoutData(gd);
      layer.setText("Layer");
      layer.setFont(newFont);

      Label bereich = new Label(s, SWT.NONE);
      bereich.setLayoutData(gd);
      bereich.setText("Bereich");
      bereich.setFont(newFont);

    }

    Label size = new Label(s, SWT.NONE);
    size.setLayoutData(gd);
    size.setText("Größe");
    size.setFont(newFont);

    // Blank header cell above the column of save buttons.
    Label dl = new Label(s, SWT.NONE);
    dl.setLayoutData(gd);

    for (int i = 0; i < blist.size(); i++) {
      final BMUAttachment ba = blist.get(i);
      Text ba_name = new Text(s, SWT.NONE);
      ba_name.setEditable(false);
      ba_name.setText(ba.getFileName());
      ba_name.setLayoutData(gd);

      if (layered) {
        Label ba_layer = new Label(s, SWT.NONE);
        ba_layer.setLayoutData(gd);
        // An empty layer name means the attachment sits outside any signed layer.
        if ("".equals(ba.getLayer()))
          ba_layer.setText("unsignierter Bereich");
        else
          ba_layer.setText(ba.getLayer());
        Label ba_bereich = new Label(s, SWT.NONE);
        ba_bereich.setLayoutData(gd);
        ba_bereich.setText(ba.getSection());
      }

      Label ba_size = new Label(s, SWT.NONE);
      ba_size.setLayoutData(gd);

      // Sizes are cut, not rounded, by string slicing. Below 10000 bytes the byte count is shown
      // as is. From 10000, the last three digits are dropped and the first of them becomes the
      // decimal, so 12345 shows "12,3 kB". From 1000000 the same is done with six digits, so
      // 1234567 shows "1,2 MB".
      int bytes = ba.getSize();
      if (bytes < 10000) {
        ba_size.setText(String.valueOf(bytes) + " bytes");
      } else {
        if (bytes >= 10000 && bytes < 1000000) {
          String byteString = String.valueOf(bytes);
          String kbytes = byteString.substring(0, byteString.length() - 3);
          char sub = byteString.charAt(byteString.length() - 3);

          ba_size.setText(kbytes + "," + sub + " kB");
        } else if (bytes >= 1000000) {
          String byteString = String.valueOf(bytes);
          String mbytes = byteString.substring(0, byteString.length() - 6);
          char sub = byteString.charAt(byteString.length() - 6);
          ba_size.setText(mbytes + "," + sub + " MB");
        }
      }

      final Button save = new Button(s, SWT.PUSH);
      GridData gdButton = new GridData(190, 20);
      save.setLayoutData(gdButton);
      save.setText("Speichern unter...");
      save.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
          // The save dialog proposes the attachment's own name; cancelling returns null and
          // nothing is written.
          FileDialog fd = new FileDialog(s, SWT.SAVE);
          fd.setFileName(ba.getFileName());
          String outpath = fd.open();
          if (outpath == null)
            return;
          File f = new File(outpath);
          if (f.exists()) {
            _logger.info("Überschreiben?");
            MessageBox mb = new MessageBox(s, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
            mb.setMessage("Die Datei " + fd.getFileName() + " ist schon vorhanden. Überschreiben?");
            if (mb.open() != SWT.YES)
              return;
          }
          // The chosen path is split into its directory and the file name, and the controller
          // writes the attachment there under the name picked in the dialog.
          int indexFile = outpath.lastIndexOf(File.separator);
          String destFile = outpath.substring(0, indexFile);
          _logger.info("Saving File= " + fd.getFileName() + " to: " + destFile);
          BMUController.extractAttachment(_bmuDok, fd.getFileName(), ba.getId(), destFile);

        }
      });

    }

  }

  /**
   * Opens a new shell with the result of the verification of layer signatures or
   * for all signatures
   * 
   * @param parent
   *          the parent composite and a boolean value for checking all
   *          signatures(allSig)
   * @return composite the button
   */
  private Composite createSigCheckItem(CoolBar parent, final boolean allSig) {
    // Builds a signature check button. With allSig it checks the whole document (position 0);
    // without it, only the layer at _position. PDF attachments are also extracted and their PDF
    // signatures added to the results. The results show in a read-only text window, one block per
    // signature. Any exception shows a single message saying some signature is invalid or could
    // not be checked.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    Button itemSignature = new Button(composite, SWT.PUSH);
    if (allSig) {
      itemSignature.setText("Alle Signaturen prüfen");
    } else {
      itemSignature.setText("Layersignatur prüfen");
    }
    itemSignature.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION);
        try {
          int pos = _position;
          if (allSig)
            pos = 0;

          Map<String, FileSignInfo> result = BMUController.checkSignature(_xmlFile, _bmuDok, pos);

          List<BMUAttachment> attachmentList = BMUController.getAttachmentList(_bmuDok);
          for (BMUAttachment bmuAttachment : attachmentList) {
            String name = bmuAttachment.getFileName();
            if (name != null && name.endsWith(".pdf")) {
              String id = bmuAttachment.getId();
              // Each PDF gets a fresh temporary directory, so extracted files with the same name
              // do not overwrite one another.
              File tempDir = Files.createTempDirectory("BMU-Viewer_attachments").toFile();
              File attachmentFile = new File(tempDir, name);
              // The canonical-path check skips an attachment whose name would resolve outside the
              // temp directory, for example one containing "../".
              if (!isInsideDirectory(tempDir, attachmentFile)) {
                _logger.warn("Dateianhang liegt ausserhalb des Zielverzeichnisses: " + name);
                continue;
              }
              BMUController.extractAttachment(_bmuDok, name, id, tempDir.getAbsolutePath());
              Map<String, FileSignInfo> resultPdf = PdfSignatureUtils.verifySignatures(attachmentFile);
              // PDF results are merged into the XML results under their own keys; a key that
              // already exists is replaced.
              if (!resultPdf.isEmpty())
                result.putAll(resultPdf);
            }
          }

          Iterator<String> iter = result.keySet().iterator();
          if (!iter.hasNext()) {
            mb.setText("Ergebnis der Signaturprüfung");
            mb.setMessage("Es sind keine Signaturen vorhanden.");
            mb.open();
          } else {
            Shell s = new Shell(Display.getCurrent());
            GridLayout gridLayout = new GridLayout(1, true);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            s.setLayout(gridLayout);
            s.setText("Ergebnis der Signaturprüfung");
            s.setImage(_imageRegistry.get("eye"));
            Text text1 = new Text(s, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL);
            GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
            gridData.heightHint = 400;
            text1.setLayoutData(gridData);

            StringBuffer ergebnis = new StringBuffer();

            while (iter.hasNext()) {
              FileSignInfo fis = result.get(iter.next());
              _logger.debug("SignaturID: " + fis.getSigID());
              // The signed node name appears only when known, labelled as a PDF or XML signature
              // according to the result's type.
              if (fis.getSigNodeName() != null) {
                ergebnis.append("PDF".equals(fis.getType()) ? "Pdf-Signatur: " : "Xml-Signatur: ");
                ergebnis.append(fis.getSigNodeName()).append("\n");
              }
              ergebnis.append("Signatur-ID: ").append(fis.getSigID()).append("\n");
              ergebnis.append("Signiert durch: ").append(fis.getSigSubjectName()).append("\n");
              ergebnis.append("Signaturzeit: ").append(fis.getSigningTime());
              // The time-stamp note is added only for time-stamped signatures and says whether the
              // stamp is valid.
              if (fis.getIsTimeStamped())
                ergebnis.append(" (").append(fis.getIsTimeStampValid() ? "gültiger " : "ungültiger ")
                    .append("Zeitstempel)");
              ergebnis.append("\n");
              ergebnis.append("Dokument unverändert: ");
              if (fis.getSigValid()) {
                ergebnis.append("Ja");
              } else {
                ergebnis.append("Nein");
              }
              if (iter.hasNext()) {
                ergebnis.append("\n\n");
              }
            }
            text1.append(ergebnis.toString());
            Font initialFont = text1.getFont();
            FontData[] fontData = initialFont.getFontData();
            for (int i = 0; i < fontData.length; i++) {
              fontData[i].setHeight(16);
            }
            FontRegistry fontRegistry = JFaceResources.getFontRegistry();
            fontRegistry.put("text-16", fontData);
            Font newFont = fontRegistry.get("text-16");
            text1.setFont(newFont);
            Color white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
            text1.setBackground(white);
            text1.setEditable(false);
            text1.pack();
            s.pack();
            s.open();
          }

        } catch (Exception e) {
          mb.setMessage("Eine oder mehrere Signaturen sind ungültig oder konnten nicht geprüft werden: "
              + e.getMessage());
          mb.open();
        }

      }

    });
    return composite;
  }

  /**
   * Display the BMUQuittung
   */
  private void showRuleResults(RuleSetResult ruleSetResult) {

    // Shows a rule-check result as an HTML receipt. The result becomes a receipt document, is
    // saved to a temp XML file, is parsed again as a BMU document and is transformed with
    // SUPPRESS_HEADER set. The modal shell runs its own event loop, so this method returns only
    // after the dialog closes. A failure at any step shows a generic error and logs the details.
    try {
      Document docQuittung = ruleSetResult.toQuittung();
      // Tempfile erzeugen
      File qtFile = File.createTempFile("QT_", ".xml");
      XmlUtil.save(docQuittung, qtFile);
      BMUDokument bmuQt = BMUDokumentImpl.parse(qtFile, BMUController.getRuleSet());
      // HTML-Repräsentation zeigen
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("SUPPRESS_HEADER", "true");
      File qtHTMLFile = BMUController.transformHTML(bmuQt, params, null);
      Display display = Display.getCurrent();
      final Shell shell = new Shell(display, SWT.SHEET | SWT.APPLICATION_MODAL);
      shell.setLayout(new FillLayout());
      final Browser browser = new Browser(shell, SWT.NONE);
      browser.setUrl("file://" + qtHTMLFile.getAbsolutePath());
      shell.setText("Prüfergebnis als BMU-Quittung: " + qtFile.getAbsolutePath());
      shell.setSize(1024, 400);
      shell.open();
      while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
    } catch (Exception e) {
      _logger.error("Fehler beim Prüfen", e);
      showError("Das Dokument ist nicht valide oder konnte nicht geprüft werden, weitere Information siehe log-Datei.");
    }
  }

  /**
   * Creates a button to validate a the result
   * 
   * @param parent
   *          the parent coolbar
   * @return composite the button
   */
  private Composite createPBItem(CoolBar parent) {
    // Builds the interface-conformance button. It validates the loaded document and shows the
    // receipt only when the controller returns a result; exceptions go to an error box.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    Button itemPB = new Button(composite, SWT.PUSH);
    itemPB.setText("Schnittstellenkonformität");
    itemPB
        .setToolTipText("Prüfen auf Einhaltung der Vorgaben aus der BMU-Dokumentation und den konkretisierenden Hinweisen zur BMU-Schnittstelle");
    itemPB.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          RuleSetResult ruleSetResult = BMUController.validate(_bmuDok);
          if (ruleSetResult != null)
            showRuleResults(ruleSetResult);
        } catch (Exception e) {
          _logger.error("Fehler beim Prüfen auf Schnittstellenkonformität", e);
          showError(e.getMessage());
        }
      }
    });
    return composite;

  }

  /**
   * set XML View
   */
  private Composite createXMLItem(CoolBar parent) {
    // Builds the XML/Viewer toggle. Each click flips _xmlView and swaps the button text, then
    // re-renders. The tree and every combo are enabled only when neither XML view nor flat view is
    // active, and the flat-view button is enabled only outside XML view.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    final Button xmlButton = new Button(composite, SWT.PUSH);
    xmlButton.setText("  XML-Ansicht  ");
    xmlButton.setVisible(_visibleXMLButton);
    xmlButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          // The toggle changes state only once both the browser and a path exist; the enabling and
          // re-render below run either way.
          if (_browser != null && _filepath != null) {
            _xmlView = !_xmlView;
            if (_xmlView) {
              xmlButton.setText("  Viewer-Ansicht  ");
            } else {
              xmlButton.setText("  XML-Ansicht  ");
            }
            xmlButton.getParent().layout(true);
          }
          if (_tv != null && _tv.getTree().getVisible()) {
            _tv.getTree().setEnabled(!_xmlView && !_rgaFlatView);
            _tv.getTree().layout(true);
          }
          if (_layerCombo != null) {
            _layerCombo.setEnabled(!_xmlView && !_rgaFlatView);
            _layerCombo.layout(true);
          }
          if (_bereichCombo != null) {
            _bereichCombo.setEnabled(!_xmlView && !_rgaFlatView);
            _bereichCombo.layout(true);
          }
          if (_g11Combo != null) {
            _g11Combo.setEnabled(!_xmlView && !_rgaFlatView);
            _g11Combo.layout(true);
          }
          if (_behNrCombo != null) {
            _behNrCombo.setEnabled(!_xmlView && !_rgaFlatView);
            _behNrCombo.layout(true);
          }
          if (_erzEntCombo != null) {
            _erzEntCombo.setEnabled(!_xmlView && !_rgaFlatView);
            _erzEntCombo.layout(true);
          }
          if (_rgaFlatViewButton != null) {
            _rgaFlatViewButton.setEnabled(!_xmlView);
          }
          // transform() sets the browser URL itself on both paths, so the listener does not set it
          // again.
          transform();
        } catch (Exception e) {
          _logger.error(e.getMessage());
        }

      }
    });
    return composite;
  }

  /**
   * Toggles between the single documents and all charge documents of a
   * register extract
   */
  private Composite createRGAFlatItem(CoolBar parent) {
    // Builds the toggle between single documents and all charge documents of a register extract.
    // Flat view disables the tree and the layer and area combos, because transform() ignores their
    // values in that mode.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    // The button is kept in a field so the XML toggle can enable or disable it.
    _rgaFlatViewButton = new Button(composite, SWT.PUSH);
    _rgaFlatViewButton.setText("  Alle Chargendokumente anzeigen  ");
    _rgaFlatViewButton.setVisible(isType(BMUMessageTypeEnum.RegisterAuszug));
    _rgaFlatViewButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          if (_browser != null && _filepath != null) {
            _rgaFlatView = !_rgaFlatView;
            if (_rgaFlatView) {
              _rgaFlatViewButton.setText("  Einzeldokumente zeigen  ");
            } else {
              _rgaFlatViewButton.setText("  Alle Chargendokumente anzeigen  ");
            }
          }
          if (_tv != null && _tv.getTree().getVisible()) {
            _tv.getTree().setEnabled(!_rgaFlatView);
            _tv.getTree().layout(true);
          }
          if (_layerCombo != null) {
            _layerCombo.setEnabled(!_rgaFlatView);
            _layerCombo.layout(true);
          }
          if (_bereichCombo != null) {
            _bereichCombo.setEnabled(!_rgaFlatView);
            _bereichCombo.layout(true);
          }
          transform();
        } catch (Exception e) {
          _logger.error(e.getMessage());
        }

      }
    });
    return composite;
  }

  /**
   * Creates a combo which allows a choice between the different layers of the
   * document and displays the selection in the browser
   * 
   * @param parent
   *          the parent coolbar
   * @return composite the combo
   */
  private Composite createLayerCombo(Composite parent) {
    // Builds the layer combo from the layer map of the selected tree document, or from the whole
    // document when no document item is selected. Building it also sets _layerName and _position
    // from the initial selection, so the first render after createCoolbar() shows that layer.
    final Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    _layerCombo = new Combo(composite, SWT.DEFAULT);
    SortedMap<String, String> layerMap = null;
    try {
      if (_selectedRAItem instanceof BMURegDeckblattENDok) {
        layerMap = ((BMURegDeckblattENDok) _selectedRAItem).getLayerMap();
      } else if (_selectedRAItem instanceof BMURegChargeBGSDok) {
        layerMap = ((BMURegChargeBGSDok) _selectedRAItem).getLayerMap();
      } else if (_selectedRAItem instanceof BMURegChargeUNSDok) {
        layerMap = ((BMURegChargeUNSDok) _selectedRAItem).getLayerMap();
      } else {
        layerMap = BMUController.getLayerMap(_bmuDok);
      }
      Iterator<String> iter = layerMap.keySet().iterator();
      while (iter.hasNext()) {
        String layer = iter.next();
        _logger.debug(layer);
        _layerCombo.add(layer);
      }

    } catch (Exception e) {
      // A failure while reading layers leaves the combo empty; the label then reports 0 views.
      e.printStackTrace();
    }
    if (_layerCombo.getItemCount() > 0)
      _layerCombo.setVisibleItemCount(_layerCombo.getItemCount());
    label.setText("Layerauswahl (" + _layerCombo.getItemCount() + " Sichten)");

    label.pack();
    // _layerPos counts from the other end of the combo list: with 4 entries, layerPos 0 selects
    // entry 3 and layerPos 3 selects entry 0.
    if (_layerPos >= 0 && _layerPos < _layerCombo.getItemCount()) {

      // invert layer order
      int posInCombo = _layerCombo.getItemCount() - 1 - _layerPos;
      _logger.debug("uebergebene layerPos : " + _layerPos + " posInCombo :" + posInCombo);
      _layerCombo.select(posInCombo);
    } else {
      _layerCombo.select(0);
    }
    // Entries are expected to look like "N. name". The name starts two characters after the first
    // dot, so "2. Foo" gives "Foo".
    int cut = _layerCombo.getText().indexOf(".");
    _layerName = _layerCombo.getText().substring(cut + 2);

    _layerCombo.setLayoutData(new GridData(300, 50));

    // Position is 1-based: entry 0 becomes position 1.
    _position = _layerCombo.getSelectionIndex() + 1;

    _layerCombo.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        int cut = _layerCombo.getText().indexOf(".");
        _layerName = _layerCombo.getText().substring(cut + 2);
        _position = _layerCombo.getSelectionIndex() + 1;
        transform();
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      }
    });

    composite.pack();
    return composite;

  }

  /**
   * Creates a combo which allows a choice between the different areas of the
   * document and displays the selection in the browser
   * 
   * @param parent
   *          the parent coolbar
   * @return composite the combo
   */
  private Composite createBereichCombo(Composite parent) {
    // Builds the area combo for ENSN documents, FR documents, RE templates, and register extract
    // cover sheets. Each type has its own list of pages, and indexAlleSeiten marks the entry that
    // shows all pages. The initial selection is written to _bereich, and each later selection
    // re-renders with the entry's text.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.setText("Bereichsauswahl");
    label.pack();
    _bereichCombo = new Combo(composite, SWT.DEFAULT);

    int indexAlleSeiten = 0;

    if (isType(BMUMessageTypeEnum.ENSNDokument)
        || (isType(BMUMessageTypeEnum.RegisterAuszug)
            && (_selectedRAItem instanceof BMURegDeckblattENDok))) {
      _bereichCombo.add("Deckblatt");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 1");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 2");
      _bereichCombo.add("Annahmeerklärung");
      _bereichCombo.add("Eingangsbestätigung");
      _bereichCombo.add("Behördenbestätigung / Anordnung");
      _bereichCombo.add("Nachforderung");
      _bereichCombo.add("Deklarationanalyse");
      _bereichCombo.add("Ergänzendes Formblatt");
      _bereichCombo.add("AGS Bescheid");
      _bereichCombo.add("alle Seiten");
      _bereichCombo.add("Übersicht");
      _bereichCombo.add("Weitere Angaben");
      _bereichCombo.add("unsignierte Anhänge");
      // Only 13 of the 14 entries are visible without scrolling the list.
      _bereichCombo.setVisibleItemCount(13);
      indexAlleSeiten = 10;

    } else if (isType(BMUMessageTypeEnum.FRDokument)) {
      _bereichCombo.add("Deckblatt");
      _bereichCombo.add("Behördenbestätigung");
      _bereichCombo.add("alle Seiten");
      _bereichCombo.setVisibleItemCount(3);
      indexAlleSeiten = 2;

    } else if (isType(BMUMessageTypeEnum.RegisterAuszug)
        && (_selectedRAItem instanceof BMURegDeckblattLayerRE)) {
      _bereichCombo.add("Deckblatt");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 1");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 2");
      _bereichCombo.add("Annahmeerklärung");
      _bereichCombo.add("Deklarationanalyse");
      _bereichCombo.add("alle Seiten RE");
      _bereichCombo.setVisibleItemCount(6);
      // An RE cover sheet inside a register extract is rendered from the layer with this fixed
      // name, replacing the layer name reset by createCoolbar().
      _layerName = "ENSNVorlageLayerRE";
      indexAlleSeiten = 5;

    } else if (isType(BMUMessageTypeEnum.ENSNVorlageLayerRE)) {
      _bereichCombo.add("Deckblatt");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 1");
      _bereichCombo.add("Verantwortliche Erklärung - Seite 2");
      _bereichCombo.add("Annahmeerklärung");
      _bereichCombo.add("Deklarationanalyse");
      _bereichCombo.add("alle Seiten RE");
      _bereichCombo.setVisibleItemCount(6);
      indexAlleSeiten = 5;
    }

    // With _alleSeiten set, the "alle Seiten" entry for this type is preselected; otherwise the
    // first entry is.
    if (_alleSeiten && indexAlleSeiten >= 0 && indexAlleSeiten < _bereichCombo.getItemCount()) {
      _bereichCombo.select(indexAlleSeiten);
    } else {
      _bereichCombo.select(0);
    }
    _bereich = _bereichCombo.getText();
    _bereichCombo.setLayoutData(new GridData(180, 50));

    _bereichCombo.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        _bereich = _bereichCombo.getText();
        transform();
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      }
    });

    composite.pack();
    return composite;

  }

  private Composite createG11Combo(Composite parent) {
    // Builds the G11 view combo (form view or complete view). It sets _bereich to the chosen text
    // and fixes _position at 1; only _bereich changes on later selections.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    _g11Combo = new Combo(composite, SWT.DEFAULT);

    _g11Combo.add("Formularansicht");

    _g11Combo.add("Vollständige Ansicht");
    _g11Combo.setVisibleItemCount(2);
    label.setText("Ansicht");

    label.pack();

    _g11Combo.select(0);

    _bereich = _g11Combo.getText();
    _position = _g11Combo.getSelectionIndex() + 1;

    _g11Combo.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        _bereich = _g11Combo.getText();
        transform();
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      }
    });

    composite.pack();

    return composite;

  }

  private Composite createErzEntCombo(Composite parent) {
    // Builds the ERZ/ENT view combo (overview or complete). Its text goes into _bereich and is
    // updated on each selection; _position is left as it is.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    _erzEntCombo = new Combo(composite, SWT.DEFAULT);

    _erzEntCombo.add("Übersicht");

    _erzEntCombo.add("Vollständig");
    _erzEntCombo.setVisibleItemCount(2);
    label.setText("Ansicht");

    label.pack();

    _erzEntCombo.select(0);

    _bereich = _erzEntCombo.getText();

    _erzEntCombo.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        _bereich = _erzEntCombo.getText();
        transform();
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      }
    });

    composite.pack();
    return composite;

  }

  private Composite createBehNrCombo(Composite parent, final List<String> behNrList) {
    // Builds the combo of authority numbers from getStammBehNrListe(). The number held in
    // _selectedDocNr is preselected when present; a missing number is logged and the first entry
    // used. Like the layer combo, it feeds _position as selection index plus one.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    _behNrCombo = new Combo(composite, SWT.DEFAULT);

    for (String behNr : behNrList) {
      _behNrCombo.add(behNr);
    }

    // The drop-down shows every number without scrolling.
    _behNrCombo.setVisibleItemCount(behNrList.size());
    label.setText("Behördliche Nummer");

    label.pack();

    int pos = 0;
    if (_selectedDocNr != null && !_selectedDocNr.isEmpty()) {
      pos = _behNrCombo.indexOf(_selectedDocNr);
      // nicht gefunden, Standard:
      if (pos < 0) {
        _logger.warn("Beh. Nummer in Liste nicht gefunden: " + _selectedDocNr);
        pos = 0;
      }
    }
    _behNrCombo.select(pos);

    _position = _behNrCombo.getSelectionIndex() + 1;

    _behNrCombo.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        _position = _behNrCombo.getSelectionIndex() + 1;
        transform();
        _browser.setUrl("file://" + _transformed.getAbsolutePath());
      }
    });

    composite.pack();
    return composite;

  }

  private Composite createCertificateItem(CoolBar parent) {
    // Builds the save-certificate button for address lookups. It reads the Base64 text of the
    // Zertifikat element in the lookup payload, decodes it to bytes and writes them unchanged to
    // the file the user chooses. Cancelling writes nothing, and any failure shows an error that
    // names the XML file.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, true));
    Label label = new Label(composite, SWT.NONE);
    label.pack();
    Button itemCert = new Button(composite, SWT.PUSH);
    itemCert.setText("Zertifikat speichern");
    itemCert.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION);
        try {

          String base64CertData = XPathFassade.getInstance().evaluate(
              _bmuDok.getDocument(),
              "/msg:Nachricht/msg:Nutzdaten/zks:Adressauskunft/zks:Zertifikat");

          // Decoding uses the commons-codec Base64 decoder.
          byte[] certData = Base64.decodeBase64(base64CertData);

          FileDialog fd = new FileDialog(getShell(), SWT.SAVE);

          fd.setText("Save");

          fd.setFilterExtensions(new String[]{
              "*.cer"});

          String filename = fd.open();

          if (filename != null) {
            File f = new File(filename);
            FileOutputStream fOut = new FileOutputStream(f);
            fOut.write(certData);
            fOut.flush();
            fOut.close();
          }

        } catch (Exception e) {
          _logger.error(e.getMessage());
          mb.setMessage("Fehler beim Extrahieren des Zertifikats aus der Nachricht: "
              + _xmlFile.getAbsolutePath());
          mb.open();
        }

      }
    });

    return composite;
  }

  /**
   * Set the filepath.
   * 
   * @param filePath
   *          the filepath
   */
  public void setFilePath(String filePath) {
    this._filepath = filePath;
  }

  /**
   * Set layerPos.
   * 
   * @param layerPos the position
   */
  public void setLayerPos(int layerPos) {
    // Read by createLayerCombo() on every rebuild, so the preset layer stays the default for later
    // documents too.
    this._layerPos = layerPos;
  }

  /**
   * Set alleSeiten.
   * 
   * @param alleSeiten
   *          boolean for document category
   */
  public void setAlleSeiten(boolean alleSeiten) {
    this._alleSeiten = alleSeiten;
  }

  /**
   * Set fileOpenDialog.
   * 
   * @param fileOpenDialog
   *          boolean to open filedialog.
   */
  public void setFileOpenDialog(boolean fileOpenDialog) {
    this._fileOpenDialog = fileOpenDialog;
  }

  public void setChargePos(int chargePos) {
    // Preset 1-based charge number; it survives the first load because run() does not reset view
    // state.
    this._regAuszugChargeIndex = chargePos;
  }

  public void setUnsPos(int unsPos) {
    // Preset 1-based UNS number within the preset charge; it survives the first load in the same
    // way.
    this._regAuszugUNSIndex = unsPos;
  }

  public void setDocNr(String nr) {
    // Also read by the shell-activation handler and the Behörden-number combo to choose the
    // document to show.
    this._selectedDocNr = nr;
  }

  /**
   * Run your app in this method.
   */
  public void run() {
    // Drives the viewer lifecycle. A throwaway shell is created to own the file dialogs, and
    // without a preset path the user is asked for one; cancelling ends the program. With
    // _fileOpenDialog set, failed loads keep reopening the dialog until a file loads or the user
    // cancels. A loaded file opens the window, which blocks until it closes, and then the
    // throwaway shell is disposed.
    Shell s = createShell();
    FileDialog rd = new FileDialog(s, SWT.OPEN);
    if (_filepath == null) {
      rd.setText("Bitte wählen sie eine BMU-Nachricht aus...");
      _filepath = rd.open();
    }
    if (_filepath == null) {
      s.dispose();
      return;
    }
    // The controller must be initialised before initViewer(), which reads its rule set.
    BMUController.init();
    boolean initialized = initViewer(_filepath, false);
    if (_fileOpenDialog) {
      while (!initialized) {
        MessageBox mb = new MessageBox(s, SWT.ICON_ERROR);
        mb.setText("Fehler");
        mb.setMessage("Die ausgewählte Datei ist keine gültige BMU-Nachricht");
        mb.open();
        rd = new FileDialog(s, SWT.OPEN);
        rd.setText("Bitte wählen sie eine BMU-Nachricht aus...");
        _filepath = rd.open();
        if (_filepath == null) {
          s.dispose();
          break;
        }
        initialized = initViewer(_filepath, true);
      }
    }
    if (initialized) {
      // Blocking open keeps run() inside the window's event loop until the window closes.
      setBlockOnOpen(true);
      this.open();
    }
    s.dispose();
  }

  /**
   * Main method.
   * 
   * @param args
   *          Arguments
   */
  public static void main(String[] args) throws Exception {

    BMUViewer viewer = new BMUViewer();

    if (args.length > 0) {
      viewer._filepath = new File(args[0]).getAbsolutePath();
    }
    viewer.run();
  }

  /**
   * Exit-Action.
   */
  class ExitAction extends Action {
    ApplicationWindow window;

    public ExitAction(ApplicationWindow w) {
      setText("B&eenden@Ctrl+X");
      window = w;
    }

    public void run() {
      // Closing the window ends the blocking open() in run().
      window.close();
    }
  }

  /**
   * Help-Action.
   */
  class HelpAction extends Action {
    ApplicationWindow window;
    String helpPath = "https://help.example/eanvwiki/doku.php?id=bmuviewer";

    public HelpAction(ApplicationWindow w) {
      setText("Hilfe@F1");
      window = w;
    }

    public void run() {
      try {
        // Opens the help page in the system's default browser; failures are only printed to the
        // console.
        Desktop.getDesktop().browse(URI.create(helpPath));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  class InfoAction extends Action {
    ApplicationWindow window;

    public InfoAction(ApplicationWindow w) {
      setText("Info");
      window = w;
    }

    public void run() {
      // Builds and opens a modal About dialog with the version and the provider and developer
      // details. The two-column grid pairs a caption with an empty cell, then a logo with its
      // contact text. Logo images are loaded on first use and cached in the image registry, so
      // reopening the dialog reuses them.
      final Shell s = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.APPLICATION_MODAL);
      GridLayout gl = new GridLayout(2, false);
      gl.marginLeft = 15;
      gl.marginRight = 15;
      gl.horizontalSpacing = 20;
      gl.verticalSpacing = 15;
      s.setLayout(gl);
      Display display = Display.getCurrent();
      Color c = display.getSystemColor(SWT.COLOR_WHITE);
      s.setBackground(c);

      Label version = new Label(s, SWT.NONE);
      Font initialFont = version.getFont();
      FontData[] fontData = initialFont.getFontData();
      for (int i = 0; i < fontData.length; i++) {
        fontData[i].setHeight(10);
      }
      // The 10-point font goes into the JFace registry under the key "text-12".
      FontRegistry fontRegistry = JFaceResources.getFontRegistry();
      fontRegistry.put("text-12", fontData);
      Font newFont = fontRegistry.get("text-12");
      version.setFont(newFont);
      version.setBackground(c);

      version.setText("BMU-Viewer Version " + Version.getVersion());

      version.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 2));

      Label infoGadsys1 = new Label(s, SWT.NONE);
      infoGadsys1.setFont(newFont);
      infoGadsys1.setBackground(c);
      infoGadsys1.setText("Ein Angebot der:");

      Label empty = new Label(s, SWT.NONE);
      Label logoGadsys = new Label(s, SWT.NONE);
      if (_imageRegistry.get("gadsys") == null) {
        InputStream image = BMUViewer.class.getResourceAsStream("/Images/Farbe_GADSYS_200.jpg");
        _imageRegistry.put("gadsys", new Image(Display.getCurrent(), image));
      }
      logoGadsys.setBackground(c);
      logoGadsys.setImage(_imageRegistry.get("gadsys"));
      logoGadsys.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

      Label infoGadsys = new Label(s, SWT.NONE);
      infoGadsys.setFont(newFont);
      infoGadsys.setBackground(c);
      infoGadsys
          .setText("Beispiel-Verbund Musterland \n" +
              "Telefon: 01234 / 5678-90 \n" +
              "Web: www.support.example \n" +
              "mailto: support@support.example \n" +
              "Mehr zum Umfang der Anwenderbetreuung: https://www.support.example/kontakt");
      infoGadsys.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

      Label infoText = new Label(s, SWT.NONE);
      infoText.setFont(newFont);
      infoText.setBackground(c);
      infoText.setText("Entwickelt von:");

      Label label2 = new Label(s, SWT.NONE);
      Label logo = new Label(s, SWT.NONE);
      if (_imageRegistry.get("consist-itu") == null) {
        InputStream image = BMUViewer.class.getResourceAsStream("/Images/Logo_Governikus_ITU_200.jpg");
        _imageRegistry.put("consist-itu", new Image(Display.getCurrent(), image));
      }
      logo.setBackground(c);
      logo.setImage(_imageRegistry.get("consist-itu"));
      logo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

      Label firmaText = new Label(s, SWT.NONE);

      firmaText.setFont(newFont);
      firmaText.setBackground(c);

      firmaText.setText("Beispiel Software GmbH \n" +
          "Musterstraße 1 \n" +
          "12345 Musterstadt \n" +
          "Telefon: 0123 / 456 78 - 0 \n" +
          "Web: www.vendor.example \n" +
          "mailto: info@vendor.example");

      firmaText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

      s.setImage(_imageRegistry.get("eye"));
      s.pack();
      s.setText("BMU-Viewer Info");

      s.open();
    }
  }

  /**
   * Open-Action.
   */
  class OpenAction extends Action {
    ApplicationWindow window;

    public OpenAction(ApplicationWindow w) {
      setText("Öf&fnen@Ctrl+F");
      window = w;
    }

    public void run() {
      // Repeats the open dialog until a file loads or the user cancels. initViewer() has already
      // shown its own error on a failed load, so the loop just asks again. After a successful load
      // the cool bar is rebuilt (except for PDFs), the new file is rendered and the title is
      // updated.
      boolean ok = false;
      while (!ok) {
        FileDialog rd = new FileDialog(window.getShell(), SWT.OPEN);
        rd.setText("Bitte wählen sie eine BMU-Nachricht aus...");
        String filepath = rd.open();

        if (filepath != null) {
          try {
            if (initViewer(filepath, true)) {
              if (!_pdf)
                createCoolbar(_main);
              // For a PDF, _xmlView is already set, so transform() just loads the file in the
              // browser.
              transform();
              if (_transformed == null) {
                showError("Die ausgewählte Datei ist keine gültige BMU-Nachricht");
              }
              window.getShell().setText("BMU-Viewer -- " + _filepath);
              ok = true;
            }
          } catch (Exception e) {
            _logger.error("Fehler beim Öffnen der Datei: " + filepath, e);
            showError(e.getMessage());
          }
        } else {
          ok = true;
        }
      }
    }
  }
  
  class RgaFlatAction extends Action {

    public RgaFlatAction(ApplicationWindow w) {
      // Flipping the flag alone does not re-render; the toolbar button handler calls transform()
      // itself.
      setText("Alle &Chargendokumente anzeigen@Ctrl+F");
    }

    public void run() {
        _rgaFlatView = !_rgaFlatView;
    }
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    // Canonical paths resolve "..", "." and symbolic links before the comparison. The target must
    // lie strictly below the base: a file equal to the directory itself does not count.
    java.nio.file.Path base = dir.getCanonicalFile().toPath();
    java.nio.file.Path target = file.getCanonicalFile().toPath();
    return target.startsWith(base) && !target.equals(base);
  }

  private void showError(String errorText) {
    // Without a shell, for example when loading fails before the window exists, the error is only
    // logged as a warning.
    Shell shell = getShell();
    if (shell != null) {
      MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
      mb.setText("Fehler");
      mb.setMessage(errorText);
      mb.open();
    } else {
      _logger.warn("shell is null");
    }
  }

}
