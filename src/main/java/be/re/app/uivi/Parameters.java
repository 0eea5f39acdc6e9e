/*
 * A Swing settings panel with the tabs on the left: a general form plus eight editable tables for
 * actions, default-action patterns, filters, URLs, conditions, proxies, basic authentication and
 * URL authentication. Five of the tables and the general form are filled from the ParameterManager
 * given to setParameterManager, and are filled again whenever that manager fires a reload event.
 * The proxy table and the two authentication tables are filled once, in the constructor, from the
 * static ProxyManager, BasicAuthenticator and URLAuthenticator stores. Every model change in those
 * three tables rebuilds the whole store from the table, and a save event writes the store out.
 * Save failures become ReportEvents for the registered report listeners. Action shortcuts are
 * typed into a custom editor that refuses key strokes already bound to another action or to a
 * fixed menu item.
 */
package be.re.app.uivi;

import be.re.gui.form.ChangeEvent;
import be.re.gui.form.ChangeListener;
import be.re.gui.form.SimpleForm;
import be.re.gui.reporter.ReportEnabled;
import be.re.gui.reporter.ReportEvent;
import be.re.gui.reporter.ReportListener;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.AlternatingTableCellRenderer;
import be.re.gui.util.TableCellEditor;
import be.re.net.BasicAuthenticator;
import be.re.net.BasicUser;
import be.re.net.ProxyManager;
import be.re.net.URLAuthenticator;
import be.re.util.Compare;
import be.re.util.EventMulticaster;
import be.re.util.Sort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

public class Parameters
   extends JPanel
   implements ReloadParametersListener, ReportEnabled {

   /**
    * Resource keys of the help pages, one per tab, in the same order the constructor adds the
    * tabs, because getHelp indexes this array by the selected tab. A new tab needs its key
    * inserted at the matching position.
    */
   static private final String[] HELP = {
      "help_general", "help_actions", "help_default_actions", "help_filters",
      "help_urls", "help_conditions", "help_proxies", "help_basic_authentication",
      "help_url_authentication"
   };

   /**
    * setDefaultAction is handed to the action table and made to mark the selected action as
    * default. fixedActions come from the constructor and are only scanned for accelerators that a
    * new shortcut would clash with.
    */
   private ActionSpace setDefaultAction = new ActionSpace(),
                  fixedActions[];
   /**
    * Only the action table gets an extra action, paired with the key code VK_F. The five named
    * tables are the ones loadParameters fills from the manager, and the four no-argument tables
    * are filled from the static stores or not at all.
    */
   private ParameterTable actionTable = new ParameterTable(
       "actions", new ActionSpace[]{setDefaultAction}, new int[]{KeyEvent.VK_F}),
     basicAuthenticationTable = new ParameterTable(), conditionTable = new ParameterTable("conditions",
      new ActionSpace[0], new int[0]), defaultActionTable = new ParameterTable(
       "default.actions",
      new ActionSpace[0], new int[0]), filterTable = new ParameterTable("filters",
      new ActionSpace[0], new int[0]),
      proxyTable = new ParameterTable(), urlAuthenticationTable = new ParameterTable(),
      urlTable = new ParameterTable("urls", new ActionSpace[0], new int[0]);
   private SimpleForm generalForm;
   private boolean loading = false;
   private ParameterManager parameterManager = null;
   private EventMulticaster reportListeners = new EventMulticaster();
   private JTabbedPane tabbedPane = new JTabbedPane();

   /**
    * Builds the panel but loads no manager data. The manager-backed tables stay empty until
    * setParameterManager is called with a non-null manager.
    */
   Parameters(ActionSpace fixedActions[]) {
      this.fixedActions = fixedActions;
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(0, 0, 0, 0));
      tabbedPane.setTabPlacement(JTabbedPane.LEFT);
      tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
      // The tab title is a truncated label, and the full label is passed as the tab's tooltip.
      tabbedPane.addTab(
       Util.truncate(Util.getResource("label_general")), null,
       createGeneralPane(), Util.getResource("label_general")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("actions_label")), null,
       createPane(actionTable), Util.getResource("actions_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("default_action_patterns_label")), null,
       createPane(defaultActionTable),
       Util.getResource("default_action_patterns_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("filter_patterns_label")), null,
       createPane(filterTable),
       Util.getResource("filter_patterns_label")
      );
      tabbedPane.addTab(Util.truncate(Util.getResource("urls_label")), null,
       createPane(urlTable), Util.getResource("urls_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("conditions_label")), null,
       createPane(conditionTable), Util.getResource("conditions_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("proxies_label")), null,
       createPane(proxyTable), Util.getResource("proxies_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("basic_auth_label")), null,
       createPane(basicAuthenticationTable),
       Util.getResource("basic_auth_label")
      );
      tabbedPane.addTab(
       Util.truncate(Util.getResource("url_auth_label")), null,
       createPane(urlAuthenticationTable),
       Util.getResource("url_auth_label")
      );
      add(tabbedPane, BorderLayout.CENTER);
      // The prepare steps run after every pane exists. Each of them sets column identifiers before
      // any column is looked up by its header label.
      prepareActionTable();
      prepareConditionTable();
      prepareDefaultActionTable();
      prepareFilterTable();
      prepareUrlTable();
      prepareSetDefaultAction(setDefaultAction, actionTable);
      prepareProxyTable();
      prepareBasicAuthenticationTable();
      prepareUrlAuthenticationTable();
   }

   public void addReportListener(ReportListener listener) {
      reportListeners.add(listener);
   }

   /**
    * Rows are removed from the last index down, so each index is still valid when its turn comes.
    * On an empty model the loop does not run.
    */
   static private void clearTable(JTable table) {
      DefaultTableModel model = (DefaultTableModel) table.getModel();

      for(int i = model.getRowCount() - 1; i >= 0; i--) {
         model.removeRow(i);
      }
   }

   /**
    * The form's change listener pushes edits to the manager, so editing the general tab needs a
    * manager set first.
    */
   private JComponent createGeneralPane() {
      JScrollPane pane = new JScrollPane();
      JPanel panel = new JPanel(new BorderLayout());

      generalForm = new SimpleForm(ResourceBundle.getBundle(
       "be.re.app.uivi.res.Res"
      ));
      generalForm.useTextBackground();
      panel.add(generalForm, BorderLayout.NORTH);
      // The panel takes the form's background so that the viewport area below the form looks the
      // same as the form.
      panel.setBackground(generalForm.getBackground());
      pane.getViewport().add(panel, null);
      pane.setBorder(null);
      generalForm.addChangeListener(
       new ChangeListener() {
         @Override
         public void changed(ChangeEvent e) {

            // Each field maps to an array of values and only the first one is used. Fields absent
            // from the event are left alone on the manager.
            if(e.getFields().get("view") != null) {
               getParameterManager().setView((String) e.getFields().get("view")[0]);
            }

            if(e.getFields().get("trash_bin") != null) {
               getParameterManager().setBin((String) e.getFields().get("trash_bin")[0]);
            }
         }

      }
      );

      return pane;
   }

   /**
    * Stacks the scrolled table, a 5-pixel gap, the table's control row and another 5-pixel gap
    * vertically. The popup menu goes on both the scroll pane and the table, so it also opens over
    * the empty area below the last row.
    */
   private JComponent createPane(ParameterTable table) {
      JScrollPane pane = new JScrollPane();
      JPanel panel = new JPanel();

      pane.getViewport().add(table, null);
      pane.getViewport().setBackground(table.getBackground());
      pane.setBorder(new EmptyBorder(0, 0, 0, 0));
      table.setBorder(new EmptyBorder(0, 0, 0, 0));
      Util.installPopupMouseListener(
       new JComponent[]{pane, table}, table.getPopupMenu()
      );
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(pane);
      panel.add(Box.createRigidArea(new Dimension(0, 5)));
      panel.add(be.re.gui.util.Util.createTableControls(table, 5));
      panel.add(Box.createRigidArea(new Dimension(0, 5)));
      be.re.gui.util.Util.setBackground(panel, table.getBackground());

      return panel;
   }

   /**
    * Sizes the model to the entry count, then writes resource, protocol, user and password into
    * columns 0 to 3. A null password is shown as an empty string, which setBasicAuthentications
    * turns back into null.
    */
   private void fillBasicAuthenticationTable() {
      BasicAuthenticator.Entry[] entries = BasicAuthenticator.getAuthentications();

      ((DefaultTableModel) basicAuthenticationTable.getModel()).setRowCount(
       entries.length
      );

      for(int i = 0; i < entries.length; i++) {
         ((DefaultTableModel) basicAuthenticationTable.getModel()).setValueAt(
          entries[i].getResource(), i, 0
         );
         ((DefaultTableModel) basicAuthenticationTable.getModel()).setValueAt(
          entries[i].getProtocol(), i, 1
         );
         ((DefaultTableModel) basicAuthenticationTable.getModel()).setValueAt(
          entries[i].getUser().getUsername(), i, 2
         );
         ((DefaultTableModel) basicAuthenticationTable.getModel()).setValueAt(
          entries[i].getUser().getPassword() == null
            ? "" : entries[i].getUser().getPassword().toString(), i, 3
         );
      }
   }

   private void fillProxyTable() {
      // Proxies are sorted by host, and by protocol when hosts are equal. For example, (b, ftp),
      // (a, https), (a, http) becomes a/http, a/https, b/ftp.
      ProxyManager.Entry[] entries =
         (ProxyManager.Entry[]) Sort.qsort(
          ProxyManager.getProxies(), new Compare() {
         @Override
         public int compare(Object object1, Object object2) {
            int result = ((ProxyManager.Entry) object1).getHost().compareTo(
             ((ProxyManager.Entry) object2).getHost()
            );

            return result == 0
               ? ((ProxyManager.Entry) object1).getProtocol().compareTo(
               ((ProxyManager.Entry) object2).getProtocol()
            )
               : result;
         }

      }
         );

      ((DefaultTableModel) proxyTable.getModel()).setRowCount(entries.length);

      // A null proxy URL is shown as "none", which setProxies reads back as null.
      for(int i = 0; i < entries.length; i++) {
         ((DefaultTableModel) proxyTable.getModel()).setValueAt(
          entries[i].getHost(), i, 0
         );
         ((DefaultTableModel) proxyTable.getModel()).setValueAt(
          entries[i].getProtocol(), i, 1
         );
         ((DefaultTableModel) proxyTable.getModel()).setValueAt(
          entries[i].getUrl() == null ? "none" : entries[i].getUrl().toString(),
          i, 2
         );
      }
   }

   /**
    * Same layout as the basic table without resource and protocol: URL, user and password in
    * columns 0 to 2.
    */
   private void fillUrlAuthenticationTable() {
      URLAuthenticator.Entry entries[] =
         URLAuthenticator.getGlobalAuthentications();

      ((DefaultTableModel) urlAuthenticationTable.getModel()).setRowCount(
       entries.length
      );

      for(int i = 0; i < entries.length; i++) {
         ((DefaultTableModel) urlAuthenticationTable.getModel()).setValueAt(
          entries[i].getUrl().toString(), i, 0
         );
         ((DefaultTableModel) urlAuthenticationTable.getModel()).setValueAt(
          entries[i].getUser().getUsername(), i, 1
         );
         ((DefaultTableModel) urlAuthenticationTable.getModel()).setValueAt(
          entries[i].getUser().getPassword() == null
            ? "" : entries[i].getUser().getPassword().toString(), i, 2
         );
      }
   }

   ParameterTable getActionTable() {
      return actionTable;
   }

   ParameterTable getBasicAuthenticationTable() {
      return basicAuthenticationTable;
   }

   ParameterTable getConditionTable() {
      return conditionTable;
   }

   ParameterTable getDefaultActionTable() {
      return defaultActionTable;
   }

   ParameterTable getFilterTable() {
      return filterTable;
   }

   /**
    * The selected tab's index picks a key from HELP. The key is resolved to a resource name and
    * then looked up relative to this class. With no tab selected, the index is -1, which lies
    * outside HELP.
    */
   URL getHelp() {
      return Parameters.class.getResource(Util.getResource(
       HELP[tabbedPane.getSelectedIndex()]));
   }

   ParameterManager getParameterManager() {
      return parameterManager;
   }

   ParameterTable getProxyTable() {
      return proxyTable;
   }

   ParameterTable getUrlAuthenticationTable() {
      return urlAuthenticationTable;
   }

   ParameterTable getUrlTable() {
      return urlTable;
   }

   /**
    * Parses the general form template stored beside this class and presets its view and trash_bin
    * fields from the manager when they are non-null. Any failure is rethrown unchecked.
    */
   private Document loadGeneralDocument() {

      try {
         Document document = be.re.xml.Util.getDocumentBuilder(null, false).parse(Parameters.class.getResource("forms/general.xml").toString());

         if(getParameterManager().getView() != null) {
            be.re.gui.form.Util.setField(document, "view", getParameterManager().getView());
         }

         if(getParameterManager().getBin() != null) {
            be.re.gui.form.Util.setField(document, "trash_bin", getParameterManager().getBin());
         }

         return document;
      } catch(Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Each manager-backed table is refilled with the manager's rows and then given the manager, and
    * the general form gets a freshly built document. The proxy and authentication tables are not
    * touched here.
    */
   private void loadParameters() {
      setTableData(actionTable, parameterManager.getActionsAsArray());
      setTableData(conditionTable, parameterManager.getConditionsAsArray());
      setTableData(
       defaultActionTable, parameterManager.getDefaultActionsAsArray()
      );
      setTableData(filterTable, parameterManager.getFiltersAsArray());
      setTableData(urlTable, parameterManager.getUrlsAsArray());
      actionTable.setParameterManager(parameterManager);
      conditionTable.setParameterManager(parameterManager);
      defaultActionTable.setParameterManager(parameterManager);
      filterTable.setParameterManager(parameterManager);
      urlTable.setParameterManager(parameterManager);
      generalForm.setDocument(loadGeneralDocument());
   }

   /**
    * Four columns. The renderer colours every cell of the default action's row. The shortcut
    * editor is found by its header label, so that label must match the identifier set just above.
    */
   private void prepareActionTable() {
      ((DefaultTableModel) actionTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("name_label"), Util.getResource("display_name_label"),
          Util.getResource("command_line_label"), Util.getResource("shortcut_label")
      }
      );
      actionTable.setDefaultRenderer(Object.class, new ActionCellRenderer());
      actionTable.getColumn(Util.getResource("shortcut_label")).setCellEditor(
       new ShortcutCellEditor(actionTable)
      );
   }

   /**
    * The listener is added only after the initial fill, so filling does not write back to the
    * store. From then on, every model event, such as a cell edit or a row insert or delete,
    * replaces all entries. Save failures are reported, while errors while replacing entries are
    * rethrown unchecked.
    */
   private void prepareBasicAuthenticationTable() {
      ((DefaultTableModel) basicAuthenticationTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("resource_label"), Util.getResource("protocol_label"),
          Util.getResource("user_label"), Util.getResource("password_label")
      }
      );
      setPasswordCellEditor(basicAuthenticationTable);
      fillBasicAuthenticationTable();
      basicAuthenticationTable.getModel().addTableModelListener(
       new TableModelListener() {
         @Override
         public void tableChanged(TableModelEvent e) {

            try {
               setBasicAuthentications();
            } catch(Exception e2) {
               throw new RuntimeException(e2);
            }
         }

      }
      );
      basicAuthenticationTable.addSaveTableListener(
       new SaveTableListener() {
         @Override
         public void save(SaveTableEvent e) {

            try {
               BasicAuthenticator.save();
            } catch(Exception e2) {
               reportListeners.dispatch(
                new ReportEvent(
                 Parameters.this,
                Util.getResource("save_error")
               )
               );
            }
         }

      }
      );
   }

   /**
    * Two columns, display name and method. The condition rows come from the manager in
    * loadParameters.
    */
   private void prepareConditionTable() {
      ((DefaultTableModel) conditionTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("display_name_label"),
          Util.getResource("method_label")
      }
      );
   }

   private void prepareDefaultActionTable() {
      ((DefaultTableModel) defaultActionTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("pattern_label"), Util.getResource("name_label")
      }
      );
   }

   private void prepareFilterTable() {
      ((DefaultTableModel) filterTable.getModel()).setColumnIdentifiers(
       new Object[]{Util.getResource("filter_pattern_label")}
      );
   }

   /**
    * Same pattern as the basic authentication table: fill first, then listen, so that only user
    * edits rebuild the ProxyManager list.
    */
   private void prepareProxyTable() {
      ((DefaultTableModel) proxyTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("host_label"), Util.getResource("protocol_label"),
          Util.getResource("url_table_label")
      }
      );
      fillProxyTable();
      proxyTable.getModel().addTableModelListener(
       new TableModelListener() {
         @Override
         public void tableChanged(TableModelEvent e) {

            try {
               setProxies();
            } catch(Exception e2) {
               throw new RuntimeException(e2);
            }
         }

      }
      );
      proxyTable.addSaveTableListener(
       new SaveTableListener() {
         @Override
         public void save(SaveTableEvent e) {

            try {
               ProxyManager.save();
            } catch(IOException e2) {
               reportListeners.dispatch(
                new ReportEvent(
                 Parameters.this,
                Util.getResource("save_error")
               )
               );
            }
         }

      }
      );
   }

   /**
    * The action starts disabled and is enabled only while exactly one row is selected. When
    * performed, it takes column 0 (the action name) of the selected row as the manager's default.
    * The repaint lets ActionCellRenderer move the blue highlight to the new row at once.
    */
   private void prepareSetDefaultAction(final ActionSpace action, final JTable table) {

      action.addActionListener(
       new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {

            // Nothing happens without a manager or with a selection index outside the table.
            if(getParameterManager() != null && validRow(table)) {

               try {
                  getParameterManager().setDefaultAction(
                   table.getModel().getValueAt(table.getSelectedRow(), 0).
                   toString()
                  );
                  table.repaint();
               } catch(Exception e2) {
                  reportListeners.dispatch(
                   new ReportEvent(
                    Parameters.this,
                   Util.getResource("save_error")
                  )
                  );
               }
            }
         }

      }
      );
      table.getSelectionModel().addListSelectionListener(
       new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            action.setEnabled(table.getSelectedRowCount() == 1);
         }

      }
      );
      action.setText(Util.getResource("set_default_label"));
      action.setEnabled(false);
   }

   /**
    * Same fill-then-listen pattern, backed by the global URLAuthenticator list.
    */
   private void prepareUrlAuthenticationTable() {
      ((DefaultTableModel) urlAuthenticationTable.getModel()).setColumnIdentifiers(
       new Object[]{
          Util.getResource("url_table_label"), Util.getResource("user_label"),
          Util.getResource("password_label")
      }
      );
      setPasswordCellEditor(urlAuthenticationTable);
      fillUrlAuthenticationTable();
      urlAuthenticationTable.getModel().addTableModelListener(
       new TableModelListener() {
         @Override
         public void tableChanged(TableModelEvent e) {

            try {
               setUrlAuthentications();
            } catch(Exception e2) {
               throw new RuntimeException(e2);
            }
         }

      }
      );
      urlAuthenticationTable.addSaveTableListener(
       new SaveTableListener() {
         @Override
         public void save(SaveTableEvent e) {

            try {
               URLAuthenticator.saveGlobal();
            } catch(Exception e2) {
               reportListeners.dispatch(
                new ReportEvent(
                 Parameters.this,
                Util.getResource("save_error")
               )
               );
            }
         }

      }
      );
   }

   /**
    * A single column whose header is a fixed string rather than a resource.
    */
   private void prepareUrlTable() {
      ((DefaultTableModel) urlTable.getModel()).setColumnIdentifiers(
       new Object[]{
          "URL"
      }
      );
   }

   /**
    * Called by the manager this panel is registered with, and reloads all manager-backed tables
    * and the form.
    */
   @Override
   public void reload(ReloadParametersEvent event) {
      loadParameters();
   }

   public void removeReportListener(ReportListener listener) {
      reportListeners.remove(listener);
   }

   /**
    * Rows with an empty resource, protocol or user after trimming are dropped. Protocol is not
    * trimmed, and a blank password becomes null. Example: row (" h ", "http", "u", " ") gives
    * Entry("h", "http", BasicUser("u", null)).
    */
   private void setBasicAuthentications() {
      List<BasicAuthenticator.Entry> entries = new ArrayList<BasicAuthenticator.Entry>();

      for(int i = 0; i < basicAuthenticationTable.getRowCount(); i++) {
         String resource = ((String) basicAuthenticationTable.getModel().
          getValueAt(i, 0)).trim();
         String protocol = ((String) basicAuthenticationTable.getModel().
          getValueAt(i, 1));
         String user = ((String) basicAuthenticationTable.getModel().getValueAt(
          i, 2)).trim();
         String password = ((String) basicAuthenticationTable.getModel().
          getValueAt(i, 3)).trim();

         if(resource.length() > 0 && protocol.length() > 0 && user.length() > 0) {
            entries.add(
             new BasicAuthenticator.Entry(
              resource, protocol,
              new BasicUser(user, password.length() > 0 ? password : null)
            )
            );
         }
      }

      BasicAuthenticator.setAuthentications(
         entries.toArray(new BasicAuthenticator.Entry[entries.size()]));
   }

   /**
    * The form is rebuilt after the manager changes, because loadGeneralDocument reads the bin from
    * the manager.
    */
   void setBin(String bin) {
      parameterManager.setBin(bin);
      generalForm.setDocument(loadGeneralDocument());
   }

   /**
    * Unregisters from the previous manager so its reloads stop refilling this panel. The new
    * manager's data is loaded before registering for its reloads. Passing null detaches the panel
    * but leaves the current table contents in place.
    */
   void setParameterManager(ParameterManager parameterManager) {

      if(this.parameterManager != null) {
         this.parameterManager.removeReloadParametersListener(this);
      }

      this.parameterManager = parameterManager;

      if(this.parameterManager != null) {
         loadParameters();
         this.parameterManager.addReloadParametersListener(this);
      }
   }

   /**
    * Passwords are edited in a password field. The renderer ignores the cell value and always
    * draws twelve asterisks, so an empty password and a long one look the same.
    */
   static private void setPasswordCellEditor(JTable table) {
      TableCellEditor editor = new TableCellEditor(new JPasswordField());

      editor.setTable(table);
      table.getColumn(Util.getResource("password_label")).setCellEditor(editor);
      table.getColumn(Util.getResource("password_label")).setCellRenderer(
       editor.getCellRenderer(
         new AlternatingTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
               char c[] = new char[12];

               Arrays.fill(c, '*');
               super.setValue(new String(c));
            }

         }
       )
      );
   }

   /**
    * Rows without a host or protocol are dropped. A blank URL or "none" becomes null, and any
    * other value goes through escapedUrl, whose MalformedURLException propagates to the table
    * listener.
    */
   private void setProxies() throws MalformedURLException {
      List<ProxyManager.Entry> entries = new ArrayList<ProxyManager.Entry>();

      for(int i = 0; i < proxyTable.getRowCount(); i++) {
         String host = ((String) proxyTable.getModel().getValueAt(i, 0)).trim();
         String protocol = ((String) proxyTable.getModel().getValueAt(i, 1));
         String url = ((String) proxyTable.getModel().getValueAt(i, 2)).trim();

         if(host.length() > 0 && protocol.length() > 0) {
            entries.add(
             new ProxyManager.Entry(
              host, protocol,
              url.length() == 0 || url.equals("none")
                 ? null : be.re.net.Util.escapedUrl(url)
            )
            );
         }
      }

      ProxyManager.setProxies(
         entries.toArray(new ProxyManager.Entry[entries.size()]));
   }

   /**
    * The table is flagged as loading while its rows are replaced, and rows are appended in the
    * order given. An empty array leaves the table empty.
    */
   static private void setTableData(ParameterTable table, Object params[][]) {
      DefaultTableModel model = (DefaultTableModel) table.getModel();

      table.setLoading(true);
      clearTable(table);

      for(Object[] param : params) {
         model.addRow(param);
      }

      table.setLoading(false);
   }

   /**
    * Only the user cell decides whether a row is kept. The URL cell is trimmed and escaped for
    * every kept row, and a blank password becomes null.
    */
   private void setUrlAuthentications() throws MalformedURLException {
      List<URLAuthenticator.Entry> entries = new ArrayList<URLAuthenticator.Entry>();

      for(int i = 0; i < urlAuthenticationTable.getRowCount(); i++) {
         String user = ((String) urlAuthenticationTable.getModel().getValueAt(
          i, 1)).trim();
         String password = ((String) urlAuthenticationTable.getModel().
          getValueAt(i, 2)).trim();

         if(user.length() > 0) {
            entries.add(
             new URLAuthenticator.Entry(
              be.re.net.Util.escapedUrl(
              ((String) urlAuthenticationTable.getModel().getValueAt(i, 0)).
              trim()
            ),
              new BasicUser(user, password.length() > 0 ? password : null)
            )
            );
         }
      }

      URLAuthenticator.setGlobalAuthentications(
         entries.toArray(new URLAuthenticator.Entry[entries.size()]));
   }

   /**
    * getSelectedRow is -1 when nothing is selected, so that case fails the first test.
    */
   private boolean validRow(JTable table) {
      return table.getSelectedRow() >= 0 &&
         table.getSelectedRow() < table.getRowCount();
   }

   /**
    * The value this editor hands back is the Shortcut held by ShortcutTextField, not the text
    * shown. The model therefore stores Shortcut objects in this column.
    */
   private class ShortcutCellEditor
      extends DefaultCellEditor {
      private ActionMap savedActionMap;
      private InputMap savedInputMap;

      private ShortcutCellEditor(final JComponent parent) {
         super(new ShortcutTextField());
         getComponent().addFocusListener(
          new FocusListener() {

            // The table's own key bindings are suspended while a shortcut is typed.
            @Override
            public void focusGained(FocusEvent e) {
               savedInputMap = parent.getInputMap(JComponent.WHEN_FOCUSED);
               parent.setInputMap(JComponent.WHEN_FOCUSED, null);
               savedActionMap = parent.getActionMap();
               parent.setActionMap(null);
            }

            @Override
            public void focusLost(FocusEvent e) {
               // Restores the two maps saved when focus was gained.
               parent.setInputMap(JComponent.WHEN_FOCUSED, 
                                  savedInputMap);
               parent.setActionMap(savedActionMap);
            }

         }
       );
      }

      @Override
      public Object getCellEditorValue() {
         return ((ShortcutTextField) getComponent()).getValue();
      }

      // The field starts from the cell's own shortcut, so an edit without a new key keeps it.
      @Override
      public Component getTableCellEditorComponent(JTable table, Object value,
                                                   boolean isSelected, int row,
                                                   int column) {
         ((ShortcutTextField) getComponent()).value = (Shortcut) value;
         return super.getTableCellEditorComponent(table, value, isSelected, row,
                                                  column);
      }

   }

   private class ShortcutTextField
      extends JTextField {
      /**
       * The shortcut being edited. It is seeded from the cell when editing starts, and
       * Shortcut(-1) stands for a cleared shortcut.
       */
      private Shortcut value;

      Shortcut getValue() {
         return value;
      }

      /**
       * Builds a KeyStroke from the event's code and modifiers and checks it first against every
       * manager action, then against the fixed menu items. The first clash found is reported by
       * name and makes this return true.
       */
      private boolean inUse(KeyEvent e) {
         KeyStroke keyStroke = KeyStroke.getKeyStroke(
          e.getKeyCode(), e.getModifiers()
         );

         for(Action action : parameterManager.getActions()) {

            if(keyStroke.equals(action.getKeyStroke())) {
               reportListeners.dispatch(
                new ReportEvent(
                 Parameters.this,
                 MessageFormat.format(
                  Util.getResource("shortcut_in_use_error"),
				  new Object[]{action.name})
               )
               );

               return true;
            }
         }

         return inUseByFixedAction(keyStroke);
      }
      
      /**
       * Only JMenuItem components of each fixed ActionSpace are checked, by comparing their
       * accelerators.
       */
      private boolean inUseByFixedAction(KeyStroke keyStroke) {
      	
      	for(ActionSpace actionSpace : fixedActions) {
      		
      		for(Component component : actionSpace.getComponents())  {
      			
      			if(component instanceof JMenuItem &&
      				 keyStroke.equals(((JMenuItem)component).getAccelerator())) {
               reportListeners.dispatch(
                   new ReportEvent(
                    Parameters.this,
                    MessageFormat.format(
                     Util.getResource("shortcut_in_use_error"),
                     new Object[]{((JMenuItem)component).getText()})
                  )
                  );

                  return true;      			
      			}
      		}
      	}
      	
      	return false;
      	
      }

      @Override
      protected void processKeyEvent(KeyEvent e) {

         // Only key releases are captured: letters A to Z with any modifiers, Delete with no
         // modifier, or Backspace with a modifier. For example, releasing Q while Ctrl is down
         // gives Shortcut(VK_Q, Ctrl). Key presses and typed characters for these keys are
         // swallowed, so the text changes only through setText.
         if(e.getID() == KeyEvent.KEY_RELEASED &&
          (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.
          VK_Z ||
          e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0 ||
          e.getKeyCode() == KeyEvent.VK_BACK_SPACE && e.getModifiers() != 0)) {

            // When the stroke clashes, the previous value and text stay as they were.
            if(!inUse(e)) {
               value = new Shortcut(e.getKeyCode(), e.getModifiers());
               setText(value.toString());
            }
         } else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE ||
          e.getKeyCode() == KeyEvent.VK_ENTER ||
          e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Backspace, Enter and Escape reach the field's normal handling, so editing can still
            // be committed or cancelled. Any other key not captured above is dropped.
            super.processKeyEvent(e);

            // Backspace without a modifier falls through to here and clears the shortcut.
            if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
               value = new Shortcut(-1);
               setText("");
            }
         }
      }

   }

   /**
    * The view row indexes the manager's action array directly, so table rows are taken to follow
    * that array's order. That order is the one setTableData copies from getActionsAsArray.
    */
   public class ActionCellRenderer
      extends AlternatingTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus, int row,
                                                     int column) {
         // The foreground is set on every call because the renderer component is reused. Without
         // resetting it, the blue would carry over to cells drawn later.
         setForeground(parameterManager.getActions()[row].name.equals(parameterManager.getDefaultAction()) ?
                       Color.BLUE : table.getForeground());

         return super.getTableCellRendererComponent(table, value, isSelected,
                                                    hasFocus, row, column);
      }
   }
}
