/*
 * Lets the user query the server's audit trail for one URL and lists the matching events in a
 * table window as they arrive. main needs exactly one URL argument. It fills the audit_trail.xml
 * form with the path, the operation choices and the server's principals, then opens a dialog. On
 * submit, process calls audit. audit opens the window through showTable and passes the form values
 * to Client.audit with a callback that adds one getRow row per event. A one-element boolean array
 * is shared between the stop action and that callback, so the Stop button or the Escape key can
 * end the stream.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.AlternatingTableCellRenderer;
import be.re.gui.util.Frame;
import be.re.util.Array;
import be.re.util.CaseInsensitive;
import be.re.webdav.Client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

public class AuditTrail
{
    /**
     * Operation keys offered as filter choices. createOperationOptions builds each label from the
     * resource "label_event_" + key, and getRow uses the same prefix for an event's operation, so
     * every key here needs such a resource.
     */
    private static final String[] OPERATIONS = new String[]
    {
        "acl",
        "add-label",
        "bind",
        "checkin",
        "checkout",
        "collapse",
        "copy",
        "delete",
        "get",
        "index",
        "lock",
        "merge",
        "make-activity",
        "make-collection",
        "make-view",
        "move",
        "post",
        "get-properties",
        "update-properties",
        "update",
        "rebind",
        "remove-label",
        "report",
        "uncheckout",
        "unlock",
        "version-control"
    };

    /**
     * The column order must match the five slots filled by getRow: path, operation, occurrence,
     * user, additional info.
     */
    private static void addColumns(JTable table)
    {
        ((DefaultTableModel) table.getModel()).addColumn(Util.getResource
            ("label_path"));
        ((DefaultTableModel) table.getModel()).addColumn(Util.getResource
            ("label_operation"));
        ((DefaultTableModel) table.getModel()).addColumn(Util.getResource
            ("label_occurrence"));
        ((DefaultTableModel) table.getModel()).addColumn(Util.getResource
            ("label_user"));
        ((DefaultTableModel) table.getModel()).addColumn(Util.getResource
            ("label_additional_info"));
    }

    /**
     * Opens the result window before the query so that rows show up while events stream in. Absent
     * operations become an empty array, absent before/after dates become -1 and a blank user
     * becomes null. Exceptions propagate to process, and a normal return is always true.
     */
    private static boolean audit(URL url, Map fields, final Client client)
        throws Exception
    {
        // A one-element array gives the stop action in showTable and the event handler below a
        // mutable flag they can share.
        final boolean[] stop = new boolean[1];
        final JTable table = new JTable(new DefaultTableModel());

        addColumns(table);
        table.setDefaultRenderer(Object.class, new
            AlternatingTableCellRenderer());
        table.setShowGrid(false);
        final JButton stopButton = showTable(table, stop);

        try
        {
            Uivi.startBusy();
            // getField yields the first value of each field, trimmed when it is a String, and the
            // before/after Dates are passed as epoch milliseconds.
            client.audit(url, (String) getField(fields, "path"),
                ((fields.get("operations")) != null) ? getOperations(fields) :
                new String[0], getUser(fields),
                (getField(fields, "before")) != null ? ((Date) getField(fields,
                "before")).getTime() : -1, (getField(fields, "after")) != null
                ? ((Date) getField(fields, "after")).getTime() : -1, (String)
                getField(fields, "additional_info"), new
                Client.AuditTrail()
            {
                // The row is added before the flag is checked, so the event that arrives after
                // Stop is pressed is still shown. The handler then returns false.
                public boolean handle(Client.Event event)
                {
                    ((DefaultTableModel) table.getModel()).addRow(getRow(url,
                        event));

                    return !(stop[0]);
                }
            });
        }
        finally
        {
            // Runs even when the query fails, so the Stop button is disabled while the window
            // stays open with whatever rows arrived.
            stopButton.setEnabled(false);
            Uivi.endBusy();
        }

        return true;
    }

    /**
     * Builds one unselected option per OPERATIONS entry, with the key as value and the localized
     * text as label. The options are sorted case-insensitively by label, so the list reads
     * alphabetically in the UI language rather than in array order.
     */
    private static Option[] createOperationOptions()
    {
        Option[] rv = new Option[OPERATIONS.length];

        for (int i = 0; i < rv.length; i++)
        {
            rv[i] = new Option(OPERATIONS[i], Util.getResource
                ("label_event_" + OPERATIONS[i]), false);
        }

        Arrays.sort(rv, new Comparator()
        {
            public int compare(Object left, Object right)
            {
                return ((Option) left).label
                    .compareToIgnoreCase(((Option) right).label);
            }
        });

        return rv;
    }

    /**
     * Every cell starts as "" so missing event data shows blank. An occurrence of -1 means no
     * time. The user cell is filled only when both user and username are present, and it holds a
     * Principal.
     */
    private static Object[] getRow(URL url, Client.Event event)
    {
        Object[] rv;

        rv = new Object[5];
        Arrays.fill(rv, "");

        if (event.path != null)
        {
            rv[0] = event.path;
        }

        if (event.operation != null)
        {
            rv[1] = Util.getResource("label_event_" + event.operation);
        }

        if (event.occurrence != -1)
        {
            rv[2] = localizeTimestamp(event.occurrence);
        }

        if (event.user != null && event.username != null)
        {
            rv[3] = new Principal(event.user, event.username);
        }

        if (event.additionalInfo != null)
        {
            rv[4] = event.additionalInfo;
        }

        return rv;
    }

    /**
     * Form fields map a name to an array of values, and only the first element is used. A missing
     * field or a null first value gives null, and Strings are trimmed.
     */
    private static Object getField(Map fields, String name)
    {
        Object rv;

        rv = ((fields.get(name)) != null) ? ((Object[]) fields.get(name))[0] :
            null;

        return (rv != null) ? ((rv instanceof String) ? ((String) rv).trim() :
            rv) : null;
    }

    /**
     * Copies the multi-select values into a String[]. Each value must be a String or the cast
     * fails.
     */
    private static String[] getOperations(Map fields)
    {
        Object[] operations;
        String[] rv;

        operations = (Object[]) fields.get("operations");

        if (operations == null)
        {
            return new String[0];
        }

        rv = new String[operations.length];

        for (int i = 0; i < rv.length; i++)
        {
            rv[i] = (String) (operations[i]);
        }

        return rv;
    }

    /**
     * Turns the empty selection, the blank principal inserted in main, into null.
     */
    private static String getUser(Map fields)
    {
        String rv;

        rv = (String) getField(fields, "user");

        return (rv != null && !rv.equals("")) ? rv : null;
    }

    /**
     * Formats the epoch milliseconds with a SHORT date and a LONG time in the default locale.
     */
    private static String localizeTimestamp(long timestamp)
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.LONG).format(new Date(timestamp));
    }

    public static void main(String[] arguments) throws Exception
    {
        URL url;
        Document form;
        ResourceBundle bundle;
        final Client client;

        if (arguments.length != 1)
        {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
        }

        bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        client = new Client();
        form = be.re.xml.Util.getDocumentBuilder(null, false).parse
            (AuditTrail.class.getResource("forms/audit_trail.xml").toString());
        url = new URL(arguments[0]);

        try
        {
            Uivi.startBusy();
            be.re.gui.form.Util.setField(form, "path", be.re.net.Util
                .unescapeUriSpecials(url.getFile()) + (arguments[0]
                .endsWith("/") ? "*" : ""));
            be.re.gui.form.Util.populateSelection(form, "operations",
                createOperationOptions());
            be.re.gui.form.Util.setField(form, "after", "1970-01-01T00:00:00");

            Principal[] principals;
            Option[] options;

            principals = Util.getPrincipals(client, url);
            // Adds a blank principal to give the user list an empty choice, which getUser later
            // maps to null.
            principals = Array.insert(principals, 0, new
                Principal("", ""));
            options = new Option[principals.length];
            // The options are built after sorting, so their order follows the sorted principals.
            Arrays.sort(principals, new CaseInsensitive());

            for (int i = 0; i < principals.length; i++)
            {
                options[i] = new Option(principals[i].value.toString(),
                    principals[i].displayName, false);
            }

            be.re.gui.form.Util.populateSelection(form, "user", options);
        }
        catch (Exception x)
        {
            be.re.util.Util.printStackTrace(x);
            Util.report(url, x);

            return;
        }
        finally
        {
            Uivi.endBusy();
        }

        new SimpleFormDialog(Service.getCurrentFrame(), bundle.getString
            ("title_audit_trail"), form, false, bundle, AuditTrail.class
            .getResource(bundle.getString("help_audit_trail")), Uivi
            .getHelpMenuBar()).open(new SimpleFormDialog.ProcessFields()
        {
            // The result is the negation of audit, so a completed query makes process return
            // false. An audit exception is reported and process returns true. An IOException
            // raised by the reporting is rethrown unchecked because process declares no checked
            // exceptions.
            public boolean process(Map fields)
            {
                try
                {
                    try
                    {
                        return !audit(url, fields, client);
                    }
                    catch (Exception x)
                    {
                        Util.report(url, x);
                    }

                    return true;
                }
                catch (IOException x)
                {
                    throw new RuntimeException(x);
                }
            }
        });
    }

    /**
     * Builds the result window with the table in a scroll pane and a Stop button below. The same
     * stop action is bound to the button and to Escape anywhere in the focused window, and it sets
     * stop[0] and disables the button. The button is returned so audit can disable it when the
     * query ends.
     */
    private static JButton showTable(JTable table, final boolean[] stop)
    {
        final JButton button;
        final JPanel buttonPanel;
        final Frame frame;

        button = new JButton(Util.getResource("label_stop"));
        buttonPanel = new JPanel();
        frame = new Frame(Util.getResource("title_audit_trail"), false);

        AbstractAction stopAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                stop[0] = true;
                button.setEnabled(false);
            }
        };

        button.addActionListener(stopAction);
        ((JComponent) frame.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stop");
        ((JComponent) frame.getContentPane()).getActionMap().put("stop",
            stopAction);
        buttonPanel.add(button, BorderLayout.CENTER);

        frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Shows the window later on the Swing event thread, while audit goes on at once to start
        // the query.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
                buttonPanel.requestFocus();
            }
        });

        return button;
    }
}
