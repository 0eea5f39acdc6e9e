/*
 * Turns a DOM form document into a two-column GridBag panel of labels and Swing controls, and
 * reads the controls back as a map of field values. setDocument clears the state and walks the
 * tree with build. Text collects in the label buffer, block elements flush it as a standalone row,
 * and each form element takes the pending text as its label in createControl. Controls are kept by
 * field name in document order, and hidden values and date field names are kept apart. Every
 * control gets a listener that calls fireChange, which sends all current values to the change
 * listeners unless updateValue has set the updating flag.
 */
package be.re.gui.form;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Builds Swing controls from a form document with XHTML form elements, each
 * identified by its name attribute:
 * <ul>
 *  <li>input with type text (the default), password, checkbox, hidden or
 *  datetime (value yyyy-MM-dd'T'HH:mm:ss); the value and checked attributes
 *  give the initial value, readonly makes it read-only;</li>
 *  <li>textarea with rows, cols and readonly; its text is the value;</li>
 *  <li>select with option children (value attribute, text label, selected);
 *  with multiple or a size above 1 it becomes a list, otherwise a combo
 *  box, which editable makes editable (the typed text is then the value).</li>
 * </ul>
 * The text before a control in the same block element (div, p, ...) becomes
 * its label; other text is shown on its own line. A text that is a key of the
 * bundle is replaced by the bundle's text.
 * <p>
 * The field values are given as a map from the field name to an array: a
 * String for text fields, a Boolean for check boxes, a Date for date-time
 * fields and the option values for selections. Fields without a value are
 * absent.
 */
public class SimpleForm extends JPanel
 {
  /**
   * Elements treated as inline: their text continues the current label instead of ending it.
   */
  private static final Set    INLINE =
    new HashSet(java.util.Arrays.asList(new String[]{"label", "span", "b", "i", "em", "strong"}));
  /**
   * Tried in this order when parsing. The first is the attribute form; the second is the display
   * form written into date fields.
   */
  private static final String[] DATE_FORMATS =
    {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

  /**
   * May be null, in which case no text is localized.
   */
  private ResourceBundle      bundle;
  private List                changeListeners = new ArrayList();
  /**
   * Insertion order makes getFields list controls in document order.
   */
  private Map                 controls = new LinkedHashMap();
  private Set                 dateFields = new HashSet();
  /**
   * Hidden field name to its value attribute; these fields get no control.
   */
  private Map                 hidden = new HashMap();
  /**
   * Text collected since the last label was taken; whitespace is collapsed only when it is taken.
   */
  private StringBuilder       label = new StringBuilder();
  /**
   * Next free GridBag row; each addRow call uses one.
   */
  private int                 row;
  /**
   * Set by updateValue so that programmatic changes don't reach the change listeners.
   */
  private boolean             updating;

  public SimpleForm(ResourceBundle bundle)
   {
    super(new GridBagLayout());
    this.bundle = bundle;
   }

  /**
   * The controls are built at once from form.
   */
  public SimpleForm(Document form, ResourceBundle bundle)
   {
    this(bundle);
    setDocument(form);
   }

  public void addChangeListener(ChangeListener listener)
   {
    changeListeners.add(listener);
   }

  /**
   * Column 0 holds the label and column 1 the control. A text-only row spans both columns, and
   * empty text leaves column 0 blank. grow gives the control extra height; scrolled areas and
   * lists use it.
   */
  private void addRow(String text, JComponent control, boolean grow)
   {
    if (text.length() > 0)
     {
      add(new JLabel(text), new GridBagConstraints(0, row, control == null ? 2 : 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
     }

    if (control != null)
     {
      add(control, new GridBagConstraints(1, row, 1, 1, 1, grow ? 1 : 0,
        GridBagConstraints.WEST, grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL,
        new Insets(5, 5, 0, 5), 0, 0));
     }

    ++row;
   }

  private void build(Node node)
   {
    // Text nodes are appended to the label, fields become controls, and other elements are
    // descended into. Node kinds that are neither Text nor Element, such as comments, are skipped.
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     {
      if (n instanceof Text)
       {
        label.append(n.getNodeValue());
       }
      else if (n instanceof Element && Util.isField((Element) n))
       {
        createControl((Element) n);
       }
      else if (n instanceof Element)
       {
        // Text can't cross a block boundary. In <p>Name <input/></p> the input is labelled Name.
        // With <div>Intro</div><input/>, Intro gets its own row and the input has no label.
        boolean block = !INLINE.contains(Util.localName(n));

        if (block)
         {
          flushLabel();
         }

        build(n);

        if (block)
         {
          flushLabel();
         }
       }
     }
   }

  private void createControl(Element element)
   {
    String      name = element.getAttribute("name");
    String      type = element.getAttribute("type");
    String      kind = Util.localName(element);
    // The pending label is taken first, even for hidden inputs, so text before a hidden input is
    // dropped.
    String      text = takeLabel();
    JComponent  control;

    if ("input".equals(kind) && "hidden".equals(type))
     {
      // Hidden inputs only store their value for getFields; they get no row and no listener.
      hidden.put(name, element.getAttribute("value"));
      return;
     }

    if ("textarea".equals(kind))
     {
      JTextArea area =
        new JTextArea(getText(element), intAttribute(element, "rows", 5),
          intAttribute(element, "cols", 40));

      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setEditable(!element.hasAttribute("readonly"));
      control = area;
     }
    else if ("select".equals(kind))
     {
      control = createSelection(element);
     }
    else if ("checkbox".equals(type))
     {
      // Transparent so the panel background shows through, for instance after useTextBackground.
      control = new JCheckBox();
      control.setOpaque(false);
      ((JCheckBox) control).setSelected(element.hasAttribute("checked"));
     }
    else
     {
      // Every other input type, empty or unknown included, becomes a text field; password gives a
      // masked one. The width defaults to 30 columns.
      control = "password".equals(type) ? new JPasswordField() : new JTextField();
      ((JTextField) control).setColumns(intAttribute(element, "size", 30));
      ((JTextField) control).setEditable(!element.hasAttribute("readonly"));

      // Any type that starts with date is a date field. Its value is parsed with any of the
      // formats and shown in the second one; an unparseable value leaves the field empty.
      if (type.startsWith("date"))
       {
        Date    date = parseDate(element.getAttribute("value"));

        dateFields.add(name);
        ((JTextField) control).setText(date != null ?
          new SimpleDateFormat(DATE_FORMATS[1]).format(date) : "");
       }
      else
       {
        ((JTextField) control).setText(element.getAttribute("value"));
       }
     }

    // A repeated name replaces the earlier control in the map, but both stay on screen.
    controls.put(name, control);
    listen(control);
    // Text areas and lists sit in a growing scroll pane. The map and the listener hold the inner
    // control, so getControl and getFields never see the pane.
    addRow(text, control instanceof JTextArea || control instanceof JList ?
      new JScrollPane(control) : control, control instanceof JTextArea || control instanceof JList);
   }

  private JComponent createSelection(Element element)
   {
    List        options = new ArrayList();
    List        selected = new ArrayList();
    Element[]   elements = getOptions(element);

    for (int i = 0; i < elements.length; i++)
     {
      // The label is the trimmed option text, which is also the value when the option has none.
      options.add(new Option(getOptionValue(elements[i]), getText(elements[i]).trim(),
        elements[i].hasAttribute("selected")));

      if (elements[i].hasAttribute("selected"))
       {
        selected.add(new Integer(i));
       }
     }

    // Multiple or a size above 1 gives a list, otherwise a combo box; size 3 without multiple
    // gives a single-selection list.
    if (element.hasAttribute("multiple") || intAttribute(element, "size", 1) > 1)
     {
      JList     list = new JList(options.toArray(new Option[options.size()]));
      int[]     indices = new int[selected.size()];

      list.setSelectionMode(element.hasAttribute("multiple") ?
        ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
      // Without a size attribute the list shows up to eight rows, and fewer when there are fewer
      // options.
      list.setVisibleRowCount(intAttribute(element, "size", Math.min(8, options.size())));

      for (int i = 0; i < indices.length; i++)
       {
        indices[i] = ((Integer) selected.get(i)).intValue();
       }

      // In single-selection mode, only one of several preselected options can stay selected.
      list.setSelectedIndices(indices);

      return list;
     }

    JComboBox   box = new JComboBox(options.toArray(new Option[options.size()]));

    // An editable box lets the user type a value, which getFields then returns as the typed text.
    box.setEditable(element.hasAttribute("editable"));

    // Only the first selected option applies; with none, the box keeps the first item it selects
    // on creation.
    if (selected.size() > 0)
     {
      box.setSelectedIndex(((Integer) selected.get(0)).intValue());
     }

    return box;
   }

  /**
   * Builds the value map once per change and shares that one event among listeners; nothing is
   * built while updating or when there are no listeners.
   */
  private void fireChange()
   {
    ChangeEvent event;
    Object[]    listeners = changeListeners.toArray();

    if (updating || listeners.length == 0)
     {
      return;
     }

    event = new ChangeEvent(this, getFields());

    for (int i = 0; i < listeners.length; i++)
     {
      ((ChangeListener) listeners[i]).changed(event);
     }
   }

  /**
   * Emits pending text as a label-only row that spans both columns; whitespace-only text is
   * discarded.
   */
  private void flushLabel()
   {
    String      text = takeLabel();

    if (text.length() > 0)
     {
      addRow(text, null, false);
     }
   }

  /**
   * Returns the control itself, not its scroll pane; null for hidden or unknown names.
   */
  public JComponent getControl(String fieldName)
   {
    return (JComponent) controls.get(fieldName);
   }

  /**
   * Hidden fields come first, then controls in document order. A field is left out when its text
   * or hidden value is empty, nothing is selected, or its date text doesn't parse. A check box is
   * always present, as true or false.
   */
  public Map<String, Object[]> getFields()
   {
    Map<String, Object[]> result = new LinkedHashMap<String, Object[]>();

    for (Object name : hidden.keySet())
     {
      if (!"".equals(hidden.get(name)))
       {
        result.put((String) name, new Object[]{hidden.get(name)});
       }
     }

    for (Object o : controls.keySet())
     {
      String    name = (String) o;
      Object    control = controls.get(name);
      Object[]  value = null;

      if (control instanceof JCheckBox)
       {
        value = new Object[]{Boolean.valueOf(((JCheckBox) control).isSelected())};
       }
      else if (control instanceof JComboBox)
       {
        JComboBox box = (JComboBox) control;
        // An editable box reports its editor's content, which may be a plain String rather than an
        // Option; that String is returned unless it is empty.
        Object    item = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();

        value = item instanceof Option ? new Object[]{((Option) item).value} :
          item != null && !"".equals(item) ? new Object[]{item} : null;
       }
      else if (control instanceof JList)
       {
        List    options = ((JList) control).getSelectedValuesList();

        value = new Object[options.size()];

        for (int i = 0; i < value.length; i++)
         {
          value[i] = ((Option) options.get(i)).value;
         }

        value = value.length > 0 ? value : null;
       }
      else
       {
        // The remaining controls are text fields, password fields and text areas.
        String  text = ((JTextComponent) control).getText();

        // Date text is parsed again here, so the user may type any of the formats; text that
        // matches none gives no value.
        if (dateFields.contains(name))
         {
          Date  date = parseDate(text);

          value = date != null ? new Object[]{date} : null;
         }
        else
         {
          value = text.length() > 0 ? new Object[]{text} : null;
         }
       }

      if (value != null)
       {
        result.put(name, value);
       }
     }

    return result;
   }

  /**
   * Collects option elements at any depth below the select, such as inside grouping elements, in
   * document order.
   */
  private static Element[] getOptions(Element select)
   {
    List        result = new ArrayList();

    for (Node n = select.getFirstChild(); n != null; n = n.getNextSibling())
     {
      if (n instanceof Element && "option".equals(Util.localName(n)))
       {
        result.add(n);
       }
      else if (n instanceof Element)
       {
        result.addAll(java.util.Arrays.asList(getOptions((Element) n)));
       }
     }

    return (Element[]) result.toArray(new Element[result.size()]);
   }

  /**
   * The value attribute of the option element, or its text when it has none.
   */
  static String getOptionValue(Element option)
   {
    return option.hasAttribute("value") ? option.getAttribute("value") : getText(option).trim();
   }

  /**
   * All descendant text in document order, untrimmed.
   */
  private static String getText(Node node)
   {
    StringBuilder result = new StringBuilder();

    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     {
      result.append(n instanceof Text ? n.getNodeValue() : getText(n));
     }

    return result.toString();
   }

  /**
   * A missing attribute gives an empty string, which fails to parse and yields the default, as
   * does any non-number.
   */
  private static int intAttribute(Element element, String name, int defaultValue)
   {
    try
     {
      return Integer.parseInt(element.getAttribute(name));
     }
    catch (NumberFormatException e)
     {
      return defaultValue;
     }
   }

  private void listen(JComponent control)
   {
    // Only inserts and removes count; attribute changes are ignored. A setText replacing non-empty
    // text fires both a removal and an insertion, so listeners hear it twice.
    if (control instanceof JTextComponent)
     {
      ((JTextComponent) control).getDocument().addDocumentListener
       (
        new DocumentListener()
         {
          public void changedUpdate(DocumentEvent e)
           {
           }

          public void insertUpdate(DocumentEvent e)
           {
            fireChange();
           }

          public void removeUpdate(DocumentEvent e)
           {
            fireChange();
           }
         }
       );
     }
    else if (control instanceof JList)
     {
      ((JList) control).addListSelectionListener
       (
        new ListSelectionListener()
         {
          public void valueChanged(ListSelectionEvent e)
           {
            // Waits until a drag selection settles, giving one event per finished change.
            if (!e.getValueIsAdjusting())
             {
              fireChange();
             }
           }
         }
       );
     }
    else
     {
      ItemListener  listener =
        new ItemListener()
         {
          public void itemStateChanged(ItemEvent e)
           {
            // A combo box reports a deselect and a select for one change, and only the select
            // fires. A check box fires for both states, since unchecking is a change too.
            if (e.getStateChange() == ItemEvent.SELECTED || e.getSource() instanceof JCheckBox)
             {
              fireChange();
             }
           }
         };

      if (control instanceof JComboBox)
       {
        ((JComboBox) control).addItemListener(listener);
       }
      else
       {
        ((JCheckBox) control).addItemListener(listener);
       }
     }
   }

  /**
   * Text that is a bundle key is replaced by the bundle's text; anything else, or everything when
   * there is no bundle, stays unchanged.
   */
  private String localize(String text)
   {
    if (bundle != null && text.length() > 0)
     {
      try
       {
        return bundle.getString(text);
       }
      catch (MissingResourceException e)
       {
       }
     }

    return text;
   }

  private static Date parseDate(String text)
   {
    // Longer formats come first because DateFormat.parse(String) may stop before the end of the
    // text, so trying the date-only format first would drop the time. Empty text matches none and
    // gives null.
    for (int i = 0; i < DATE_FORMATS.length; i++)
     {
      try
       {
        SimpleDateFormat  format = new SimpleDateFormat(DATE_FORMATS[i]);

        // Non-lenient, so out-of-range parts fail instead of rolling over.
        format.setLenient(false);

        return format.parse(text.trim());
       }
      catch (ParseException e)
       {
       }
     }

    return null;
   }

  public void setDocument(Document form)
   {
    // Clears everything left from an earlier document, the pending label and row counter included;
    // change listeners are kept.
    removeAll();
    controls.clear();
    dateFields.clear();
    hidden.clear();
    label.setLength(0);
    row = 0;
    build(form.getDocumentElement());
    // Text after the last control would otherwise never become a row.
    flushLabel();
    // Glue with a tiny vertical weight takes the leftover height, keeping rows packed at the top
    // when no control grows.
    add(Box.createGlue(), new GridBagConstraints(0, row, 2, 1, 0, 0.001,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    revalidate();
    repaint();
   }

  private String takeLabel()
   {
    // Whitespace runs collapse to one space before trimming, so text spread over several lines
    // becomes one label line; the buffer is then cleared and the text localized.
    String      text = label.toString().replaceAll("\\s+", " ").trim();

    label.setLength(0);

    return localize(text);
   }

  /**
   * Replaces the shown value of a field without telling the change listeners.
   */
  public void updateValue(String fieldName, String value)
   {
    // Only text components and check boxes are updated; a check box is checked for exactly the
    // value true. Selections and unknown names are ignored.
    Object      control = controls.get(fieldName);

    // Document and item listeners run synchronously inside setText and setSelected, so the flag
    // suppresses them; finally clears it even when setting throws.
    updating = true;

    try
     {
      if (control instanceof JTextComponent)
       {
        ((JTextComponent) control).setText(value);
       }
      else if (control instanceof JCheckBox)
       {
        ((JCheckBox) control).setSelected("true".equals(value));
       }
     }
    finally
     {
      updating = false;
     }
   }

  public void useTextBackground()
   {
    // Uses the look and feel's text field color; check boxes are transparent and match it.
    setBackground(UIManager.getColor("TextField.background"));
   }
 }
