package be.re.gui.form;

import java.util.EventObject;
import java.util.Map;

/**
 * Carries the values of all the fields of a form right after one changed.
 */
public class ChangeEvent extends EventObject
 {
  private Map<String, Object[]> fields;

  public ChangeEvent(SimpleForm source, Map<String, Object[]> fields)
   {
    super(source);
    this.fields = fields;
   }

  public Map<String, Object[]> getFields()
   {
    return fields;
   }
 }
