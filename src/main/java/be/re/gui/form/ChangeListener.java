/*
 * Receives all of a form's field values whenever a field changes.
 */
package be.re.gui.form;

import java.util.EventListener;

public interface ChangeListener extends EventListener
 {
  public void changed(ChangeEvent event);
 }
