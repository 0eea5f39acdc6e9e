/*
 * Swing table model extended with whole-row append, fetch, insert and removal, plus an editability
 * query.
 */
package be.re.gui.util;

public interface TableModel
        extends javax.swing.table.TableModel
{
    public void addRow(Object[] data);
    
    public Object[] getRow(int row);
    
    public void insertRow(int row, Object[] data);
    
    public boolean isEditable();
    
    public void removeRow(int row);
}
