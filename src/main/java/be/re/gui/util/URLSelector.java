/*
 * Builds a Swing panel for browsing a hierarchy of URLs, with a folder tree on the left and, on
 * the right, either a property table or a horizontal strip of image previews of one folder's
 * contents. The URL and filter combo boxes are bound to a URLTreeModel, which drives the tree and
 * reports URL changes back to set editability and case sensitivity. The right-hand views load on
 * background Tasks for the folder held in propertyTrigger and hand their results to the event
 * thread. Each new load first stops and waits for currentTask, and results carry their task so
 * that a superseded load changes nothing. The selector field records which view last had focus,
 * and selection, refresh and select-all act on that view. The show setters turn another view on
 * when the last visible one is turned off, keep properties and previews from being shown together,
 * and updateSplitPane rebuilds the layout after each change.
 */
package be.re.gui.util;

import be.re.app.uivi.Service;
import be.re.gui.locale.LocaleChangeEvent;
import be.re.gui.locale.LocaleChangeListener;
import be.re.gui.property.ComboBoxPropertyConnector;
import be.re.gui.reporter.Antenna;
import be.re.gui.task.Task;
import be.re.io.URLInputStream;
import be.re.net.ProtocolException;
import be.re.net.URLManager;
import be.re.net.URLManagerDAV;
import be.re.util.Array;
import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * Composite URL browser panel; it listens for locale changes only so that its labels can be read
 * again from the resources.
 */
public class URLSelector
    extends JPanel
    implements LocaleChangeListener {
    /**
     * Regular expression that matches any name containing no dot.
     */
    public static final String HIDDEN_PATTERN = "[^.]*";
    /**
     * Marker stored as a preview URL when a resource has no usable preview image; getImage turns
     * it into the generic document image without fetching anything.
     */
    public static final String NO_PREVIEW = "no_preview";
    private static ImageIcon caseInsensitiveIcon
        = new ImageIcon(URLSelector.class.getResource("res/case_insensitive.png"));
    private boolean caseSensitive = true;
    private static ImageIcon caseSensitiveIcon
        = new ImageIcon(URLSelector.class.getResource("res/case_sensitive.png"));
    /**
     * Toggles the model's case sensitivity; setCaseSensitive swaps its icon to match the new
     * state.
     */
    private JButton caseSensitiveButton = Util.createIconButton(caseSensitiveIcon);
    private static ImageIcon checkedOutIcon
        = new ImageIcon(URLSelector.class.getResource("res/checkedout.png"));
    private static ImageIcon commentIcon
        = new ImageIcon(URLSelector.class.getResource("res/comment.png"));
    /**
     * The one detail-loading task in flight. Each new load stops and waits for it before replacing
     * it, the event-thread callbacks compare against it so that output from a superseded task is
     * dropped, and it also serves as the lock those callbacks synchronise on.
     */
    private Task currentTask;
    /**
     * Wildcard patterns, one per line of a bundled resource, read once when the class loads; a
     * match against the os.name system property makes file URLs default to case-insensitive.
     */
    private static String[] defaultCaseInsensitiveOSes = loadDefaultCaseInsensitiveOSes();
    /**
     * Sort direction per table column, as the argument the next header click passes to
     * sortProperties. It is sized to the column count on each table load and set to null when the
     * trigger is cleared, and an entry flips after each click on its column.
     */
    private boolean[] descending;
    private static ImageIcon differencesIcon
        = new ImageIcon(URLSelector.class.getResource("res/differences.png"));
    /**
     * Large fallback images loaded by the static initialiser: documentImage for files without a
     * preview, folderImage for containers.
     */
    private static BufferedImage documentImage;
    private AccumulateComboBox filterCombo = new AccumulateComboBox();
    private JLabel filterLabel = new JLabel();
    private static BufferedImage folderImage;
    private static ImageIcon infoIcon
        = new ImageIcon(URLSelector.class.getResource("res/info.png"));
    /**
     * Show flags for folders, previews and properties as of the last layout pass; updateSplitPane
     * reloads the detail view only when the previews or properties flag differs from what is
     * stored here.
     */
    private boolean[] lastSplitPaneUpdate = new boolean[3];
    private static ImageIcon lockedIcon
        = new ImageIcon(URLSelector.class.getResource("res/locked.png"));
    /**
     * Protocols for which the tree is made read-only when the model switches to such a URL.
     */
    private static final String[] nonEditableProtocols = {"jms", "jndi"};
    /**
     * The preview strip is created in the field initialiser; createPreviewPane does not touch the
     * tree, so it can run before the tree field is set.
     */
    private JScrollPane previewPane = createPreviewPane();
    private static ImageIcon propertiesIcon
        = new ImageIcon(URLSelector.class.getResource("res/properties.png"));
    /**
     * Folder URL whose contents the table or preview strip currently shows, or null when nothing
     * is loaded. Archive URLs are stored in their jar: form by setPropertyTrigger.
     */
    private URL propertyTrigger;
    /**
     * The view that last gained focus, tree, table or preview pane. getSelection, select,
     * selectAll, refresh and refreshIndividually dispatch on it.
     */
    private Component selector;
    private static ImageIcon sharingIcon
        = new ImageIcon(URLSelector.class.getResource("res/sharing.png"));
    /**
     * View flags; all three start false, which updateSplitPane treats as showing the tree alone.
     */
    private boolean showFolders;
    private boolean showPreviews;
    private boolean showProperties;
    private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /**
     * The tree must be set before tablePane and treePane are built, because createTablePane copies
     * its row height and createTreePane installs it; the field order here keeps that.
     */
    private JTree tree = new Tree();
    private JScrollPane tablePane = createTablePane();
    private JScrollPane treePane = createTreePane();
    /**
     * When false, updateSplitPane returns without touching the layout, so several show flags can
     * be changed before setUpdateView(true) applies them in one pass.
     */
    private boolean updateView = true;
    private AccumulateComboBox urlCombo = new AccumulateComboBox();
    /**
     * Binds urlCombo to the model's url property; it is also added to the panel so its not-found
     * reports reach the report dispatchers.
     */
    private ComboBoxPropertyConnector urlConnector = new ComboBoxPropertyConnector();
    private JLabel urlLabel = new JLabel();
    private URLManager urlManager = new URLManager();
    private URLTreeModel urlTreeModel = new URLTreeModel();
    private static ImageIcon versionTreeIcon
        = new ImageIcon(URLSelector.class.getResource("res/version_tree.png"));

    static {

        // An IOException while reading either large image fails class initialisation instead of
        // leaving a fallback image unset.
        try {
            documentImage = ImageIO.read(URLSelector.class.getResource("res/document_large.png"));
            folderImage = ImageIO.read(URLSelector.class.getResource("res/folder_large.png"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays out the antennas, split pane and tools row, wires both combo boxes to the model, and
     * installs the key, focus and selection listeners. The focus listeners keep selector pointing
     * at whichever of tree, table or preview pane last gained focus.
     */
    public URLSelector() {
        super();
        setLayout(new GridBagLayout());
        // The tools row goes in grid row 3, below the split pane; rows 0 and 1 hold the report
        // antenna, the URL connector and the busy antenna.
        add(createToolsPanel(), new GridBagConstraints(0, 3, 1, 1,
                                                       1.0, 0.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.HORIZONTAL,
                                                       new Insets(5, 5, 0, 0), 0, 0));
        add(splitPane, GridBag.constraints(0, 2));
        splitPane.setBorder(null);
        // Runs with all show flags still false, so the tree alone fills the left side and the
        // divider is hidden.
        updateSplitPane();
        tree.setBorder(new EmptyBorder(5, 5, 5, 5));
        urlTreeModel.setTree(tree);
        urlTreeModel.setApplyFilterToContainers(false);
        urlTreeModel.setContainer(this);
        // Error handling "antenna".
        Antenna reportAntenna = new Antenna();
        reportAntenna.setReportSender(urlTreeModel);
        add(reportAntenna, GridBag.constraints(0, 0, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE));
        // Bind URL combobox to tree model.
        urlConnector.setBean(urlTreeModel);
        urlConnector.setBeanProperty("url");
        urlConnector.setComboBox(urlCombo);
        // In the component tree, so that its "not found" reports reach the dispatchers.
        add(urlConnector, GridBag.constraints(0, 0, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE));
        // Must follow the connector setup: from here on every change of the model URL sets the
        // tree's editability from the URL's protocol.
        setUrlListener();
        // Bind patterns combobox to tree model.
        ComboBoxPropertyConnector filterConnector = new ComboBoxPropertyConnector();
        filterConnector.setBean(urlTreeModel);
        filterConnector.setBeanProperty("filterPattern");
        filterConnector.setComboBox(filterCombo);
        // When a detail view is visible, a new filter reloads the folder it shows and refreshes
        // that folder in the tree. Otherwise the whole tree is refreshed, since only the tree
        // shows filtered content.
        filterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getShowProperties()) {
                    refreshDetails(getTable(), getPropertyTrigger());
                    urlTreeModel.refresh(getPropertyTrigger());
                } else if (getShowPreviews()) {
                    refreshDetails(getPreviews(), getPropertyTrigger());
                    urlTreeModel.refresh(getPropertyTrigger());
                } else
                    urlTreeModel.refresh();
            }
        });
        // Progress "antenna".
        be.re.gui.busy.Antenna busyAntenna = new be.re.gui.busy.Antenna();
        busyAntenna.setBusySender(urlTreeModel);
        add(busyAntenna, GridBag.constraints(0, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE));
        initGui();
        setKeyboardHandlers();
        setCaseSensitiveHandlers();
        // The tree is the selection source until another view gains focus.
        selector = getTree();
        getTree().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                selector = getTree();
            }
        });
        // On the Mac, Home, End and Left get the tree handling that processKeysForMac supplies.
        if (be.re.util.Util.isMac()) {
            getTree().addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    processKeysForMac(e);
                }
            });
        }
        getTable().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                selector = getTable();
            }
        });
        getPreviews().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                selector = getPreviews();
            }
        });
        // Installed last, once the tree and both detail views exist, because the listener may
        // start a detail load.
        addTreeSelectionListener();
    }

    /**
     * Registers the listener on the panel and also on the tree, table and preview pane, so callers
     * hear focus changes inside the views. The null checks guard calls made before the fields are
     * initialised. On the preview pane the listener goes into its own list and is fed by
     * dispatchFocusEvent.
     */
    public void addFocusListener(FocusListener listener) {
        super.addFocusListener(listener);
        if (getTree() != null)
            getTree().addFocusListener(listener);
        if (getTable() != null)
            getTable().addFocusListener(listener);
        if (getPreviews() != null)
            getPreviews().addFocusListener(listener);
    }

    /**
     * Appends a checked-out icon and then a locked icon, each after a 2-pixel strut, only for
     * parameters whose value is "true" in any case; a missing parameter adds nothing.
     */
    private static void addParameterIcons(JPanel panel, Color background, Properties parameters) {
        if ("true".equalsIgnoreCase(parameters.getProperty("checkedout"))) {
            JLabel label = new JLabel(checkedOutIcon);
            label.setBackground(background);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(label);
        }
        if ("true".equalsIgnoreCase(parameters.getProperty("locked"))) {
            JLabel label = new JLabel(lockedIcon);
            label.setBackground(background);
            panel.add(Box.createHorizontalStrut(2));
            panel.add(label);
        }
    }

    /**
     * Reloads the visible detail view when the tree selects a node whose URL differs from the
     * current trigger, compared with urlManager.equal and not as strings. Selecting the folder
     * already shown does nothing, so reselecting does not restart a load.
     */
    private void addTreeSelectionListener() {
        getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                if ((getShowProperties() || getShowPreviews()) &&
                    (getPropertyTrigger() == null ||
                     !urlManager.equal(getPropertyTrigger(),
                                       urlTreeModel
                                       .getUrl((TreeNode)e.getPath().getLastPathComponent())))) {
                    // Folder selection changed.
                    refreshDetails(getShowProperties() ? getTable() : getPreviews(),
                                   urlTreeModel
                                   .getUrl((TreeNode)e.getPath().getLastPathComponent()));
                }
            }
        });
    }

    /**
     * True when the model's root URL is an ancestor of the current trigger; a malformed root URL
     * is rethrown unchecked.
     */
    private boolean canGoHigher() {

        try {
            return be.re.net.Util.isAncestor(new URL(((URLTreeModel)getTree().getModel())
                                                     .getUrl()), getPropertyTrigger());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the table on the event thread, but only if task is still the current one when the
     * runnable gets there, so a superseded load cannot wipe a newer table.
     */
    private void clearTable(final JTable table, final Task task) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                synchronized (currentTask) {

                    if (currentTask == task)
                        ((DefaultTableModel)table.getModel())
                            .setDataVector(new URLManager.Property[0][0], new Object[0]);
                }
            }
        });
    }

    /**
     * Previews sit side by side in one row, so the pane scrolls only horizontally. After each
     * resize the arrow step is a quarter of the first preview's width, for example 70 pixels for
     * 280-pixel previews.
     */
    private JScrollPane createPreviewPane() {
        JScrollPane result = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        final PreviewPane pane = new PreviewPane();
        result.getViewport().add(pane);
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        pane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {

                // Skipped while the pane is empty, since there is no preview to measure.
                if (pane.getComponentCount() > 0)
                    result.getHorizontalScrollBar()
                        .setUnitIncrement(pane.getComponent(0).getWidth() / 4);
            }
        });
        return result;
    }

    private JScrollPane createTablePane() {
        // Only an identifier cell with a value can be edited, and only while the tree is editable,
        // which setUrlListener ties to the URL protocol.
        final JTable table = new JTable(new DefaultTableModel() {
            public boolean isCellEditable(int row, int column) {
                URLManager.Property property = (URLManager.Property)getValueAt(row, column);
                return property != null && getEditable() &&
                    property.identifier && property.value != null;
            }

            // Storing a cell value does not update the model; it starts a rename on the server,
            // and the table shows the new name after the reload that rename triggers.
            public void setValueAt(Object value, int row, int column) {
                rename((URLManager.Property)getValueAt(row, column), value);
            }
        });
        JScrollPane result = new JScrollPane(table);
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Matches table rows to tree rows, which is why the tree must already exist when this pane
        // is built.
        table.setRowHeight(getTree().getRowHeight());
        Util.setStyle(table);
        result.getViewport().setBackground(table.getBackground());
        // The text-field editor becomes the table's default editor and also wraps TableRenderer,
        // so editing and display share one cell layout.
        TableCellEditor editor = new TableCellEditor(new JTextField());
        editor.setDefaultEditor(table);
        table.setDefaultRenderer(Object.class, editor.getCellRenderer(new TableRenderer()));
        // Double-click or Enter on a folder row loads that folder into the table itself.
        setNavigationListener(table, table);
        setSortListener(table);
        setSelectStartListener(table, result);
        return result;
    }

    /**
     * Lays out label, URL combo, label, filter combo and case button in one row. The URL combo
     * takes 0.7 of the spare width and the filter combo 0.3.
     */
    private JPanel createToolsPanel() {
        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        result.add(urlLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 5, 5), 0, 0));
        result.add(urlCombo, new GridBagConstraints(1, 0, 1, 1, 0.7, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(0, 0, 5, 5), 0, 0));
        result.add(filterLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.CENTER,
                                                       GridBagConstraints.NONE,
                                                       new Insets(0, 0, 5, 5), 0, 0));
        result.add(filterCombo, new GridBagConstraints(3, 0, 1, 1, 0.3, 0.0,
                                                       GridBagConstraints.CENTER,
                                                       GridBagConstraints.HORIZONTAL,
                                                       new Insets(0, 0, 5, 5), 0, 0));
        result.add(caseSensitiveButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                               GridBagConstraints.CENTER,
                                                               GridBagConstraints.NONE,
                                                               new Insets(0, 5, 5, 5), 0, 0));
        urlCombo.setEditable(true);
        filterCombo.setEditable(true);

        // If a combo already holds entries, the first becomes the current one.
        if (urlCombo.getItemCount() > 0)
            urlCombo.setSelectedIndex(0);

        if (filterCombo.getItemCount() > 0)
            filterCombo.setSelectedIndex(0);

        return result;
    }

    private JScrollPane createTreePane() {
        JScrollPane result = new JScrollPane();
        result.getViewport().add(getTree(), null);
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        getTree().setCellRenderer(new TreeRenderer());
        getTree().setEditable(true);
        return result;
    }

    /**
     * Bound to the space key; starts in-place editing only when exactly one node is selected.
     */
    private void editNode() {

        if (getSelection().length == 1) {
            TreePath path = getTree().getSelectionPath();

            if (path != null)
                getTree().startEditingAtPath(path);
        }
    }

    /**
     * Replaces the table data on the event thread if task is still current. Column labels come
     * from the first row's property names, so properties must not be empty; refreshTableContents
     * calls this only when it has rows.
     */
    private void fillTable(final JTable table, final Task task,
                           final URLManager.Property[][] properties)
                   throws IOException, ProtocolException {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                synchronized (currentTask) {

                    if (currentTask == task) {
                        ((DefaultTableModel)table.getModel())
                            .setDataVector(properties,
                                           getPropertyLabels(getPropertyNames(properties[0])));
                        Util.adjustColumns(table);
                        // Identifier columns get 40 extra pixels beyond the adjusted width,
                        // leaving room for the icons that TableRenderer.wrapIcons places beside
                        // the name.
                        for (int i = 0; i < properties[0].length; i++) {

                            if (properties[0][i].identifier) {
                                TableColumn column = table.getColumnModel().getColumn(i);
                                column.setPreferredWidth(column.getPreferredWidth() + 40);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps only the rows whose identifier URL matches the filter regular expression, by the
     * model's own matching rules. Without a pattern, with no rows or with no identifier column,
     * the array is returned unchanged; a malformed URL or a failed match is rethrown unchecked.
     */
    private URLManager.Property[][] filter(URLManager.Property[][] properties) {

        if (getFilterPattern() == null || properties.length == 0)
            return properties;

        // The identifier column is taken from the first row and used for every row, so all rows
        // must share one column layout.
        int identifierIndex = getIdentifierIndex(properties[0]);

        if (identifierIndex == -1)
            return properties;

        List<URLManager.Property[]> filtered = new ArrayList<>();
        Pattern regexp = getFilterRegexp();

        try {

            for (URLManager.Property[] props : properties) {

                if (matches(new URL(getUrl(props[identifierIndex])), regexp))
                    filtered.add(props);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return filtered.toArray(new URLManager.Property[0][]);
    }

    /**
     * Walks forward through node and its later siblings and returns the first whose text starts
     * with c. Case is ignored when the selector is case-insensitive, nodes with empty text are
     * skipped, and null is returned when the siblings run out.
     */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, char c) {
        return node == null ? null
            : node.toString().length() > 0 && (getCaseSensitive() && node.toString().charAt(0) == c ||
                                               !getCaseSensitive() &&
                                               Character.toLowerCase(node.toString().charAt(0)) ==
                                                   Character.toLowerCase(c)) ? node
            : findNode(node.getNextSibling(), c);
    }

    public boolean getCaseSensitive() {
        return urlTreeModel.getCaseSensitive();
    }

    /**
     * Returns an empty array when neither the table nor the preview pane is the current selector.
     */
    private String[] getDetailsSelection() {
        return getTable().equals(selector) ? getTableSelection()
            : getPreviews().equals(selector) ? getPreviewSelection() : new String[0];
    }

    public boolean getEditable() {
        return getTree().isEditable();
    }

    /**
     * Treats an empty model pattern as no pattern at all, so callers test only for null.
     */
    private String getFilterPattern() {
        return urlTreeModel.getFilterPattern() != null &&
            !urlTreeModel.getFilterPattern().equals("") ? urlTreeModel.getFilterPattern() : null;
    }

    public String[] getFilterPatterns() {
        String[] result = new String[filterCombo.getModel().getSize()];

        for (int i = 0; i < result.length; i++)
            result[i] = filterCombo.getModel().getElementAt(i).toString();

        return result;
    }

    private Pattern getFilterRegexp() {
        return urlTreeModel.getFilterRegexp();
    }

    /**
     * Follows previous-sibling links until none remain and returns the first child of the node's
     * parent; a node without siblings returns itself.
     */
    private DefaultMutableTreeNode getFirstSibling(DefaultMutableTreeNode node) {
        return node.getPreviousSibling() == null ? node : getFirstSibling(node.getPreviousSibling());
    }

    /**
     * Guesses a content type from the displayed name and returns its MIME icon, or null when no
     * type is known, so callers fall back to a default icon.
     */
    private static Icon getIcon(Object value) {
        String type = value.toString() != null
            ? MimeType.getContentTypeFromName(value.toString()) : null;
        return type != null ? MimeType.getMimeTypeIcon(type) : null;
    }

    /**
     * Returns the index of the first identifier column, or -1 if the row has none.
     */
    private int getIdentifierIndex(URLManager.Property[] properties) {

        for (int i = 0; i < properties.length; i++) {

            if (properties[i].identifier)
                return i;
        }

        return -1;
    }

    /**
     * Folder URLs, those ending in a slash, get the folder image and the NO_PREVIEW marker gets
     * the document image; otherwise the preview URL is fetched and decoded. Any exception,
     * including a null or malformed preview URL, falls back to the document image.
     */
    private static BufferedImage getImage(URL url, String preview) throws IOException {

        try {
            return url.toString().endsWith("/") ? folderImage :
                NO_PREVIEW.equals(preview) ? documentImage :
                    ImageIO.read(new URLInputStream(new URL(preview)));
        } catch (Exception e) {
            return documentImage;
        }
    }

    /**
     * Chooses the folder a newly shown detail view should load. An existing trigger wins.
     * Otherwise the first selected URL is used when it is a container and its parent when it is
     * not, and with no selection the model's root URL, or null when there is none.
     */
    private URL getInitialPropertyTrigger() {

        if (getPropertyTrigger() != null)
            return getPropertyTrigger();

        String[] selection = urlTreeModel.getSelection();

        try {

            // With nothing selected, the model's root URL is loaded, or nothing if the model has
            // no URL yet.
            if (selection.length == 0)
                return urlTreeModel.getUrl() != null ? new URL(urlTreeModel.getUrl()) : null;
            else {
                // A selected file makes its folder the trigger, so the file appears among the
                // listed contents.
                URL url = new URL(selection[0]);
                return urlManager.isContainer(url) ? url : URLManager.getParent(url);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Multi-select means discontiguous tree selection; any other mode counts as single.
     */
    public boolean getMultiSelect() {
        return getTree().getSelectionModel().getSelectionMode() == TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
    }

    /**
     * Collects the URLs of the selected previews in the order the previews appear in the pane.
     */
    private String[] getPreviewSelection() {
        List<String> result = new ArrayList<>();

        for (int i = 0; i < getPreviews().getComponentCount(); i++) {
            Component component = getPreviews().getComponent(i);

            if (component instanceof Preview && ((Preview)component).isSelected())
                result.add(((Preview)component).getUrl().toString());
        }

        return result.toArray(new String[0]);
    }

    /**
     * Picks, among the preview elements, the href with the largest numeric height. Elements
     * lacking an href or a parseable height are skipped, a height of zero or less is never chosen,
     * and on equal heights the first one stays. With heights 64 and 256 the 256 href wins; with
     * none usable the result stays NO_PREVIEW.
     */
    private static String getPreviewUrl(URL url, Element property) {
        double largest = 0.0;
        String result = NO_PREVIEW;

        for (Element element : be.re.xml.Util.selectElements(property)) {
            String href = be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(element, "DAV:", "href"));
            String height = be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(element, "DAV:", "height"));

            if (href != null && height != null && be.re.util.Util.isDouble(height)) {
                double h = Double.parseDouble(height);

                // largest is raised even when the href below fails to parse, so a smaller valid
                // preview later in the list cannot replace it.
                if (h > largest) {

                    try {
                        // The href is resolved against the resource URL. When it is on the
                        // resource's own server, the resource's user info is copied onto it so the
                        // image can be fetched with the same credentials; no other host gets them.
                        // An href that does not parse leaves the result as it was.
                        URL resolved = new URL(url, href);

                        result = (url.getUserInfo() != null && resolved.getProtocol().equals(url.getProtocol()) &&
                                  resolved.getHost().equalsIgnoreCase(url.getHost()) &&
                                  resolved.getPort() == url.getPort()
                                  ? be.re.net.Util.setUserInfo(resolved, url.getUserInfo()) : resolved).toString();
                    } catch (MalformedURLException e) {
                    }

                    largest = h;
                }
            }
        }

        return result;
    }

    /**
     * The preview pane is the only child of its scroll pane's viewport.
     */
    public PreviewPane getPreviews() {
        return previewPane != null ? (PreviewPane)previewPane.getViewport().getComponent(0) : null;
    }

    /**
     * Sends a depth-1 PROPFIND for the checked-out, lockdiscovery and preview-set properties of
     * url and its members, and builds one entry per member URL. Anything other than a 207
     * Multi-Status response is turned into an exception.
     */
    private SortedMap<String, PreviewEntry> getPreviews(URL url) throws Exception {

        try (Client.Response response = new Client().propfindSpecific(url, new ExpandedName[]{new ExpandedName("DAV:",
                                                                                                               "checked-out"),
                                                                                              new ExpandedName("DAV:",
                                                                                                               "lockdiscovery"),
                                                                                              new ExpandedName("DAV:",
                                                                                                               "preview-set")},
                                                                     "1")) {
            // Keys ending in a slash, the folders, sort before all others; within each group keys
            // compare as whole URL strings, honouring the current case setting.
            final SortedMap<String, PreviewEntry> result
                = new TreeMap<>(new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        return s1.endsWith("/") && !s2.endsWith("/") ? -1
                            : !s1.endsWith("/") && s2.endsWith("/") ? 1
                            : getCaseSensitive() ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
                    }
                });

            if (response.getStatusCode() != 207)
                be.re.webdav.Util.throwException(response);

            // The handler may see one href several times, once per status block, so the entry is
            // looked up and filled in place rather than replaced. Returning true keeps the parsing
            // going.
            be.re.webdav.Util.readPropertyList(url, response, new be.re.webdav.Util.PropertyHandler() {
                public boolean handle(URL href, Element[] properties, int statusCode) throws IOException {
                    // The trigger's user info is copied onto each href so the keys match URLs
                    // built the same way elsewhere, as in getPreviewUrl.
                    String key = url.getUserInfo() != null ? be.re.net.Util.setUserInfo(href,
                                                                                    url.getUserInfo()).toString()
                        : href.toString();
                    PreviewEntry entry = result.get(key);

                    if (entry == null) {
                        entry = new PreviewEntry();
                        result.put(key, entry);
                    }

                    updatePreviewEntry(entry, url, properties, statusCode);
                    return true;
                }
            }, false);
            return result;
        }
    }

    /**
     * Looks up "<name>_label" in the resources for each name; when the lookup throws anything, the
     * raw name is used, so the table never lacks a header.
     */
    private static String[] getPropertyLabels(String[] names) {
        String[] labels = new String[names.length];

        for (int i = 0; i < names.length; i++) {

            try {
                labels[i] = Util.getResource(names[i] + "_label");
            } catch (Throwable e) {
                labels[i] = names[i];
            }
        }

        return labels;
    }

    private static String[] getPropertyNames(URLManager.Property[] properties) {
        String[] names = new String[properties.length];

        for (int i = 0; i < names.length; i++)
            names[i] = properties[i].name;

        return names;
    }

    private URL getPropertyTrigger() {
        return propertyTrigger;
    }

    /**
     * Reads the selection from the view that last had focus: the tree model's selection or the
     * detail view's.
     */
    public String[] getSelection() {
        return getTree().equals(selector) ? urlTreeModel.getSelection() : getDetailsSelection();
    }

    public boolean getShowFolders() {
        return showFolders;
    }

    public boolean getShowPreviews() {
        return showPreviews;
    }

    public boolean getShowProperties() {
        return showProperties;
    }

    public JTable getTable() {
        return tablePane != null ? (JTable)tablePane.getViewport().getComponent(0) : null;
    }

    /**
     * Gives an empty array when no folder is loaded; otherwise, for each selected row, the URL of
     * its first identifier cell, in row order.
     */
    private String[] getTableSelection() {

        if (getPropertyTrigger() == null)
            return new String[0];

        List<String> result = new ArrayList<>();
        int[] selectedRows = getTable().getSelectedRows();

        for (int selectedRow : selectedRows) {

            for (int i = 0; i < getTable().getColumnCount(); i++) {
                URLManager.Property property = (URLManager.Property)getTable().getValueAt(selectedRow, i);

                if (property.identifier) {
                    result.add(getUrl(property));
                    break;
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Returns the combo box's current item, which may be typed text not yet applied to the model.
     */
    public String getUrl() {
        return urlCombo.getSelectedItem() != null ? urlCombo.getSelectedItem().toString() : null;
    }

    private String getUrl(URLManager.Property property) {
        return property.url.toString();
    }

    public String[] getUrls() {
        String[] result = new String[urlCombo.getModel().getSize()];

        for (int i = 0; i < result.length; i++)
            result[i] = urlCombo.getModel().getElementAt(i).toString();

        return result;
    }

    /**
     * Type-ahead for the tree: with one node selected, finds the next sibling starting with c and
     * wraps to the first sibling when none follows. For siblings a, b, c, d with c selected,
     * pressing a finds nothing after c and wraps to a.
     */
    private void gotoNode(char c) {

        if (getSelection().length == 1) {
            TreePath path = getTree().getSelectionPath();

            if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = findNode(((DefaultMutableTreeNode)path.getLastPathComponent())
                                                       .getNextSibling(), c);

                // The wrap search starts at the first sibling, so the selected node itself can be
                // found again when it is the only match.
                if (node == null)
                    node = findNode(getFirstSibling((DefaultMutableTreeNode)path.getLastPathComponent()),
                                    c);

                if (node != null) {
                    getTree().setSelectionPath(new TreePath(node.getPath()));
                    getTree().scrollPathToVisible(new TreePath(node.getPath()));
                }
            }
        }
    }

    private void goUp() {

        // Only a selected node that is not expanded moves up. The parent is expanded and scrolled
        // to on a later event, after the selection change has been handled.
        if (getTree().getSelectionPath() != null && !getTree().isExpanded(getTree().getSelectionPath())) {
            final TreePath parent = getTree().getSelectionPath().getParentPath();
            getTree().setSelectionPath(parent);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getTree().expandPath(parent);
                    getTree().scrollPathToVisible(parent);
                }
            });
        }
    }

    /**
     * Reads the label texts and the connector's not-found message from the resources; localeChange
     * calls it again so the texts follow the current locale.
     */
    private void initGui() {
        urlLabel.setText(Util.getResource("url") + ":");
        filterLabel.setText(Util.getResource("filter") + ":");
        urlConnector.setErrorMessage(Util.getResource("not_found"));
    }

    /**
     * Returns false as soon as os.name matches one of the loaded wildcard patterns, and true when
     * none matches.
     */
    private static boolean isCaseSensitiveOS() {

        for (String os : defaultCaseInsensitiveOSes) {

            if (Pattern.matches(be.re.util.Util.patternToRegexp(os), System.getProperty("os.name")))
                return false;
        }

        return true;
    }

    /**
     * Asks the URL manager whether the property's URL is a container, turning an IOException into
     * an unchecked one so it can be used inside comparators and renderers.
     */
    private boolean isContainer(URLManager.Property property) {

        try {
            return urlManager.isContainer(property.url);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A protocol is editable unless it is one of nonEditableProtocols.
     */
    private static boolean isEditableProtocol(String protocol) {
        return !Array.inArray(nonEditableProtocols, protocol);
    }

    /**
     * Reads the bundled pattern file line by line, keeping every line as a pattern; a read error
     * fails class initialisation.
     */
    private static String[] loadDefaultCaseInsensitiveOSes() {
        List<String> lines = new ArrayList<>();

        try (BufferedReader reader
                 = new BufferedReader(new InputStreamReader(URLSelector.class
                                                            .getResourceAsStream("res/CaseInsensitiveOSes")))) {
            String line;

            while ((line = reader.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return lines.toArray(new String[lines.size()]);
    }

    public void localeChange(LocaleChangeEvent e) {
        initGui();
    }

    private boolean matches(URL url, Pattern regexp) throws IOException {
        return urlTreeModel.matches(url, regexp);
    }

    /**
     * Opens the single selected detail item when it is a container by loading it into component;
     * with several items, none, or a file selected, nothing happens.
     */
    private void navigateDetails(JComponent component) {
        String[] selection = getDetailsSelection();

        try {

            if (selection.length == 1 && urlManager.isContainer(new URL(selection[0])))
                refreshDetails(component, new URL(selection[0]));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only unmodified keys are handled: Home selects the first row, End the last, Left moves up to
     * the parent.
     */
    private void processKeysForMac(KeyEvent e) {

        if (e.getModifiers() == 0) {

            switch (e.getKeyCode()) {

            case KeyEvent.VK_HOME:
                getTree().setSelectionPath(getTree().getPathForRow(0));
                break;
            case KeyEvent.VK_END:
                getTree().setSelectionPath(getTree().getPathForRow(getTree().getRowCount() - 1));
                break;
            case KeyEvent.VK_LEFT:
                goUp();
                break;
            }
        }
    }

    /**
     * Refreshes only the view that last had focus: the whole tree, or a reload of the folder shown
     * in the table or preview strip.
     */
    public void refresh() {

        if (getTree().equals(selector))
            urlTreeModel.refresh();
        else if (getTable().equals(selector))
            refreshCurrentTrigger(getTable());
        else if (getPreviews().equals(selector))
            refreshCurrentTrigger(getPreviews());
    }

    /**
     * Refreshes the given URLs in the tree and, when a folder is loaded, reloads the visible
     * detail view, keeping its selection.
     */
    public void refresh(URL[] urls) {
        urlTreeModel.refresh(urls);

        if (getPropertyTrigger() != null)
            refreshCurrentTrigger(getShowProperties() ? getTable() : getPreviews());
    }

    public void refresh(URL url) {
        refresh(url, null);
    }

    /**
     * doAfter is handed to the tree model's refresh; the detail reload that follows runs on its
     * own task and does not wait for it.
     */
    public void refresh(URL url, Runnable doAfter) {
        urlTreeModel.refresh(url, doAfter);

        if (getPropertyTrigger() != null)
            refreshCurrentTrigger(getShowProperties() ? getTable() : getPreviews());
    }

    /**
     * Reloads the current trigger in place: it stops the running task as refreshDetails does, but
     * keeps the trigger and passes navigate false, so the previous selection is restored instead
     * of jumping to the first item.
     */
    private void refreshCurrentTrigger(final JComponent component) {
        final Task task = new Task(Util.getResource(getShowProperties() ? "property_load" : "preview_load"),
                                   this);

        if (currentTask != null)
            currentTask.requestStopAndWait();

        currentTask = task;
        task.setRunnable(new Runnable() {
            public void run() {

                try {

                    if (getShowProperties())
                        refreshTableContents((JTable)component, task, false);
                    else
                        refreshPreviewContents((PreviewPane)component, task, false);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void refreshDetails(JComponent component, URL trigger) {
        refreshDetails(component, trigger, null);
    }

    /**
     * Stops and waits for any running load, then on a new task switches the trigger to the given
     * folder if it differs and loads it into component. The refresh methods return true when the
     * task was asked to stop, so only a load that finished goes on to select the trigger in the
     * tree and run doAfter on the event thread.
     */
    private void refreshDetails(final JComponent component, final URL trigger, final Runnable doAfter) {
        final Task task = new Task(Util.getResource(getShowProperties() ? "property_load" : "preview_load"),
                                   this);

        if (currentTask != null)
            currentTask.requestStopAndWait();

        currentTask = task;
        task.setRunnable(new Runnable() {
            public void run() {

                try {

                    // The trigger is compared as a string and reset only on change;
                    // setPropertyTrigger may still rewrite it, as it does for archives.
                    if (trigger != null &&
                        (getPropertyTrigger() == null ||
                         !trigger.toString().equals(getPropertyTrigger().toString())))
                        setPropertyTrigger(trigger.toString());

                    // The table branch needs a non-null trigger and a JTable, the preview branch a
                    // JPanel, which the preview pane is, so only the loader matching the shown
                    // view runs.
                    if (trigger != null && getShowProperties() && component instanceof JTable &&
                        !refreshTableContents((JTable)component, task, true) ||
                        getShowPreviews() && component instanceof JPanel &&
                        !refreshPreviewContents((PreviewPane)component, task, true)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                urlTreeModel.selectUrl(trigger);

                                if (doAfter != null)
                                    doAfter.run();
                            }
                        });
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Refreshes one URL in the view that last had focus: one tree node, one table row, or the
     * icons of matching previews.
     */
    public void refreshIndividually(URL url) {

        if (getTree().equals(selector))
            urlTreeModel.refreshIndividually(url);
        else if (getTable().equals(selector))
            refreshTableRow(url);
        else if (getPreviews().equals(selector))
            refreshPreview(url);
    }

    /**
     * Updates the lock and checked-out icons of each preview whose URL string equals url, with two
     * WebDAV queries per match; the whole strip is scanned, not just up to the first match.
     */
    private void refreshPreview(URL url) {
        Preview preview = getPreviews().getFirst();

        while (preview != null) {

            if (url.toString().equals(preview.url.toString())) {

                try {
                    Client client = new Client();
                    preview.locked.setIcon(client.getLocks(url).length > 0 ? lockedIcon : null);
                    preview.checkedOut.setIcon(be.re.webdav.Util.isCheckedOut(url) ? checkedOutIcon : null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            preview = getPreviews().getNext(preview);
        }
    }

    /**
     * Runs on the load task. It fetches the member entries, clears the pane and adds a preview for
     * each member URL that passes the filter, checking for a stop request between items. Returns
     * true when stopped, and otherwise whether a stop was requested by the end; nothing happens
     * when there is no trigger.
     */
    private boolean refreshPreviewContents(final PreviewPane pane, final Task task,
                                           final boolean navigate) {

        if (getPropertyTrigger() != null) {

            if (task.isStopRequested()) {
                task.stopped();
                return true;
            }

            try {
                // count numbers only the previews added and becomes each one's position, its index
                // in the emptied pane, which getNext and getPrevious rely on.
                int count = 0;
                SortedMap<String, PreviewEntry> previews = getPreviews(getPropertyTrigger());
                Pattern regexp = getFilterRegexp();
                final String[] urls = getPreviewSelection();
                // Emptying the pane also resets lastFocussed through the pane's container
                // listener. So after a reload, navigation focuses the first preview, and otherwise
                // the earlier selection, saved just above, is restored. The pane is changed on the
                // event thread, in the order of the calls here.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        pane.removeAll();
                    }
                });

                for (String href : previews.keySet()) {

                    if (task.isStopRequested()) {
                        task.stopped();
                        return true;
                    }

                    try {

                        if (matches(new URL(href), regexp)) {
                            // Each preview is built on the task thread, including fetching its
                            // image, and only the add is passed to the event thread, so slow image
                            // fetches do not block the interface.
                            final Preview preview = new Preview(new URL(href), previews.get(href), count);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    pane.add(preview);
                                }
                            });
                            count++;

                            // After every tenth preview the pane is laid out again, so the strip
                            // grows visibly during long loads.
                            if (count % 10 == 0) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        pane.revalidate();
                                    }
                                });
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {

                        // When navigating into a folder with no remembered focus, the first
                        // preview gets focus and selection; otherwise the selection saved before
                        // clearing is reapplied by URL.
                        if (navigate && pane.getFirst() != null && pane.lastFocussed == null)
                            pane.getFirst().focusFirstOrLast(true);
                        else
                            setPreviewSelection(urls);

                        pane.revalidate();
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return task.isStopRequested();
    }

    /**
     * Runs on the load task. It fetches the folder's member properties, filters them, sorts them
     * by column 0 ascending and hands them to the event thread, clearing the table when nothing
     * remains. Returns true when the task was asked to stop, before or during the work.
     */
    private boolean refreshTableContents(final JTable table, final Task task,
                                         final boolean navigate) {

        if (getPropertyTrigger() != null) {

            if (task.isStopRequested()) {
                task.stopped();
                return true;
            }

            try {
                // Column 0 ascending is the default order of a fresh listing, independent of any
                // earlier header clicks.
                URLManager.Property[][] properties
                    = sortProperties(filter(urlManager.getContainedProperties(getPropertyTrigger())),
                                     0, true);

                if (properties.length == 0)
                    clearTable(table, task);
                else {
                    final String[] urls = getTableSelection();
                    fillTable(table, task, properties);
                    // Resetting every direction to false makes the first header click on any
                    // column sort it descending, since false is passed as the ascending flag; for
                    // column 0 that reverses the order just shown.
                    descending = new boolean[properties[0].length];
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {

                            if (navigate && table.getRowCount() > 0)
                                table.addRowSelectionInterval(0, 0);
                            else
                                setTableSelection(urls);
                        }
                    });
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return task.isStopRequested();
    }

    /**
     * Only http and https URLs are updated. The first identifier cell whose URL equals url has its
     * lock and checked-out flags rebuilt from live queries, and a cell update makes the renderer
     * redraw its icons.
     */
    private void refreshTableRow(URL url) {

        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
            return;

        Client client = new Client();
        JTable table = getTable();

        for (int i = 0; i < table.getRowCount(); i++) {

            for (int j = 0; j < table.getColumnCount(); j++) {
                URLManager.Property property = (URLManager.Property)table.getValueAt(i, j);

                if (property.identifier && property instanceof URLManagerDAV.Property &&
                    getUrl(property).equals(url.toString())) {
                    Properties parameters = ((URLManagerDAV.Property)property).getParameters();
                    // The parameters are cleared first so that a released lock or a checked-in
                    // resource loses its icon.
                    parameters.clear();

                    try {
                        if (client.getLocks(url).length > 0)
                            parameters.setProperty("locked", "true");

                        if (be.re.webdav.Util.isCheckedOut(url))
                            parameters.setProperty("checkedout", "true");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    ((DefaultTableModel)table.getModel()).fireTableCellUpdated(i, j);
                    return;
                }
            }
        }
    }

    public void removeFocusListener(FocusListener listener) {
        super.removeFocusListener(listener);
        if (getTree() != null)
            getTree().removeFocusListener(listener);
        if (getTable() != null)
            getTable().removeFocusListener(listener);
        if (getPreviews() != null)
            getPreviews().removeFocusListener(listener);
    }

    /**
     * Renames the resource behind an edited identifier cell. A folder keeps its trailing slash
     * even if the typed name lacks it, so editing "docs/" to "papers" gives "papers/". An
     * unchanged name or a non-identifier cell does nothing; otherwise a task moves the resource,
     * stores the new name and reloads the folder.
     */
    private void rename(final URLManager.Property property, Object value) {

        if (property == null || !property.identifier)
            return;

        // The slash is appended only when the old value had one and the new text does not, so a
        // name typed with its slash is not doubled.
        final String newName = (String)value + (((String)property.value).endsWith("/") &&
                                                !((String)value).endsWith("/") ? "/" : "");

        if (!newName.equals(property.value)) {
            new Task(Util.getResource("rename_url") + " " +
                     getPropertyTrigger().toString() + newName,
                     this, new Runnable() {
                        public void run() {

                            try {
                                urlManager.move(property.url, resolveUrl(property.getIdentifier(newName)));
                                property.value = newName;
                                refresh(getPropertyTrigger());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
    }

    /**
     * Gives focus to the first visible view in the order folders, previews, properties.
     */
    public void requestFocus() {

        if (getShowFolders())
            getTree().requestFocus();
        else if (getShowPreviews())
            getPreviews().requestFocus();
        else if (getShowProperties())
            getTable().requestFocus();
    }

    /**
     * Tries the views in the same order and stops at the first that accepts the focus request.
     */
    public boolean requestFocusInWindow() {
        return (getShowFolders() && getTree().requestFocusInWindow() ||
                getShowPreviews() && getPreviews().requestFocusInWindow() ||
                getShowProperties() && getTable().requestFocusInWindow());
    }

    /**
     * Turns an edited name into a URL inside the current folder. The query part is dropped, the
     * name is escaped as one path segment without its trailing slash, the slash is put back, and
     * the result is resolved against the trigger, so a folder name keeps marking a container.
     */
    private URL resolveUrl(String value) throws MalformedURLException {
        value = be.re.net.Util.stripQuery(value);
        return be.re.net.Util
            .resolvePath(new URL(getPropertyTrigger(), be.re.net.Util
                                 .escapeUriPathSegment(value.endsWith("/")
                                                           ? value.substring(0, value.length() - 1)
                                                           : value) + (value.endsWith("/") ? "/" : "")));
    }

    /**
     * Selects url in the focused view. In the tree an existing node replaces the selection. In the
     * table or preview strip, when url lies outside the shown folder, its parent is loaded first
     * and the selection is applied through doAfter once that load has finished.
     */
    public void select(final URL url) {

        if (getTree().equals(selector)) {

            TreeNode node = urlTreeModel.findUrl(url);

            if (node != null) {
                getTree().clearSelection();
                getTree().addSelectionPaths(new TreePath[]{TreeUtil.getTreePath(node)});
            }
        } else if (getTable().equals(selector)) {

            // Compares the parent with the trigger by URL equality, so a parent written
            // differently from the trigger leads to a reload.
            if (!URLManager.getParent(url).equals(getPropertyTrigger())) {
                refreshDetails(getTable(), URLManager.getParent(url), new Runnable() {
                    public void run() {
                        setTableSelection(new String[]{url.toString()});
                    }
                });
            } else
                setTableSelection(new String[]{url.toString()});
        } else if (getPreviews().equals(selector)) {

            if (!URLManager.getParent(url).equals(getPropertyTrigger())) {
                refreshDetails(getPreviews(), URLManager.getParent(url), new Runnable() {
                    public void run() {
                        setPreviewSelection(new String[]{url.toString()});
                    }
                });
            } else
                setPreviewSelection(new String[]{url.toString()});
        }
    }

    /**
     * In the tree, selects all children of the selected node's parent, the selected node's
     * siblings included; nothing happens without a selection or when the selected node has no
     * parent.
     */
    public void selectAll() {

        if (getTree().equals(selector)) {

            if (getTree().getSelectionPath() != null) {
                TreeNode parent = ((TreeNode)getTree().getSelectionPath().getLastPathComponent()).getParent();

                if (parent != null) {
                    TreePath[] paths = TreeUtil.getChildPaths(parent);
                    getTree().clearSelection();
                    getTree().addSelectionPaths(paths);
                }
            }
        } else if (getTable().equals(selector))
            getTable().selectAll();
        else if (getPreviews().equals(selector))
            getPreviews().selectAll();
    }

    /**
     * Does nothing when the value is unchanged; otherwise updates the model and button icon, fires
     * caseSensitive, and refreshes the focused view so sorting and matching follow the new
     * setting.
     */
    public void setCaseSensitive(boolean value) {
        boolean old = urlTreeModel.getCaseSensitive();

        if (value != old) {
            urlTreeModel.setCaseSensitive(value);
            caseSensitiveButton.setIcon(value ? caseSensitiveIcon : caseInsensitiveIcon);
            firePropertyChange("caseSensitive", old, value);
            refresh();
        }
    }

    /**
     * The button flips the setting. Each change of the model URL resets it: case-sensitive unless
     * the URL uses the file protocol on an operating system listed as case-insensitive, so an http
     * URL is always case-sensitive.
     */
    public void setCaseSensitiveHandlers() {
        caseSensitiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCaseSensitive(!getCaseSensitive());
            }
        });
        urlTreeModel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {

                try {

                    // The listener fires for every URL change, so a manual toggle lasts only until
                    // the next URL is set.
                    if ("url".equals(e.getPropertyName()))
                        setCaseSensitive(!"file".equals(new URL((String)e.getNewValue()).getProtocol()) ||
                                         isCaseSensitiveOS());
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Deferred to a later event so the split pane has its final width; the divider goes to a
     * quarter of it, 200 pixels for an 800-pixel pane.
     */
    private static void setDividerLocation(final JSplitPane splitPane) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                splitPane.setDividerLocation(splitPane.getWidth() / 4);
            }
        });
    }

    public void setEditable(boolean value) {
        boolean old = getTree().isEditable();

        if (value != old) {
            getTree().setEditable(value);
            firePropertyChange("editable", old, value);
        }
    }

    /**
     * Replaces the filter list; a null array gives an empty list and leaves the model's pattern as
     * it was. Otherwise the first pattern becomes current and is also pushed to the model
     * directly.
     */
    public void setFilterPatterns(String[] value) {
        filterCombo.setModel(value == null ? new DefaultComboBoxModel<String>() : new DefaultComboBoxModel<>(value));

        if (filterCombo.getItemCount() > 0) {
            filterCombo.setSelectedIndex(0);
            urlTreeModel.setFilterPattern(value[0]);
        }
    }

    /**
     * Space starts editing the selected node through editNode.
     */
    private void setKeyboardHandlers() {
        getTree().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "edit_node");
        getTree().getActionMap().put("edit_node",
                                     new AbstractAction() {
                                         public void actionPerformed(ActionEvent e) {
                                             editNode();
                                         }
                                     });
    }

    /**
     * Switches between discontiguous and single tree selection and fires multiSelect when the mode
     * changes.
     */
    public void setMultiSelect(boolean value) {
        boolean old = getMultiSelect();

        if (value != old) {
            getTree().getSelectionModel()
                .setSelectionMode(value ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                                      : TreeSelectionModel.SINGLE_TREE_SELECTION);
            firePropertyChange("multiSelect", old, value);
        }
    }

    /**
     * Double-click or Enter on source opens the selected folder in selector. The two differ for
     * previews, where clicks on an image or name field must reload the whole pane.
     */
    private void setNavigationListener(final JComponent selector, final JComponent source) {
        source.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {

                if (e.getClickCount() == 2)
                    navigateDetails(selector);
            }
        });
        source.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {

                // Enter in a name field that is being edited is left to the field, where it
                // commits the rename instead of opening a folder.
                if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                    !(source instanceof Preview.Name && ((Preview.Name)source).isEditable()))
                    navigateDetails(selector);
            }
        });
    }

    /**
     * Selects exactly the previews whose URL string is in urls, deselects the rest, and moves
     * focus to the last selected one in pane order.
     */
    private void setPreviewSelection(String[] urls) {
        Preview preview = getPreviews().getFirst();
        Preview last = null;

        while (preview != null) {
            boolean selected = Array.inArray(urls, preview.url.toString());
            preview.setSelected(selected, true);

            if (selected)
                last = preview;

            preview = getPreviews().getNext(preview);
        }

        if (last != null)
            last.requestFocusInWindow();
    }

    /**
     * A null value clears the trigger and the sort state. An archive URL is wrapped as
     * "jar:<url>!/" so its entries are listed like a folder's, and every value is passed through
     * resolvePath.
     */
    private void setPropertyTrigger(String value) throws MalformedURLException {

        if (value == null) {
            propertyTrigger = null;
            descending = null;
        } else
            propertyTrigger = be.re.net.Util
                .resolvePath(new URL(be.re.net.Util.isArchive(new URL(value)) ? "jar:" + value + "!/" : value));
    }

    /**
     * Type-ahead for the table: an unmodified or shifted character other than space selects the
     * next row whose identifier starts with it, ignoring case, searching below the selection first
     * and then wrapping from the top.
     */
    private void setSelectStartListener(final JTable table, final JScrollPane scrollPane) {
        table.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyChar() != KeyEvent.VK_SPACE &&
                    (e.getModifiers() == 0 || e.getModifiers() == KeyEvent.SHIFT_MASK)) {
                    char c = Character.toLowerCase(e.getKeyChar());
                    URLManager.Property[][] properties = toPropertyArray(table);
                    int identifier = properties.length == 0 ? -1 : getIdentifierIndex(properties[0]);

                    if (identifier == -1)
                        return;

                    // With no selection getSelectedRow gives -1, so the search starts at row 0 and
                    // the wrap loop below has nothing left to scan.
                    for (int i = table.getSelectedRow() + 1; i < properties.length; i++) {

                        if (c == Character
                            .toLowerCase(properties[i][identifier].getIdentifier().charAt(0))) {
                            table.clearSelection();
                            table.addRowSelectionInterval(i, i);
                            table.scrollRectToVisible(table.getCellRect(i, 0, true));
                            return;
                        }
                    }

                    // The wrap search stops before the selected row, so the selected row itself is
                    // never chosen again.
                    for (int i = 0; i < table.getSelectedRow(); i++) {

                        if (c == Character
                            .toLowerCase(properties[i][identifier].getIdentifier().charAt(0))) {
                            table.clearSelection();
                            table.addRowSelectionInterval(i, i);
                            table.scrollRectToVisible(table.getCellRect(i, 0, true));
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Hiding the folders when no detail view is on switches the properties table on, whose setter
     * lays out the panel; otherwise the layout is rebuilt directly.
     */
    public void setShowFolders(boolean value) {
        boolean old = getShowFolders();

        if (value != old) {
            showFolders = value;

            // setShowProperties(true) already calls updateSplitPane, so calling it here as well
            // would repeat the layout pass.
            if (!showFolders && getShowProperties() == false && getShowPreviews() == false)
                setShowProperties(true);
            else
                updateSplitPane();

            firePropertyChange("showFolders", old, value);
        }
    }

    /**
     * Turning previews off stops any running load first. Turning them on while properties are
     * shown switches properties off, and turning them off as the last visible view switches
     * properties on; either way the nested setter rebuilds the layout.
     */
    public void setShowPreviews(boolean value) {
        boolean old = getShowPreviews();

        if (value != old) {
            showPreviews = value;

            // The wait ensures no preview load keeps writing into a pane that is about to be
            // hidden.
            if (!showPreviews && currentTask != null)
                currentTask.requestStopAndWait();

            if (!showPreviews && getShowProperties() == false && getShowFolders() == false)
                setShowProperties(true);
            else if (showPreviews && getShowProperties())
                setShowProperties(false);
            else
                updateSplitPane();

            firePropertyChange("showPreviews", old, value);
        }
    }

    /**
     * Mirrors setShowPreviews: turning properties off stops the load and falls back to the folder
     * tree when nothing else is shown, and turning them on hides the previews.
     */
    public void setShowProperties(boolean value) {
        boolean old = getShowProperties();

        if (value != old) {
            showProperties = value;

            if (!showProperties && currentTask != null)
                currentTask.requestStopAndWait();

            if (!showProperties && getShowFolders() == false && getShowPreviews() == false)
                setShowFolders(true);
            else if (showProperties && getShowPreviews())
                setShowPreviews(false);
            else
                updateSplitPane();

            firePropertyChange("showProperties", old, value);
        }
    }

    /**
     * A header click sorts the rows by that column in the direction stored for it and then flips
     * the direction, so repeated clicks alternate; column widths are saved beforehand and put back
     * afterwards, since setting the data rebuilds the columns. Popup triggers and an empty table
     * are ignored.
     */
    private void setSortListener(final JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {

                if (!e.isPopupTrigger()) {
                    URLManager.Property[][] properties = toPropertyArray(table);

                    if (properties.length > 0) {
                        // Get current column sizes.
                        int[] sizes = new int[table.getColumnCount()];

                        for (int i = 0; i < sizes.length; i++)
                            sizes[i] = table.getColumnModel().getColumn(i).getPreferredWidth();

                        // Sort on header click.
                        final int index = table.getTableHeader()
                            .columnAtPoint(new Point(e.getX(), e.getY()));

                        // A click right of the last column is on no column.
                        if (index == -1)
                            return;

                        ((DefaultTableModel)table.getModel())
                            .setDataVector(sortProperties(properties, index,
                                                          descending[index]),
                                           getPropertyLabels(getPropertyNames(properties[0])));
                        // Reverse sort order.
                        descending[index] = !descending[index];

                        // Restore column sizes.
                        for (int i = 0; i < sizes.length; i++)
                            table.getColumnModel().getColumn(i).setPreferredWidth(sizes[i]);
                    }
                }
            }
        });
    }

    /**
     * Clears the table selection and selects each row with an identifier cell whose URL string is
     * in urls.
     */
    private void setTableSelection(String[] urls) {
        getTable().clearSelection();

        for (int i = 0; i < getTable().getRowCount(); i++) {

            for (int j = 0; j < getTable().getColumnCount(); j++) {
                URLManager.Property property = (URLManager.Property)getTable().getValueAt(i, j);

                if (property.identifier && Array.inArray(urls, getUrl(property))) {
                    getTable().addRowSelectionInterval(i, i);
                }
            }
        }
    }

    /**
     * Setting it true applies at once the layout for the current show flags.
     */
    public void setUpdateView(boolean value) {
        updateView = value;

        if (updateView)
            updateSplitPane();
    }

    /**
     * Each new model URL sets the tree's editability from its protocol, through setEditable, which
     * fires editable only on change.
     */
    private void setUrlListener() {
        urlTreeModel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {

                if ("url".equals(e.getPropertyName())) {

                    try {
                        setEditable(isEditableProtocol(new URL((String)e.getNewValue()).getProtocol()));
                    } catch (MalformedURLException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        });
    }

    /**
     * Replaces the URL list; the first entry, if any, becomes current, which the connector passes
     * on to the model.
     */
    public void setUrls(String[] value) {
        urlCombo.setModel(value == null ? new DefaultComboBoxModel<String>() : new DefaultComboBoxModel<>(value));

        if (urlCombo.getItemCount() > 0)
            urlCombo.setSelectedIndex(0);
    }

    /**
     * Sorts the rows in place by column index and returns the same array. Rows with a null value
     * go last, folders come before files in an identifier column, non-string Comparable values use
     * their natural order, and everything else compares by text with the current case setting.
     * Descending order negates the result, so nulls then come first.
     */
    private URLManager.Property[][] sortProperties(URLManager.Property[][] properties,
                                                   final int index,
                                                   final boolean ascending) {

        if (properties.length == 0)
            return properties;

        Arrays.sort(properties, new Comparator<URLManager.Property[]>() {
            public int compare(URLManager.Property[] o1, URLManager.Property[] o2) {
                URLManager.Property p1 = o1[index];
                URLManager.Property p2 = o2[index];
                // isContainer asks the URL manager during each comparison of identifier cells, so
                // sorting a large folder makes as many calls.
                int result = p1.value == null && p2.value != null ? 1 : p1.value != null && p2.value == null ? -1 : p1.value == null && p2.value == null ? 0
                    : p1.identifier && isContainer(p1) && !isContainer(p2) ? -1
                    : p1.identifier && !isContainer(p1) && isContainer(p2) ? 1
                    : p1.value instanceof Comparable && !(p1.value instanceof String)
                    ? ((Comparable)p1.value).compareTo(p2.value)
                    : getCaseSensitive()
                    ? p1.toString().compareTo(p2.toString())
                    : p1.toString().compareToIgnoreCase(p2.toString());
                return ascending ? result : result * -1;
            }
        });
        return properties;
    }

    /**
     * Copies the table model's rows into a fresh array, so that sorting and searching do not touch
     * the model's own vectors.
     */
    private URLManager.Property[][] toPropertyArray(JTable table) {

        java.util.Vector dataVector = ((DefaultTableModel)table.getModel()).getDataVector();
        URLManager.Property[][] result = new URLManager.Property[table.getRowCount()][table.getColumnCount()];

        for (int i = 0; i < result.length; i++) {

            for (int j = 0; j < result[i].length; j++)
                result[i][j] = (URLManager.Property)((java.util.Vector)dataVector.get(i)).get(j);
        }

        return result;
    }

    /**
     * Fills one entry from one status block of properties. A property counts only when its block
     * has status 200: checked-out when present, locked only for an exclusive active lock, so a
     * shared lock shows no icon. A preview-set in a failed block gives NO_PREVIEW.
     */
    private static void updatePreviewEntry(PreviewEntry entry, URL url,
                                           Element[] properties, int statusCode) {

        for (Element property : properties) {

            if ("DAV:".equals(property.getNamespaceURI())) {

                // Only DAV-namespace properties are read; others in the block are ignored.
                if ("checked-out".equals(property.getLocalName()))
                    entry.checkedOut = statusCode == HttpURLConnection.HTTP_OK;
                else if ("lockdiscovery".equals(property.getLocalName()))
                    entry.locked = statusCode == HttpURLConnection.HTTP_OK &&
                        be.re.xml.Util
                            .selectElement(property, new ExpandedName[]{new ExpandedName("DAV:",
                                                                                         "activelock"),
                                                                        new ExpandedName("DAV:",
                                                                                         "lockscope"),
                                                                        new ExpandedName("DAV:",
                                                                                         "exclusive")}) != null;
                else if ("preview-set".equals(property.getLocalName()))
                    entry.url = statusCode == HttpURLConnection.HTTP_OK ? getPreviewUrl(url, property)
                        : NO_PREVIEW;
            }
        }
    }

    /**
     * Rebuilds the split pane for the current show flags and records them. The tree alone clears
     * the table and the trigger; a single detail view hides the tree and divider; tree plus detail
     * view shows both with a 3-pixel divider. The detail view is reloaded only when its kind
     * changed since the last pass.
     */
    private void updateSplitPane() {

        if (!updateView)
            return;

        // Only the previews and properties flags count here; toggling the folder tree alone does
        // not reload the detail view.
        boolean refreshDetails = lastSplitPaneUpdate[1] != getShowPreviews() ||
            lastSplitPaneUpdate[2] != getShowProperties();

        // The divider is hidden whenever only one side has content.
        if (!getShowProperties() && !getShowPreviews() || !getShowFolders()) {
            splitPane.setDividerSize(0);

            if (!getShowProperties() && !getShowPreviews()) {
                splitPane.setLeftComponent(treePane);
                splitPane.setRightComponent(null);
                treePane.getViewport().getComponent(0).requestFocusInWindow();
                ((DefaultTableModel)getTable().getModel())
                    .setDataVector(new Object[0][0], new Object[0]);
                // Set directly rather than through setPropertyTrigger, so the sort directions stay
                // until the next table load replaces them.
                propertyTrigger = null;
            } else {
                splitPane.setLeftComponent(null);

                if (getShowProperties()) {
                    splitPane.setRightComponent(tablePane);
                    tablePane.getViewport().getComponent(0).requestFocusInWindow();

                    if (refreshDetails)
                        refreshDetails(getTable(), getInitialPropertyTrigger());
                } else {
                    splitPane.setRightComponent(previewPane);
                    previewPane.getViewport().getComponent(0).requestFocusInWindow();

                    if (refreshDetails)
                        refreshDetails(getPreviews(), getInitialPropertyTrigger());
                }
            }
        } else {
            // The right side always holds a detail view here, since this branch needs the folders
            // flag and one detail flag.
            splitPane.setLeftComponent(treePane);

            splitPane.setRightComponent(getShowProperties() ? tablePane : previewPane);

            splitPane.setDividerSize(3);
            setDividerLocation(splitPane);
            treePane.getViewport().getComponent(0).requestFocusInWindow();

            if (refreshDetails)
                refreshDetails(getShowProperties() ? getTable() : getPreviews(),
                               getInitialPropertyTrigger());
        }

        lastSplitPaneUpdate[0] = getShowFolders();
        lastSplitPaneUpdate[1] = getShowPreviews();
        lastSplitPaneUpdate[2] = getShowProperties();
    }

    /**
     * One item of the preview strip: an image box with state icons on the left and service buttons
     * on the right, passed through Util.mirror on the bottom layer, and the resource name in a
     * text field on the layer above. position is its index in the pane and drives keyboard and
     * range selection.
     */
    private class Preview
        extends JLayeredPane {
        private CancelEdit cancelEdit;
        private JLabel checkedOut = new JLabel();
        private long lastClick = -1;
        private JLabel locked = new JLabel();
        private JTextField name = new Name();
        private int position;
        private boolean selected;
        private boolean selectionStart;
        private URL url;

        /**
         * Fetches the preview image and builds both layers. Its preferred width is its parent's
         * height divided by 1.4, for example 200 pixels for a 280-pixel strip.
         */
        private Preview(URL url, PreviewEntry entry, int position) throws IOException {
            super();
            this.url = url;
            this.position = position;
            final int border = 20;
            final double mirror = 0.3;
            JComponent image = createImage(getImage(url, entry.url));
            JPanel mainLayer = new JPanel(new GridBagLayout()) {
                public Dimension getPreferredSize() {
                    return Preview.this.getPreferredSize();
                }
            };
            // The image box takes the preview's width less 20-pixel margins on both sides. In
            // height it takes the space below the 20-pixel top margin less the fraction
            // mirror/(1+mirror) of it. For a 300-pixel preview: 300 − 20 = 280, 280 / (1.3 / 0.3)
            // ≈ 64.6, cast to 64, leaving 216 pixels.
            final JPanel imageBox = new JPanel(new BorderLayout()) {
                public Dimension getPreferredSize() {
                    return new Dimension(Preview.this.getWidth() - 2 * border,
                                         Preview.this.getHeight() - border -
                                             (int)((Preview.this.getHeight() - border) / ((1 + mirror) / mirror)));
                }
            };
            setLayout(new OverlayLayout(this));
            setOpaque(false);
            mainLayer.setBackground(Color.BLACK);
            imageBox.setBackground(Color.BLACK);
            imageBox.add(image, BorderLayout.CENTER);
            imageBox.add(createStatePanel(), BorderLayout.WEST);
            imageBox.add(createToolbarPanel(), BorderLayout.EAST);
            mainLayer.add(Util.mirror(imageBox, mirror),
                          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.BOTH,
                                                 new Insets(border, border, 0, border),
                                                 0, 0));
            // The filler on the name layer is kept the same size as the image box, so the name
            // field sits 8 pixels below the image whatever size the preview takes.
            final Box.Filler filler = new Box.Filler(imageBox.getPreferredSize(),
                                                     imageBox.getPreferredSize(),
                                                     imageBox.getPreferredSize());
            JComponent namePane = createNamePane();
            JPanel namePanel = new JPanel() {
                public Dimension getPreferredSize() {
                    return Preview.this.getPreferredSize();
                }
            };
            namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.Y_AXIS));
            namePanel.setOpaque(false);
            namePanel.add(Box.createVerticalStrut(border));
            namePanel.add(filler);
            namePanel.add(Box.createVerticalStrut(8));
            namePanel.add(namePane);
            namePanel.add(Box.createVerticalGlue());
            // The name layer is added above the image layer so its text field receives the clicks
            // and keys aimed at the name.
            add(mainLayer, DEFAULT_LAYER);
            add(namePanel, new Integer(1));

            if (entry.checkedOut)
                checkedOut.setIcon(checkedOutIcon);

            if (entry.locked)
                locked.setIcon(lockedIcon);

            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    filler.changeShape(imageBox.getPreferredSize(), imageBox.getPreferredSize(),
                                       imageBox.getPreferredSize());
                }
            });
            MouseListener listener = createSelectListener();
            addMouseListener(listener);
            image.addMouseListener(listener);
            namePane.addMouseListener(listener);
            name.addMouseListener(listener);
            name.addMouseListener(createEditListener());
        }

        /**
         * Starts editing when the name is pressed again after a pause, as file managers do. The
         * first press on an unselected preview selects it, and setSelected stamps lastClick, so
         * this listener, which runs after the select listener, sees a fast repeat and only stops
         * the timer. A later single press after DOUBLE_CLICK has passed starts the timer, and edit
         * begins EDIT_DELAY later unless a double-click stops it.
         */
        private MouseListener createEditListener() {
            final javax.swing.Timer timer = new javax.swing.Timer(Constants.EDIT_DELAY,
                                                                  new ActionListener() {
                                                                      public void actionPerformed(ActionEvent e) {

                                                                          if (!name.isEditable())
                                                                              edit();
                                                                      }
                                                                  });
            timer.setRepeats(false);
            return new MouseAdapter() {
                public void mousePressed(MouseEvent e) {

                    // A press counts as slow when it is not part of a double-click and the
                    // previous press, if any, lies more than DOUBLE_CLICK milliseconds back.
                    if (e.getClickCount() < 2 && (lastClick == -1 ||
                                                  System.currentTimeMillis() - lastClick > Constants.DOUBLE_CLICK)) {
                        long previous = lastClick;
                        lastClick = System.currentTimeMillis();

                        if (previous != -1)
                            timer.start();
                    } else {
                        timer.stop();
                    }
                }
            };
        }

        /**
         * Paints the image scaled to fit without ever enlarging it, centred horizontally and set
         * against the bottom edge with a 3-pixel shift. A 400×300 image in a 200×216 box gets
         * scale 0.5 and is drawn 200×150 at x 0, y 216 − 150 + 3 = 69.
         */
        private JComponent createImage(final BufferedImage image) {
            JComponent result = new JComponent() {
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    disableEvents(AWTEvent.PAINT_EVENT_MASK);
                    RenderingHints hints = new RenderingHints(null);
                    // The scale is capped at 1, so small images keep their size instead of being
                    // blown up.
                    double scale = Math.min(1, Math.min((double)getWidth() / image.getWidth(),
                                                        (double)getHeight() / image.getHeight()));
                    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
                              RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                    hints.put(RenderingHints.KEY_INTERPOLATION,
                              RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    ((Graphics2D)g).drawImage(image, new AffineTransformOp(AffineTransform
                                                                           .getScaleInstance(scale,
                                                                                             scale),
                                                                           hints),
                                              (int)((getWidth() - scale * image.getWidth()) / 2),
                                              (int)(getHeight() - scale * image.getHeight()) + 3);
                    image.flush();

                    // A selected preview is covered with the text-pane selection colour at alpha
                    // 128, half transparent, so the image stays visible underneath.
                    if (selected) {
                        Color c = UIManager.getColor("TextPane.selectionBackground");
                        Color saved = g.getColor();
                        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(),
                                             256 / 2));
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(saved);
                    }

                    enableEvents(AWTEvent.PAINT_EVENT_MASK);
                }

                // Mouse events are also forwarded to the preview pane, so the pane's double-click
                // navigation fires for clicks on the image.
                protected void processMouseEvent(MouseEvent e) {
                    super.processMouseEvent(e);
                    getPreviews().dispatchEvent(e);
                }
            };
            result.setOpaque(false);
            setNavigationListener(getPreviews(), result);
            return result;
        }

        /**
         * Builds the row holding the name field, sized to the field's height plus 2 pixels so the
         * box layout does not stretch it. The field shows the last path segment unescaped and
         * without a trailing slash.
         */
        private JComponent createNamePane() {
            final JPanel result = new JPanel(new GridBagLayout()) {
                public Dimension getPreferredSize() {
                    return new Dimension(super.getPreferredSize().width,
                                         name.getPreferredSize().height + 2);
                }

                public Dimension getMaximumSize() {
                    return new Dimension(super.getMaximumSize().width,
                                         name.getPreferredSize().height + 2);
                }
            };
            // Unescaping the segment is for display only; rename escapes the edited text again
            // before building the new URL.
            final String segment = be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment(url));
            name.setText(segment.endsWith("/") ? segment.substring(0, segment.length() - 1)
                             : segment);
            name.setToolTipText(name.getText());
            name.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {

                    // When focus enters the strip from outside, by tab for example, it is sent
                    // back to the preview that last had it, so the strip keeps its place. Moves
                    // between name fields are taken as they come.
                    if (!(e.getOppositeComponent() instanceof Name) &&
                        getPreviews().lastFocussed != null &&
                        getPreviews().lastFocussed != Preview.this) {
                        getPreviews().lastFocussed.requestFocusInWindow();
                    } else {

                        if (getPreviewSelection().length == 0)
                            setSelected(true, true);

                        getPreviews().lastFocussed = Preview.this;
                        result.validate();
                        getPreviews().dispatchFocusEvent(e);
                    }
                }

                public void focusLost(FocusEvent e) {

                    if (cancelEdit != null)
                        cancelEdit.cancel();

                    result.validate();
                    getPreviews().dispatchFocusEvent(e);
                }
            });
            setNavigationListener(getPreviews(), name);
            result.setOpaque(false);
            result.add(name, GridBag.constraints(0, 0, 1.0, 0.0));
            return result;
        }

        /**
         * A press takes focus for the name field, then: shift selects the range from the selection
         * start to here; control, or command on the Mac, toggles this preview and makes it the new
         * range start; a plain press selects only this preview. Popup triggers change nothing but
         * the focus.
         */
        private MouseListener createSelectListener() {
            return new MouseAdapter() {
                public void mousePressed(MouseEvent e) {

                    name.requestFocusInWindow();

                    // Control works on every platform: the operator precedence makes the Mac check
                    // apply only to the meta key.
                    if (!e.isPopupTrigger())
                        if (e.isShiftDown())
                            selectRange();
                        else if (be.re.util.Util.isMac() && e.isMetaDown() || e.isControlDown()) {
                            setSelected(!isSelected(), true);
                            selectionStart = true;
                        } else
                            select(true, -1);
                }
            };
        }

        /**
         * Left-side column, 24 pixels wide, with the lock and checked-out labels pushed to the
         * bottom; their icons stay empty until set.
         */
        private JPanel createStatePanel() {
            JPanel result = new JPanel();
            result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
            result.setOpaque(false);
            result.add(Box.createHorizontalStrut(24));
            result.add(Box.createVerticalGlue());
            result.add(Util.addPadding(locked, 0, 0, 8, 2));
            result.add(Util.addPadding(checkedOut, 0, 0, 8, 2));
            return result;
        }

        /**
         * Right-side column of six service buttons, pushed to the bottom, each launching a WebDAV
         * action on this preview's resource.
         */
        private JPanel createToolbarPanel() {
            JPanel result = new JPanel();
            result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
            result.setOpaque(false);
            result.add(Box.createHorizontalStrut(24));
            result.add(Box.createVerticalGlue());
            result.add(Util.addPadding(createToolbarButton("webdav.property", "label_properties",
                                                           propertiesIcon), 0, 2, 10, 0));
            result.add(Util.addPadding(createToolbarButton("webdav.diff", "label_differences",
                                                           differencesIcon), 0, 2, 10, 0));
            result.add(Util.addPadding(createToolbarButton("webdav.version-tree", "label_version_tree",
                                                           versionTreeIcon), 0, 2, 10, 0));
            result.add(Util.addPadding(createToolbarButton("webdav.comment", "label_comment",
                                                           commentIcon), 0, 2, 8, 0));
            result.add(Util.addPadding(createToolbarButton("webdav.security.sharing", "label_sharing",
                                                           sharingIcon), 0, 2, 10, 0));
            result.add(Util.addPadding(createToolbarButton("webdav.get-info", "label_get_info",
                                                           infoIcon), 0, 2, 5, 0));
            return result;
        }

        /**
         * The action uses the url field when the button is pressed, so after a rename it acts on
         * the new URL.
         */
        private JComponent createToolbarButton(final String action, String label, Icon icon) {
            JButton result = Util.createIconButton(icon);
            result.setToolTipText(Util.getResource(label));
            result.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Service.launch(url, action, true);
                }
            });
            return result;
        }

        /**
         * Turns the name field into an editor with a blinking caret, an opaque background, black
         * text and the text selected, 8 pixels wider than before. The listeners added here are
         * removed when the edit ends, so each edit starts fresh.
         */
        private void edit() {
            DefaultCaret caret = new DefaultCaret();
            name.getInputMap();
            // Enter commits the trimmed text, and Escape or focus loss puts savedText back. Either
            // way the edit ends: the action listener, the key listener and cancelEdit are removed.
            final String savedText = name.getText();
            name.setEditable(true);
            caret.setBlinkRate(UIManager.getInt("TextField.caretBlinkRate"));
            name.setCaret(caret);
            name.setOpaque(true);
            name.setForeground(Color.BLACK);
            name.setSize(name.getWidth() + 8, name.getHeight());
            name.selectAll();
            // One-element arrays let the anonymous listeners refer to one another, so each can
            // remove both of them.
            final ActionListener[] actionListener = new ActionListener[1];
            final KeyAdapter[] keyListener = new KeyAdapter[1];
            actionListener[0] = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    name.removeActionListener(actionListener[0]);
                    name.removeKeyListener(keyListener[0]);
                    cancelEdit = null;
                    name.setText(name.getText().trim());
                    restoreName();

                    if (!savedText.equals(name.getText())) {
                        rename(savedText, name.getText());
                        name.setToolTipText(name.getText());
                    }
                }
            };
            cancelEdit = new CancelEdit() {
                public void cancel() {
                    name.removeActionListener(actionListener[0]);
                    name.removeKeyListener(keyListener[0]);
                    name.setText(savedText);
                    restoreName();
                    cancelEdit = null;
                }
            };
            keyListener[0] = new KeyAdapter() {
                public void keyPressed(KeyEvent e) {

                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                        cancelEdit.cancel();
                }
            };
            name.addActionListener(actionListener[0]);
            name.addKeyListener(keyListener[0]);
        }

        /**
         * Focuses and selects only the first or last preview in the pane; nothing happens when the
         * pane is empty.
         */
        private void focusFirstOrLast(boolean first) {
            Preview other = first ? getPreviews().getFirst() : getPreviews().getLast();

            if (other != null) {
                other.requestFocusInWindow();
                other.select(true, -1);
            }
        }

        /**
         * Moves to the next preview, selecting it alone or, with shift, extending the range while
         * passing this position so select can shrink the range when moving back. A range start
         * that is no longer selected is selected again first, so the range keeps its anchor.
         */
        private void focusNext(boolean exclusively) {

            if (selectionStart && !isSelected())
                select(true, -1);

            Preview next = getPreviews().getNext(this);

            if (next != null) {
                next.requestFocusInWindow();
                next.select(exclusively, position);
            }
        }

        private void focusPrevious(boolean exclusively) {

            if (selectionStart && !isSelected())
                select(true, -1);

            Preview previous = getPreviews().getPrevious(this);

            if (previous != null) {
                previous.requestFocusInWindow();
                previous.select(exclusively, position);
            }
        }

        /**
         * Uses the raw last path segment, before the unescaping that the shown name gets, so
         * type-ahead compares against the escaped form.
         */
        private char getFirstCharLower() {
            return Character.toLowerCase(be.re.net.Util.getLastPathSegment(url).charAt(0));
        }

        /**
         * As tall as the strip and 1/1.4 of that wide, so every preview has the same size whatever
         * its image.
         */
        public Dimension getPreferredSize() {
            return new Dimension((int)(getParent().getHeight() / 1.4), getParent().getHeight());
        }

        /**
         * Returns the pane index of the first preview marked as range start, or -1 when there is
         * none.
         */
        private int getSelectionStart() {

            for (int i = 0; i < getParent().getComponentCount(); i++) {

                if (getParent().getComponent(i) instanceof Preview &&
                    ((Preview)getParent().getComponent(i)).selectionStart)
                    return i;
            }

            return -1;
        }

        private URL getUrl() {
            return url;
        }

        private boolean isSelected() {
            return selected;
        }

        /**
         * Scrolls the viewport horizontally as little as needed to show the whole preview: a
         * hidden left edge aligns it to the left, a hidden right edge to the right. With the view
         * at 0 and 600 wide, a 200-wide preview at x 500 ends at 700, so the view moves to 500 −
         * 600 + 200 = 100.
         */
        private void makeVisible() {

            if (getParent() != null && getParent().getParent() instanceof JViewport) {
                JViewport port = (JViewport)getParent().getParent();

                if (port.getViewPosition().x > getLocation().x)
                    port.setViewPosition(getLocation());
                else if (port.getViewRect().x + port.getViewRect().width < getLocation().x + getWidth())
                    port.setViewPosition(new Point(getLocation().x - port.getExtentSize().width + getWidth(),
                                                   getLocation().y));
            }
        }

        /**
         * Forwards mouse events to the pane so listeners on the pane also see clicks that land on
         * a preview.
         */
        protected void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);
            getPreviews().dispatchEvent(e);
        }

        /**
         * Renames the resource behind this preview on a task. The typed name is escaped as one
         * segment without a trailing slash, and a slash is added only if the old URL had one, so a
         * folder stays a folder. On success url is updated; on failure the old name is shown again
         * before the error is rethrown.
         */
        private void rename(String oldValue, String newValue) {
            final String value
                = be.re.net.Util
                .escapeUriPathSegment(newValue.endsWith("/") ? newValue.substring(0,
                                                                                  newValue.length() - 1)
                                         : newValue);
            new Task(Util.getResource("rename_url") + " " + url.toString(), this, new Runnable() {
                public void run() {

                    try {
                        URL newUrl = new URL(URLManager.getParent(url),
                                             value + (url.toString().endsWith("/") ? "/" : ""));
                        urlManager.move(url, newUrl);
                        url = newUrl;
                    } catch (Exception e) {
                        name.setText(oldValue);
                        restoreName();
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        public void requestFocus() {
            name.requestFocus();
        }

        public boolean requestFocusInWindow() {
            return name.requestFocusInWindow();
        }

        /**
         * Ends edit mode: the field becomes read-only, its caret is hidden and moved to the start,
         * and it turns transparent with white text so the image layer shows through again.
         */
        private void restoreName() {
            name.setEditable(false);
            name.getCaret().setVisible(false);
            name.getCaret().setDot(0);
            name.setOpaque(false);
            name.setForeground(Color.WHITE);
            name.getParent().validate();
        }

        /**
         * With exclusively set, this preview becomes the only selected one and the range start.
         * Otherwise the selection is extended to it from previousPosition: with start 2 and
         * shift-right to 3 and 4, a shift-left back from 4 to 3 deselects 4. A previousPosition of
         * -1 just adds this preview.
         */
        private void select(boolean exclusively, int previousPosition) {

            if (exclusively) {
                selectionStart = true;

                for (int i = 0; i < getPreviews().getComponentCount(); i++) {
                    Component component = getPreviews().getComponent(i);

                    if (component instanceof Preview)
                        ((Preview)component).setSelected(component == this, true);
                }
            } else {

                if (previousPosition != -1) {
                    int start = getSelectionStart();

                    // Moving back towards the selection start deselects the
                    // neighbour that was left.
                    if (start <= position && previousPosition > position) {
                        Preview next = getPreviews().getNext(this);

                        if (next != null && next.isSelected())
                            next.setSelected(false, false);
                    } else if (start >= position && previousPosition < position) {
                        Preview previous = getPreviews().getPrevious(this);

                        if (previous != null && previous.isSelected())
                            previous.setSelected(false, false);
                    }
                }

                setSelected(true, true);
            }
        }

        /**
         * Selects every preview between the range start and this one, inclusive. With start 1 and
         * this at 4, previews 2 to 4 are selected, 1 being selected already. Without a start, -1,
         * the range runs from index 0.
         */
        private void selectRange() {
            int start = getSelectionStart();

            if (position < start)
                for (int i = position; i < start; i++) {

                    if (getParent().getComponent(i) instanceof Preview)
                        ((Preview)getParent().getComponent(i)).setSelected(true, true);
                }
            else if (position > start)
                for (int i = start + 1; i <= position; i++) {

                    if (getParent().getComponent(i) instanceof Preview)
                        ((Preview)getParent().getComponent(i)).setSelected(true, true);
                }
        }

        /**
         * Type-ahead in the strip: selects the next preview after this one whose name starts with
         * c, ignoring case, and wraps from the first preview, stopping before this one, when
         * nothing follows.
         */
        private void selectStartingWith(char c) {
            boolean found = false;
            c = Character.toLowerCase(c);
            Preview preview = getPreviews().getNext(this);

            while (preview != null && !(found = selectStartingWith(preview, c)))
                preview = getPreviews().getNext(preview);

            if (!found) {
                preview = getPreviews().getFirst();

                while (preview != null && preview != this && !selectStartingWith(preview, c))
                    preview = getPreviews().getNext(preview);
            }
        }

        private boolean selectStartingWith(Preview preview, char c) {

            if (preview.getFirstCharLower() == c) {
                preview.requestFocusInWindow();
                preview.select(true, -1);
                return true;
            } else
                return false;
        }

        /**
         * Changes the selection flag, repainting and firing a one-item list selection event only
         * on an actual change. Becoming selected stamps lastClick, which the edit listener uses,
         * and with makeVisible scrolls the preview into view; deselecting clears both the range
         * start and the click time.
         */
        private void setSelected(boolean value, boolean makeVisible) {
            boolean old = selected;
            selected = value;

            if (old != selected) {
                repaint();
                getPreviews().dispatchListSelectionEvent(new ListSelectionEvent(getPreviews(), position,
                                                                                position, false));

                if (selected)
                    lastClick = System.currentTimeMillis();
            }

            if (selected) {

                if (makeVisible)
                    makeVisible();
            } else {
                selectionStart = false;
                lastClick = -1;
            }
        }

        /**
         * The name field doubles as the keyboard handler for its preview: read-only and
         * transparent with white text while browsing, editable only during a rename.
         */
        private class Name
            extends JTextField {
            private Name() {
                super();
                setForeground(Color.WHITE);
                setOpaque(false);
                setBorder(new LineBorder(new Color(0, 0, 0, 0)));
                setHorizontalAlignment(JTextField.CENTER);
                setFocusable(true);
                setEditable(false);
            }

            /**
             * While it holds focus outside edit mode, a line is drawn under the centred text at
             * font height as the focus mark, since the field has no visible border.
             */
            public void paint(Graphics g) {
                super.paint(g);

                if (isFocusOwner() && !isEditable() && getText().length() > 0) {
                    FontMetrics metrics = getFontMetrics(getFont());
                    int textWidth = metrics.stringWidth(getText());
                    g.drawLine(getWidth() / 2 - textWidth / 2 - 2, metrics.getHeight(),
                               getWidth() / 2 + textWidth / 2, metrics.getHeight());
                }
            }

            /**
             * While editing, keys go to the text field as usual. Otherwise pressed keys navigate:
             * plain arrows move the selection, shifted arrows extend it, Home and End jump to the
             * ends, and any other press is passed to the pane, where Enter opens a folder. A typed
             * space starts editing and other characters run type-ahead.
             */
            protected void processKeyEvent(KeyEvent e) {

                if (isEditable())
                    super.processKeyEvent(e);
                else if (e.getID() == KeyEvent.KEY_PRESSED) {

                    switch (e.getKeyCode()) {

                    case KeyEvent.VK_LEFT:

                        // Arrows with any modifier other than shift alone fall through to the pane
                        // instead of moving.
                        if (e.getModifiers() == 0 || e.isShiftDown()) {
                            focusPrevious(!e.isShiftDown());
                            return;
                        }

                        break;
                    case KeyEvent.VK_RIGHT:

                        if (e.getModifiers() == 0 || e.isShiftDown()) {
                            focusNext(!e.isShiftDown());
                            return;
                        }

                        break;
                    case KeyEvent.VK_HOME:
                        focusFirstOrLast(true);
                        return;
                    case KeyEvent.VK_END:
                        focusFirstOrLast(false);
                        return;
                    }

                    // Reached for unhandled keys and for arrows held with other modifiers.
                    getPreviews().dispatchEvent(e);
                } else if (e.getID() == KeyEvent.KEY_TYPED &&
                           e.getKeyChar() != KeyEvent.CHAR_UNDEFINED &&
                           (e.getModifiers() == 0 || e.getModifiers() == KeyEvent.SHIFT_MASK)) {

                    // Space starts an edit directly, without the delay a mouse press needs.
                    if (KeyEvent.VK_SPACE == e.getKeyChar())
                        edit();
                    else
                        selectStartingWith(e.getKeyChar());
                }
            }
        }
    }

    /**
     * What the PROPFIND reported for one member resource: checked-out and lock state, and the
     * preview image URL.
     */
    private class PreviewEntry {
        private boolean checkedOut;
        private boolean locked;
        /**
         * Either a preview image URL or NO_PREVIEW; it stays null when no preview-set was
         * reported, and getImage then falls back to the document image through its catch.
         */
        private String url;
    }

    /**
     * The row container for previews. It never takes focus itself; its focus and list-selection
     * listeners sit in its own lists and receive events forwarded from the previews' name fields,
     * with the pane as source. lastFocussed remembers the preview that last held focus and is
     * cleared when that preview is removed.
     */
    public class PreviewPane
        extends JPanel {
        private List<FocusListener> focusListeners = new ArrayList<>();
        private List<ListSelectionListener> selectionListeners = new ArrayList<>();
        private Preview lastFocussed;

        /**
         * Lays the previews out in one horizontal row; Enter and double-clicks on the pane itself
         * open the selected folder here.
         */
        private PreviewPane() {
            super();
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setNavigationListener(this, this);
            addContainerListener(new ContainerAdapter() {
                public void componentRemoved(ContainerEvent e) {

                    if (e.getChild() == lastFocussed)
                        lastFocussed = null;
                }
            });
        }

        public void addFocusListener(FocusListener listener) {

            synchronized (focusListeners) {
                focusListeners.add(listener);
            }
        }

        public void addListSelectionListener(ListSelectionListener listener) {

            synchronized (selectionListeners) {
                selectionListeners.add(listener);
            }
        }

        /**
         * Copies the listener list under its lock so listeners can register or unregister during
         * dispatch. The event's source is set to the pane, so listeners see the pane and not the
         * inner name field.
         */
        private void dispatchFocusEvent(FocusEvent e) {
            List<FocusListener> copy;

            synchronized (focusListeners) {
                copy = new ArrayList<>(focusListeners);
            }

            e.setSource(this);

            for (FocusListener listener : copy) {

                if (e.getID() == FocusEvent.FOCUS_GAINED)
                    listener.focusGained(e);
                else if (e.getID() == FocusEvent.FOCUS_LOST)
                    listener.focusLost(e);
            }
        }

        /**
         * Delivers the event to a snapshot of the listeners, for the same reason as
         * dispatchFocusEvent.
         */
        private void dispatchListSelectionEvent(ListSelectionEvent e) {
            List<ListSelectionListener> copy;

            synchronized (selectionListeners) {
                copy = new ArrayList<>(selectionListeners);
            }

            for (ListSelectionListener listener : copy)
                listener.valueChanged(e);
        }

        /**
         * Returns the first child that is a Preview, or null when there is none.
         */
        private Preview getFirst() {

            for (int i = 0; i < getComponentCount(); i++) {

                if (getComponent(i) instanceof Preview)
                    return (Preview)getComponent(i);
            }

            return null;
        }

        private Preview getLast() {

            for (int i = getComponentCount() - 1; i >= 0; i--) {

                if (getComponent(i) instanceof Preview)
                    return (Preview)getComponent(i);
            }

            return null;
        }

        /**
         * Starts looking just after preview.position and so treats positions as child indexes,
         * which holds while previews are added in order to an emptied pane.
         */
        private Preview getNext(Preview preview) {

            for (int i = preview.position + 1; i < getComponentCount(); i++) {

                if (getComponent(i) instanceof Preview)
                    return (Preview)getComponent(i);
            }

            return null;
        }

        /**
         * Fills the viewport's height while keeping the width of the laid-out row, so horizontal
         * scrolling covers the whole strip.
         */
        public Dimension getPreferredSize() {
            return new Dimension((int)super.getPreferredSize().getWidth(), getParent().getHeight());
        }

        private Preview getPrevious(Preview preview) {

            for (int i = preview.position - 1; i >= 0; i--) {

                if (getComponent(i) instanceof Preview)
                    return (Preview)getComponent(i);
            }

            return null;
        }

        /**
         * The pane itself never takes focus; focus stays in the previews' name fields.
         */
        public boolean isFocusable() {
            return false;
        }

        public void removeFocusListener(FocusListener listener) {

            synchronized (focusListeners) {
                focusListeners.remove(listener);
            }
        }

        public void removeListSelectionListener(ListSelectionListener listener) {

            synchronized (selectionListeners) {
                selectionListeners.remove(listener);
            }
        }

        /**
         * Selects every preview without scrolling and then fires a single event spanning the first
         * to the last position, rather than one per preview; an empty pane fires nothing.
         */
        private void selectAll() {

            for (int i = 0; i < getComponentCount(); i++) {

                if (getComponent(i) instanceof Preview)
                    ((Preview)getComponent(i)).setSelected(true, false);
            }

            if (getFirst() != null)
                dispatchListSelectionEvent(new ListSelectionEvent(this, getFirst().position,
                                                                  getLast().position, false));
        }
    }

    /**
     * Right-aligns numeric values and shows them through a default DecimalFormat; identifier cells
     * are wrapped by wrapIcons with an icon panel.
     */
    private class TableRenderer
        extends AlternatingTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            setHorizontalAlignment(((URLManager.Property)value).value instanceof Number ? SwingConstants.RIGHT
                                       : SwingConstants.LEFT);
            return wrapIcons(super.getTableCellRendererComponent(table,
                                                                 ((URLManager.Property)value).value instanceof Number
                                                                     ? new DecimalFormat()
                                                                 .format(((URLManager.Property)value).value)
                                                                     : value, isSelected, hasFocus, row,
                                                                 column), (URLManager.Property)value);
        }

        /**
         * For identifier cells, builds a row of type icon, 4-pixel gap, the rendered text and the
         * lock or checked-out icons. Other cells come back unchanged.
         */
        private Component wrapIcons(Component component, URLManager.Property value) {

            if (!value.identifier)
                return component;

            ((JComponent)component).setBorder(null);
            JPanel panel = new JPanel();
            panel.setBackground(component.getBackground());
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setBorder(new EmptyBorder(0, 5, 0, 5));
            // Folders get the tree's closed-folder icon and files their MIME icon, with the tree's
            // default leaf icon when no type is known, so table and tree use the same icons.
            panel.add(new JLabel(isContainer(value) ? ((TreeRenderer)getTree()
                                                           .getCellRenderer()).getClosedIcon()
                                     : URLSelector.getIcon(value) != null ? URLSelector.getIcon(value)
                                     : ((TreeRenderer)getTree()
                                            .getCellRenderer()).getDefaultLeafIcon()));
            panel.add(Box.createHorizontalStrut(4));
            panel.add(component);

            // Only DAV properties with parameters get state icons.
            if (value instanceof URLManagerDAV.Property &&
                ((URLManagerDAV.Property)value).getParameters().size() > 0)
                addParameterIcons(panel, component.getBackground(), ((URLManagerDAV.Property)value)
                                  .getParameters());

            return panel;
        }
    }

    /**
     * JTree subclass that scrolls to a new selection only after a plain typed key, so type-ahead
     * brings the match into view while mouse and arrow-key moves are left alone.
     */
    private static class Tree
        extends JTree {
        private boolean listening;
        private boolean navigated;

        public void addNotify() {
            super.addNotify();

            // The listener is added once, though the tree is added again on each view change.
            if (!listening) {
                listening = true;
                addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {

                        if (navigated)
                            scrollPathToVisible(e.getPath());
                    }
                });
            }

            // Asks for focus each time the tree is added, which happens on every layout change
            // that puts the tree pane back.
            requestFocusInWindow();
        }

        /**
         * After the key is handled, navigated records whether it was a plain or shifted key press
         * carrying a character other than Delete, Enter or Space; the selection listener scrolls
         * only when it is true.
         */
        protected void processKeyEvent(KeyEvent e) {
            super.processKeyEvent(e);
            // Scroll to the selection only after a typed character key press,
            // not after arrow keys, delete, enter, space or modifier combinations
            // other than shift.
            navigated = e.getKeyCode() != KeyEvent.VK_DELETE && e.getKeyCode() != KeyEvent.VK_ENTER &&
                e.getKeyCode() != KeyEvent.VK_SPACE && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED &&
                e.getID() == KeyEvent.KEY_PRESSED &&
                (e.getModifiers() == 0 || e.getModifiers() == KeyEvent.SHIFT_MASK);
        }
    }

    /**
     * Chooses each leaf's icon from its name's MIME type, shows an empty name as "/", and adds the
     * state icons and the overlay for meta folders.
     */
    private static class TreeRenderer
        extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {

            // The leaf icon is set on the shared renderer before each leaf is painted, so every
            // leaf gets its own type icon.
            if (leaf) {
                Icon icon = URLSelector.getIcon(value);
                setLeafIcon(icon != null ? icon : getDefaultLeafIcon());
            }

            if (!selected)
                setBackgroundNonSelectionColor(tree.getBackground());

            JPanel panel = new JPanel();
            String name = value.toString();
            panel.setBackground(tree.getBackground());
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            // The renderer's label is placed in a panel so the state icons can follow it on the
            // same row.
            panel.add(super.getTreeCellRendererComponent(tree,
                                                         name == null ? value
                                                             : name.equals("") ? "/" : name, selected,
                                                         expanded, leaf, row, hasFocus));

            if (value instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode)value).getUserObject();

                if (userObject instanceof URLTreeModel.URLNode)
                    addParameterIcons(panel, tree.getBackground(), ((URLTreeModel.URLNode)userObject)
                        .getParameters());
            }

            return wrapMeta(panel, tree, value);
        }

        /**
         * Wraps a node's cell in a layered pane with a small letter at (5, 5) when its URL is an
         * http or https folder containing "/meta/" and the path from there has more than two
         * segments: "V" for an even segment count, "P" for an odd one. Any other node is returned
         * unchanged.
         */
        private static Component wrapMeta(final Component component, final JTree tree,
                                          Object value) {

            if (!(value instanceof DefaultMutableTreeNode))
                return component;

            Object userObject = ((DefaultMutableTreeNode)value).getUserObject();

            if (!(userObject instanceof URLTreeModel.URLNode))
                return component;

            URL url = ((URLTreeModel.URLNode)userObject).getUrl();
            String location = url.toString();
            int index = location.indexOf("/meta/");

            // Only folder URLs, those ending in a slash, are considered; the segments are counted
            // from "/meta/" onward.
            if (index != -1 && location.endsWith("/") && ("http".equals(url.getProtocol()) || "https"
                                                                                                  .equals(url
                                                                                                          .getProtocol()))) {
                String[] segments = be.re.util.Util.getPathSegments(location.substring(index));

                if (segments.length <= 2)
                    return component;

                JLayeredPane pane = new JLayeredPane() {
                    public Dimension getPreferredSize() {
                        return component.getPreferredSize();
                    }
                };
                pane.setOpaque(false);
                pane.setBackground(tree.getBackground());
                component.setSize(component.getPreferredSize());
                pane.add(component, JLayeredPane.DEFAULT_LAYER);
                // The letter is drawn at 8 points on the layer above the cell, over its top-left
                // corner.
                JLabel label = new JLabel(segments.length % 2 == 0 ? "V" : "P");
                label.setFont(label.getFont().deriveFont(8f));
                label.setSize(label.getPreferredSize());
                label.setLocation(5, 5);
                pane.add(label, new Integer(1));
                return pane;
            } else
                return component;
        }
    }

    /**
     * Set only while a preview name is being edited, so that focus loss can end the edit and put
     * back the saved name.
     */
    private interface CancelEdit {
        public void cancel();
    }
}
