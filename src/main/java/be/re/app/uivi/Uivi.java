package be.re.app.uivi;

import static be.re.app.uivi.Util.addMenuItems;
import static be.re.app.uivi.Util.createCommandArray;
import static be.re.app.uivi.Util.flatten;
import static be.re.app.uivi.Util.getResource;
import static be.re.app.uivi.Util.nonContainersOnly;
import static be.re.app.uivi.Util.truncate;
import static be.re.gui.util.Util.getFrame;
import static be.re.gui.util.Util.setMnemonic;
import static be.re.gui.util.Util.showHtml;
import static be.re.gui.util.Util.showMessage;
import static be.re.net.Util.escapeUriPathSegment;
import static be.re.net.Util.escapedUrl;
import static be.re.net.Util.extractComposedUrlEntry;
import static be.re.net.Util.extractSubUrl;
import static be.re.net.Util.fileToUrl;
import static be.re.net.Util.isAncestor;
import static be.re.net.Util.isArchive;
import static be.re.net.Util.isUrl;
import static be.re.net.Util.stripUserInfo;
import static be.re.net.Util.unescapeUriSpecials;
import static be.re.net.Util.urlToFile;
import static be.re.util.Util.createMap;
import static be.re.util.Util.getCause;
import static be.re.util.Util.isMac;
import static be.re.util.Util.patternToRegexp;
import static be.re.util.Util.printStackTrace;
import static be.re.util.Util.readLineConfig;
import static java.lang.System.arraycopy;

import be.re.gui.busy.BusyEnabled;
import be.re.gui.busy.BusyEvent;
import be.re.gui.busy.BusyListener;
import be.re.gui.busy.Dispatcher;
import be.re.gui.busy.LED;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.reporter.InteractiveWriterReporter;
import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.gui.task.Manager;
import be.re.gui.task.Task;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.AuthenticateDialog;
import be.re.gui.util.ConfirmationDialog;
import be.re.gui.util.GridBag;
import be.re.gui.util.InteractiveAuthenticator;
import be.re.gui.util.TableDialog;
import be.re.gui.util.URLSelector;
import be.re.gui.util.URLTreeModel;
import be.re.gui.util.YesOrNo;
import be.re.net.Authenticate;
import be.re.net.BasicAuthenticator;
import be.re.net.FTPClient;
import be.re.net.HTTPClient;
import be.re.net.JNDIInitialContext;
import be.re.net.ProtocolException;
import be.re.net.URLAuthenticator;
import be.re.net.URLManager;
import be.re.net.URLManagerDAV;
import be.re.net.URLManagerFTP;
import be.re.net.URLManagerFile;
import be.re.net.URLManagerJMS;
import be.re.net.User;
import be.re.util.BasicClassLoader;
import be.re.util.EventMulticaster;
import be.re.util.Introspection;
import be.re.util.PBEException;
import be.re.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Acts as the source of busy and report events: startBusy, endBusy and every report call dispatch
 * through the two multicasters to the listeners added with addBusyListener and addReportListener.
 */
public class Uivi extends JPanel implements BusyEnabled, ReportEnabled {
    /**
     * Application frame that owns the default dialogs and receives the menu bar built by
     * setMenuBar.
     */
    private be.re.gui.util.Frame frame;
    /**
     * Holds, for each registered selection, the ActionsChangedListener that register added to the
     * ParameterManager, so that unregister can take the same listener off again.
     */
    private Map<Selection, ActionsChangedListener> actionListenersMap = new HashMap<>();
    /**
     * Context menu of configured actions shown by showPopup; it is replaced by a fresh menu each
     * time the action set changes.
     */
    private JPopupMenu actionPopupMenu = new JPopupMenu();
    /**
     * Holds the new-page and delete-page items and pops up when the popup trigger happens on the
     * panel itself or on the tab strip.
     */
    private JPopupMenu mainPopupMenu = new JPopupMenu();
    private JMenuItem newMenuItem = new JMenuItem();
    private JMenuItem deleteMenuItem = new JMenuItem();
    /**
     * Either "i" or "a"; addFTPMode appends it as ";type=" to FTP URLs before a paste, and the
     * ftp_mode action switches between the two values.
     */
    private String ftpMode = "i"; // ascii or binary
    private JComponent helpPane = new JScrollPane(new Help());
    /**
     * Tracks WebDAV documents opened in local temporary files; canClose refuses to let the frame
     * close while it still has open documents.
     */
    private WebDAVMonitor monitor = new WebDAVMonitor(this);
    /**
     * Reservations tab, which shares the monitor with this panel.
     */
    private Reservations reservations = new Reservations(this, monitor);
    /**
     * Each ActionSpace is shared by all components added to it (menu items, buttons, a text
     * field), so enabling it or adding a listener applies to every one of them.
     */
    private ActionSpace newAction = new ActionSpace();
    private ActionSpace deleteAction = new ActionSpace();
    private ActionSpace fireAction = new ActionSpace();
    private ActionSpace helpAction = new ActionSpace();
    /**
     * Up, down and search live outside the configured actions and are enabled by enableUp,
     * enableDown and enableSearch instead of enableOrDisableMap.
     */
    private ActionSpace upAction = new ActionSpace("up");
    private ActionSpace downAction = new ActionSpace("down");
    private ActionSpace searchAction = new ActionSpace("search");
    /**
     * Task manager shown as a fixed tab; the task dispatcher created in the constructor is handed
     * to it.
     */
    private Manager taskManager = new Manager();
    /**
     * Parameters page, given the new and delete page actions.
     */
    private Parameters parameters = new Parameters(new ActionSpace[] {
            newAction,
            deleteAction
        });
    private EventMulticaster busyListeners = new EventMulticaster();
    private EventMulticaster reportListeners = new EventMulticaster();
    /**
     * Maps each browsing or search tab component to its Selection; fixed tabs have no entry, so
     * selecting one of them makes the current selection null.
     */
    private Map<Component, Selection> selectionMap = new HashMap<>();
    /**
     * Class name patterns read once from res/SystemClasses for the class loader in
     * launchApplication; the array is empty when that resource is absent.
     */
    private static final String[] systemClasses = loadSystemClasses();
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * URL manager used only for enabling decisions in the GUI; setGUIProtocolHandlers gives it
     * container checks for ftp, file and jms URLs that mostly look at the URL text, while the real
     * operations each create a fresh URLManager.
     */
    private URLManager urlManagerForGUI = new URLManager();
    /**
     * Selection of the focused browsing or search tab, or null while a fixed tab is shown.
     */
    private Selection currentSelection;
    /**
     * For each selection, the children left behind by up steps, most recent first; the up action
     * pushes the child at index 0 and the down action removes index 0 and selects it.
     */
    private Map<Selection, List<URL>> downPaths = new HashMap<>();
    /**
     * Returns null when the action has no help entry; names starting with "webdav." resolve their
     * resource key and help file through the WebDAV command package, all others through this
     * package.
     */
    private URL getHelp(String action) {
        String resourceKey = helpMap.get(action);

        return resourceKey == null ? null : action.startsWith("webdav.")
                ? be.re.webdav.cmd.Util.class.getResource(be.re.webdav.cmd.Util.getResource(resourceKey))
                : Uivi.class.getResource(getResource(resourceKey));
    }
    /**
     * A null selected component, or a fixed tab with no entry in selectionMap, both lead to a null
     * current selection.
     */
    private void setCurrentSelection() {
        setCurrentSelection(tabbedPane.getSelectedComponent() == null
                ? null : selectionMap.get(tabbedPane.getSelectedComponent()));
    }
    private void setCurrentSelection(Selection selection) {
        // Choosing the already current selection leaves its actions untouched; a null argument
        // never returns here, so moving to a fixed tab still disables the local actions.
        if (currentSelection != null && currentSelection.equals(selection)) {
            return;
        }

        Action[] actions = parameters.getParameterManager().getActions();

        // Disabling goes first so the previous selection drops its own conditional enabling of
        // each local action before the new selection installs its rules.
        disableActions(currentSelection, actions);

        currentSelection = selection;

        enableActions(currentSelection, actions);

        // The confirmation dialog owner and the view buttons follow the new selection; with a null
        // selection both keep their last state.
        if (selection != null) {
            ConfirmationDialog.setDefaultOwner(selection.getFrame());
            updateViewItems();
        }
    }
    private boolean loadingPages = false;
    private boolean helpHasFocus() {
        return tabbedPane.getSelectedComponent() == helpPane;
    }
    /**
     * While the help tab is shown every local action is enabled, because clicking one there only
     * opens its help page. Otherwise actions without a local action (plain command actions) and
     * ftp_mode are skipped, and each remaining one is handed with its rule from enableOrDisableMap
     * to the selection; when the selection returns true and a rule exists, the rule is applied at
     * once with a null event source.
     */
    private void enableActions(Selection selection, Action[] actions ) {
        for (Action action : actions) {
            if (helpHasFocus()) {
                if (action.localAction != null ) {
                    action.localAction.setEnabled(true);
                }
                continue;
            }

            if (selection == null || action.localAction == null || "ftp_mode".equals(action.name)) {
                continue;
            }

            EnableOrDisable enableOrDisable = enableOrDisableMap.get(action.name);
            boolean conditional = selection.enableConditionally(action.localAction, enableOrDisable);

            if (conditional && enableOrDisable != null ) {
                enableOrDisable.set(action.localAction, null);
            }
        }

        // Search, up and down get their own rules, installed on every call with a non-null
        // selection, including while help is shown.
        if (selection != null) {
            enableSearch(selection);
            enableUp(selection);
            enableDown(selection);
        }
    }
    /**
     * Down is enabled only when the grandparent of the remembered child equals the parent of the
     * first selected item. Example: up from .../a/b/c selects .../a/b/ and stores c; the parent of
     * c is .../a/b/, whose parent .../a/ is also the parent of the selected .../a/b/, so the two
     * match and down can return to c.
     */
    private void enableDown(Selection selection) {
        selection.enableConditionally(downAction, new EnableOrDisable() {
            @Override
            public void set(javax.swing.Action action, Object eventSource)  {
                try {
                    List<URL> path = downPaths.get(selection);
                    String[] sel = selection.get();
                    boolean enabled = path != null
                            && path.size() > 0
                            && sel.length > 0
                            && URLManager.getParent(URLManager.getParent(path.get(0)))
                                .equals(URLManager.getParent(new URL(sel[0])));

                    action.setEnabled(enabled);

                    // Once the selection no longer fits the remembered path, the path is dropped,
                    // so moving elsewhere forgets the up history for this selection; a malformed
                    // URL or any other exception just disables the action.
                    if (!enabled && path != null && sel.length > 0) {
                        downPaths.remove(selection);
                    }
                } catch (Exception e) {
                    action.setEnabled(false);
                }
            }
        });
    }
    /**
     * For a search tab the candidate is the tab's own page URL; for a browsing tab it is the tree
     * model's selection. Search is allowed only on http or https pages, and in a browsing tab only
     * when exactly one container is selected.
     */
    private void enableSearch(Selection selection) {
        selection.enableConditionally(searchAction, new EnableOrDisable() {
            @Override
            public void set(javax.swing.Action action, Object eventSource)  {
                try {
                    String[] sel = selection instanceof FinderSelection
                            ? new String[] {selection.getPageUrl().toString()}
                            : getCurrentModel().getSelection();

                    action.setEnabled(isWebDAV(selection.getPageUrl().toString())
                            && (selection instanceof FinderSelection
                            || sel.length == 1 && urlManagerForGUI.isContainer(new URL(sel[0]))));
                } catch (Exception e) {
                    action.setEnabled(false);
                }
            }
        });
    }
    /**
     * Up is enabled when the first selected item has a parent and the page URL counts as an
     * ancestor of that parent, so up never climbs above the root of the page.
     */
    private void enableUp(Selection selection) {
        selection.enableConditionally(upAction, new EnableOrDisable() {
            @Override
            public void set(javax.swing.Action action, Object eventSource)  {
                try {
                    String[] sel = selection.get();

                    action.setEnabled(
                            sel.length > 0
                            && URLManager.getParent(new URL(sel[0])) != null
                            && isAncestor(selection.getPageUrl(), URLManager.getParent(new URL(sel[0]))));
                } catch (Exception e) {
                    action.setEnabled(false);
                }
            }
        });
    }
    /**
     * Builds the whole panel in a fixed order and then restores the stored pages followed by the
     * extra pages given here; a PBEException from setting up the authenticator aborts
     * construction.
     */
    public Uivi(
            be.re.gui.util.Frame frame,
            String[] extraPages)
        throws PBEException {

        this.frame = frame;

        // Dialogs opened later without an explicit owner are placed against this frame.
        ConfirmationDialog.setDefaultOwner(frame);
        SimpleFormDialog.setDefaultOwner(frame);
        TableDialog.setDefaultOwner(frame);
        YesOrNo.setDefaultOwner(frame);
        URLManagerDAV.ContentTypeDialog.setDefaultOwner(frame);

        // Protocol handlers go in before any tab can ask urlManagerForGUI whether something is a
        // container.
        setGUIProtocolHandlers();
        setAuthenticator();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(0, 0, 0, 0));

        // The busy, report and task dispatchers all work on this panel as their container; the
        // task dispatcher is also given to the task manager.
        Dispatcher busy = new Dispatcher();
        be.re.gui.reporter.Dispatcher reporter = new be.re.gui.reporter.Dispatcher();
        be.re.gui.task.Dispatcher task = new be.re.gui.task.Dispatcher();

        busy.setContainer(this);
        reporter.setContainer(this);
        task.setContainer(this);
        taskManager.setDispatcher(task);
        add(Box.createVerticalStrut(5));

        // The LED is driven by the busy dispatcher and sits at the left of the top bar;
        // createTopBar also creates viewButtons, which updateViewItems needs before any page is
        // registered.
        LED busyLED = new LED();

        busyLED.setDispatcher(busy);
        add(createTopBar(busyLED));
        add(Box.createVerticalStrut(5));
        add(tabbedPane);
        tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        if (isMac()) {
            add(Box.createVerticalStrut(5));
        }

        // The four fixed tabs are added first, in this order; the delete-page action counts on
        // exactly four tabs remaining once every page is gone.
        tabbedPane.addTab(be.re.gui.util.Util.unescapeMnemonic(getResource("label_reservations")), reservations);
        tabbedPane.addTab(be.re.gui.util.Util.unescapeMnemonic(getResource("task_manager_label")), taskManager);
        // The parameter manager must be set before anything below calls getParameterManager.
        parameters.setParameterManager(new ParameterManager());
        tabbedPane.addTab(be.re.gui.util.Util.unescapeMnemonic(getResource("parameters_label")), parameters);
        tabbedPane.addTab(be.re.gui.util.Util.unescapeMnemonic(getResource("help_label")), helpPane);

        InteractiveWriterReporter interactiveReporter = new InteractiveWriterReporter();

        interactiveReporter.setDispatcher(reporter);
        // Ctrl+N and Ctrl+D, or Meta on a Mac; the Pages menu copies these accelerators from the
        // two popup items.
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, isMac() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK));
        deleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, isMac() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK));
        mainPopupMenu.add(newMenuItem);
        mainPopupMenu.add(deleteMenuItem);
        // Local actions are prepared before installMenus builds menus from them, and loadPages
        // runs last because each new page registers a selection that needs those actions, the
        // menus and the view buttons.
        prepareCurrentSelectionListener();
        prepareHelpAction();
        prepareNewAction();
        prepareDeleteAction();
        prepareFireAction();
        prepareBlockCloseAction();
        installMenus();
        loadPages(extraPages);
    }
    public void addBusyListener(BusyListener listener) {
        busyListeners.add(listener);
    }
    private URL addFTPMode(URL url) {
        try {
            String s = url.toString();

            return new URL(s.charAt(s.length() - 1) == '/' && url.getPath().length() > 1
                    ? s.substring(0, s.length() - 1) + ";type=" + ftpMode + "/"
                    : s + ";type=" + ftpMode);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Help menu with the help item bound to helpAction (Meta+? on a Mac, F1 elsewhere) and an
     * About item that opens showAbout.
     */
    private void addHelpMenu(JMenuBar menuBar) {
        JMenu menu = new JMenu(be.re.gui.util.Util.unescapeMnemonic(getResource("help_label")));
        JMenuItem helpMenuItem = new JMenuItem(be.re.gui.util.Util.unescapeMnemonic(getResource("help_label")));

        helpMenuItem.setAccelerator(
            isMac()
                ? KeyStroke.getKeyStroke(new Character('?'), ActionEvent.META_MASK)
                : KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpAction.add(helpMenuItem);
        setMnemonic(helpMenuItem, getResource("help_label"));
        menu.add(helpMenuItem);

        JMenuItem aboutMenuItem = new JMenuItem(be.re.gui.util.Util.unescapeMnemonic(getResource("about_label")));

        aboutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showAbout();
            }
        });
        setMnemonic(aboutMenuItem, getResource("about_label"));
        menu.add(aboutMenuItem);
        setMnemonic(menu, getResource("help_label"));
        menuBar.add(menu);
    }
    /**
     * Each time the containing window is activated, the static Service.uivi field is set to this
     * panel, so it always refers to the panel of the window activated last.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        Window window = SwingUtilities.getWindowAncestor(this);

        if (window != null) {
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent event) {
                    be.re.app.uivi.Service.uivi = Uivi.this;
                }
            });
        }
    }
    /**
     * Pages menu: new page and delete page, wired to the same actions and accelerators as the
     * popup items, followed by items that jump to the task manager and parameters tabs.
     */
    private void addPagesMenu(JMenuBar menuBar) {
        JMenu menu = new JMenu(be.re.gui.util.Util.unescapeMnemonic(getResource("pages_label")));
        JMenuItem item = new JMenuItem();

        item.setAccelerator(newMenuItem.getAccelerator());
        item.setActionCommand("new_page");
        newAction.add(item);
        be.re.gui.util.Util.setMnemonic(item, getResource("new_page_label"));
        menu.add(item);
        item = new JMenuItem();
        item.setAccelerator(deleteMenuItem.getAccelerator());
        item.setActionCommand("delete_page");
        deleteAction.add(item);
        setMnemonic(item, getResource("delete_page_label"));
        menu.add(item);
        menu.addSeparator();
        addTabSelectionItem(menu, getResource("task_manager_label"));
        addTabSelectionItem(menu, getResource("parameters_label"));
        setMnemonic(menu, getResource("pages_label"));
        menuBar.add(menu);
    }
    public void addReportListener(ReportListener listener) {
        reportListeners.add(listener);
    }
    /**
     * The title keeps its mnemonic marker for setMnemonic, while the label and showTab use the
     * unescaped form to find the tab.
     */
    private JMenuItem addTabSelectionItem(JMenu menu, final String title) {
        JMenuItem item = new JMenuItem(be.re.gui.util.Util.unescapeMnemonic(title));

        setMnemonic(item, title);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showTab(title);
            }
        });
        menu.add(item);

        return item;
    }
    /**
     * Adds each URL as a one-column row to the URL table on the parameters page.
     */
    void addToUrls(String[] urls) {
        for (String url : urls) {
            ((DefaultTableModel) parameters.getUrlTable().getModel()).addRow(new Object[] {url});
        }
    }
    void addToWebDAVMonitor(URL url, File tmpFile, String mimeType, String language, String lockToken) {
        monitor.add(url, tmpFile, mimeType, language, lockToken);
    }
    /**
     * Closing is blocked by prepareBlockCloseAction while WebDAV documents are still open.
     */
    boolean canClose() {
        return !monitor.hasOpenDocuments();
    }
    /**
     * Adds a trailing slash if missing, so that file:/x and file:/x/ count as the same page in
     * hasPage.
     */
    private static String canonicPage(String page) {
        return page.endsWith("/") ? page : page + "/";
    }
    /**
     * The selected URLs are flattened into one string on the system clipboard; paste later parses
     * them back with getUrlsFromString.
     */
    private void copyPathNamesToClipBoard(String[] selection) {
        copyToClipboard(flatten(selection));
    }
    /**
     * Returns an empty string when the clipboard is empty or when reading it fails, reporting the
     * failure in the second case.
     */
    private String copyFromClipBoard() {
        try {
            Transferable tf = getToolkit().getSystemClipboard().getContents(null);

            return tf != null ? (String) tf.getTransferData(DataFlavor.stringFlavor) : "";
        } catch (Exception e) {
            report(e);

            return "";
        }
    }
    /**
     * The clipboard owner does nothing when it loses ownership.
     */
    private void copyToClipboard(String string) {
        getToolkit().getSystemClipboard().setContents(new StringSelection(string), new ClipboardOwner() {
            public void lostOwnership(Clipboard clipboard, Transferable transferable) {
            }
        });
    }
    /**
     * With one item, returns the item if it is a container or else its parent, rewritten as
     * jar:<url>!/ when that is an archive so the new page browses inside it. With two JNDI entries
     * from one provider P, where one is a queue connection factory F and the other a queue Q,
     * returns jms:P F!/Q whichever order they were selected in; any other pair gives null.
     */
    private URL createMakeRootUrl(String[] selection) throws IOException, MalformedURLException, NamingException {
        if (selection.length == 1) {
            URL url = new URL(selection[0]);

            if (!urlManagerForGUI.isContainer(url)) {
                url = URLManager.getParent(url);
            }

            return isArchive(url) ? new URL("jar:" + url.toString() + "!/") : url;
        } else {
            Context context = null;
            // Tells release whether a NamingException occurred, so a context that failed a lookup
            // is released as dirty.
            boolean isDirty = false;

            try {
                String entry1 = unescapeUriSpecials(extractComposedUrlEntry(new URL(selection[0])));
                String entry2 = unescapeUriSpecials(extractComposedUrlEntry(new URL(selection[1])));
                URL providerUrl = extractSubUrl(new URL(selection[0]));

                context = JNDIInitialContext.get(providerUrl.toString());

                Object entry1Object = context.lookup(entry1);
                Object entry2Object = context.lookup(entry2);

                if (entry1Object instanceof QueueConnectionFactory && entry2Object instanceof Queue) {
                    return new URL("jms:" + providerUrl.toString() + entry1 + "!/" + entry2);
                } else if (entry2Object instanceof QueueConnectionFactory && entry1Object instanceof Queue) {
                    return new URL("jms:" + providerUrl.toString() + entry2 + "!/" + entry1);
                } else {
                    return null;
                }
            } catch (NamingException e) {
                isDirty = true;
                throw e;
            } finally {
                if (context != null) {
                    JNDIInitialContext.release(context, isDirty);
                }
            }
        }
    }
    /**
     * When the actions cannot be read the container is left without action items.
     */
    private void createMenu(Container container) {
        Action[] actions = null;

        try {
            actions = parameters.getParameterManager().getActions();
        } catch (Exception e) {
            return;
        }
        // Configured actions become menu items that fire through fireAction.
        addMenuItems(container, actions, fireAction);
    }
    /**
     * Creates the bin as a container and reports the outcome; on failure it reports and returns
     * null instead of throwing, so callers must handle a null bin.
     */
    private URL createTrashBin(URL url) throws Exception {
        try {
            new URLManager().create(url, true);
        } catch (Exception e) {
            reportListeners.dispatch(new ReportEvent(this, getResource("err_create_trash_bin") + " (" + url.toString() + ")"));

            return null;
        }

        reportListeners.dispatch(new ReportEvent(
            this,
            MessageFormat.format(getResource("msg_trash_bin_created"),
                url.toString())));

        return url;
    }
    /**
     * Index order is folders, properties, previews, folders_properties, folders_previews;
     * updateViewItems enables and selects the buttons by these indices.
     */
    private JButton[] viewButtons = new JButton[5];

    /**
     * Rules for enabling configured actions, referenced from enableOrDisableMap; they must stay
     * declared above that map because field initialisers run in order and the map stores the
     * values they hold at that moment.
     */
    private EnableOrDisable forFolders = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(currentSelection != null && currentSelection.supportsFolders());
                    }
                };
    /**
     * Make root is allowed while help is shown, for any single item, or for exactly two jndi URLs
     * with the same provider URL, which is the case createMakeRootUrl can turn into a JMS page; &&
     * binds tighter than ||, so the protocol checks only apply to the two-item case.
     */
    private EnableOrDisable forMakeRoot = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource)  {
                        try {
                            String[] sel = getSelection();

                            action.setEnabled(helpHasFocus()
                                    || sel.length == 1
                                    || sel.length == 2
                                    && "jndi".equals(new URL(sel[0]).getProtocol())
                                    && "jndi".equals(new URL(sel[1]).getProtocol())
                                    && extractSubUrl(new URL(sel[0])).equals(extractSubUrl(new URL(sel[1]))));
                        } catch (Exception e) {
                            action.setEnabled(false);
                        }
                    }
                };
    private EnableOrDisable forPreviews = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(currentSelection != null && currentSelection.supportsPreviews());
                    }
                };
    private EnableOrDisable forProperties = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(currentSelection != null && currentSelection.supportsProperties());
                    }
                };
    private EnableOrDisable forSelectionOnly = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(getSelection().length > 0);
                    }
                };
    /**
     * Uses the GUI container checks, so for ftp and plain file URLs a trailing slash decides; a
     * malformed URL disables the action.
     */
    private EnableOrDisable forSingleContainerOnly = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        try {
                            String[] sel = getSelection();

                            action.setEnabled(sel.length == 1 && urlManagerForGUI.isContainer(new URL(sel[0])));
                        } catch (Exception e) {
                            action.setEnabled(false);
                        }
                    }
                };
    private EnableOrDisable forSingleSelectionOnly = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(getSelection().length == 1);
                    }
                };
    /**
     * Link needs exactly one selected item and an http or https URL.
     */
    private EnableOrDisable forSingleWebDAVSelectionOnly = new EnableOrDisable() {
                    @Override
                    public void set(javax.swing.Action action, Object eventSource) {
                        action.setEnabled(getSelection().length == 1 && isWebDAV(getSelection()[0]));
                    }
                };
    /**
     * The bar's maximum height is capped at the text field's preferred height so the vertical
     * BoxLayout of the panel never stretches it. From left to right: LED, up, down, view buttons,
     * glue, search field and search button.
     */
    private JPanel createTopBar(JComponent led) {
        final JButton downButton = be.re.gui.util.Util.createIconButton(null);
        final JButton searchButton = new JButton();
        final JTextField textField = new JTextField();
        JPanel topBar = new JPanel() {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(
                        (int) super.getMaximumSize().getWidth(),
                        (int) textField.getPreferredSize().getHeight());
            }
        };
        JPanel textPanel = new JPanel(new GridBagLayout());
        JButton upButton = be.re.gui.util.Util.createIconButton(null);

        textPanel.add(
            textField,
            GridBag.constraints(0, 0, 1.0, 0.0));
        topBar.setLayout(new BoxLayout(topBar, BoxLayout.X_AXIS));
        topBar.add(Box.createHorizontalStrut(8));
        topBar.add(led);
        topBar.add(Box.createHorizontalStrut(20));
        topBar.add(upButton);
        topBar.add(Box.createHorizontalStrut(5));
        topBar.add(downButton);
        topBar.add(Box.createHorizontalStrut(50));
        topBar.add(createViewBar());
        topBar.add(Box.createHorizontalStrut(50));
        topBar.add(Box.createHorizontalGlue());
        topBar.add(textPanel);
        topBar.add(Box.createHorizontalStrut(5));
        topBar.add(searchButton);
        topBar.add(Box.createHorizontalStrut(8));
        // Both the search button and the text field join searchAction, so they are enabled
        // together.
        searchAction.add(searchButton);
        searchAction.add(textField);
        searchButton.setText(getResource("label_search"));
        prepareSearchAction(textField);
        // Up and down start disabled and get their real state from enableUp and enableDown once a
        // selection is current.
        upButton.setDisabledIcon(new ImageIcon(Uivi.class.getResource("res/left_grey.png")));
        upAction.setIcon(new ImageIcon(Uivi.class.getResource("res/left_black.png")));
        upAction.add(upButton);
        upAction.setEnabled(false);
        prepareUpAction();
        downButton.setDisabledIcon(new ImageIcon(Uivi.class.getResource("res/right_grey.png")));
        downAction.setIcon(new ImageIcon(Uivi.class.getResource("res/right_black.png")));
        downAction.add(downButton);
        downAction.setEnabled(false);
        prepareDownAction();

        return topBar;
    }
    private JPanel createViewBar() {
        viewButtons[0] = createViewButton("folders");
        viewButtons[1] = createViewButton("properties");
        viewButtons[2] = createViewButton("previews");
        viewButtons[3] = createViewButton("folders_properties");
        viewButtons[4] = createViewButton("folders_previews");

        JPanel viewBar = new JPanel();

        viewBar.setLayout(new BoxLayout(viewBar, BoxLayout.X_AXIS));
        viewBar.add(viewButtons[0]);
        viewBar.add(Box.createHorizontalStrut(6));
        viewBar.add(viewButtons[1]);
        viewBar.add(Box.createHorizontalStrut(8));
        viewBar.add(viewButtons[2]);
        viewBar.add(Box.createHorizontalStrut(4));
        viewBar.add(viewButtons[3]);
        viewBar.add(Box.createHorizontalStrut(5));
        viewBar.add(viewButtons[4]);

        return viewBar;
    }
    /**
     * Icons come from res/<type>_black.png, _white.png when selected and, only for the two preview
     * types, _grey.png when disabled. A click switches the current browsing tab to this mode when
     * it is not already in it and refreshes the view items.
     */
    private JButton createViewButton(final String type) {
        JButton button = be.re.gui.util.Util.createIconButton(new ImageIcon(Uivi.class.getResource("res/" + type + "_black.png")));

        button.setSelectedIcon(new ImageIcon(Uivi.class.getResource("res/" + type + "_white.png")));

        if ("previews".equals(type) || "folders_previews".equals(type)) {
            button.setDisabledIcon(new ImageIcon(Uivi.class.getResource("res/" + type + "_grey.png")));
        }

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                URLSelector currentSelector = getCurrentSelector();

                if (currentSelector != null) {
                    if (type != getViewMode(currentSelector)) {
                        setViewMode(currentSelector, type);
                        updateViewItems();
                    }
                }
            }
        });

        return button;
    }
    /**
     * The trash bin is resolved on the calling thread, which may create it and report; a failure
     * there reports trash_bin_error and deletes nothing. The deletion itself runs as a Task whose
     * title is cut to 100 characters, and it refuses when the bin exists but is not a container.
     */
    private void delete(final String[] selection) {
        URL bin = null;

        try {
            bin = getTrashBin(selection);
        } catch (Exception e) {
            reportListeners.dispatch(new ReportEvent(this, getResource("trash_bin_error")));

            return;
        }

        final URL trashBin = bin;

        new Task(getResource("delete_label") + " " + truncate(flatten(selection), 100), this, new Runnable() {
            public void run() {
                try {
                    URLManager manager = new URLManager();

                    if (trashBin == null || !manager.exists(trashBin) || manager.isContainer(trashBin)) {
                        delete(selection, trashBin);
                    } else {
                        reportListeners.dispatch(new ReportEvent(this, getResource("trash_bin_container_error")));
                    }
                } catch (Exception e) {
                    report(e);
                    throw new RuntimeException(e);
                }
            }
        });
    }
    /**
     * Items are destroyed outright when there is no bin, when they are the bin or lie inside it,
     * or when their protocol does not use a trash bin; all others are moved into the bin. The
     * parent of every item is collected for refreshing.
     */
    private void delete(String[] selection, URL bin) throws MalformedURLException, ProtocolException {
        URLManager manager = new URLManager();
        List<URL> toBeDestroyed = new ArrayList<>();
        List<URL> toBeMoved = new ArrayList<>();
        Set<URL> refreshFolders = new HashSet<>();

        for (String sel : selection) {
            URL url = new URL(sel);

            if (bin == null || manager.equal(url, bin) || isAncestor(bin, url)) {
                toBeDestroyed.add(url);
                refreshFolders.add(URLManager.getParent(url));
            } else {
                if (bin != null && manager.useTrashBin(url)) {
                    toBeMoved.add(url);
                } else {
                    toBeDestroyed.add(url);
                }

                refreshFolders.add(URLManager.getParent(url));
            }
        }

        // Destruction runs before the move. Both use terminator, which reports the failing item
        // and throws to stop; any exception is caught here so the affected folders are still
        // refreshed.
        try {
            if (toBeDestroyed.size() > 0) {
                manager.destroy(toBeDestroyed.toArray(new URL[0]), terminator);
            }

            if (bin != null && toBeMoved.size() > 0) {
                manager.move(toBeMoved.toArray(new URL[0]), bin, terminator);
            }
        } catch (Exception e) {
        }

        // The bin itself is refreshed so moved items show up in any tab that displays it.
        if (bin != null) {
            refreshFolders.add(bin);
        }

        if (refreshFolders.size() > 0) {
            refreshUrls(refreshFolders.toArray(new URL[0]));
        }

        // Browsing and search tabs were already covered by refreshUrls; any other kind of current
        // selection is refreshed directly.
        if (currentSelection != null && !(currentSelection instanceof URLSelection) && !(currentSelection instanceof FinderSelection)) {
            currentSelection.refresh();
        }
    }
    /**
     * Withdraws the old selection's conditional hold on each local action and then disables it;
     * ftp_mode is skipped here as in enableActions, so it keeps its enabled state through every
     * selection change.
     */
    static private void disableActions(Selection old, Action[] actions) {
        for (Action action : actions) {
            if (action.localAction == null || "ftp_mode".equals(action.name)) {
                continue;
            }

            if(old != null) {
                old.disable(action.localAction);
            }

            action.localAction.setEnabled(false);
        }
    }
    void endBusy() {
        busyListeners.dispatch(new BusyEvent(this, BusyEvent.DONE));
    }
    /**
     * Returns the command line of the first action with this name, or null for a null name, an
     * unknown name or a failure while reading the actions.
     */
    private String findCommandLine(String commandName) {
        if (commandName == null) {
            return null;
        }

        try {
            Action[] actions = parameters.getParameterManager().getActions();

            for (Action action : actions) {
                if (action.name.equals(commandName)) {
                    return action.commandLine;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Builds the command array from the action's command line and the selection; the first element
     * is a class name and the rest are its arguments. Example: ["x.Main", "-v", "file:/a"] runs
     * x.Main with ["-v", "file:/a"]. Returns false when there is no command line, when building
     * fails (reported) or when the array is empty, and true once the launch has started, even if
     * the application fails later.
     */
    private boolean fireCommand(String name, String[] selection, boolean isBackgroundTask) {
        String commandLine = findCommandLine(name);

        if (commandLine == null) {
            return false;
        }

        String[] commandArray;

        try {
            commandArray = createCommandArray(commandLine, selection);
        } catch (Exception e) {
            report(e);

            return false;
        }

        if (commandArray.length == 0) {
            return false;
        }

        String[] arguments = new String[commandArray.length - 1];

        arraycopy(commandArray, 1, arguments, 0, arguments.length);
        launchApplication(commandArray[0], arguments, isBackgroundTask);

        return true;
    }
    /**
     * Double click and Enter always run the default action in the background.
     */
    private void fireDefaultAction(Selection source, Object eventSource) {
        fireDefaultAction(source.get(), isCaseSensitive(source), true);
    }
    /**
     * Needs an acceptable selection first; user-defined pattern actions are tried before the
     * single configured default action.
     */
    boolean fireDefaultAction(String[] selection, boolean caseSensitive, boolean isBackground) {
        return isOKForDefaultAction(selection)
            && (fireUserDefinedDefaultAction(selection, caseSensitive, isBackground)
                || fireCommand(getParameterManager().getDefaultAction(), selection, isBackground));
    }
    /**
     * Only the first selected URL is matched. Without case sensitivity both the pattern and the
     * URL are lowercased. The first matching pattern whose action actually fires wins; a match
     * whose action has no command line falls through to the next pattern.
     */
    private boolean fireUserDefinedDefaultAction(
            String[] selection,
            boolean isCaseSensitive,
            boolean isBackgroundTask) {

        for (DefaultAction action : getParameterManager().getDefaultActions()) {
            if (Pattern.matches(
                    patternToRegexp(isCaseSensitive ? action.pattern : action.pattern.toLowerCase()),
                    isCaseSensitive ? selection[0] : selection[0].toLowerCase())) {

                if (fireCommand(action.actionName, selection, isBackgroundTask)) {
                    return true;
                }
            }
        }

        return false;
    }
    private URLTreeModel getCurrentModel() {
        return getCurrentModel(getCurrentSelector());
    }
    /**
     * Assumes the selector's tree uses a URLTreeModel.
     */
    static private URLTreeModel getCurrentModel(URLSelector selector) {
        return (URLTreeModel) selector.getTree().getModel();
    }
    Selection getCurrentSelection() {
        return currentSelection;
    }
    private URLSelector getCurrentSelector() {
        return (URLSelector) tabbedPane.getSelectedComponent();
    }
    /**
     * A finder opened from inside another finder has that finder as its source, so the chain is
     * followed until a URLSelector is reached.
     */
    static private URLSelector getFinderRoot(Finder finder) {
        return finder.getSource() instanceof URLSelector
            ? (URLSelector) finder.getSource()
            : getFinderRoot((Finder) finder.getSource());
    }
    static private String getFinderTitle(String title) {
        return getResource("label_search_in") + " " + title;
    }
    /**
     * Home page as a file URL of the home directory configured in ParameterManager.
     */
    static private String getHome() {
        return fileToUrl(new File(ParameterManager.getHomeDirectory())).toString();
    }
    public ParameterManager getParameterManager() {
        return parameters.getParameterManager();
    }
    @Override
    public Dimension getPreferredSize() {
        return getParameterManager().getSize();
    }
    /**
     * Never returns null: an empty array stands for no current selection or a selection that
     * returned null.
     */
    private String[] getSelection() {
        String[] selection =  currentSelection != null ? currentSelection.get() : null;

        return selection == null ? new String[0] : selection;
    }
    /**
     * The home directory shows as the label_home text; any other URL, or a string that is not a
     * URL, is shown as is.
     */
    private String getTabTitle(String url) {
        try {
            URL u = new URL(url);

            return "file".equals(u.getProtocol()) && urlToFile(u).equals(new File(ParameterManager.getHomeDirectory()))
                ? getResource("label_home")
                : url;
        } catch (MalformedURLException e) {
            return url;
        }
    }
    /**
     * A configured bin, a path or a URL, is created when missing and returned. With no configured
     * bin, ~/.Trash is used or created only when some selected item's protocol uses a trash bin,
     * and its path is then stored as the configured bin so later calls take the first branch.
     * Returns null when no bin applies or creation failed.
     */
    URL getTrashBin(String[] selection) throws Exception {
        String urlString = getParameterManager().getBin();
        File bin = new File(System.getProperty("user.home"), ".Trash");
        URLManager manager = new URLManager();

        if (urlString != null) {
            if (!isUrl(urlString)) {
                urlString = fileToUrl(new File(urlString)).toString();
            }

            return !manager.exists(new URL(urlString))
                ? createTrashBin(new URL(urlString))
                : escapedUrl(urlString);
        }

        if (getUseTrashBin(selection)) {
            URL pathToBin = bin.exists() && bin.isDirectory()
                ? fileToUrl(bin)
                : createTrashBin(fileToUrl(bin));

            if (pathToBin != null) {
                parameters.setBin(urlToFile(pathToBin).getAbsolutePath());
            }

            return pathToBin;
        }

        return null;
    }
    /**
     * URL of the selected browsing or search tab; null for a fixed tab.
     */
    private String getUrl() {
        return tabbedPane.getSelectedComponent() instanceof URLSelector
                ? getCurrentModel((URLSelector) tabbedPane.getSelectedComponent()).getUrl()
                : tabbedPane.getSelectedComponent() instanceof Finder
                ? ((Finder) tabbedPane.getSelectedComponent()).getUrl()
                : null;
    }
    private URL[] getUrlsFromClipBoard() throws MalformedURLException {
        return be.re.app.uivi.Util.getUrlsFromString(copyFromClipBoard().trim());
    }
    /**
     * True as soon as one selected item's protocol uses a trash bin; an unparsable URL throws.
     */
    static private boolean getUseTrashBin(String[] selection) throws Exception {
        URLManager manager = new URLManager();

        for (String sel : selection) {
            if (manager.useTrashBin(new URL(sel))) {
                return true;
            }
        }

        return false;
    }
    /**
     * Maps the selector's three flags to a view mode name. Any combination not named explicitly,
     * including all three off or all three on, maps to "properties".
     */
    private String getViewMode(URLSelector currentSelector) {
        return currentSelector.getShowFolders()
                && !currentSelector.getShowProperties()
                && !currentSelector.getShowPreviews()
                ? "folders"
                : currentSelector.getShowFolders()
                    && !currentSelector.getShowProperties()
                    && currentSelector.getShowPreviews()
                    ? "folders_previews"
                    : currentSelector.getShowFolders()
                        && currentSelector.getShowProperties()
                        && !currentSelector.getShowPreviews()
                        ? "folders_properties"
                        : !currentSelector.getShowFolders()
                            && !currentSelector.getShowProperties()
                            && currentSelector.getShowPreviews()
                            ? "previews"
                            : "properties";
    }
    /**
     * Failures to set the home URL are reported, not thrown.
     */
    private void goHome(URLSelector selector) {
        try {
            getCurrentModel(selector).setUrl(getHome());
        } catch (Exception e) {
            report(e);
        }
    }
    /**
     * Resets the model and scrolls its root node into view; the root is read before the reset.
     */
    private static void goToTop(URLSelector selector) {
        TreePath treePath = new TreePath(
                new TreeNode[] {
                    (TreeNode) getCurrentModel(selector).getRoot()
                    });

        getCurrentModel(selector).reset();
        selector.getTree().scrollPathToVisible(treePath);
    }
    /**
     * Compares pages with canonicPage, so a trailing slash makes no difference.
     */
    static private boolean hasPage(String[] pages, String page) {
        for (String other : pages) {
            if (canonicPage(other).equals(canonicPage(page))) {
                return true;
            }
        }

        return false;
    }
    /**
     * The popup is checked on both press and release because platforms differ in which of the two
     * events is the popup trigger.
     */
    private void installMenus() {
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    mainPopupMenu.show((Component) e.getSource(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    mainPopupMenu.show((Component) e.getSource(), e.getX(), e.getY());
                }
            }
        };

        addMouseListener(adapter);
        tabbedPane.addMouseListener(adapter);
        // Local actions are prepared before the menus are built so that the actions given to
        // addMenuItems already have their local action.
        prepareLocalActions();
        createMenu(actionPopupMenu);
        setMenuBar(frame);

        // When the action set changes, local actions, the action popup and the menu bar are
        // rebuilt in the same order as at start-up.
        parameters.getParameterManager().addActionsChangedListener(new ActionsChangedListener() {
            public void changed(ActionsChangedEvent event) {
                prepareLocalActions();
                actionPopupMenu = new JPopupMenu();
                createMenu(actionPopupMenu);
                setMenuBar(frame);
            }
        });
    }
    /**
     * A search tab uses the case sensitivity of the browsing tab its finder chain started from;
     * any other kind of selection is treated as case insensitive.
     */
    static private boolean isCaseSensitive(Selection source) {
        return source instanceof URLSelection
            ? ((URLSelection) source).getSelector().getCaseSensitive()
            : source instanceof FinderSelection
                ? getFinderRoot(((FinderSelection) source).getFinder()).getCaseSensitive()
                : false;
    }
    /**
     * On a Mac one selected file URL ending in ".app/" qualifies even though it is a folder;
     * otherwise the selection must contain exactly one non-container.
     */
    private boolean isOKForDefaultAction(String[] selection) {
        return isMac()
                && selection.length == 1
                && selection[0].startsWith("file:")
                && selection[0].endsWith(".app/")
                || nonContainersOnly(urlManagerForGUI, selection).length == 1;
    }
    private boolean isWebDAV() {
        return isWebDAV(getUrl());
    }
    /**
     * The "http" prefix also covers "https", so any HTTP URL counts as WebDAV here, while null
     * does not.
     */
    private boolean isWebDAV(String url) {
        return url != null && (url.startsWith("https") || url.startsWith("http"));
    }
    boolean isWebDAVMonitored(URL url) {
        return monitor.isMonitored(url);
    }
    /**
     * Without a command name the default action decides; matching is case sensitive unless the
     * os.name property starts with "windows".
     */
    boolean launch(URL url, String commandName, boolean isBackgroundTask) {
        return commandName != null
            ? fireCommand(commandName, new String[] {url.toString()}, isBackgroundTask)
            : fireDefaultAction(new String[] {url.toString()},
                !System.getProperty("os.name").toLowerCase().startsWith("windows"),
                isBackgroundTask);
    }
    /**
     * Loads the class through a BasicClassLoader built from systemClasses, the prefixes be.re. and
     * org.apache.xerces. and this class's loader, then calls its static main with the arguments.
     * On failure the stack trace is printed and the message is reported, taken from the wrapped
     * exception when main itself threw, or its toString when there is no message.
     */
    private void launchApplication(final String className, final String[] arguments, boolean isBackgroundTask) {
        Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        new BasicClassLoader(
                                systemClasses,
                                new String[] {"be.re.", "org.apache.xerces."},
                                new String[0],
                                getClass().getClassLoader())
                            .loadClass(className)
                            .getMethod("main", new Class[] {String[].class})
                            .invoke(null, new Object[] {arguments});
                    } catch (Exception e) {
                        printStackTrace(e);
                        reportListeners.dispatch(new ReportEvent(
                            Uivi.this,
                            e instanceof InvocationTargetException
                                ? ((InvocationTargetException) e).getTargetException().getMessage() != null
                                    ? ((InvocationTargetException) e).getTargetException().getMessage()
                                    : ((InvocationTargetException) e).getTargetException().toString()
                                : e.getMessage() != null
                                    ? e.getMessage()
                                    : e.toString(),
                            true));
                    }
                }
            };

        // Background launches get their own thread; otherwise main runs on the calling thread.
        if (isBackgroundTask) {
            new Thread(r).start();
        } else {
            r.run();
        }
    }
    /**
     * Stored pages open first, then every extra page not already among them, ignoring a trailing
     * slash.
     */
    private void loadPages(String[] pages) {
        String[] storedPages = getParameterManager().getPages();

        for (String page : storedPages) {
            newPage(page);
        }

        for (String page : pages) {
            if (!hasPage(storedPages, page)) {
                newPage(page);
            }
        }
    }
    /**
     * A missing resource gives an empty array; a read error fails class initialisation through the
     * RuntimeException.
     */
    private static String[] loadSystemClasses() {
        try {
            try (InputStream stream = Uivi.class.getResourceAsStream("res/SystemClasses")) {
                return stream == null ? new String[0] : readLineConfig(stream);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Opens the URL from createMakeRootUrl as a new page; a null result opens nothing, and errors
     * are reported with the item's URL when only one item was selected.
     */
    private void makeRoot(Object eventSource) {
        if (currentSelection == null) {
            return;
        }

        String[] sel = getSelection();

        try {
            URL url = createMakeRootUrl(sel);

            if (url != null) {
                newPage(url.toString());
            }
        } catch (Exception e) {
            if (sel.length == 1) {
                report(e, sel[0]);
            } else {
                report(e);
            }
        }
    }
    /**
     * Colours the reservations tab red and gives it a tooltip when marked, and restores black
     * without a tooltip otherwise.
     */
    void markLongReservations(boolean mark) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getComponentAt(i) == reservations) {
                if (mark) {
                    tabbedPane.setForegroundAt(i, Color.RED);
                    tabbedPane.setToolTipTextAt(i, getResource("msg_long_reservations"));
                } else {
                    tabbedPane.setForegroundAt(i, Color.BLACK);
                    tabbedPane.setToolTipTextAt(i, null);
                }
            }
        }
    }
    private Finder newFinder(Object eventSource) {
        if (currentSelection == null) {
            return null;
        }

        final String[] sel = getSelection();

        // The search root is the first entry of the current selection. "find" is enabled only
        // for a single container.
        try {
            // The finder's source is the browsing tab's selector or, when the search starts from a
            // search tab, that tab's finder; any other kind of selection fails the cast and ends
            // in the catch block below.
            final Finder finder = new Finder((currentSelection instanceof URLSelection
                    ? ((URLSelection) currentSelection).getSelector()
                    : ((FinderSelection) currentSelection).getFinder()),
                new URL(sel[0]),
                getParameterManager(),
                Uivi.this);

            // The tab title is the unescaped root URL; its property listener updates it later.
            prepareNewTab(unescapeUriSpecials(sel[0]), finder, finder);
            register(new FinderSelection(finder), finder);
            // Focus moves to the conditions table only after the pending events, once the new tab
            // is showing.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    finder.getConditionsTable().requestFocusInWindow();
                }
            });
            // Full-text search is only possible on http or https roots.
            searchAction.setEnabled(isWebDAV(finder.getUrl()));

            return finder;
        } catch (Exception e) {
            report(e, sel[0]);

            return null;
        }
    }
    /**
     * The selector configures itself in addNotify, that is once prepareNewTab has put it in the
     * tab pane: URLs, filters and view come from the parameters, then the page goes to the given
     * URL, or home when it is null. A non-null string that is not a URL leaves the model at its
     * initial URL.
     */
    private URLSelector newPage(final String url) {
        URLSelector selector = new URLSelector() {
                @Override
                public void addNotify() {
                    super.addNotify();
                    setUrls(Uivi.this.getParameterManager().getUrls());
                    setFilterPatterns(Uivi.this.getParameterManager().getFilters());
                    Uivi.this.setViewMode(this, Uivi.this.getParameterManager().getView());
                    Uivi.this.updateViewItems();

                    if (url == null) {
                        Uivi.this.goHome(this);
                    } else {
                       try {
                           if (isUrl(url)) {
                               Uivi.getCurrentModel(this).setUrl(url);
                           }
                       } catch (Exception e) {
                           Uivi.this.report(e, url);
                       }
                    }

                    requestFocus();
                }
            };

        // Multiple items can be selected; the tab starts with the model's initial URL as title and
        // is renamed when the model's url property changes.
        selector.setMultiSelect(true);
        prepareNewTab(getCurrentModel(selector).getUrl(), selector, getCurrentModel(selector));
        register(new URLSelection(selector), selector);

        return selector;
    }
    /**
     * Runs as a Task. The new item goes into the selected container, or into the parent of a
     * selected non-container; inside an archive parent file:/d/a.zip it becomes
     * jar:file:/d/a.zip!/name, otherwise file:/d/ plus name, with the name escaped as one path
     * segment. After the parent is refreshed the new item is selected.
     */
    private void newUrl(final URLSelector selector, final String name, final boolean isContainer, Object eventSource) {
         new Task(getResource("new_label") + " " + (isContainer ? getResource("container") : getResource("non_container")) + " " + name, this, new Runnable() {
            @Override
            public void run() {
                try {
                    URL selected = new URL(selector.getSelection()[0]);
                    URL parent = new URLManager().isContainer(selected)
                            ? selected
                            : URLManager.getParent(selected);
                    URL toBeCreated = new URLManager().create(
                            new URL(
                                isArchive(parent)
                                    ? "jar:" + parent.toString() + "!/" + escapeUriPathSegment(name)
                                    : parent.toString() + escapeUriPathSegment(name)),
                            isContainer);

                    selector.refresh(parent, new Runnable() {
                        @Override
                        public void run() {
                            getCurrentModel(selector).selectUrl(toBeCreated);
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
    /**
     * Queued on the event dispatch thread so it can be called from any thread.
     */
    void openNewPage(URL url) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                newPage(url.toString());
            }
        });
    }
    /**
     * Exactly one destination may be selected: with none nothing happens, with several copy_error
     * is reported. The paste operation is captured now, so a later copy or cut cannot change a
     * paste that is still waiting as a Task.
     */
    private void pasteFromClipBoard(URLSelector selector, Object eventSource) throws MalformedURLException {
        String[] selection = selector.getSelection();

        if (selection.length > 0) {
            if (selection.length > 1) {
                reportListeners.dispatch(new ReportEvent(this, getResource("copy_error")));
            } else {
                final URL[] clipBoard = getUrlsFromClipBoard();
                final PasteOperation operation = pasteOperation;

                new Task(getResource("paste_to_label") + " " + selection[0], this, new Runnable() {
                    @Override
                   public void run() {
                        try {
                            pasteUrls(clipBoard, new URL(selection[0]), operation);
                        } catch (Exception e) {
                            report(e);
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }
    /**
     * Collects the folders to refresh: for a move each source's parent, and for every source the
     * destination if it is a container other than that source, otherwise the destination's parent.
     * FTP sources get the transfer type except on a move; an FTP destination always gets it.
     */
    private void pasteUrls(URL[] sourceUrls, URL destinationUrl, PasteOperation pasteOperation) throws IOException, MalformedURLException, ProtocolException {
        URLManager manager = new URLManager();
        URL[] urls = new URL[sourceUrls.length];
        Set<URL> folders = new HashSet<>();

        arraycopy(sourceUrls, 0, urls, 0, sourceUrls.length);

        for (int i = 0; i < sourceUrls.length; i++) {
            if (pasteOperation == PasteOperation.MOVE) {
                folders.add(URLManager.getParent(urls[i]));
            } else if ("ftp".equals(urls[i].getProtocol())) {
                urls[i] = addFTPMode(urls[i]);
            }

            folders.add(manager.isContainer(destinationUrl) && !sourceUrls[i].equals(destinationUrl)
                    ? destinationUrl
                    : URLManager.getParent(destinationUrl));
        }

        if ("ftp".equals(destinationUrl.getProtocol())) {
            destinationUrl = addFTPMode(destinationUrl);
        }

        // Copy and merge differ only in the last copy argument. Link uses only the first URL.
        // resumer reports a failing item and lets the rest continue; an IOException is reported,
        // and the collected folders are refreshed in either case.
        try {
            switch (pasteOperation) {
                case COPY:
                    new URLManager().copy(urls, destinationUrl, resumer, false);
                    break;
                case LINK:
                    new URLManager().link(urls[0], destinationUrl);
                    break;
                case MERGE:
                    new URLManager().copy(urls, destinationUrl, resumer, true);
                    break;
                case MOVE:
                    new URLManager().move(urls, destinationUrl, resumer);
                    break;
            }
        } catch (IOException e) {
            report(e);
        }

        refreshUrls(folders.toArray(new URL[0]));
    }
    /**
     * Wires a registered selection: double click or Enter fires the default action, the popup
     * trigger or Shift+F10 opens the action popup (Shift+F10 at 0,0), and gaining focus reloads
     * the parameters and makes this selection current.
     */
    private void prepareActionResponse(final Selection selection, Component selectionComponent) {
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    fireDefaultAction(selection, e.getSource());
                }
            }
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(selection, (JComponent) e.getSource(), e.getX(), e.getY());
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(selection, (JComponent) e.getSource(), e.getX(), e.getY());
                }
            }
        };

        selection.setMouseAdapter(mouseAdapter);
        selection.setAccelerator("fire", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireDefaultAction(selection, e.getSource());
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        selection.setAccelerator("popup", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPopup(selection, (JComponent) e.getSource(), 0, 0);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK));
        selectionComponent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                parameters.getParameterManager().loadParameters(true);
                setCurrentSelection(selection);
            }
        });
    }
    /**
     * Vetoes closing the frame with an err_close message while the WebDAV monitor still has open
     * documents.
     */
    private void prepareBlockCloseAction() {
        frame.addBlockCloseListener(new be.re.gui.util.Frame.BlockCloseListener() {
            @Override
            public void closing(be.re.gui.util.Frame.BlockCloseEvent event) {
                if (!canClose()) {
                    showMessage(getResource("err_close"));
                    event.block();
                }
            }
        });
    }
    /**
     * On every tab change the current selection follows the tab, focus moves into it, search is
     * enabled only for http or https pages, and the view buttons are refreshed.
     */
    private void prepareCurrentSelectionListener() {
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setCurrentSelection();
                tabbedPane.getSelectedComponent().requestFocusInWindow();
                searchAction.setEnabled(isWebDAV());
                updateViewItems();
            }
        });
    }
    /**
     * Only browsing and search tabs can be deleted; a finder is stopped first, and the selection
     * is unregistered before its tab is removed so that selectionMap still finds it.
     */
    private void prepareDeleteAction() {
        deleteAction.add(deleteMenuItem);
        deleteAction.setEnabled(false);
        deleteAction.setText(be.re.gui.util.Util.unescapeMnemonic(getResource("delete_page_label")));
        deleteAction.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
               if (tabbedPane.getSelectedComponent() != null
                       && (tabbedPane.getSelectedComponent() instanceof URLSelector
                           || tabbedPane.getSelectedComponent() instanceof Finder)) {

                   if (tabbedPane.getSelectedComponent() instanceof Finder) {
                       ((Finder) tabbedPane.getSelectedComponent()).stop();
                   }

                   unregister(tabbedPane.getSelectedComponent());
                   tabbedPane.remove(tabbedPane.getSelectedComponent());
                   tabbedPane.requestFocus();

                   // Only the four fixed tabs are left.
                   if (tabbedPane.getTabCount() == 4) {
                       deleteAction.setEnabled(false);
                   }

                   // The remaining pages are saved so the deleted one is not restored on the next
                   // start.
                   savePages();
               }
           }
        });
        setMnemonic(deleteMenuItem, getResource("delete_page_label"));
        // The shortcut is bound at panel level so it works while focus is anywhere inside the
        // panel.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(deleteMenuItem.getAccelerator(), "delete");
        getActionMap().put("delete", deleteAction);
    }
    /**
     * Takes the most recent child stored by an up step and selects it; enableDown keeps the action
     * disabled unless a non-empty path fits the selection.
     */
    private void prepareDownAction() {
        downAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentSelection != null) {
                    List<URL> path = downPaths.get(currentSelection);

                    if (path != null) {
                        URL target = path.remove(0);

                        if (target != null) {
                            currentSelection.select(target);
                        }
                    }
                }
            }
        });
        // Alt+Right, or Meta+Right on a Mac, fires down.
        downAction.putValue("name", "down");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(
                    KeyEvent.VK_RIGHT,
                    isMac() ? ActionEvent.META_MASK : ActionEvent.ALT_MASK),
            "down");
        getActionMap().put("down", downAction);
    }
    /**
     * The action command carries the action name: with the help tab shown it opens that action's
     * help page, otherwise it runs the named command on the current selection in the background.
     */
    private void prepareFireAction() {
        fireAction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (helpHasFocus()) {
                    URL url = getHelp(e.getActionCommand());

                    if (url != null) {
                        showHtml(
                            url,
                            ((JFrame) getFrame(Uivi.this)).getJMenuBar(),
                            getFrame(Uivi.this));
                    }
                } else {
                    fireCommand(e.getActionCommand(), getSelection(), true);
                }
            }
        });
    }
    /**
     * Shows the help page belonging to the selected tab; with no specific page the help tab is
     * brought forward.
     */
    private void prepareHelpAction() {
        helpAction.setEnabled(true);
        helpAction.setText(be.re.gui.util.Util.unescapeMnemonic(getResource("help_label")));
        helpAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (reservations == tabbedPane.getSelectedComponent()) {
                    showHtml(
                            Uivi.class.getResource(getResource("help_reservations")),
                            getFrame(Uivi.this));
                } else if (taskManager == tabbedPane.getSelectedComponent()) {
                    showHtml(
                            Uivi.class.getResource(getResource("help_task_manager")),
                            getFrame(Uivi.this));
                } else if (parameters == tabbedPane.getSelectedComponent()) {
                    showHtml(parameters.getHelp(), getFrame(Uivi.this));
                } else if (currentSelection != null && currentSelection.getHelp() != null) {
                    showHtml(
                            currentSelection.getHelp(),
                            currentSelection.getFrame() != null
                                    ? currentSelection.getFrame().getJMenuBar()
                                    : null,
                            getFrame(Uivi.this));
                } else {
                    showTab(getResource("help_label"));
                }
            }
        });
    }
    /**
     * Returns null when the parameters define no action of this name. Each call replaces the
     * action's local action with a new ActionSpace, which is why menus are rebuilt after
     * prepareLocalActions.
     */
    private ActionSpace prepareLocalAction(final String name, final ActionListener actionListener) {
        final Action action = parameters.getParameterManager().findAction(name);

        if (action == null) {
            return null;
        }

        action.localAction = new ActionSpace(name);
        action.localAction.putValue("name", name);
        action.localAction.setEnabled(true);
        action.localAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (helpHasFocus()) {
                    URL url = getHelp(name);

                    if (url != null) {
                        showHtml(
                            url,
                            ((JFrame) getFrame(Uivi.this)).getJMenuBar(),
                            getFrame(Uivi.this));
                    }

                    // A click while help is shown also toggled any check box or toggle button, so
                    // its selected state is flipped back and the view stays as it was.
                    for (Component component : action.localAction.getComponents()) {
                        if (component instanceof AbstractButton) {
                            ((AbstractButton) component).setSelected(!((AbstractButton) component).isSelected());
                        }
                    }
                } else if (actionListener != null) {
                    actionListener.actionPerformed(e);
                }
            }
        });

        return action.localAction;
    }
    /**
     * Only actions present in the parameters get a local action; the others stay plain commands.
     */
    void prepareLocalActions() {
        prepareLocalAddUrls();
        prepareLocalCopy();
        prepareLocalCut();
        prepareLocalDelete();
        prepareLocalFTPMode();
        prepareLocalFind();
        prepareLocalFolders();
        prepareLocalGoHome();
        prepareLocalLink();
        prepareLocalMakeRoot();
        prepareLocalMerge();
        prepareLocalNewContainer();
        prepareLocalNewNonContainer();
        prepareLocalPaste();
        prepareLocalPreviews();
        prepareLocalProperties();
        prepareLocalRefresh();
        prepareLocalSelectAll();
        prepareLocalTop();
    }
    private javax.swing.Action prepareLocalAddUrls() {
        return prepareLocalAction(
            "add_urls",
            new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                   addToUrls(getSelection());
               }
           });
    }
    /**
     * Copy, cut, link and merge only place the names on the clipboard and remember which operation
     * the next paste performs.
     */
    private javax.swing.Action prepareLocalCopy() {
        return prepareLocalAction(
            "copy",
            new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                   copyPathNamesToClipBoard(getSelection());
                   pasteOperation = PasteOperation.COPY;
               }
           });
    }
    private javax.swing.Action prepareLocalCut() {
        return prepareLocalAction(
            "cut",
            new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                   copyPathNamesToClipBoard(getSelection());
                   pasteOperation = PasteOperation.MOVE;
               }
           });
    }
    private javax.swing.Action prepareLocalDelete() {
        return prepareLocalAction(
            "delete",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    delete(getSelection());
                }
            });
    }
    /**
     * Toggles between "i" and "a".
     */
    private javax.swing.Action prepareLocalFTPMode() {
        return prepareLocalAction(
            "ftp_mode",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    setFTPMode(ftpMode.equals("i") ? "a" : "i");
                }
            });
    }
    private javax.swing.Action prepareLocalFind() {
        return prepareLocalAction(
            "find",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    newFinder(event.getSource());
                }
            });
    }
    /**
     * Toggles the folder view of the current selection and syncs the check boxes and view buttons.
     */
    private javax.swing.Action prepareLocalFolders() {
        return prepareLocalAction(
            "folders",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection != null) {
                        currentSelection.showFolders(!currentSelection.folders());
                        updateViewItems();
                    }
                }
            });
    }
    /**
     * Go home, new container, new non-container, paste and top only act on browsing tabs.
     */
    private javax.swing.Action prepareLocalGoHome() {
        return prepareLocalAction(
            "go_home",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection instanceof URLSelection) {
                        goHome(((URLSelection) currentSelection).selector);
                    }
                }
            });
    }
    private javax.swing.Action prepareLocalLink() {
        return prepareLocalAction(
            "link",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    copyPathNamesToClipBoard(getSelection());
                    pasteOperation = PasteOperation.LINK;
                }
            });
    }
    private javax.swing.Action prepareLocalMakeRoot() {
        return prepareLocalAction(
            "make_root",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    makeRoot(event.getSource());
                }
            });
    }
    private javax.swing.Action prepareLocalMerge() {
        return prepareLocalAction(
            "merge",
            new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                   copyPathNamesToClipBoard(getSelection());
                   pasteOperation = PasteOperation.MERGE;
               }
           });
    }
    private javax.swing.Action prepareLocalNewContainer() {
        return prepareLocalAction(
            "new_container",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection instanceof URLSelection) {
                        // The new item is named from the new_container_file resource text.
                        newUrl(((URLSelection) currentSelection).selector, Util.getResource("new_container_file"), true, event.getSource());
                    }
                }
            });
    }
    private javax.swing.Action prepareLocalNewNonContainer() {
        return prepareLocalAction(
            "new_non_container",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection instanceof URLSelection) {
                        newUrl(((URLSelection) currentSelection).selector, Util.getResource("new_non_container_file"), false, event.getSource());
                    }
                }
            });
    }
    private javax.swing.Action prepareLocalPaste() {
        return prepareLocalAction(
            "paste",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection instanceof URLSelection) {
                        try {
                            pasteFromClipBoard(((URLSelection) currentSelection).selector, event.getSource());
                        } catch (MalformedURLException e) {
                            report(e);
                        }
                    }
                }
            });
    }
    /**
     * Toggling previews is ignored when the current selection does not support them.
     */
    private javax.swing.Action prepareLocalPreviews() {
        return prepareLocalAction(
            "previews",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection != null && currentSelection.supportsPreviews()) {
                        currentSelection.showPreviews(!currentSelection.previews());
                        updateViewItems();
                    }
                }
            });
    }
    private javax.swing.Action prepareLocalProperties() {
        return prepareLocalAction(
            "properties",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection != null) {
                        currentSelection.showProperties(!currentSelection.properties());
                        updateViewItems();
                    }
                }
            });
    }
    private javax.swing.Action prepareLocalRefresh() {
        return prepareLocalAction(
            "refresh",
            new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                   if (currentSelection != null) {
                       currentSelection.refresh();
                   }
               }
           });
    }
    private javax.swing.Action prepareLocalSelectAll() {
       return prepareLocalAction(
           "select_all",
           new ActionListener() {
              public void actionPerformed(ActionEvent event) {
                  if (currentSelection != null) {
                      currentSelection.selectAll();
                  }
              }
          });
    }
    private javax.swing.Action prepareLocalTop() {
        return prepareLocalAction(
            "top",
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (currentSelection instanceof URLSelection) {
                        goToTop(((URLSelection) currentSelection).selector);
                    }
                }
            });
    }
    /**
     * A new page without a URL opens the home directory.
     */
    private void prepareNewAction() {
        newAction.add(newMenuItem);
        newAction.setEnabled(true);
        newAction.setText(be.re.gui.util.Util.unescapeMnemonic(getResource("new_page_label")));
        newAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newPage(null);
            }
        });
        setMnemonic(newMenuItem, getResource("new_page_label"));
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(newMenuItem.getAccelerator(), "new");
        getActionMap().put("new", newAction);
    }
    /**
     * urlSource is either a URLTreeModel or a Finder, so the property change listener is added
     * through introspection. Whenever the url property gets a non-null value, the tab is retitled,
     * the view items are refreshed and the pages are saved.
     */
    private void prepareNewTab(
            String url,
            final JComponent contents,
            Object urlSource) {

        try {
            Introspection
                .getEvent(urlSource, "propertyChange")
                .getAddListenerMethod()
                .invoke(
                    urlSource,
                    new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent event) {
                            if (event.getNewValue() != null && event.getPropertyName().equals("url")) {
                                tabbedPane.setTitleAt(
                                    tabbedPane.indexOfComponent(contents),
                                    contents instanceof Finder
                                        ? (getFinderTitle(getTabTitle(event.getNewValue().toString())))
                                        : (getTabTitle(event.getNewValue().toString())));
                                updateViewItems();
                                savePages();
                            }
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The new tab is inserted at the selected index and selected, pushing the previous tab
        // right. With index 0 selected, loading stored pages [B, A] opens B and then A before it,
        // giving tabs A, B; savePages walks the tabs backwards so this round trip keeps the order.
        int tabIndex = tabbedPane.getSelectedIndex();

        tabbedPane.insertTab(
            contents instanceof Finder ? getFinderTitle(url) : url,
            null,
            contents,
            null,
            tabIndex);
        tabbedPane.setSelectedIndex(tabIndex);
    }
    /**
     * Reuses the shown search tab or opens a new finder from the current selection, runs the
     * full-text search with the field's text and then moves focus to the result list; nothing
     * happens when no finder could be made.
     */
    private void prepareSearchAction(final JTextField textField) {
        searchAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Finder finder = tabbedPane.getSelectedComponent() instanceof Finder
                    ? ((Finder) tabbedPane.getSelectedComponent())
                    : newFinder(getCurrentSelector());

                if (finder == null) {
                    return;
                }

                finder.executeFullTextSearch(textField.getText());
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        finder.getResultsList().requestFocusInWindow();
                    }
                });
            }
        });
        searchAction.putValue("name", "search");
    }
    /**
     * Selects the parent of the first selected item if that parent lies within the page, and
     * pushes the item onto the down path. Example: up from .../a/b/c selects .../a/b/ and stores c
     * at index 0 for down. Bound to Alt+Left, or Meta+Left on a Mac.
     */
    private void prepareUpAction() {
        upAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    String[] sel = getSelection();

                    if (sel.length > 0) {
                        URL url = new URL(sel[0]);

                        if (isAncestor(currentSelection.getPageUrl(), URLManager.getParent(url))) {
                            currentSelection.select(URLManager.getParent(url));

                            List<URL> path = downPaths.get(currentSelection);

                            if (path == null) {
                                path = new ArrayList<>();
                                downPaths.put(currentSelection, path);
                            }

                            path.add(0, url);
                        }
                    }
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        upAction.putValue("name", "up");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(
                KeyEvent.VK_LEFT,
                isMac() ? InputEvent.META_MASK : InputEvent.ALT_MASK),
            "up");
        getActionMap().put("up", upAction);
    }
    /**
     * Runs on the event dispatch thread: every browsing tab refreshes the URL, and a current
     * selection of another kind is refreshed as a whole.
     */
    void refresh(final URL url) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshUrls(new URL[] {url});

                if (currentSelection != null
                        && !(currentSelection instanceof URLSelection)
                        && !(currentSelection instanceof FinderSelection)) {

                    currentSelection.refresh();
                }
            }
        });
    }
    /**
     * Queued on the event dispatch thread and passed to every browsing tab.
     */
    void refreshIndividually(final URL url) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                    if (tabbedPane.getComponentAt(i) instanceof URLSelector) {
                        ((URLSelector) tabbedPane.getComponentAt(i)).refreshIndividually(url);
                    }
                }
            }
        });
    }
    /**
     * Tabs are walked from last to first; only browsing tabs are refreshed, search tabs are not.
     */
    private void refreshUrls(URL[] urls) {
        for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
            if (tabbedPane.getComponentAt(i) instanceof URLSelector) {
                ((URLSelector) tabbedPane.getComponentAt(i)).refresh(urls);
            }
        }
    }
    private void register(final Selection selection, Component selectionComponent) {
        register(selection, selectionComponent, null);
    }
    /**
     * Wires a selection into the panel: mouse and key handling, delete page enabled, the component
     * mapped to its selection, a listener that moves accelerators and enabling over when the
     * action set changes, and the current shortcuts. The selection then becomes current. A
     * separate frame without a menu bar gets the full menu bar.
     */
    void register(final Selection selection, Component selectionComponent, JFrame frame) {
        prepareActionResponse(selection, selectionComponent);
        deleteAction.setEnabled(true);

        if (selectionComponent != null) {
            selectionMap.put(selectionComponent, selection);
        }

        ActionsChangedListener listener = new ActionsChangedListener() {
            @Override
            public void changed(ActionsChangedEvent event) {
                removeAccelerators(selection, event.getOldActions());
                setAccelerators(selection, event.getNewActions());
                disableActions(selection, event.getOldActions());
                enableActions(selection, event.getNewActions());
            }
        };

        getParameterManager().addActionsChangedListener(listener);
        actionListenersMap.put(selection, listener);
        setAccelerators(selection, getParameterManager().getActions());
        setCurrentSelection(selection);

        if (frame != null && frame.getJMenuBar() == null) {
            setMenuBar(frame);
        }
    }
    /**
     * The table columns are URL, user name and password. A row with the same URL and user name
     * gets the new password; otherwise a row is added.
     */
    private void rememberAuthentication(String url, User user) {
        DefaultTableModel model = (DefaultTableModel) parameters.getUrlAuthenticationTable().getModel();
        boolean found = false;

        for (int i = 0; i < model.getRowCount() && !found; i++) {
            if (url.equals(model.getValueAt(i, 0))
                    && user.getUsername().equals(model.getValueAt(i, 1))) {

                model.setValueAt(user.getPassword(), i, 2);
                found = true;
            }
        }

        if (!found) {
            model.addRow(new Object[] {url, user.getUsername(), user.getPassword()});
        }
    }
    /**
     * A key code of -1 means the action has no shortcut.
     */
    static private void removeAccelerators(Selection selection, Action[] actions) {
        for (Action action : actions) {
            if (action.shortcut.keyCode != -1) {
                selection.removeAccelerator(
                    action.name,
                    KeyStroke.getKeyStroke(action.shortcut.keyCode, action.shortcut.modifiers));
            }
        }
    }
    public void removeBusyListener(BusyListener listener) {
        busyListeners.remove(listener);
    }
    void removeFromWebDAVMonitor(URL url, boolean isWriteLockEndAllowed) {
        monitor.remove(url, isWriteLockEndAllowed);
    }
    public void removeReportListener(ReportListener listener) {
        reportListeners.remove(listener);
    }
    private void report(Throwable e) {
        report(e, null);
    }
    /**
     * When a ProtocolException is anywhere in the cause chain, it is reported through the WebDAV
     * command utilities with its own URL. Otherwise the message, or toString when there is none,
     * is reported with an "item:" prefix when an item is given. A failure of the WebDAV reporting
     * itself is reported as a plain message.
     */
    private void report(Throwable e, String item) {
        ProtocolException cause = (ProtocolException) getCause(e, ProtocolException.class);

        if (cause != null) {
            try {
                be.re.webdav.cmd.Util.report(cause.getUrl(), cause);
            } catch (IOException ex) {
                reportListeners.dispatch(new ReportEvent(this, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
        } else {
            reportListeners.dispatch(
                new ReportEvent(
                    this,
                    (item != null ? item + ":" : "")
                        + (e.getMessage() != null
                            ? e.getMessage() : e.toString())));
        }
    }
    /**
     * Same as the other report, but with the URL of the item being processed in place of the
     * exception's URL.
     */
    private void report(URL url, Throwable e) {
        ProtocolException cause = (ProtocolException) getCause(e, ProtocolException.class);

        if (cause != null) {
            try {
                be.re.webdav.cmd.Util.report(url, cause);
            } catch (IOException ex) {
                reportListeners.dispatch(new ReportEvent(this, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
        } else {
            reportListeners.dispatch(
                new ReportEvent(
                    this,
                    url.toString() + ": "
                        + (e.getMessage() != null
                            ? e.getMessage() : e.toString())));
        }
    }
    /**
     * Reports a failing item and lets the operation continue with the rest; paste uses it.
     */
    private URLManager.Resume resumer = new URLManager.Resume() {
            @Override
            public void handle(URL item, Throwable throwable) {
                report(item, throwable);
            }
        };
    /**
     * Reports a failing item and throws to end the whole operation; delete uses it.
     */
    private URLManager.Resume terminator = new URLManager.Resume() {
            @Override
            public void handle(URL item, Throwable throwable) {
                report(item, throwable);
                throw new RuntimeException(throwable);
            }
        };
    /**
     * Stores only browsing tabs, walking from the last tab to the first; search tabs are never
     * stored.
     */
    public void savePages() {
        List<String> pages = new ArrayList<>();

        for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
            if (tabbedPane.getComponentAt(i) instanceof URLSelector) {
                pages.add(getCurrentModel((URLSelector) tabbedPane.getComponentAt(i)).getUrl());
            }
        }

        getParameterManager().setPages(pages.toArray(new String[0]));
    }
    /**
     * An action with a local action binds that action; any other gets an action that runs its
     * command on the current selection in the background.
     */
    private void setAccelerators(Selection selection, final Action[] actions) {
        for (final Action action : actions) {
            if (action.shortcut.keyCode != -1) {
                final String name = action.name;

                selection.setAccelerator(name,
                    action.localAction != null ? action.localAction : new AbstractAction(name) {
                            public void actionPerformed(ActionEvent event) {
                                fireCommand(name, getSelection(), true);
                            }
                        },
                    KeyStroke.getKeyStroke(action.shortcut.keyCode, action.shortcut.modifiers));
            }
        }
    }
    /**
     * One authenticator serves both FTP and HTTP clients and asks the user interactively. When the
     * user chooses to remember credentials, they go into the parameters' authentication table
     * under the resource URL with its user info removed.
     */
    private void setAuthenticator() throws PBEException {
        InteractiveAuthenticator interactiveAuthenticator = new InteractiveAuthenticator(true);

        Authenticate authenticate = new URLAuthenticator(new BasicAuthenticator(interactiveAuthenticator));

        FTPClient.setAuthenticator(authenticate);
        HTTPClient.setAuthenticator(authenticate);
        AuthenticateDialog.setDefaultOwner(frame);
        interactiveAuthenticator.addRememberListener(
            new InteractiveAuthenticator.RememberListener() {
                @Override
                public void remember(InteractiveAuthenticator.RememberEvent event) {
                    try {
                        rememberAuthentication(
                            stripUserInfo(new URL(event.getResource())).toString(),
                            event.getUser());
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
    }
    /**
     * The last character of each menu item's text is replaced by "A" when the new mode is "i" and
     * by "I" otherwise, and the new mode is reported in upper case.
     */
    private void setFTPMode(String mode) {
        ftpMode = mode;

        Action action = parameters.getParameterManager().findAction("ftp_mode");

        for (Component component : action.localAction.getComponents()) {
            if (component instanceof JMenuItem) {
                String text = ((JMenuItem) component).getText();

                ((JMenuItem) component).setText(
                        text.substring(0, text.length() - 1) + ("i".equals(mode) ? "A" : "I"));
            }
        }

        reportListeners.dispatch(
            new ReportEvent(
                this,
                MessageFormat.format(
                    getResource("ftp_mode_message"),
                    mode.toUpperCase())));
    }
    /**
     * Container checks used only by the GUI: ftp by a trailing slash; file by a trailing slash
     * unless the URL is an archive, which uses the real check; jms when the URL is not a message
     * and has no properties or only a selector property.
     */
    private void setGUIProtocolHandlers() {
        urlManagerForGUI.setProtocolHandler("ftp", new URLManagerFTP() {
                public boolean isContainer(URL url) throws IOException, ProtocolException {
                    return url.toString().endsWith("/");
                }
            });
        urlManagerForGUI.setProtocolHandler("file", new URLManagerFile(urlManagerForGUI) {
                @Override
                public boolean isContainer(URL url) throws IOException, ProtocolException {
                    return be.re.net.Util.isArchive(url) ? super.isContainer(url) : url.toString().endsWith("/");
                }
            });
        urlManagerForGUI.setProtocolHandler("jms", new URLManagerJMS() {
                public boolean isContainer(URL url) throws IOException, ProtocolException {
                    Properties properties = URLManagerJMS.getUrlProperties(url);

                    return !URLManagerJMS.isMessage(url)
                            && (properties.size() == 1 && properties.getProperty("selector") != null || properties.size() == 0);
                }
            });
    }
    /**
     * Menu order is the configured actions, then Pages, then Help; the new bar replaces any
     * existing one.
     */
    private void setMenuBar(JFrame frame) {
        JMenuBar menuBar = new JMenuBar();

        createMenu(menuBar);
        addPagesMenu(menuBar);
        addHelpMenu(menuBar);
        frame.setJMenuBar(menuBar);
    }
    /**
     * The mode's flags are set between setUpdateView(false) and setUpdateView(true). Previews are
     * only shown for http or https pages: folders_previews then shows folders alone, and previews
     * falls back to folders. An unknown type changes no flag.
     */
    private void setViewMode(URLSelector selector, String type) {
        selector.setUpdateView(false);

        if ("folders".equals(type)) {
            selector.setShowFolders(true);
            selector.setShowProperties(false);
            selector.setShowPreviews(false);
        } else if ("folders_previews".equals(type)) {
            selector.setShowFolders(true);
            selector.setShowPreviews(isWebDAV(selector.getUrl()));
            selector.setShowProperties(false);
        } else if ("folders_properties".equals(type)) {
            selector.setShowFolders(true);
            selector.setShowProperties(true);
            selector.setShowPreviews(false);
        } else if ("previews".equals(type)) {
            if (isWebDAV(selector.getUrl())) {
                selector.setShowPreviews(true);
                selector.setShowFolders(false);
            } else {
                selector.setShowPreviews(false);
                selector.setShowFolders(true);
            }

            selector.setShowProperties(false);
        } else if ("properties".equals(type)) {
            selector.setShowProperties(true);
            selector.setShowFolders(false);
            selector.setShowPreviews(false);
        }

        selector.setUpdateView(true);
    }
    /**
     * The About window is centred on the screen and made visible later on the event dispatch
     * thread.
     */
    void showAbout() {
        final JFrame frame = new JFrame(getResource("about_title"));

        frame.setIconImage(new ImageIcon(be.re.gui.util.Util.class.getResource("res/rezw.png")).getImage());
        frame.getContentPane().add(new About(frame, this), BorderLayout.CENTER);
        frame.pack();
        frame.setLocation(
            (int) (getToolkit().getScreenSize().getWidth() / 2.0) - (int) (frame.getSize().getWidth() / 2.0),
            (int) (getToolkit().getScreenSize().getHeight() / 2.0) - (int) (frame.getSize().getHeight() / 2.0));
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.setVisible(true);
            }
        });
    }
    /**
     * The clicked selection becomes current first, so the popup's items are enabled for it.
     */
    private void showPopup(Selection selection, JComponent component, int x, int y) {
        setCurrentSelection(selection);
        actionPopupMenu.show(component, x, y);
    }
    void showSettings() {
        showTab(getResource("parameters_label"));
    }
    private void showTab(String title) {
        tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(be.re.gui.util.Util.unescapeMnemonic(title)));
    }
    void startBusy() {
        busyListeners.dispatch(new BusyEvent(this, BusyEvent.BUSY));
    }
    /**
     * Fixed tabs have no selection, so nothing is unregistered for them.
     */
    private void unregister(Component component) {
        Selection selection = selectionMap.remove(component);

        if (selection != null) {
            unregister(selection);
        }
    }
    /**
     * Removes the selection's action listener, shortcuts and down path, and clears the current
     * selection.
     */
    void unregister(Selection selection) {
        ActionsChangedListener listener = actionListenersMap.remove(selection);

        if (listener != null) {
            getParameterManager().removeActionsChangedListener(listener);
        }

        removeAccelerators(selection, getParameterManager().getActions());
        downPaths.remove(selection);
        setCurrentSelection(null);
    }
    /**
     * Check box menu items for folders, previews and properties mirror the current selection. At
     * most one view button is selected: the one whose combination of the three flags matches
     * exactly; states holds folders, previews, properties at indices 0, 1, 2.
     */
    private void updateViewItems() {
        Selection currentSelection = Uivi.this.currentSelection;
        Pair<String, Boolean>[] states = new Pair[] {
            new Pair<>("folders", currentSelection != null && currentSelection.folders()),
            new Pair<>("previews", currentSelection != null && currentSelection.previews()),
            new Pair<>("properties", currentSelection != null && currentSelection.properties())
        };

        for (Pair<String, Boolean> stateEntry : states) {
            for (Component component : parameters.getParameterManager().findAction(stateEntry.first).localAction.getComponents()) {
                if (component instanceof JCheckBoxMenuItem) {
                    ((JCheckBoxMenuItem) component).setState(stateEntry.second);
                }
            }
        }

        viewButtons[0].setSelected(states[0].second && !states[1].second && !states[2].second);
        viewButtons[1].setSelected(!states[0].second && !states[1].second && states[2].second);
        viewButtons[2].setSelected(!states[0].second && states[1].second && !states[2].second);
        viewButtons[3].setSelected(states[0].second && !states[1].second && states[2].second);
        viewButtons[4].setSelected(states[0].second && states[1].second && !states[2].second);

        // Without a selection all view buttons are disabled; otherwise each one follows what the
        // selection supports, and the combined modes need both parts.
        if (currentSelection == null) {
            viewButtons[0].setEnabled(false);
            viewButtons[1].setEnabled(false);
            viewButtons[2].setEnabled(false);
            viewButtons[3].setEnabled(false);
            viewButtons[4].setEnabled(false);
        } else {
            viewButtons[0].setEnabled(currentSelection.supportsFolders());
            viewButtons[1].setEnabled(currentSelection.supportsProperties());
            viewButtons[2].setEnabled(currentSelection.supportsPreviews());
            viewButtons[3].setEnabled(currentSelection.supportsFolders() && currentSelection.supportsProperties());
            viewButtons[4].setEnabled(currentSelection.supportsFolders() && currentSelection.supportsPreviews());
        }
    }

    /**
     * Enabling rule per local action name, read by enableActions. A null rule, or a name missing
     * from the map, leaves the action to the selection's enableConditionally alone. ftp_mode has
     * no entry because it is skipped there.
     */
    private Map<String, EnableOrDisable> enableOrDisableMap = createMap(new Pair[] {
        new Pair<String, EnableOrDisable>("add_urls", forSingleContainerOnly),
        new Pair<String, EnableOrDisable>("copy", forSelectionOnly),
        new Pair<String, EnableOrDisable>("cut", forSelectionOnly),
        new Pair<String, EnableOrDisable>("delete", forSelectionOnly),
        new Pair<String, EnableOrDisable>("find", forSingleContainerOnly),
        new Pair<String, EnableOrDisable>("folders", forFolders),
        new Pair<String, EnableOrDisable>("go_home", null),
        new Pair<String, EnableOrDisable>("link", forSingleWebDAVSelectionOnly),
        new Pair<String, EnableOrDisable>("make_root", forMakeRoot),
        new Pair<String, EnableOrDisable>("merge", forSelectionOnly),
        new Pair<String, EnableOrDisable>("new_container", forSingleSelectionOnly),
        new Pair<String, EnableOrDisable>("new_non_container", forSingleSelectionOnly),
        new Pair<String, EnableOrDisable>("paste", forSelectionOnly),
        new Pair<String, EnableOrDisable>("previews", forPreviews),
        new Pair<String, EnableOrDisable>("properties", forProperties),
        new Pair<String, EnableOrDisable>("refresh", null),
        new Pair<String, EnableOrDisable>("select_all", null),
        new Pair<String, EnableOrDisable>("top", null)
    });
    /**
     * Help resource key per action name for getHelp; names starting with "webdav." are resolved
     * against the WebDAV command package's resources.
     */
    private Map<String, String> helpMap = createMap(new Pair[] {
        new Pair<String, String>("add_urls", "help_add_urls"),
        new Pair<String, String>("copy", "help_copy"),
        new Pair<String, String>("cut", "help_cut"),
        new Pair<String, String>("delete", "help_delete"),
        new Pair<String, String>("find", "help_finder"),
        new Pair<String, String>("folders", "help_folders"),
        new Pair<String, String>("ftp_mode", "help_ftp_mode"),
        new Pair<String, String>("go_home", "help_go_home"),
        new Pair<String, String>("link", "help_link"),
        new Pair<String, String>("make_root", "help_make_root"),
        new Pair<String, String>("merge", "help_merge"),
        new Pair<String, String>("new_container", "help_new_container"),
        new Pair<String, String>("new_non_container", "help_new_non_container"),
        new Pair<String, String>("paste", "help_paste"),
        new Pair<String, String>("previews", "help_previews"),
        new Pair<String, String>("properties", "help_properties"),
        new Pair<String, String>("refresh", "help_refresh"),
        new Pair<String, String>("select_all", "help_select_all"),
        new Pair<String, String>("top", "help_top"),
        new Pair<String, String>("decrypt", "help_decrypt"),
        new Pair<String, String>("encrypt", "help_encrypt"),
        new Pair<String, String>("webdav.get-info", "help_get_info"),
        new Pair<String, String>("webdav.label.add", "help_add_label"),
        new Pair<String, String>("webdav.label.remove", "help_remove_label"),
        new Pair<String, String>("webdav.label.set", "help_set_label"),
        new Pair<String, String>("webdav.label.move", "help_move_label"),
        new Pair<String, String>("webdav.merge", "help_merge"),
        new Pair<String, String>("webdav.merge.preview", "help_merge_preview"),
        new Pair<String, String>("webdav.merge.complete", "help_merge_complete"),
        new Pair<String, String>("webdav.check-in", "help_checkin"),
        new Pair<String, String>("webdav.check-out", "help_checkout"),
        new Pair<String, String>("webdav.revert-check-out", "help_revert_checkout"),
        new Pair<String, String>("webdav.diff", "help_diff"),
        new Pair<String, String>("webdav.version-tree", "help_version_tree"),
        new Pair<String, String>("webdav.delete-intermediate", "help_delete_intermediate"),
        new Pair<String, String>("webdav.back-in-time", "help_back_in_time"),
        new Pair<String, String>("webdav.view.derive", "help_derive_view"),
        new Pair<String, String>("webdav.view.use", "help_use_view"),
        new Pair<String, String>("webdav.view.editor", "help_view_editor"),
        new Pair<String, String>("webdav.security.sharing", "help_sharing"),
        new Pair<String, String>("webdav.security.sharing-overview", "help_sharing_overview"),
        new Pair<String, String>("webdav.security.acl", "help_acl"),
        new Pair<String, String>("webdav.security.owner", "help_set_owner"),
        new Pair<String, String>("webdav.security.my-privileges", "help_my_privileges"),
        new Pair<String, String>("webdav.security.new-user", "help_user"),
        new Pair<String, String>("webdav.security.edit-user", "help_user"),
        new Pair<String, String>("webdav.space.available", "help_available_space"),
        new Pair<String, String>("webdav.space.used", "help_used_space"),
        new Pair<String, String>("webdav.space.quota", "help_set_quota"),
        new Pair<String, String>("webdav.property", "help_property_editor"),
        new Pair<String, String>("webdav.comment", "help_set_comment"),
        new Pair<String, String>("webdav.version-creation", "help_version_creation"),
        new Pair<String, String>("webdav.unlock", "help_unlock"),
        new Pair<String, String>("webdav.open-as", "help_open_as"),
        new Pair<String, String>("webdav.audit-trail", "help_audit_trail"),
        new Pair<String, String>("webdav.sync.bi", "help_sync_bi"),
        new Pair<String, String>("webdav.sync.down", "help_sync_down"),
        new Pair<String, String>("webdav.sync.up", "help_sync_up"),
        new Pair<String, String>("webdav.publication.publish", "help_publish"),
        new Pair<String, String>("webdav.publication.select", "help_select_publication"),
        new Pair<String, String>("webdav.zoho", "help_zoho"),
        new Pair<String, String>("webdav.meta-labels", "help_meta_labels")
        });

    /**
     * Chosen by copy, link, merge or cut and read when pasting; COPY until one of them is used.
     */
    private enum PasteOperation {COPY, LINK, MERGE, MOVE};
    private PasteOperation pasteOperation = PasteOperation.COPY;
}
