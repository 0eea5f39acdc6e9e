/*
 * A combo box that remembers values typed into it: when an editable box selects a value that is
 * not among its items, that value is inserted at the top of the list. Every constructor installs
 * the same item listener.
 */
package be.re.gui.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class AccumulateComboBox
extends JComboBox
{
    public AccumulateComboBox()
    {
        super();
        install();
    }

    public AccumulateComboBox(ComboBoxModel aModel)
    {
        super(aModel);
        install();
    }

    public AccumulateComboBox(Object[] items)
    {
        super(items);
        install();
    }

    public AccumulateComboBox(Vector items)
    {
        super(items);
        install();
    }

    private void install()
    {
        addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                // Non-editable boxes can only select existing items, so there is nothing to add. The
                // deselection of the previous item adds nothing either.
                if (!isEditable() || event.getStateChange() != ItemEvent.SELECTED)
                {
                    return;
                }

                boolean foundItem = false;

                // Compares each item with equals against the selected value and stops at the first
                // match, so a value already present is not added again.
                for (int i = 0; !foundItem && i < getItemCount(); i++)
                {
                    if (getItemAt(i).equals(getSelectedItem()))
                    {
                        foundItem = true;
                    }
                }
                if (!foundItem)
                {
                    // Index 0 puts the newest typed value first.
                    insertItemAt(getSelectedItem(), 0);
                }
            }
        });
    }
}
