/*
 * Lets the user pick a value from a list in a modal form dialog, with the list taken from the
 * choices last passed to setChoices.
 */
package be.re.gui.util;

import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;

import java.util.Map;

import org.w3c.dom.Document;

public class ExtendedListEditor
implements ExtendedTableCellEditor.ExtendedEditor
{
    private Object[] choices;

    private Document createForm()
    {
        try
        {
            // The form is loaded from forms/list_editor.xml next to Util; when choices are set,
            // its "value" selection gets one option per choice, labelled by toString.
            Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(Util.class.getResource("forms/list_editor.xml").toString());

            if (choices != null)
            {
                Option[] options = new Option[choices.length];

                for (int i = 0; i < options.length; i++)
                {
                    options[i] = new Option(choices[i], choices[i].toString(), false);
                }
                be.re.gui.form.Util.populateSelection(form, "value", options);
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
        SimpleFormDialog dialog = new SimpleFormDialog(null, createForm(), false, null);

        dialog.setModal(true);

        Map fields = dialog.getFields();

        // Returns null when the dialog yields no fields or no "value" entry; otherwise it returns
        // the first selected value, cast to String.
        return fields == null || fields.get("value") == null ? null : (String)((Object[])fields.get("value"))[0];
    }

    public void setChoices(Object[] choices)
    {
        this.choices = choices;
    }
}
