/*
 * A Swing panel that lets the user build a table of search conditions, one per row, each row
 * joined to the next by "and" or "or", and run a search from a start URL. For http and https roots
 * the rows hold DavCondition objects, which are turned into an XML simple-search query and sent as
 * a WebDAV REPORT; the multistatus answer becomes ResultDav entries with score, title and
 * fragments. For other roots each row names a Condition whose static method is invoked by
 * reflection on every resource while containers are walked recursively. A Task runs either search.
 * The running and mustStop flags are shared between that task and the Swing event thread, and
 * results reach the list through invokeLater. Failures go to the registered report listeners.
 */
package be.re.app.uivi;

import be.re.gui.property.ComboBoxPropertyConnector;
import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.gui.task.Task;
import be.re.gui.util.AccumulateComboBox;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.DateTimeTableCellEditor;
import be.re.gui.util.EditableTable;
import be.re.gui.util.ExtendedListEditor;
import be.re.gui.util.ExtendedTableCellEditor;
import be.re.gui.util.GridBag;
import be.re.gui.util.MimeTypeListCellRenderer;
import be.re.gui.util.TableCellEditor;
import be.re.net.URLManager;
import be.re.util.CaseInsensitive;
import be.re.util.DublinCore;
import be.re.util.EventMulticaster;
import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.webdav.cmd.Activity;
import be.re.webdav.cmd.Principal;
import be.re.webdav.cmd.PropertyEditor;
import be.re.xml.ExpandedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Finder
		extends JPanel
		implements ReportEnabled
{
	/**
	 * Names of date-valued Dublin Core elements and terms, carrying the "dc-" or "dcterms-" prefix
	 * that isTime adds. A discovered meta property that matches one of them gets a TimeCondition
	 * and so a date editor.
	 */
	private static final Set<String> TIME;

	static {
		TIME = new HashSet<>(Arrays
			.asList(new String[]{"dc-date", "dcterms-created",
								 "dcterms-dateAccepted", "dcterms-dateCopyrighted",
								 "dcterms-dateSubmitted", "dcterms-issued",
								 "dcterms-modified", "dcterms-valid"}));
	}

	/**
	 * Maximum recursion depth of the non-DAV walk. A subtree below this depth is not visited, and
	 * a warning is reported instead.
	 */
	private static final int LEVELS = 100;

	/**
	 * The choices offered in column 0: display name strings for a non-DAV root, DavCondition
	 * objects for a DAV root. It is set by createConditionsTable, and executeFullTextSearch scans
	 * it for the "contains" condition.
	 */
	private Object[] conditions;
	/**
	 * Editor combo for column 0. Meta-property conditions are appended to it later, after the
	 * background fetch started by getDavConditions finishes.
	 */
	private JComboBox conditionsBox;
	private EditableTable conditionsTable;
	/**
	 * Cache of choice values, keyed by DAV field name. It is filled by the loadValues methods that
	 * fetch values from the server, and setValues reads it first so that each field is fetched at
	 * most once.
	 */
	private Map<String,Object[]> davValues = new HashMap<>();
	/**
	 * Per-row validation flags written by validateDavConditions. Index 0 marks a missing or
	 * non-DAV condition, and index 1 marks a value that the condition rejected. The field is null
	 * when the last validation found no error.
	 */
	private boolean[][] errors = null;
	private static DocumentBuilderFactory domFactory;
	private ActionSpace executeAction = new ActionSpace();
	/**
	 * Set by the stop action or by stop(). The recursive walk and the DAV property handler check
	 * it and end early. It is reset when the task finishes.
	 */
	private boolean mustStop = false;
	/**
	 * Editor for column 3. Index 0 is the "and" label and index 1 the "or" label. isOr and
	 * setForceOperators depend on this order.
	 */
	private JComboBox operators = new JComboBox<>
	(new String[]{Util.getResource("and_label"),
				  Util.getResource("or_label")});
	private EventMulticaster reportListeners = new EventMulticaster();
	/**
	 * Created in a field initializer, so the field is still null while the JPanel constructor
	 * runs.
	 */
	private JList resultsList = createResultsList();
	private Component resultsPane = createPane(resultsList, null);
	/**
	 * True while a search task is active. checkActions enables the execute and stop actions from
	 * it.
	 */
	private boolean running = false;
	private Object source;
	private ActionSpace stopAction = new ActionSpace();
	private JTabbedPane tabbedPane = new JTabbedPane();
	private Uivi uivi;
	/**
	 * The start URL, bound to the editable combo in the control panel through the "url" bean
	 * property. Searches always start from this value, not from the constructor's root.
	 */
	private String url;

	static {
		// A failure to create the factory aborts class initialization, so no Finder can be built
		// without it.
		try {
			domFactory = be.re.xml.Util.newDocumentBuilderFactory(false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The order of steps matters. The condition table is built first, and that call also sets
	 * conditions and conditionsBox. The tabs come next, then the control panel, which prepares
	 * both actions and sets the url. The model listener is added last, so that any row change
	 * re-evaluates whether execute is enabled.
	 */
	Finder(Object source, URL root, ParameterManager parameterManager, Uivi uivi)
			throws Exception
	{
		this.source = source;
		this.uivi = uivi;
		// A non-http root offers the parameter manager's display names with plain text editors. An
		// http or https root offers DAV conditions with per-condition editors, and it also starts
		// fetching the server's meta properties.
		conditionsTable = !"http".equals(root.getProtocol()) &&
						  !"https".equals(root.getProtocol()) ?
						  createConditionsTable(getConditions(parameterManager),
												false) :
						  createConditionsTable(getDavConditions(root), true);
		tabbedPane.setTabPlacement(JTabbedPane.LEFT);
		tabbedPane.addTab(Util.truncate(Util.getResource("conditions_label")),
						  null,
						  createTablePane(conditionsTable,
										  conditionsTable.getPopupMenu()),
						  Util.getResource("conditions_label"));
		tabbedPane.addTab(Util.truncate(Util.getResource("results_label")),
						  null,
						  resultsPane,
						  Util.getResource("results_label"));
		setLayout(new GridBagLayout());
		add(tabbedPane, GridBag.constraints(0, 0));
		// Only a non-DAV root passes a Condition array down to the execute action. The null passed
		// for DAV roots is what later makes search take the REPORT path.
		add(createControlPanel
				(root,
				 !"http".equals(root.getProtocol()) &&
				 !"https".equals(root.getProtocol()) ?
				 parameterManager.getConditions() : null),
			new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(5, 5, 0, 0), 0, 0));
		conditionsTable.getModel().addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e) {
				checkActions();
			}
		});
	}

	/**
	 * Focus listeners go to the results list. While the JPanel constructor runs, field
	 * initializers have not yet executed and resultsList is null, so in that case the listener
	 * falls back to the panel itself.
	 */
	public void addFocusListener(FocusListener listener) {
		if (resultsList != null) {
			resultsList.addFocusListener(listener);
		} else {
			super.addFocusListener(listener);
		}
	}

	public void addReportListener(ReportListener listener) {
		reportListeners.add(listener);
	}

	/**
	 * A pruned branch is replaced by an array of nulls, so checking its first entry is enough.
	 * getMethods never creates an empty branch. With no branches at all the result is false, and
	 * search then does not descend.
	 */
	private static boolean anyAndBranches(Method[][] methods) {
		for (Method[] m: methods) {
			if (m[0] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Execute also needs at least one row. This method is called both from the search task and
	 * from Swing listeners.
	 */
	private void checkActions() {
		stopAction.setEnabled(running);
		executeAction.setEnabled(!running && conditionsTable.getRowCount() > 0);
	}

	/**
	 * Runs on every selection change. It swaps the editors of column 2 (value) and column 1
	 * (operator) to match the condition in the selected row, so that editing an existing row uses
	 * the right choices.
	 */
	private void checkCellEditor(DefaultCellEditor comparisonEditor,
								 DefaultCellEditor davChoiceEditor,
								 DefaultCellEditor textEditor)
	{
		if (conditionsTable.getSelectedRow() != -1) {
			Object condition = conditionsTable.
				getValueAt(conditionsTable.getSelectedRow(), 0);
			if (condition instanceof DavCondition &&
				((DavCondition)condition).isChoice())
			{
				fillDavChoiceEditor((DavCondition)condition, davChoiceEditor);
				conditionsTable.getColumnModel().getColumn(2).
					setCellEditor(davChoiceEditor);
			} else {
				conditionsTable.getColumnModel().getColumn(2).
					setCellEditor(textEditor);
			}
			if (condition instanceof DavCondition) {
				fillDavOperators((DavCondition)condition, comparisonEditor);
				conditionsTable.getColumnModel().getColumn(1).
					setCellEditor(comparisonEditor);
			}
		}
	}

	/**
	 * Removes the first element until none remain. This works on any MutableComboBoxModel, which
	 * has no removeAll method.
	 */
	private static void clear(final MutableComboBoxModel model) {
		while (model.getSize() > 0) {
			model.removeElementAt(0);
		}
	}

	private static void clear(final DefaultTableModel model) {
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
	}

	/**
	 * Reads the 207 Multi-Status body entry by entry. Each href with status 200, or -1, becomes a
	 * ResultDav added on the event thread. Returning false from the handler once mustStop is set
	 * ends the reading early.
	 */
	private void consumeResult(final URL url, Client.Response response)
			throws Exception
	{
		be.re.webdav.Util.readPropertyList
			(url,
			 response,
			 new be.re.webdav.Util.PropertyHandler()
			 {
				public boolean handle(final URL href,
									  final Element[] properties,
									  final int statusCode) {
					if (mustStop) {
						return false;
					}
					if (statusCode == HttpURLConnection.HTTP_OK ||
						statusCode == -1) {
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run() {
								try {
									((DefaultListModel)resultsList.getModel()).addElement(new ResultDav(new URL(getUrl()).getUserInfo() != null ? be.re.net.Util.setUserInfo(href, new URL(getUrl()).getUserInfo()) : href,
																									   getScore(properties),
																									   getFragments(properties),
																									   getTitle(properties)));
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
					return true;
				}
			 },
			 new be.re.webdav.Util.ReportMultistatus()
			 {
				public boolean report(URL href,
									  int statusCode,
									  Element error,
									  String responseDescription)
									  throws IOException
				{
					// Chooses the message in this order: the server's response description, then a
					// message derived from the precondition error element, then the reason phrase
					// for the status code.
					be.re.webdav.cmd.Util.
						report(href,
							   responseDescription != null ?
							   responseDescription :
							   error != null ?
							   be.re.webdav.Util.getPreconditionMessage(error) :
							   be.re.webdav.Util.
							   	getReasonPhrase("REPORT",
									statusCode),
								true);
					return true;
				}
			 },
			 true);
	}

	/**
	 * Shallow copy: the branch arrays are shared, and only replacing an entry stays private to the
	 * copy.
	 */
	private static Method[][] copyMethods(Method[][] methods) {
		// Each child of a container receives its own copy from the parent's array. Pruning in one
		// child's subtree therefore replaces entries only in that copy and never reaches its
		// siblings.
		Method[][] result = new Method[methods.length][];
		System.arraycopy(methods, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Builds the four-column table: condition, comparison, argument and the and/or joiner. The
	 * editors are tied to the chosen condition only when dav is true. The table starts with one
	 * row.
	 */
	private EditableTable createConditionsTable(Object[] conditions,
													final boolean dav) {
		this.conditions = conditions;
		EditableTable result = new EditableTable();
		((DefaultTableModel)result.getModel())
			.setColumnIdentifiers(new Object[]{Util.getResource("condition_label"),
											   "",
											   Util.getResource("argument_label"),
											   ""});
		// The default comparison editor holds only "=". Its first item is also the value that new
		// or reset rows get in column 1.
		final JComboBox comparison = new JComboBox<>(new Object[]{"="});
		conditionsBox = new JComboBox<>(conditions);
		result.getColumnModel().getColumn(0).
			setCellEditor(new DefaultCellEditor(conditionsBox));
		result.getColumnModel().getColumn(1).
			setCellEditor(new DefaultCellEditor(comparison));
		result.getColumnModel().getColumn(1).setMaxWidth(40);
		if (dav) {
			// Two separate combo editors are created. One holds the operators of the chosen DAV
			// condition and the other holds its value choices. fillDavChoiceEditor later sets the
			// value combo's editability per condition.
			final DefaultCellEditor comparisonEditor = getDavChoiceEditor(false,
																		  result);
			final DefaultCellEditor davChoiceEditor = getDavChoiceEditor(true,
																		 result);
			final TableCellEditor textEditor= new TableCellEditor
					(new JTextField());
			final DateTimeTableCellEditor timeEditor = new DateTimeTableCellEditor();
			textEditor.setTable(result);
			timeEditor.setTable(result);
			// When a condition is picked in column 0, column 2 gets one of three editors: a value
			// list for choice conditions, a date-time editor for time conditions, or plain text.
			// Column 1 gets the operators of the chosen DAV condition.
			conditionsBox.addItemListener(new ItemListener()
										  {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (e.getItem() instanceof DavCondition &&
							((DavCondition)e.getItem()).isChoice()) {
							fillDavChoiceEditor((DavCondition)e.getItem(),
												davChoiceEditor);
							result.getColumnModel().getColumn(2).
								setCellEditor(davChoiceEditor);
						} else if (e.getItem() instanceof TimeCondition) {
							result.getColumnModel().getColumn(2).
								setCellEditor(timeEditor);
						} else {
							result.getColumnModel().getColumn(2).
								setCellEditor(textEditor);
						}
						if (e.getItem() instanceof DavCondition) {
							fillDavOperators((DavCondition)e.getItem(),
											 comparisonEditor);
							result.getColumnModel().getColumn(1).
								setCellEditor(comparisonEditor);
						}
					}
				}
			});
			// Re-syncs the editors when the user moves to another row, because each row may hold a
			// different condition type.
			result.getSelectionModel().
				addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e) {
						checkCellEditor(comparisonEditor,
										davChoiceEditor,
										textEditor);
					}
				});
		} else {
			result.getColumnModel().getColumn(2).
				setCellEditor(new DefaultCellEditor(new JTextField()));
		}
		result.getColumnModel().getColumn(3).
			setCellEditor(new DefaultCellEditor(operators));
		result.getColumnModel().getColumn(3).setMaxWidth(50);
		result.getSelectionModel().
			addListSelectionListener(new ListSelectionListener()
									  {
				public void valueChanged(ListSelectionEvent e) {
					checkActions();
				}
			});
		// Registered before the first addRow, so the initial row's empty joiner is already turned
		// into "and" when the row is inserted.
		setForceOperators(result, comparison, operators);
		// Example: a 12-point font gives 1.8 × 12 = 21.6, which is truncated to a row height of 21
		// pixels.
		result.setRowHeight((int)(1.8*conditionsBox.getFont().getSize2D()));
		((DefaultTableModel)result.getModel())
			.addRow(new Object[]{conditions.length > 0 ?
								 conditionsBox.getItemAt(0) : "",
								 comparison.getItemAt(0), "", ""});
		// When column 0 of a single row changes, the comparison is reset to "=" and the argument
		// is cleared, so a value entered for the previous condition type is not carried over.
		result.getModel().addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e) {
				if (e.getColumn() == 0 && e.getFirstRow() == e.getLastRow()) {
					((TableModel)e.getSource()).
						setValueAt(comparison.getItemAt(0), e.getFirstRow(), 1);
					((TableModel)e.getSource()).
						setValueAt("", e.getFirstRow(), 2);
				}
			}
		});
		return result;
	}

	/**
	 * The actions are prepared before the buttons are bound to them, and setUrl runs last, after
	 * the connector is attached, so the combo shows the root.
	 */
	private JPanel createControlPanel(URL root, Object[] conditions) {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout(5, 0));
		result.add(new JLabel(Util.getResource("url_label")),
				   BorderLayout.WEST);
		AccumulateComboBox startUrl = new AccumulateComboBox();
		startUrl.setEditable(true);
		result.add(startUrl, BorderLayout.CENTER);
		prepareStopAction();
		prepareExecuteAction(conditions);
		JButton stopButton = new JButton();
		JButton executeButton = new JButton();
		JPanel buttonPanel = new JPanel();
		// The tooltips name the same shortcuts that prepareStopAction and prepareExecuteAction
		// install.
		stopButton.setToolTipText(be.re.util.Util.isMac() ? "\u2318S" : "Ctrl-S");
		executeButton.setToolTipText(be.re.util.Util.isMac() ? "\u2318E" : "Ctrl-E");
		buttonPanel.setLayout(new BorderLayout(5, 0));
		buttonPanel.add(executeButton, BorderLayout.WEST);
		buttonPanel.add(stopButton, BorderLayout.EAST);
		result.add(buttonPanel, BorderLayout.EAST);
		stopAction.add(stopButton);
		executeAction.add(executeButton);
		ComboBoxPropertyConnector connector = new ComboBoxPropertyConnector();
		connector.setBean(this);
		connector.setBeanProperty("url");
		connector.setComboBox(startUrl);
		setUrl(root.toString());
		return result;
	}

	private JComponent createPane(JComponent contents, JPopupMenu popupMenu) {
		JScrollPane pane = new JScrollPane(contents);
		pane.setBorder(new EmptyBorder(0, 0, 0, 0));
		if (popupMenu != null) {
			Util.installPopupMouseListener(new Component[]{pane, contents},
						   popupMenu);
		}
		return pane;
	}

	/**
	 * The root element is simple-search in the urn:be-re:dav namespace, with that namespace
	 * declared explicitly as the default. generateFieldExpression may later append a DAV:prop
	 * child to it.
	 */
	private static Document createQueryDocument() {
		try {
			Document result = be.re.xml.Util.
				getDocumentBuilder
				(domFactory, null).newDocument();
			Element element = result.createElementNS("urn:be-re:dav",
													 "simple-search");
			element.setAttributeNS("http://www.w3.org/2000/xmlns/",
								   "xmlns",
								   "urn:be-re:dav");
			result.appendChild(element);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private JList createResultsList() {
		JList result = new JList<>();
		result.setModel(new DefaultListModel<>());
		result.setBorder(new EmptyBorder(5, 5, 5, 5));
		return result;
	}

	private JComponent createTablePane(JTable table, JPopupMenu popupMenu) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(createPane(table, popupMenu));
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		panel.add(be.re.gui.util.Util.createTableControls(table, 5));
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		be.re.gui.util.Util.setBackground(panel, table.getBackground());
		table.setBorder(new EmptyBorder(0, 0, 0, 0));
		return panel;
	}

	/**
	 * Clears old results on the calling thread, then runs the search as a Task. For an http or
	 * https URL the rows are validated first. If validation fails, the search is skipped and the
	 * repaint shows the flagged rows. A null conditions argument selects the DAV search. Both
	 * runnables reset running and mustStop.
	 */
	private void execute(final Object[] conditions)
	{
		((DefaultListModel)resultsList.getModel()).clear();
		new Task(Util.getResource("task_find") + " " + getUrl(), this,
				 new Runnable()
				 {
					public void run() {
						try {
							running = true;
							checkActions();
							if (conditionsTable.getRowCount() > 0 &&
								(!"http".equals(new URL(getUrl()).getProtocol()) &&
								 !"https".equals(new URL(getUrl()).getProtocol()) ||
								 validateDavConditions())) {
								tabbedPane.setSelectedComponent(resultsPane);
								search(getUrl(), conditions);
							}
							conditionsTable.repaint();
						} catch (InvocationTargetException e) {
							reportListeners.dispatch
								(new ReportEvent(Finder.this,
												 e.getTargetException().getMessage()));
						} catch (Exception e) {
							reportListeners.dispatch
								(new ReportEvent(Finder.this, e.getMessage()));
						} finally {
							running = false;
							mustStop = false;
							checkActions();
						}
					}
				 },
				 new Runnable()
				 {
					public void run() {
						running = false;
						mustStop = false;
						checkActions();
					}
				 });
	}

	/**
	 * Replaces the table with a single row that uses the "contains" DAV condition and runs a DAV
	 * search. A non-DAV table holds only strings, so no condition matches and nothing runs.
	 */
	void executeFullTextSearch(String textSearch) {
		clear((DefaultTableModel)conditionsTable.getModel());
		((DefaultTableModel)conditionsTable.getModel())
			.addRow(new String[]{"", "=", "", "and"});
		boolean set = false;
		for (int i = 0; !set && i < conditions.length; ++i) {
			if (conditions[i] instanceof DavCondition &&
				((DavCondition)conditions[i]).getField().equals("contains")) {
				// Setting column 0 fires the table listener that clears column 2, so the search
				// text has to be written after this step.
				conditionsTable.setValueAt(conditions[i], 0, 0);
				set = true;
			}
		}
		if (set) {
			conditionsTable.setValueAt(textSearch, 0, 2);
			execute(null);
		}
	}

	/**
	 * Reloads the value combo for the given condition and keeps the selected row's current value
	 * selected. The MIME renderer stays on the shared combo once a TypeCondition has used it.
	 */
	private void fillDavChoiceEditor(final DavCondition condition,
									 final DefaultCellEditor editor) {
		final JComboBox valueBox = (JComboBox)editor.getComponent();
		Object value = conditionsTable.
			getValueAt(conditionsTable.getSelectedRow(), 2);
		if (condition instanceof TypeCondition) {
			valueBox.setRenderer(new MimeTypeListCellRenderer());
		}
		valueBox.setEditable(condition.isEditable());
		setValues((MutableComboBoxModel)valueBox.getModel(), condition);
		if (valueBox.getItemCount() > 0) {
			valueBox.setSelectedItem(value);
		}
	}

	/**
	 * Replaces the operator choices with the ones the condition supports and selects the first,
	 * which is always "=" for the built-in conditions.
	 */
	private void fillDavOperators(final DavCondition condition,
								  final DefaultCellEditor editor) {
		JComboBox comparisonBox = (JComboBox)editor.getComponent();
		comparisonBox.removeAllItems();
		for (String supported: condition.getOperators()) {
			comparisonBox.addItem(supported);
		}
		if (comparisonBox.getItemCount() > 0) {
			comparisonBox.setSelectedIndex(0);
		}
	}

	/**
	 * Wraps rows from (inclusive) to to (exclusive) in expr/and. For example, from 2 to 4 yields
	 * an and element holding the expressions of rows 2 and 3.
	 */
	private Element generateAnd(Document query, int from, int to) {
		Element and = query.createElementNS("urn:be-re:dav", "and");
		Element result = query.createElementNS("urn:be-re:dav", "expr");
		result.appendChild(and);
		for (int i = from; i < to; ++i) {
			and.appendChild(((DavCondition)conditionsTable.getValueAt(i, 0)).
						 generate(query, conditionsTable.getValueAt(i, 2),
								  (String)conditionsTable.getValueAt(i, 1)));
		}
		return result;
	}

	/**
	 * Builds expr with field, op and value children. The first "contains" expression in a document
	 * also adds a DAV:prop that asks for score, title and fragments, which the result parsing
	 * reads. Later "contains" expressions find the prop already present and add nothing.
	 */
	private static Element generateFieldExpression
			(Document query, String field, String operator, String value) {
		Element result = query.createElementNS("urn:be-re:dav", "expr");
		result.appendChild(query.createElementNS("urn:be-re:dav", "field")).
			appendChild(query.createTextNode(field));
		result.appendChild(query.createElementNS("urn:be-re:dav", "op")).
			appendChild(query.createTextNode(operator));
		result.appendChild(query.createElementNS("urn:be-re:dav", "value")).
			appendChild(query.createTextNode(value));
		if ("contains".equals(field) &&
			be.re.xml.Util.selectFirstChild
			(query.getDocumentElement(),
			 "DAV:",
			 "prop") == null) {
			Node prop = query.getDocumentElement().appendChild
				(query.createElementNS("DAV:", "prop"));
			prop.appendChild
				(query.createElementNS("urn:be-re:dav", "score"));
			prop.appendChild
				(query.createElementNS("urn:be-re:dav", "title"));
			prop.appendChild
				(query.createElementNS("urn:be-re:dav", "fragments"));
		}
		return result;
	}

	/**
	 * A single row becomes the query expression directly. Otherwise each row whose joiner is "or"
	 * closes an and-group. Example: five rows with "or" at rows 1 and 3 give ors = [1, 3] and the
	 * groups [0,2), [2,4) and, since 3 < 4, a trailing group [4,5). If the last row is "or", there
	 * is no trailing group.
	 */
	private Document generateQuery() {
		Element currentExpr = null;
		Document query = createQueryDocument();
		if (conditionsTable.getRowCount() == 1) {
			currentExpr =
				((DavCondition)conditionsTable.getValueAt(0, 0)).
				generate(query, conditionsTable.getValueAt(0, 2),
						 (String)conditionsTable.getValueAt(0, 1));
		} else {
			Integer[] ors = getOrPositions();
			if (ors.length > 0) {
				currentExpr = query.createElementNS("urn:be-re:dav", "or");
				for (int i = 0; i < ors.length; ++i) {
					currentExpr.
						appendChild(generateAnd(query,
												i == 0 ? 0 : ors[i-1]+1,
												ors[i]+1));
				}
				if (ors[ors.length-1] < conditionsTable.getRowCount()-1) {
					currentExpr.
						appendChild(generateAnd
									(query, ors[ors.length-1]+1,
									 conditionsTable.getRowCount()));
				}
			} else {
				currentExpr = generateAnd(query, 0, conditionsTable.getRowCount());
			}
		}
		// The expression goes before DAV:prop. When there is no prop, the reference node is null,
		// and DOM insertBefore then appends.
		query.getDocumentElement().
			insertBefore(currentExpr,
						 be.re.xml.Util.
						 selectFirstChild(query.getDocumentElement(),
										  "DAV:",
										  "prop"));
		return query;
	}

	/**
	 * Returns one argument per row, in row order. inSelection finds a method's argument by its
	 * flat position across all branches.
	 */
	private String[] getArguments() {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < conditionsTable.getRowCount(); ++i) {
			result.add((String)conditionsTable.getModel().getValueAt(i, 2));
		}
		return result.toArray(new String[result.size()]);
	}

	private String[] getConditions(ParameterManager parameterManager) {
		Condition[] conditions = parameterManager.getConditions();
		String[] result = new String[conditions.length];
		for (int i = 0; i < conditions.length; ++i) {
			result[i] = conditions[i].displayName;
		}
		return result;
	}

	JTable getConditionsTable() {
		return conditionsTable;
	}

	/**
	 * Wraps a combo with a DefaultComboBoxModel, so its model can be cast to MutableComboBoxModel
	 * when values are filled.
	 */
	private DefaultCellEditor getDavChoiceEditor(boolean editable,
												 JTable table) {
		final JComboBox valueBox = new JComboBox<>(new DefaultComboBoxModel());
		ExtendedTableCellEditor cellEditor = new
			ExtendedTableCellEditor(valueBox, new ExtendedListEditor());
		valueBox.setEditable(editable);
		cellEditor.setTable(table);
		return cellEditor;
	}

	/**
	 * The contains condition allows only "=". A null operator array, as for displayname, falls
	 * back to "=" and "!=". The server's meta properties are fetched in the background and
	 * appended to conditionsBox later.
	 */
	private DavCondition[] getDavConditions(URL url) throws Exception {
		DavCondition[] result = new DavCondition[]{
			new StringCondition("contains",
								"dav_contains",
								new String[]{"="}),
			new StringCondition("displayname",
								"dav_displayname",
								null),
			new ActivityCondition(),
			new BooleanCondition("checked-out",
								 "dav_checked_out"),
			new LabelCondition(),
			new TypeCondition(),
			new PrincipalCondition("owner",
								   "dav_owner"),
			new BooleanCondition("locked",
								 "dav_locked"),
			new BooleanCondition("collection",
								 "dav_collection"),
			new TimeCondition("getlastmodified",
							  "dav_getlastmodified"),
			new TimeCondition("creation-date",
							  "dav_creation_date"),
			new PrincipalCondition("creator-displayname",
								   "dav_creator_displayname"),
			new BooleanCondition("auto-merged",
								 "dav_auto_merged"),
			new BooleanCondition("merge-incomplete",
								 "dav_merge_incomplete"),
			new IntegerCondition("getcontentlength",
								 "dav_getcontentlength")
		};
		getMetaConditions(url);
		return result;
	}

	/**
	 * Sums the lengths of the branches before branch i and adds j. Example: branch lengths [2, 3],
	 * i = 1 and j = 1 give 2 + 1 = 3.
	 */
	private static int getFlatIndex(Method[][] methods, int i, int j) {
		int result = 0;
		for (int k = 0; k < i; ++k) {
			result += methods[k].length;
		}
		return result+j;
	}

	/**
	 * Renders a fragment's node list as HTML, recursing into children and then into siblings. Text
	 * is escaped, term elements are wrapped in red bold, other elements contribute only their
	 * children, and other node types contribute nothing. Example: a, term(b), c gives a<b
	 * color="red">b</b>c.
	 */
	private static String getFragmentText(Node node) {
		return node == null ?
			   "" :
			   (node instanceof Text ?
				be.re.xml.Util.
					escapeText(((Text)node).getData()) :
				node instanceof Element ?
					("term".equals(node.getLocalName()) ? "<b color=\"red\">" : "") +
					getFragmentText(node.getFirstChild()) +
					("term".equals(node.getLocalName()) ? "</b>" : "") :
				"") +
			   getFragmentText(node.getNextSibling());
	}

	/**
	 * Returns an empty array when the response has no fragments property. ResultDav then shows no
	 * fragment line.
	 */
	private static String[] getFragments(Element[] properties) {
		Element element = getProperty(properties,
									  new ExpandedName("urn:be-re:dav",
													   "fragments"));
		if (element == null) {
			return new String[0];
		}
		Element[] fragments = be.re.xml.Util.
			selectElements(element,
						   new ExpandedName[]
								{new ExpandedName("urn:be-re:dav",
												  "fragment")});
		String[] result = new String[fragments.length];
		for (int i = 0; i < fragments.length; ++i) {
			result[i] = getFragmentText(fragments[i].getFirstChild());
		}
		return result;
	}


	/**
	 * Fetches the properties on a new thread and adds the conditions on the event thread. If the
	 * fetch fails, the RuntimeException ends that thread and no meta conditions are added.
	 */
	private void getMetaConditions(URL url) throws Exception {
		new Thread(new Runnable()
				   {
					public void run() {
						final String[] properties = getMetaProperties(url);
						SwingUtilities.invokeLater(new Runnable()
										{
											public void run() {
												for (String property: properties) {
													conditionsBox.addItem(isTime(property) ? new TimeCondition(property) : new MetaCondition(property));
												}
											}
										}
						);
					}
				}).start();
	}

	/**
	 * Sorts the names case-insensitively. The busy indicator is ended in finally, even when the
	 * fetch fails.
	 */
	private String[] getMetaProperties(URL url) {
		try {
			uivi.startBusy();
			String[] properties = be.re.webdav.cmd.Util.getExistingMetaProperties(url);
			Arrays.sort(properties, new CaseInsensitive());
			return properties;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			uivi.endBusy();
		}
	}

	/**
	 * The name has the form class.method. For example, a.b.C.m looks up the public method m(URL,
	 * String) on class a.b.C. Any lookup failure is replaced by a localized message that quotes
	 * the name.
	 */
	private Method getMethod(String name) throws Exception {
		try {
			return Class.forName(name.substring(0, name.lastIndexOf('.'))).
				getMethod(name.substring(name.lastIndexOf('.')+1),
						  new Class[]{URL.class, String.class});
		} catch (Exception e) {
			throw new Exception(MessageFormat.format(Util.getResource("method_error"), name));
		}
	}

	/**
	 * Groups the rows into and-branches, and a row whose joiner is "or" closes the current branch.
	 * Example: A "and", B "or", C "and" give [[A, B], [C]]. A row whose column 0 matches no
	 * condition's display name adds no method.
	 */
	private Method[][] getMethods(Condition[] conditions) throws Exception {
		List<Method> currentAnd = null;
		List<List<Method>> or = new ArrayList<>();
		for (int i = 0; i < conditionsTable.getRowCount(); ++i) {
			for (Condition condition: conditions) {
				if (condition.displayName.equals
						(conditionsTable.getModel().getValueAt(i, 0))) {
					if (currentAnd == null) {
						currentAnd = new ArrayList<>();
						or.add(currentAnd);
					}
					currentAnd.add(getMethod(condition.method));
					if (isOr(i)) {
						currentAnd = null;
					}
					break;
				}
			}
		}
		Method[][] result = new Method[or.size()][];
		for (int i = 0; i < result.length; ++i) {
			result[i] = or.get(i).toArray(new Method[0]);
		}
		return result;
	}

	/**
	 * Returns the row indexes whose joiner is "or", in ascending order. generateQuery uses them as
	 * group boundaries.
	 */
	private Integer[] getOrPositions() {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < conditionsTable.getRowCount(); ++i) {
			if (isOr(i)) {
				result.add(i);
			}
		}
		return result.toArray(new Integer[0]);
	}

	private static Element getProperty(Element[] properties,
									   final ExpandedName property) {
		for (Element prop: properties) {
			if (new ExpandedName(prop).equals(property)) {
				return prop;
			}
		}
		return null;
	}

	JList getResultsList() {
		return resultsList;
	}

	/**
	 * Turns a fractional score into a percentage. Example: "0.873" × 100 = 87.3, which rounds to
	 * "87%". A missing, empty or non-numeric score gives null, and ResultDav then omits the score.
	 */
	private static String getScore(Element[] properties) {
		String score = be.re.xml.Util.
			getText(getProperty(properties,
								new ExpandedName("urn:be-re:dav",
												 "score")));
		try {
			return score == null || "".equals(score) ?
					null :
					String.valueOf(Math.round(Float.parseFloat(score)*100))+"%";
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the URLs of the selected results as strings, in list order.
	 */
	String[] getSelection() {
		Object[] selection = resultsList.getSelectedValues();
		String[] result = new String[selection.length];
		for (int i = 0; i < selection.length; ++i) {
			result[i] = ((Result)selection[i]).getUrl().toString();
		}
		return result;
	}

	Object getSource() {
		return source;
	}

	private static String getTitle(Element[] properties) {
		return be.re.xml.Util.
			getText(getProperty(properties,
								new ExpandedName("urn:be-re:dav",
												 "title")));
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Tests a resource against the or-of-ands condition tree. Each outer entry is one and-branch
	 * and the resource matches when any branch that is not pruned has every method report a match.
	 * Branches are tried in order and evaluation stops at the first matching one.
	 */
	private static boolean inSelection(URL url,
									   Method[][] methods,
									   String[] arguments) throws Exception {
		boolean or = false;
		for (int i = 0; !or && i < methods.length; ++i) {
			// A null first entry means an earlier resource pruned this branch, so it is skipped.
			if (methods[i][0] != null) {
				boolean and = true;
				boolean prune = false;
				for (int j = 0; and && j < methods[i].length; ++j) {
					// Each method is invoked statically with the resource URL and its row
					// argument, and it must return an Integer.
					int result = ((Integer)methods[i][j].
							  invoke(null,
							  new Object[]{url,
										   arguments[getFlatIndex(methods, i, j)]}));
					// TRUE and TRUE_PRUNE match; FALSE_PRUNE and TRUE_PRUNE stop evaluating this
					// branch further down.
					and = result == Conditions.TRUE ||
						  result == Conditions.TRUE_PRUNE;
					// A branch whose methods report a _PRUNE result is replaced in the caller's array by
					// one of as many nulls, which keeps the flat argument index of the later
					// branches. Children receive a copy made after this call, so a pruned branch
					// is never tried again further down this subtree.
					if (result == Conditions.FALSE_PRUNE ||
						result == Conditions.TRUE_PRUNE) {
						prune = true;
					}
				}
				or = and;
				if (prune) {
					methods[i] = new Method[methods[i].length];
				}
			}
		}
		return or;
	}

	/**
	 * Compares against the "or" label at index 1 of the joiner combo. Any other value, including
	 * the literal "and" set by executeFullTextSearch, counts as not-or.
	 */
	private boolean isOr(int row) {
		return conditionsTable.getModel().getValueAt(row, 3).
				equals(operators.getItemAt(1));
	}

	/**
	 * Tries the Dublin Core element name with "dc-", then the term name with "dcterms-", and
	 * finally the bare term name. Example: a property whose element is "date" matches "dc-date". A
	 * property that is not a term gives null, which a HashSet does not contain.
	 */
	private static boolean isTime(String property) {
		String name = DublinCore.getElement(property);
		if (name != null && TIME.contains("dc-"
									 	  + name)) {
			return true;
		} else {
			name = DublinCore.getTerm(property);
			if (name != null && TIME.contains("dcterms-"
										 	  + name)) {
				return true;
			} else {
				return TIME.contains(name);
			}
		}
	}

	/**
	 * Starts disabled, and checkActions enables it once rows exist. Ctrl-E, or Cmd-E on a Mac,
	 * triggers it anywhere in the focused window.
	 */
	private void prepareExecuteAction(final Object[] conditions) {
		executeAction.setText(Util.getResource("execute_label"));
		executeAction.setEnabled(false);
		executeAction.addActionListener(new ActionListener()
										 {
			public void actionPerformed(ActionEvent e) {
				execute(conditions);
			}
		});
		getInputMap(WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_E,
									   be.re.util.Util.isMac() ?
									   InputEvent.META_MASK :
									   InputEvent.CTRL_MASK), "execute");
		getActionMap().put("execute", executeAction);
	}

	/**
	 * Stop only raises mustStop, and the running search ends at its next check. It is bound to
	 * Ctrl-S, Cmd-S on a Mac, and Escape.
	 */
	private void prepareStopAction() {
		stopAction.setText(Util.getResource("stop_label"));
		stopAction.setEnabled(false);
		stopAction.addActionListener(new ActionListener()
									  {
			public void actionPerformed(ActionEvent e) {
				mustStop = true;
			}
		});
		getInputMap(WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_S,
									   be.re.util.Util.isMac() ?
									   InputEvent.META_MASK :
									   InputEvent.CTRL_MASK),
				"stop");
		getInputMap(WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stop");
		getActionMap().put("stop", stopAction);
	}

	/**
	 * Mirrors addFocusListener, so a listener is removed from the same component it was added to.
	 */
	public void removeFocusListener(FocusListener listener) {
		if (resultsList != null) {
			resultsList.removeFocusListener(listener);
		} else {
			super.removeFocusListener(listener);
		}
	}

	public void removeReportListener(ReportListener listener) {
		reportListeners.remove(listener);
	}

	/**
	 * A non-null condition array starts the reflective walk at level 1. A null array sends a
	 * single REPORT to the server.
	 */
	private void search(String start, Object[] conditions)
			throws Exception {
		if (conditions != null) {
			search(new URL(start),
				   getMethods((Condition[])conditions),
				   getArguments(),
				   1);
		} else {
			searchDav(new URL(start));
		}
	}

	/**
	 * Order of steps: stop check, depth cap, test of this resource, then descent. The walk
	 * descends into a container only while some branch is still unpruned. An error while listing
	 * or searching the children is reported, and the remaining children of that container are
	 * skipped.
	 */
	private void search(final URL url,
						Method[][] methods,
						String[] arguments,
						int level)
			throws Exception
	{
		if (mustStop) {
			return;
		}
		// Levels start at 1, so at most 100 levels are visited. Only the first resource beyond
		// that depth on each path triggers the warning.
		if (level > LEVELS) {
			reportListeners.
				dispatch(new ReportEvent
						 (Finder.this,
						   MessageFormat.format
							(Util.getResource("level_warning"),
							 String.valueOf(LEVELS))));
			return;
		}
		if (inSelection(url, methods, arguments)) {
			final URL result = new URL(getUrl()).getUserInfo() != null ? be.re.net.Util.setUserInfo(url, new URL(getUrl()).getUserInfo()) : url;
			SwingUtilities.invokeLater(new Runnable()
									   {
				public void run() {
					((DefaultListModel)resultsList.getModel()).addElement(new ResultGeneral(result));
				}
			});
		}
		if (anyAndBranches(methods)) {
			URLManager manager = new URLManager();
			if (manager.isContainer(url)) {
				try {
					for (URL child: manager.getContained(url)) {
						search(child, copyMethods(methods), arguments, level+1);
					}
				} catch (InvocationTargetException e) {
					reportListeners.dispatch
						(new ReportEvent(Finder.this,
										 e.getTargetException().getMessage()));
				} catch (Exception e) {
					reportListeners.
						dispatch(new ReportEvent(Finder.this, e.getMessage()));
				}
			}
		}
	}

	/**
	 * Sends the generated query as a REPORT with Depth infinity. Only 207 Multi-Status is parsed,
	 * and any other status is reported. try-with-resources closes the response in both cases.
	 */
	private void searchDav(URL url) throws Exception {
		Client client = new Client();
		client.setLocale(Locale.getDefault());
		try (Client.Response response =
			client.report(url, generateQuery(), null, "infinity")) {
			if (response.getStatusCode() != 207) {
				be.re.webdav.cmd.Util.report(url, response);
			} else {
				consumeResult(url, response);
			}
		}
	}

	/**
	 * On every row insert, the joiner is forced to "and" unless it is already "and" or "or", and
	 * an empty or null comparison becomes the first comparison item. New rows therefore always
	 * carry valid values for isOr and for query generation.
	 */
	private void setForceOperators(final JTable table,
								   final JComboBox comparison,
								   final JComboBox operators) {
		table.getModel().addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.INSERT) {
					for (int i = e.getFirstRow(); i <= e.getLastRow(); ++i) {
						if (!table.getModel().getValueAt(i, 3).
							equals(operators.getItemAt(0)) &&
							!table.getModel().getValueAt(i, 3).
							equals(operators.getItemAt(1))) {
							table.getModel().setValueAt(operators.getItemAt(0),
														i, 3);
						}
						if (table.getModel().getValueAt(i, 1) == null ||
							table.getModel().getValueAt(i, 1).equals("")) {
							table.getModel().setValueAt(comparison.getItemAt(0),
														i, 1);
						}
					}
				}
			}
		});
	}

	/**
	 * Cached values are used when present, otherwise the condition loads them. A MetaCondition
	 * fills the model later, from a background thread.
	 */
	private void setValues(final MutableComboBoxModel model,
						   final DavCondition condition) {
		clear(model);
		Object[] values = davValues.get(condition.getField());
		if (values != null) {
			for (Object value: values) {
				model.addElement(value);
			}
		} else {
			condition.loadValues(model);
		}
	}

	/**
	 * Returns early when the value is unchanged, including when both values are null. Otherwise it
	 * stores the value and fires a "url" property change.
	 */
	public void setUrl(String value) {
		if (value == null && url == null || value != null && value.equals(url)) {
			return;
		}
		String old = getUrl();
		url = value;
		firePropertyChange("url", old, getUrl());
	}

	void stop() {
		mustStop = true;
	}

	/**
	 * Resets errors on each call and allocates it only at the first invalid row, with two flags
	 * per row. A null value, a null or non-DAV condition, or a value that the condition rejects
	 * makes the result false.
	 */
	private boolean validateDavConditions() {
		boolean result = true;
		errors = null;
		for (int i = 0; i < conditionsTable.getRowCount(); ++i) {
			Object condition = conditionsTable.getValueAt(i, 0);
			Object value = conditionsTable.getValueAt(i, 2);
			if (condition == null ||
				value == null ||
				!(condition instanceof DavCondition)||
				!((DavCondition)condition).validate(value)) {
				result = false;
				if (errors == null) {
					errors = new boolean[conditionsTable.getRowCount()][2];
				}
				errors[i][condition != null &&
						  condition instanceof DavCondition ? 1 : 0] = true;
			}
		}
		return result;
	}

	/**
	 * Offers the server's activities as a fixed list. The query matches resources whose
	 * activity-set contains the chosen activity's URL, whatever operator was chosen.
	 */
	private class ActivityCondition
			implements DavCondition
	{
		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), "contains",
										   ((Activity)value).url.toString());
		}

		public String getField() {
			return "activity-set";
		}

		public String[] getOperators() {
			return new String[]{"="};
		}

		public boolean isChoice() {
			return true;
		}

		public boolean isEditable() {
			return false;
		}

		/**
		 * Fetches, sorts and strips user info from the activity URLs, then caches them. A failure
		 * is reported and leaves the list empty and uncached, so the next use tries again.
		 */
		public void loadValues(MutableComboBoxModel model) {
			clear(model);
			if (davValues.get(getField()) == null) {
				try {
					Activity[] activities = be.re.webdav.cmd.Util.
						getActivities(new Client(), new URL(getUrl()));
					Arrays.sort(activities);
					for (Activity activity: activities) {
						activity.url = be.re.net.Util.stripUserInfo(activity.url);
						model.addElement(activity);
					}
					davValues.put(getField(), activities);
				} catch (Exception e) {
					reportListeners.dispatch(new ReportEvent(Finder.this,
															 e.getMessage()));
				}
			}
		}

		public String toString() {
			return Util.getResource("dav_activity_set");
		}

		public boolean validate(Object value) {
			return value instanceof Activity;
		}
	}

	/**
	 * Offers the localized true and false labels. generate maps the true label to "true" and any
	 * other value to "false", while validate accepts only the two labels.
	 */
	private class BooleanCondition implements DavCondition
	{
		private String field;
		private String resourceKey;

		private BooleanCondition(String field, String resourceKey)
		{
			this.field = field;
			this.resourceKey = resourceKey;
		}

		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), operator,
										   Util.getResource("true").equals(value) ?
										   "true" : "false");
		}

		public String getField() {
			return field;
		}

		public String[] getOperators() {
			return new String[]{"="};
		}

		public boolean isChoice() {
			return true;
		}

		public boolean isEditable() {
			return false;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
			model.addElement(Util.getResource("true"));
			model.addElement(Util.getResource("false"));
		}

		public String toString() {
			return Util.getResource(resourceKey);
		}

		public boolean validate(Object value) {
			return Util.getResource("true").equals(value) ||
				   Util.getResource("false").equals(value);
		}
	}

	/**
	 * Accepts free text that be.re.util.Util.isInteger approves. The value is sent as text
	 * together with any of the six comparison operators.
	 */
	private class IntegerCondition implements DavCondition
	{
		private String field;
		private String resourceKey;

		private IntegerCondition(String field, String resourceKey)
		{
			this.field = field;
			this.resourceKey = resourceKey;
		}

		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), operator,
										   value.toString());
		}

		public String getField() {
			return field;
		}

		public String[] getOperators() {
			return new String[]{"=", "!=", "<", ">", "<=", ">="};
		}

		public boolean isChoice() {
			return false;
		}

		public boolean isEditable() {
			return true;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
		}

		public String toString() {
			return Util.getResource(resourceKey);
		}

		public boolean validate(Object value) {
			return be.re.util.Util.isInteger(value.toString());
		}
	}

	/**
	 * "=" becomes "label-name-set contains value", and "!=" becomes "not-label = value".
	 */
	private class LabelCondition
			implements DavCondition
	{
		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query,
										   "=".equals(operator) ?
										   "label-name-set" : "not-label",
										   "=".equals(operator) ?
										   "contains" : "=",
										   value.toString());
		}

		public String getField() {
			return "label-name-set";
		}

		public String[] getOperators() {
			return new String[]{"=", "!="};
		}

		public boolean isChoice() {
			return false;
		}

		public boolean isEditable() {
			return true;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
		}

		public String toString() {
			return Util.getResource("dav_label_name_set");
		}

		public boolean validate(Object value) {
			return value.toString().length() > 0;
		}
	}

	/**
	 * A condition on a server meta property, sent as field "meta." followed by the property name.
	 */
	private class MetaCondition
			implements DavCondition
	{
		private String property;

		private MetaCondition(String property)
		{
			this.property = property;
		}

		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), operator,
										   value.toString());
		}

		public String getField() {
			return "meta."+property;
		}

		public String[] getOperators() {
			return new String[]{"=", "!=", "<", ">", "<=", ">="};
		}

		public boolean isChoice() {
			return true;
		}

		public boolean isEditable() {
			return true;
		}

		/**
		 * Loads the values only when PropertyEditor allows it, and does so on a new thread. At
		 * most 1000 sorted values are added, followed by a truncation marker when there are more.
		 * The whole sorted array is cached.
		 */
		public void loadValues(final MutableComboBoxModel model) {
			clear(model);
			if (davValues.get(getField()) == null) {
				if (PropertyEditor.shouldLoadPropertyValues(property)) {
					new Thread(new Runnable()
							   {
									public void run() {
										try {
											uivi.startBusy();
											String[] values = be.re.webdav.cmd.Util.
												getExistingMetaPropertyValues(new URL(getUrl()),
																			  property);
											Arrays.sort(values, new CaseInsensitive());
											int i;
											for (i= 0; i < values.length && i < 1000; ++i) {
												model.addElement(values[i]);
											}
											if (i < values.length) {
												model.addElement(Util.getResource("label_truncated"));
											}
											davValues.put(getField(), values);
										} catch (Exception e) {
											reportListeners.dispatch(new ReportEvent(Finder.this,
																					 e.getMessage()));
										} finally {
											uivi.endBusy();
										}
									}
							   }).start();
				}
			}
		}

		public String toString() {
			return Util.getResource("meta_label") + " - " + property;
		}

		public boolean validate(Object value) {
			return value.toString().length() > 0;
		}
	}

	/**
	 * A condition on a principal-valued field. The value must be a Principal from the fetched
	 * list, and its value field is what goes into the query.
	 */
	private class PrincipalCondition
			implements DavCondition
	{
		private String field;
		private String resourceKey;

		private PrincipalCondition(String field, String resourceKey)
		{
			this.field = field;
			this.resourceKey = resourceKey;
		}

		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), operator,
										   ((Principal)value).value.toString());
		}

		public String getField() {
			return field;
		}

		public String[] getOperators() {
			return new String[]{"=", "!="};
		}

		public boolean isChoice() {
			return true;
		}

		public boolean isEditable() {
			return false;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
			if (davValues.get(getField()) == null) {
				try {
					Principal[] principals = be.re.webdav.cmd.Util.
						getPrincipals(new Client(), new URL(getUrl()));
					for (Principal principal: principals) {
						model.addElement(principal);
					}
					davValues.put(getField(), principals);
				} catch (Exception e) {
					reportListeners.dispatch(new ReportEvent(Finder.this,
															 e.getMessage()));
				}
			}
		}

		public String toString() {
			return Util.getResource(resourceKey);
		}

		public boolean validate(Object value) {
			return value instanceof Principal;
		}
	}

	/**
	 * Common view of both result kinds, so getSelection can read URLs without knowing which search
	 * produced them.
	 */
	private interface Result {
		URL getUrl();
	}

	private class ResultDav implements Result {
		private String[] fragments;
		private String score;
		private String title;
		private URL url;

		private ResultDav(URL url, String score, String[] fragments, String title) {
			this.url = url;
			this.score = score;
			this.fragments = fragments;
			this.title = title;
		}

		public URL getUrl() {
			return url;
		}

		/**
		 * Builds HTML for the list cell. The fragment width is the panel width minus 150, but at
		 * least 200: width 500 gives 350, and width 300 gives 200. The first fragment opens the
		 * div with the score, if any. Fragments are separated by " ... ", and the last one closes
		 * the div.
		 */
		public String toString() {
			String result = "<html><head><style type='text/css'>" +
							"body { font-weight: normal; } " +
							"div.frag { width: " +
							String.valueOf(Math.max(getWidth()-150, 200)) +
							"; padding-top: 2; " +
							"padding-bottom: 5; " +
							"padding-left: 10; } " +
							"div.title { color: red; " +
							"padding-left: 10; } " +
							"</style></head>" +
							"<body><div style=\"margin-left: 0\">" +
							be.re.net.Util.unescapeUriSpecials(url.getFile()) +
							"</div>";
			if (title != null) {
				result += "<div class='title'><b>" + title +	"</b></div>";
			}
			for (int i = 0; i < fragments.length; ++i) {
				if (i == 0) {
					result += score != null ?
							  "<div class='frag'><b>" + score + "</b>" + " -- " :
							  "<div>";
				}
				result += fragments[i] + (i == fragments.length-1 ?
										  "</div>" : " ... ");
			}
			result += "</body></html>";
			return result;
		}
	}

	private class ResultGeneral implements Result {
		private URL url;

		private ResultGeneral(URL url) {
			this.url = url;
		}

		public URL getUrl() {
			return url;
		}

		/**
		 * Shows the URL's path and query with URI escapes undone.
		 */
		public String toString() {
			return be.re.net.Util.unescapeUriSpecials(url.getFile());
		}
	}

	private class StringCondition implements DavCondition
	{
		private String field;
		private String[] operators;
		private String resourceKey;

		private StringCondition(String field, String resourceKey, String[] operators)
		{
			this.field = field;
			this.resourceKey = resourceKey;
			this.operators = operators;
		}

		public Element generate(Document query, Object value, String operator) {
			return generateFieldExpression(query, getField(), operator,
										   value.toString());
		}

		public String getField() {
			return field;
		}

		public String[] getOperators() {
			// When no operator array is given, "=" and "!=" are offered.
			return operators != null ? operators : new String[]{"=", "!="};
		}

		public boolean isChoice() {
			return false;
		}

		public boolean isEditable() {
			return true;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
		}

		public String toString() {
			return Util.getResource(resourceKey);
		}

		public boolean validate(Object value) {
			return value.toString().length() > 0;
		}
	}

	private class TimeCondition implements DavCondition
	{
		private String field;
		private String property;
		private String resourceKey;

		/**
		 * This constructor is for a built-in date field with a localized label. The property
		 * constructor below makes a meta condition instead.
		 */
		private TimeCondition(String field, String resourceKey)
		{
			this.field = field;
			this.resourceKey = resourceKey;
		}

		private TimeCondition(String property)
		{
			this.property = property;
		}

		/**
		 * Parses the entered date and formats it with its time only when a time was set. Example:
		 * a date alone is sent as yyyy-MM-dd.
		 */
		public Element generate(Document query, Object value, String operator) {
			long date = be.re.util.Util.parseDateTime(value.toString());
			return generateFieldExpression
				(query, getField(), operator,
				 new SimpleDateFormat(be.re.util.Util.isTimeSet(date) ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").format(new Date(date)));
		}

		public String getField() {
			return field != null ? field : "meta." + property;
		}

		public String[] getOperators() {
			return new String[]{"=", "!=", "<", ">", "<=", ">="};
		}

		public boolean isChoice() {
			return false;
		}

		public boolean isEditable() {
			return false;
		}

		public void loadValues(MutableComboBoxModel model) {
			clear(model);
		}

		public String toString() {
			return resourceKey != null ?
				   Util.getResource(resourceKey) :
				   Util.getResource("meta_label") + " - " + property;
		}

		/**
		 * parseDateTime returns -1 for text it cannot parse, and that is what rejects the value.
		 */
		public boolean validate(Object value) {
			return be.re.util.Util.parseDateTime(value.toString()) != -1;
		}
	}

	/**
	 * A labeled MIME type may cover several types. In that case the query is an or of "="
	 * comparisons, one per type, and the chosen operator is ignored.
	 */
	private class TypeCondition implements DavCondition
	{
		public Element generate(Document query, Object value, String operator) {
			final String[] values = value instanceof MimeType.LabeledMimeType ?
									((MimeType.LabeledMimeType)value).getMimeTypes() :
									new String[]{value.toString()};
			if (values.length > 1) {
				Element or = query.createElementNS("urn:be-re:dav", "or");
				Element result = query.createElementNS("urn:be-re:dav", "expr");
				result.appendChild(or);
				for (String val: values) {
					or.appendChild(generateFieldExpression
									(query, getField(), "=", val));
				}
				return result;
			} else {
				return generateFieldExpression(query, getField(), "=", values[0]);
			}
		}

		public String getField() {
			return "getcontenttype";
		}

		public String[] getOperators() {
			return new String[]{"="};
		}

		public boolean isChoice() {
			return true;
		}

		public boolean isEditable() {
			return false;
		}

		/**
		 * Lists every known labeled MIME type, sorted by label while ignoring case.
		 */
		public void loadValues(MutableComboBoxModel model) {
			clear(model);
			MimeType.LabeledMimeType[] mimeTypes = MimeType.getKnownLabeledMimeTypes();
			Arrays.sort(mimeTypes, new Comparator<MimeType.LabeledMimeType>() {
				public int compare(
						be.re.util.MimeType.LabeledMimeType m1,
						be.re.util.MimeType.LabeledMimeType m2) {
					return m1.getLabel().compareToIgnoreCase(m2.getLabel());
				}
			});
			for (MimeType.LabeledMimeType mimeType: mimeTypes) {
				model.addElement(mimeType);
			}
		}

		public String toString() {
			return Util.getResource("dav_getcontenttype");
		}

		public boolean validate(Object value) {
			return value.toString().length() > 0;
		}
	}

	/**
	 * Draws a red line border around a cell whose flag in errors is set. Rows beyond the array are
	 * drawn normally.
	 */
	private class CellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(javax.swing.JTable table,
                                                       java.lang.Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
			Component result = super.getTableCellRendererComponent
					(table, value, isSelected, hasFocus, row, column);
			if (errors != null && errors.length > row && errors[row][column]) {
				((JComponent)result).
					setBorder(BorderFactory.createLineBorder(Color.RED));
			}
			return result;
		}
	}

	/**
	 * The contract that the table editors and the query builder rely on. It covers the query
	 * expression, the field name, the allowed operators, whether values come from a list and may
	 * be edited, how those values are loaded, and validation.
	 */
	private interface DavCondition
	{
		Element generate(Document query, Object value, String operator);
		String getField();
		String[] getOperators();
		boolean isChoice();
		boolean isEditable();
		void loadValues(MutableComboBoxModel model);
		boolean validate(Object value);
	}
}
