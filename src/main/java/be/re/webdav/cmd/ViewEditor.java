/*
 * Edits the rules of a view in a table dialog. main checks that the URL, without a trailing slash,
 * is a view. It then loads all activities and the current rules and fills a six-column table whose
 * two activity columns use combo box editors. When the dialog confirms, the edited values are
 * compared with the loaded ones, and only a change is written back. Before writing, blank cells
 * become null and activities become their URLs.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.util.EditableTable;
import be.re.gui.util.TableDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ViewEditor
{

/**
 * The column order here must match the cell indexes 0 to 5 used by getRules and setRules. main
 * finds the activity columns by these same labels.
 */
private static void addColumns(final JTable table)
{
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_path"));
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_activity"));
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_label"));
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_version"));
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_time"));
  ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_view_check_out_activity"));
}

private static void editTable(final URL url,
                              final JTable table,
                              final Object[][] rules,
                              final Client client)
{
  // The model is filled before the dialog is built, so the table shows the loaded rules when it
  // opens.
  fillTable(table.getModel(), rules);
  TableDialog tableDialog = new TableDialog(Service.getCurrentFrame(),
                                Util.getResource("title_view_editor"),
                                table,
                                ViewEditor.class.getResource(Util.getResource("help_view_editor")),
                                Uivi.getHelpMenuBar());
  tableDialog.setSize(800, 400);
  tableDialog.open(new TableDialog.ProcessValues() {

    @Override
    public boolean process(final Object[][] values)
    {
      try {
        // Unchanged values are accepted without contacting the server.
        return equal(rules, values) ? true : setRules(url, client, values);
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  });
}

/**
 * Cells are compared with equals. getRules puts "" instead of null for missing text, so the loaded
 * side has no null cells.
 */
private static boolean equal(final Object[][] r1,
                             final Object[][] r2)
{
  if (r1.length != r2.length) return false;
  for (int i = 0; i < r1.length; i++) {
    if (r1[i].length != r2[i].length) return false;
    for (int j = 0; j < r1[i].length; j++) {
      if (!r1[i][j].equals(r2[i][j])) return false;
    }
  }
  return true;
}

private static void fillTable(final TableModel tableModel,
                              final Object[][] values)
{
  ((DefaultTableModel)tableModel).setRowCount(values.length);
  for (int i = 0; i < values.length; i++) {
    for (int j = 0; j < values[i].length; j++) {
      tableModel.setValueAt(values[i][j], i, j);
    }
  }
}

/**
 * Looks up an activity by the path of the href after unescapeUriSpecials, the same unescaping main
 * applies to the map keys. A null href or an unknown path gives a placeholder Activity with null
 * fields.
 */
private static Activity getActivity(final String href,
                                    final Map<String,Activity> activities)
  throws Exception
{
  String urlPath = href == null ?
                      null :
                      be.re.net.Util.unescapeUriSpecials(be.re.net.Util.isUrl(href) ?
                                                        new URL(href).getPath() :
                                                        href);
  return (urlPath != null) && (activities.get(urlPath) != null) ?
            activities.get(urlPath) :
            new Activity(null, null);
}

/**
 * Activity cells give their URL, or "" for the placeholder. Any other cell, such as typed text,
 * goes through getValue.
 */
private static String getActivityValue(final Object value)
{
  return (value instanceof Activity) ?
            (((Activity)value).url != null ?
                ((Activity)value).url :
                "") :
                getValue(value);
}

/**
 * Turns each rule into a row in column order: path, activity, label, version, time and check-out
 * activity, with "" for missing text. A null rule list is passed on as null, which makes main
 * stop.
 */
private static Object[][] getRules(final URL url,
                                   final Client client,
                                   final Map<String,Activity> activities)
  throws Exception
{
  View.Rule[] rules = View.getRules(url, client);
  if (rules == null) return null;
  Object[][] tableContent = new Object[rules.length][];
  for (int i = 0; i < rules.length; i++) {
    tableContent[i] = new Object[]{
                        rules[i].url != null ? rules[i].url : "",
                        getActivity(rules[i].activity, activities),
                        rules[i].label != null ? rules[i].label : "",
                        rules[i].version != null ? rules[i].version : "",
                        rules[i].time != null ? rules[i].time : "",
                        getActivity(rules[i].checkOutActivity, activities)
                      };
  }
  return tableContent;
}

private static String getValue(final Object value)
{
  // Blank text becomes null and other text is trimmed, so " v1 " gives v1. The cell must hold a
  // String.
  return ((String)value).trim().equals("") ? null : ((String)value).trim();
}

public static void main(final String[] args)
  throws Exception
{
  if (args.length != 1) {
    Util.report(null, Util.getResource("err_one_url"), true);
    return;
  }

  // A trailing slash is dropped, so a/view/ and a/view are checked and edited as the same URL. The
  // error message still shows the argument as given.
  final URL url = new URL(args[0].endsWith("/") ?
                            args[0].substring(0, args[0].length()-1) :
                            args[0]);
  try {
    Uivi.startBusy();
    if (!be.re.webdav.Util.isView(url)) {
      Util.report(new URL(args[0]), Util.getResource("err_not_a_view"), true);
      return;
    }
  }
  catch (Exception ex) {
    be.re.util.Util.printStackTrace(ex);
    Util.report(url, ex);
    return;
  }
  finally {Uivi.endBusy();}
  Client client = new Client();
  Object[][] tableContent = null;
  JTable table = new EditableTable() {

    @Override
    public void addNotify()
    {
      super.addNotify();
      // The columns are adjusted once the table has been added to a container.
      be.re.gui.util.Util.adjustColumns(this);
    }
  };
  addColumns(table);
  try {
    Uivi.startBusy();
    Map<String,Activity> activities = new HashMap<String,Activity>();
    Activity[] allActivities = Util.getActivities(client, url);
    // The activities are sorted so both combo lists follow the natural order of Activity.
    Arrays.sort(allActivities);
    for (Activity activity : allActivities) activities.put(be.re.net.Util.unescapeUriSpecials(activity.url), activity);

    tableContent = getRules(url, client, activities);
    // When the view's rules can't be read, main ends here; the finally still clears the busy
    // state.
    if (tableContent == null) return;
    // The row height is 1.8 times the combo box font size, so a 12-point font gives rows of 21
    // pixels. Both activity columns get their own combo.
    table.setRowHeight((int)(1.8 * setActivityEditor(table.getColumn(Util.getResource("label_view_activity")), allActivities).getFont().getSize2D()));
    setActivityEditor(table.getColumn(Util.getResource("label_view_check_out_activity")), allActivities);
  }
  finally {
    Uivi.endBusy();
  }
  editTable(url, table, tableContent, client);
}

/**
 * Installs a non-editable combo of all activities as the cell editor of the column. It returns the
 * combo so main can read its font.
 */
private static JComponent setActivityEditor(final TableColumn column,
                                            final Activity[] activities)
{
  final JComboBox combo = new JComboBox<Activity>(activities);
  combo.setEditable(false);
  column.setCellEditor(new DefaultCellEditor(combo));
  return combo;
}

private static boolean setRules(final URL url,
                                final Client client,
                                final Object[][] rules)
  throws Exception
{
  try {
    Uivi.startBusy();
    // Rules are rebuilt from the edited rows in column order. The result of View.setRules is what
    // the dialog callback returns.
    View.Rule[] result = new View.Rule[rules.length];
    for (int i = 0; i < rules.length; i++) {
      result[i] = new View.Rule(getValue(rules[i][0]),
                                getActivityValue(rules[i][1]),
                                getValue(rules[i][2]),
                                getValue(rules[i][3]),
                                getValue(rules[i][4]),
                                getActivityValue(rules[i][5]));
    }
    return View.setRules(url, client, result);
  }
  finally {
    Uivi.endBusy();
  }
}



}
