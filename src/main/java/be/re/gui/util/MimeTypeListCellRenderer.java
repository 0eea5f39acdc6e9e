/*
 * The renderer first lets DefaultListCellRenderer apply the selection colours, focus border and
 * default text. For a LabeledMimeType it then replaces the text with the label and the icon with
 * the icon of its first MIME type. Values of any other type render as plain default cells.
 */
package be.re.gui.util;

import be.re.util.MimeType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a labeled MIME type by its label and the icon of its first type.
 */
public class MimeTypeListCellRenderer extends DefaultListCellRenderer
 {
  public Component getListCellRendererComponent(JList list, Object value, int index,
    boolean isSelected, boolean cellHasFocus)
   {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    if (value instanceof MimeType.LabeledMimeType)
     {
      MimeType.LabeledMimeType  type = (MimeType.LabeledMimeType) value;

      setText(type.getLabel());
      // With no MIME types the icon is cleared explicitly. The same component is reused for every
      // cell, so an icon left from an earlier cell would otherwise remain.
      setIcon(type.getMimeTypes().length > 0 ?
        MimeType.getMimeTypeIcon(type.getMimeTypes()[0]) : null);
     }

    return this;
   }
 }
