/*
 * Lets the user pick one or more labels under a /meta/properties/ WebDAV collection and shows
 * which properties and property values carry all of them. Loading runs on a daemon thread. A
 * depth-1 PROPFIND of DAV:label-name-set on the collection yields the properties and their own
 * labels, then one more PROPFIND per property yields its values and their labels, all gathered
 * into a map from label text to Property entries. The map is published through a one-element array
 * shared by the loader, the refresh button and the form's change listener, which intersects the
 * entries of the selected labels and writes them as text into the output field.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.ChangeEvent;
import be.re.gui.form.ChangeListener;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaDataLabels
  {
  /**
   * Appends value to the list of every DAV:label-name child's text and creates the list on first
   * use; duplicates are kept, so an element naming the same label twice adds the value twice.
   */
  private static void addElement(Map<String, List<Property>> propertyLabels, Element property,
                                 Property value)
    {
    Node[] labels = be.re.xml.Util.selectChildren(property, "DAV:", "label-name");
    for (int i = 0; i < labels.length; i++)
      {
      List<Property> values = propertyLabels.get(be.re.xml.Util.getText(labels[i]));
      if (values == null)
        {
        values = new ArrayList<>();
        propertyLabels.put(be.re.xml.Util.getText(labels[i]), values);
        }
      values.add(value);
      }
    }
  
  /**
   * Builds one unselected option per label, with the label as both key and displayed text, in the
   * map's key iteration order.
   */
  private static Option[] createOptions(Map labels)
    {
    List options = new ArrayList();

    for (Iterator i = labels.keySet().iterator(); i.hasNext();)
      {
      String label = (String)i.next();
      options.add(new Option(label, label, false));
      }
    return (Option[])options.toArray(new Option[0]);
    }
  
  /**
   * Returns null while no map is loaded, which the listener treats as a signal to leave the output
   * alone. Otherwise it keeps only the entries present under every selected label: the first label
   * seeds the set, later ones retain the overlap, and a label absent from the map empties the set.
   * No selection gives an empty string.
   */
  private static String createOutput(Object[] labels, Map propertyLabels, ResourceBundle res)
    {
    if (propertyLabels == null)
      return null;
    // Sorts by name ignoring case and then by value, with the property's own null-valued entry
    // ahead of its values, so each name's entries are contiguous and the bare property, if
    // present, comes first.
    SortedSet properties = new TreeSet(new Comparator()
                                        {
                                        public int compare(Object o1, Object o2)
                                          {
                                          Property p1 = (Property)o1;
                                          Property p2 = (Property)o2;
                                          int result = p1.name.compareToIgnoreCase(p2.name);
                                          return result != 0
                                            ? result
                                           : p1.value == null && p2.value == null
                                            ? 0
                                           : p1.value == null && p2.value != null
                                            ? -1
                                           : p1.value != null && p2.value == null
                                            ? 1
                                            : p1.value.compareToIgnoreCase(p2.value);
                                          }
                                        });
    for (int i = 0; i < labels.length; i++)
      if (propertyLabels.get(labels[i]) == null)
        {
        properties.clear();
        break;
        }
      else if (i == 0)
        properties.addAll((List)propertyLabels.get(labels[i]));
      else
        properties.retainAll((List)propertyLabels.get(labels[i]));
    String currentProperty = null;
    StringBuilder result = new StringBuilder();

    for (Iterator i = properties.iterator(); i.hasNext();)
      {
      Property property = (Property)i.next();
      
      // A new name starts a heading. If its first entry already has a value, the property itself
      // did not carry every selected label, and the heading gets the without-label note. Example:
      // entries color/null and color/red give "color" and then an indented "red"; color/red alone
      // gives "color" followed by the note, then an indented "red".
      if (!property.name.equals(currentProperty))
        {
        currentProperty = property.name;
        result.append(property.name);
        if (property.value != null)
          {
          result.append(' ');
          result.append(res.getString("msg_property_without_label"));
          }
        result.append('\n');
        }
      if (property.value != null)
        {
        result.append("        ");
        result.append(property.value);
        result.append('\n');
        }
      }
    return result.toString();
    }
  
  /**
   * The first pass records every child that answers 200, other than the collection itself, as a
   * property named by its last path segment, and adds its labels when exactly one property element
   * came back. The second pass queries each property found. A failure there is reported against
   * that property's URL and the other properties still load, while a failure to report is rethrown
   * unchecked.
   */
  private static Map<String, List<Property>> getLabels(URL url)
    throws Exception
    {
    Client client = new Client();
    final Set<String> foundProperties = new HashSet<>();
    final Map<String, List<Property>> propertyLabels = new HashMap<>();
    Client.Response response = client.propfindSpecific(url, new ExpandedName[] { new ExpandedName("DAV:", "label-name-set") }, "1");
    try
      {
      be.re.webdav.Util.readPropertyList(url, response, new be.re.webdav.Util.PropertyHandler()
                                                      {
                                                      @Override
                                                      public boolean handle(URL url, Element[] properties, int statusCode)
                                                        throws IOException
                                                        {
                                                        if (statusCode == 200 && !url.getFile().endsWith("/meta/properties/"))
                                                          {
                                                          String property = be.re.util.Util.getLastPathSegment(url.getFile());
                                                          foundProperties.add(property);
                                                          if (properties.length == 1)
                                                            addElement(propertyLabels, properties[0],
                                                                       new Property(property));
                                                          }
                                                        return true;
                                                        }
                                                      }, false);
      }
    finally
      {
      response.close();
      }
    for (String property: foundProperties)
      try
        {
        getLabels(url, property, propertyLabels, client);
        }
      catch (Exception e)
        {
        try
          {
          Util.report(new URL(url, property + "/"), e);
          }
        catch (IOException e2)
          {
          throw new RuntimeException(e2);
          }
        }
    return propertyLabels;
    }
  
  /**
   * Lists the children of the property's own collection. Each child that answers 200 with one
   * property element is recorded, under each of its labels, as a value named by its last path
   * segment. The collection itself is skipped by comparing paths, and a non-207 reply is only
   * reported.
   */
  private static void getLabels(URL baseUrl, String property, final Map<String, List<Property>> propertyLabels, Client client)
    throws Exception
    {
    URL url = new URL(baseUrl, property + "/");
    Client.Response response = client.propfindSpecific(url, new ExpandedName[] { new ExpandedName("DAV:", "label-name-set") }, "1");
    try
      {
      if (response.getStatusCode() != 207)
        Util.report(url, response);
      else
        be.re.webdav.Util.readPropertyList(url, response, new be.re.webdav.Util.PropertyHandler()
                                                        {
                                                        @Override
                                                        public boolean handle(URL url, Element[] properties, int statusCode)
                                                          throws IOException
                                                          {
                                                          if (statusCode == 200 &&
                                                              properties.length == 1 &&
                                                              !url.getFile().equals(new URL(baseUrl, property + "/").getFile()))
                                                            addElement(propertyLabels, properties[0],
                                                                       new Property(property, be.re.util.Util.getLastPathSegment(url.getFile())));
                                                          return true;
                                                          }
                                                        }, false);
      }
    finally
      {
      response.close();
      }
    }
  
  /**
   * Shows a loading placeholder at once, then fetches on a daemon thread so the caller returns
   * right away. Refresh is disabled during the fetch and re-enabled in finally, even after an
   * error.
   */
  private static void load(final URL url, final SimpleFormDialog dialog, final Map[] labels, final ResourceBundle res, final JButton refresh)
    {
    ((JList)dialog.getForm().getControl("labels")).
      setListData(new Option[] { new Option("", res.getString("msg_meta_labels_loading"), false) });
    Thread thread = new Thread(new Runnable()
                               {
                               @Override
                               public void run()
                                 {
                                 try
                                   {
                                   Uivi.startBusy();
                                   refresh.setEnabled(false);
                                   // The map is stored before the list is filled, so a selection
                                   // made from the new list already finds it in the shared holder.
                                   labels[0] = getLabels(url);
                                   ((JList)dialog.getForm().getControl("labels")).
                                      setListData(createOptions(labels[0]));
                                   }
                                 catch (Exception e)
                                   {
                                   try
                                     {
                                     Util.report(url, e);
                                     }
                                   catch (IOException e2)
                                     {
                                     throw new RuntimeException(e2);
                                     }
                                   }
                                 finally
                                   {
                                   refresh.setEnabled(true);
                                   Uivi.endBusy();
                                   }
                                 }
                               });
    thread.setDaemon(true);
    thread.start();
    }
  
  public static void main(String[] args)
    throws Exception
    {
    // Accepts exactly one argument naming a meta/properties collection with its trailing slash;
    // anything else gets an error message.
    if (args.length != 1 ||
        !args[0].endsWith("/meta/properties/"))
      {
      Util.report(null, Util.getResource("err_meta_properties"), true);
      return;
      }
    final ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
    Document form = be.re.xml.Util.getDocumentBuilder(null, false).
                    parse(MetaDataLabels.class.getResource("forms/meta_labels.xml").toString());
    // The placeholder goes into the form document before the dialog is built from it.
    be.re.gui.form.Util.populateSelection(form, "labels",
                                          new Option[] { new Option("", res.getString("msg_meta_labels_loading"), false) });
    final JButton refresh = be.re.gui.util.Util.createIconButton(new ImageIcon(be.re.gui.util.Util.class.getResource("res/refresh.png")));
    final SimpleFormDialog dialog = new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_meta_labels"),
                                                         form, true, res, MetaDataLabels.class.getResource(res.getString("help_meta_labels")),
                                                         Uivi.getHelpMenuBar(), refresh);
    // A one-element array lets the anonymous listeners and the loader thread share and replace the
    // loaded map; it stays null until the first load finishes.
    final Map[] labels = new Map[1];
    final URL url = new URL(args[0]);

    dialog.getForm().addChangeListener(new ChangeListener()
                                       {
                                       @Override
                                       public void changed(ChangeEvent event)
                                         {
                                         String output = createOutput(event.getFields().get("labels"), labels[0], res);
                                         if (output != null)
                                           dialog.getForm().updateValue("output", output);
                                         }
                                       });

    // Refresh repeats the full load and replaces the shared map.
    refresh.addActionListener(new ActionListener()
                                {
                                @Override
                                public void actionPerformed(ActionEvent e)
                                  {
                                  load(url, dialog, labels, res, refresh);
                                  }
                                });

    load(new URL(args[0]), dialog, labels, res, refresh);
    dialog.open();
    }
  
  /**
   * Each label holder is a property alone when value is null, or one of that property's values.
   * Both parts are stored with URI special characters unescaped, since they come from path
   * segments.
   */
  private static class Property
    {
    private String name;
    private String value;
    
    private Property(String name)
      {
      this(name, null);
      }
    
    private Property(String name, String value)
      {
      this.name = be.re.net.Util.unescapeUriSpecials(name);
      this.value = value != null
        ? be.re.net.Util.unescapeUriSpecials(value)
        : null;
      }
    
    /**
     * Equality on name and value, where a null value matches only null, agrees with hashCode, and
     * the retainAll intersection in createOutput depends on it through List.contains.
     */
    @Override
    public boolean equals(Object o)
      {
      return o instanceof Property &&
        name.equals(((Property)o).name) &&
        (value == null && ((Property)o).value == null ||
          value != null && value.equals(((Property)o).value));
      }

    public int hashCode()
      {
      return name.hashCode() + (value != null ? value.hashCode() : 0);
      }
    }    
  }
