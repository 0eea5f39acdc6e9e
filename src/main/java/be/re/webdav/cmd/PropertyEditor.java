/*
 * Builds a table editor for one resource's meta properties and writes the user's edits back. main
 * lists the meta property names in use, keeps the ones that are XML names, sorts them and reads
 * the resource's values with getValues. It then shows one name/value row per property in a
 * TableDialog. The values map loaded at the start is shared with the dialog's process callback,
 * which compares the edited rows against it to build one PROPPATCH. The per-property combo editors
 * are built only when a value cell is first edited, and are then cached.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.util.TableDialog;
import be.re.util.DublinCore;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Element;

/**
 * Edits the meta properties of one resource: every property in use under the meta properties
 * collection of the server gets a row with the resource's value. Rows are matched by name: new and
 * changed values are set and the properties of deleted rows are removed, with one PROPPATCH; an
 * emptied value is written as empty. The meta properties are in the namespace
 * urn:be-re:dav:meta with the property name as local name, so names that are not XML names are
 * left out.
 */
public class PropertyEditor
 {
  public static final String    META = "urn:be-re:dav:meta";

  /**
   * Dublin Core elements and terms whose values are free text, so there is no point in offering
   * the values already in use.
   */
  private static final List     FREE_TEXT =
    Arrays.asList
     (
      new String[]
       {
        "dc-description", "dc-identifier", "dc-title", "dcterms-abstract", "dcterms-alternative",
        "dcterms-bibliographicCitation", "dcterms-tableOfContents"
       }
     );

  /**
   * The values of the properties of the resource that come with status 200.
   */
  private static Map getValues(Client client, URL url, String[] properties) throws Exception
   {
    // Each name becomes an ExpandedName in META, and the depth-0 PROPFIND asks only about url
    // itself.
    ExpandedName[]      names = new ExpandedName[properties.length];
    final Map           result = new HashMap();

    for (int i = 0; i < properties.length; i++)
      names[i] = new ExpandedName(META, properties[i]);

    Client.Response     response = client.propfindSpecific(url, names, "0");

    try
     {
      // When the status is not 207, the failure is reported here and null tells main to stop
      // without opening the dialog.
      if (response.getStatusCode() != 207)
       {
        Util.report(url, response);
        return null;
       }

      // statusChecked is true because the 207 check was done above, so readPropertyList will not
      // throw for the status.
      be.re.webdav.Util.readPropertyList
       (
        url,
        response,
        new be.re.webdav.Util.PropertyHandler()
         {
          public boolean handle(URL href, Element[] elements, int statusCode)
           {
            // Only propstats with status 200 are stored. A property the resource lacks comes back
            // with another status, has no key in result, and its row shows an empty value.
            if (statusCode == 200)
              for (int i = 0; i < elements.length; i++)
                result.put(elements[i].getLocalName(), be.re.xml.Util.getText(elements[i]).trim());

            return true;
           }
         },
        true
       );

      return result;
     }
    finally
     {
      // Runs on every path, including the early null return.
      response.close();
     }
   }

  public static void main(String[] args) throws Exception
   {
    final Client        client = new Client();
    final URL           url;
    final Map           values;
    String[]            properties;

    if (args.length != 1)
     {
      Util.report(null, Util.getResource("err_one_url"), true);
      return;
     }

    url = new URL(args[0]);

    try
     {
      Uivi.startBusy();
      properties = Util.getExistingMetaProperties(url);
      // Names are filtered before sorting because a name that is not an XML name cannot be the
      // local name of an element in META.
      properties = xmlNames(properties);
      Arrays.sort(properties, String.CASE_INSENSITIVE_ORDER);
      // With no properties there is nothing to ask. An empty map, unlike null, lets main go on and
      // open the dialog.
      values = properties.length > 0 ? getValues(client, url, properties) : new HashMap();
     }
    catch (Exception e)
     {
      be.re.util.Util.printStackTrace(e);
      Util.report(url, e);
      return;
     }
    finally
     {
      Uivi.endBusy();
     }

    if (values == null)
      return;

    final List          names = Arrays.asList(properties);
    final Map           editors = new HashMap();
    DefaultTableModel   model =
      new DefaultTableModel(new Object[] {Util.getResource("label_name"), Util.getResource("label_value")}, 0)
       {
        // A name cell is editable only in a row whose name is not one of the loaded properties.
        // The value column is always editable.
        public boolean isCellEditable(int row, int column)
         {
          return column == 1 || !names.contains(getValueAt(row, 0));
         }
       };

    for (int i = 0; i < properties.length; i++)
      model.addRow(new Object[] {properties[i], values.get(properties[i]) != null ? values.get(properties[i]) : ""});

    JTable              table =
      new JTable(model)
       {
        public TableCellEditor getCellEditor(int row, int column)
         {
          String        property = (String) getValueAt(row, 0);

          // Loaded free-text properties and rows not in names use the default editor. Only the
          // other loaded properties get a combo of values already in use.
          if (column != 1 || !names.contains(property) || !shouldLoadPropertyValues(property))
            return super.getCellEditor(row, column);

          // Existing values are fetched once per property. If fetching fails, an empty editable
          // combo is still cached, so it is not retried.
          if (editors.get(property) == null)
           {
            JComboBox   combo = new JComboBox();

            combo.setEditable(true);

            try
             {
              String[]  existing = Util.getExistingMetaPropertyValues(url, property);

              Arrays.sort(existing, String.CASE_INSENSITIVE_ORDER);

              for (int i = 0; i < existing.length; i++)
                combo.addItem(existing[i]);
             }
            catch (Exception e)
             {
              be.re.util.Util.printStackTrace(e);
             }

            editors.put(property, new DefaultCellEditor(combo));
           }

          return (TableCellEditor) editors.get(property);
         }
       };

    TableDialog         dialog =
      new TableDialog
       (
        Service.getCurrentFrame(),
        Util.getResource("title_property_editor"),
        table,
        PropertyEditor.class.getResource(Util.getResource("help_property_editor")),
        Uivi.getHelpMenuBar()
       );

    dialog.setSize(600, 400);
    dialog.open
     (
      new TableDialog.ProcessValues()
       {
        // For example, with values {a="x"} and rows a="y" and b="z", the patch sets a and b. If
        // row a was deleted instead, a is sent with a null value, which removes it.
        public boolean process(Object[][] result)
         {
          List  changed = new ArrayList();
          List  kept = new ArrayList();

          for (int i = 0; i < result.length; i++)
           {
            String      name = String.valueOf(result[i][0]).trim();
            String      value = result[i][1] != null ? String.valueOf(result[i][1]).trim() : "";

            kept.add(name);

            // Blank names are skipped. A missing loaded value counts as "", so an untouched empty
            // row sends nothing. A value cleared from "x" is sent as "".
            if (name.length() > 0 && !value.equals(values.get(name) != null ? values.get(name) : ""))
              changed.add(new Client.SimpleProperty(new ExpandedName(META, name), value));
           }

          // Only properties that were loaded with status 200 can be removed.
          for (Object name: values.keySet())
            if (!kept.contains(name))
              changed.add(new Client.SimpleProperty(new ExpandedName(META, (String) name), null));

          // When there are no changes, no request is made.
          if (changed.size() == 0)
            return true;

          try
           {
            Uivi.startBusy();
            client.setSimpleLiveProperties
             (
              url,
              (Client.SimpleProperty[]) changed.toArray(new Client.SimpleProperty[0])
             );
            Util.report(url, (String) null, false);
            Uivi.refresh(url);

            return true;
           }
          catch (Exception e)
           {
            // The nested try keeps a failure while reporting from escaping process; that failure
            // is only printed.
            try
             {
              Util.report(url, e);
             }
            catch (Exception ex)
             {
              be.re.util.Util.printStackTrace(ex);
             }

            return false;
           }
          finally
           {
            Uivi.endBusy();
           }
         }
       }
     );
   }

  /**
   * Whether the values in use for a meta property are worth offering when one is chosen: not for
   * the Dublin Core elements and terms that hold free text.
   */
  public static boolean shouldLoadPropertyValues(String property)
   {
    String      element = DublinCore.getElement(property);
    String      term = DublinCore.getTerm(property);

    // For example, a property that maps to the element title gives "dc-title", which is in
    // FREE_TEXT, so no values are loaded for it.
    return
      !(element != null && FREE_TEXT.contains("dc-" + element)) &&
        !(term != null && FREE_TEXT.contains("dcterms-" + term));
   }

  private static String[] xmlNames(String[] names)
   {
    List        result = new ArrayList();

    for (int i = 0; i < names.length; i++)
      if (names[i].matches("[\\p{L}_][\\p{L}\\p{N}._-]*"))
        result.add(names[i]);

    return (String[]) result.toArray(new String[0]);
   }
 }
