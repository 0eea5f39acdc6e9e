/*
 * Mirrors a bean property in a JComboBox: selecting an item writes the item's text through
 * setPropertyValue, and a value arriving through update selects the matching item.
 */
package be.re.gui.property;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class ComboBoxPropertyConnector
  extends PropertyConnector
  implements ItemListener
{
  //----------------------------------------------------------------------------
  
  private JComboBox comboBox = null;
  
  //----------------------------------------------------------------------------
  
  public JComboBox getComboBox()
  {
    return comboBox;
  }
  
  //----------------------------------------------------------------------------
  
  public void itemStateChanged(ItemEvent e)
  {
    // The deselection of the previous item is skipped, so that a change is written once.
    if (e.getStateChange() == ItemEvent.SELECTED)
      setPropertyValue(comboBox.getSelectedItem().toString());
  }

  //----------------------------------------------------------------------------
  
  public void setComboBox(JComboBox comboBox)
  {
    // The listener moves from the old box to the new one, so events from a replaced box no longer
    // reach this connector.
    if (this.comboBox != null)
      this.comboBox.removeItemListener(this);
    this.comboBox = comboBox;
    if (this.comboBox != null)
      this.comboBox.addItemListener(this);
  }
  
  //----------------------------------------------------------------------------

  protected void update(Object newValue)
  {
    // A null value or an absent box changes nothing; when called from propertyChange the guard is
    // held, so the item event this selection raises stops in setPropertyValue and is not written
    // back.
    if (newValue != null && comboBox != null)
      comboBox.setSelectedItem(newValue.toString());
  }
    
  //----------------------------------------------------------------------------
}
