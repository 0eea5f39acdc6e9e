/*
 * Edits a cell value as free text in a modal form dialog whose textarea starts out holding the
 * current value.
 */
package be.re.gui.util;

import be.re.gui.form.SimpleFormDialog;
import be.re.xml.ExpandedName;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtendedTextAreaEditor
implements ExtendedTableCellEditor.ExtendedEditor
{
    private static Document createForm(String value)
    {
        try
        {
            Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(Util.class.getResource("forms/text_editor.xml").toString());

            if (value != null)
            {
                // The textarea is found by the path div then textarea in the XHTML namespace, and
                // receives the value as a text node; a null value leaves it empty.
                Element textarea = be.re.xml.Util.selectElement(form.getDocumentElement(), new ExpandedName[]{new ExpandedName("http://www.w3.org/1999/xhtml", "div"),
                                                                                                              new ExpandedName("http://www.w3.org/1999/xhtml", "textarea")});

                textarea.appendChild(form.createTextNode(value));
            }

            return form;
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    public Object getValue(Object currentValue)
    {
        SimpleFormDialog dialog = new SimpleFormDialog(null, createForm((String)currentValue), false, null);

        dialog.setModal(true);

        Map fields = dialog.getFields();

        // Returns the first entry of the "value" field, or null when the dialog gives no fields or
        // no value.
        return fields != null && fields.get("value") != null ? ((Object[])fields.get("value"))[0] : null;
    }

    /**
     * Free text has no choices, so any passed here are not used.
     */
    public void setChoices(Object[] choices)
    {
    }
}
