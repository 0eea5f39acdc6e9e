package be.re.gui.form;

/**
 * An entry of a selection field. Options sort and show by their label.
 */
public class Option implements Comparable
 {
  public String   label;
  public boolean  selected;
  public Object   value;

  public Option(Object value, String label, boolean selected)
   {
    this.value = value;
    this.label = label;
    this.selected = selected;
   }

  public int compareTo(Object o)
   {
    return label.compareToIgnoreCase(((Option) o).label);
   }

  public String toString()
   {
    return label;
   }
 }
