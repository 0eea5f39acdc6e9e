/*
 * An etched border that starts lowered and lets its etch type be changed afterwards.
 */
package be.re.gui.util;

public class EtchedBorder
extends javax.swing.border.EtchedBorder
{
    public EtchedBorder()
    {
        super(EtchedBorder.LOWERED);
    }

    public void setEtchType(int etchType)
    {
        this.etchType = etchType;
    }
}
