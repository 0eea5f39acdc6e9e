/*
 * Runs a Swing dialog that edits the WebDAV access control list of one or more resources. main
 * reads the ACL and supported privileges of the first URL. It turns each entry into a table row of
 * principal, invert, privilege, grant-or-deny and protected cells, and gives the columns combo-box
 * editors. editTable shows the table with a form giving depth and update mode, converts the rows
 * back to ACEs and calls setAcl for every URL. setAcl lists each resource to that depth and, per
 * resource, replaces, merges or applies a diff, sending the ACL only when it differs from the
 * current one; non-collections get a reduced privilege set.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleForm;
import be.re.gui.util.EditableTable;
import be.re.gui.util.TableDialog;
import be.re.util.Array;
import be.re.util.CaseInsensitive;
import be.re.util.Equal;
import be.re.util.Pair;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ACLEditor
{
/**
 * Update modes picked in the form. CHANGES applies only the difference between a URL's current ACL
 * and the edited rows. MERGE inserts new entries around the existing ones. REPLACE sends the
 * edited rows as they are.
 */
enum Action {CHANGES, MERGE, REPLACE}

/**
 * Derives the list sent to non-collection resources: DAV:bind and DAV:unbind entries are dropped
 * and urn:be-re:dav write-documents is renamed to DAV:write. Each kept entry is a new ACE built
 * from the original, so the rename does not alter the caller's array. Example: [bind grant,
 * write-documents deny, read grant] gives [write deny, read grant].
 */
private static Client.ACE[] acesForDocuments(Client.ACE aces[])
    {
    List<Client.ACE> result;

    result = new ArrayList<>();
    for(Client.ACE ace : aces)
        {
        if(!(ace.privilege.equals(new ExpandedName("DAV:", "bind"))
                || ace.privilege.equals(new ExpandedName("DAV:", "unbind"))))
            {
            Client.ACE copy;

            copy = new Client.ACE(ace);
            if(copy.privilege.equals(new ExpandedName("urn:be-re:dav", "write-documents")))
                {
                copy.privilege = new ExpandedName("DAV:", "write");
                }
            result.add(copy);
            }
        }
    return result.toArray(new Client.ACE[0]);
    }

/**
 * Set form of the array version, used on both halves of a change pair.
 */
private static Set<Client.ACE> acesForDocuments(Set<Client.ACE> aces)
    {
    return new HashSet<>(Arrays.asList(acesForDocuments(aces.toArray(new Client.ACE[0]))));
    }

/**
 * Column order matters: getAces, setDefaultValues and ACLTableModel address cells by index 0 to 4
 * in exactly this order.
 */
private static void addColumns(final JTable table)
    {
    // Add columns
    ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_principal"));
    ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_invert"));
    ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_privilege"));
    ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_grant_or_deny"));
    ((DefaultTableModel)table.getModel()).addColumn(Util.getResource("label_protected"));
    }

/**
 * Builds the new ACL for CHANGES from a resource's current ACL and the (added, removed) pair.
 * Current protected entries are kept, removed entries are subtracted from the non-protected
 * current ones, and added denies and added grants are selected separately and unioned in. Example:
 * current {P protected, A grant, B grant}, added {D deny}, removed {B} combines {P}, {D}, {A} and
 * no grants.
 */
private static Client.ACE[] applyChanges(Client.ACE aces[], Pair<Set<Client.ACE>, Set<Client.ACE>> changes)
    {
    List<Client.ACE> sorted;

    // Sorting uses the same helper getChanges sorted with before diffing.
    sorted = Arrays.asList(be.re.webdav.Util.sortAces(aces));
    return be
            .re
            .util
                    .Util
                    .union(selectProtected(sorted),
                            be.re.util.Util.union(
                                    be.re.util.Util
                                            .union(selectDenied(changes.first),
                                                    be.re.util.Util.difference(
                                                            selectNonProtected(sorted),
                                                            changes.second)),
                                    selectGranted(changes.first))).toArray(new Client.ACE[0]);
    }

/**
 * Gives non-collection members the reduced form of both the added and the removed sets, so the
 * subtraction matches their renamed privileges.
 */
private static Pair<Set<Client.ACE>, Set<Client.ACE>> changesForDocuments(
        Pair<Set<Client.ACE>, Set<Client.ACE>> changes)
    {
    return new Pair<>(acesForDocuments(changes.first), acesForDocuments(changes.second));
    }

private static void editTable(URL urls[], String args[], JTable table, Client client) throws Exception
    {
    final ResourceBundle bundle;
    SimpleForm form;
    TableDialog dialog;
    final Object values[][];
    Map<String, Object []> fields;

    // Do user input
    bundle = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
    // The form, parsed from forms/acl_editor.xml, supplies the depth and update fields read below.
    form =
            new SimpleForm(be.re.xml.Util.getDocumentBuilder(null, false).parse(
                    ACLEditor.class.getResource("forms/acl_editor.xml").toString()), bundle);
    // Do dialog
    dialog =
            new TableDialog(Service.getCurrentFrame(), bundle.getString("title_acl"), table, form,
                    ACLEditor.class.getResource(bundle.getString("help_acl")), Uivi.getHelpMenuBar());
    dialog.setSize(800, 400);
    values = dialog.getValues();
    // Set ACL
    fields = form.getFields();
    // Nothing is written unless the dialog returned rows and the form has both a depth and an
    // update value; each field value is an array whose first element is used.
    if(values != null && fields != null && fields.get("depth") != null && fields.get("update") != null)
        {
        Client.ACE []aces;

        // Rows are converted once and the same entries go to every selected URL.
        aces = getAces(values);
        try
            {
            // The busy indicator is cleared in finally even when setting one ACL throws.
            Uivi.startBusy();
            for(URL url : urls)
                {
                setAcl(url, aces, (String)fields.get("depth")[0], getAction((String)fields.get("update")[0]),
                        client);
                }
            }
        finally
            {
            Uivi.endBusy();
            }
        }
    }

/**
 * Turns ACEs into table rows in column order. The boolean flags become localized yes/no and
 * grant/deny labels, which getAces(Object[][]) compares against the same labels to rebuild the
 * flags.
 */
private static Object [][]extractAceValues(URL target, Client.ACE []aces,
        Map<ExpandedName, Privilege> supportedPrivileges, Map<Object, Principal> principals) throws Exception
    {
    List<Object []> result;

    result = new ArrayList<>();
    for(Client.ACE ace : aces)
        {
        Principal principalObject;
        Privilege privilege;

        principalObject = getPrincipal(target, ace, principals);
        privilege =  supportedPrivileges.get(ace.privilege);
        // A privilege the server didn't list keeps its name but has no description, so the cell
        // shows blank text.
        if(privilege == null)
            {
            privilege =  new Privilege(ace.privilege, null);
            }
        result.add(new Object[]{
                principalObject,
                Util.getResource(ace.invert ? "label_yes" : "label_no"),
                privilege,
                Util.getResource(ace.grant ? "label_grant" : "label_deny"),
                Util.getResource(ace.isProtected ? "label_yes" : "label_no")});
        }
    return result.toArray(new Object[0][]);
    }

/**
 * Resizes the model to the row count before writing cells, so rows beyond it are dropped; aces
 * must not be null.
 */
private static void fillTable(TableModel model, Object aces[][])
    {
    ((DefaultTableModel)model).setRowCount(aces.length);
    for(int i = 0; i < aces.length; i++)
        {
        for(int j = 0; j < aces[i].length; j++)
            {
            model.setValueAt(aces[i][j], i, j);
            }
        }
    }

/**
 * Reads the ACEs from the response/propstat/prop/acl path of a PROPFIND result; with no acl
 * element an empty array is returned.
 */
private static Client.ACE[] getAces(URL url, Document document) throws Exception
    {
    Element acl;

    acl =
            be.re.xml.Util.selectElement(document.getDocumentElement(),
                    new ExpandedName[]{
                    new ExpandedName("DAV:", "response"),
                    new ExpandedName("DAV:", "propstat"),
                    new ExpandedName("DAV:", "prop"),
                    new ExpandedName("DAV:", "acl")});
    return acl != null ? be.re.webdav.Util.getAces(url, acl) : new Client.ACE[0];
    }

/**
 * Reverses extractAceValues. The principal cell's value picks the constructor: URL, then
 * ExpandedName, otherwise a String, and a cell that isn't a Principal gives a null principal.
 * Flags are true only when a cell equals label_yes or label_grant, so a blank cell counts as no or
 * deny. A privilege cell that isn't a Privilege gives a null privilege.
 */
private static Client.ACE[] getAces(Object aces[][])
    {
    Client.ACE []result;

    result = new Client.ACE[aces.length];
    for(int i = 0; i < aces.length; i++)
        {
        result[i] =
                (aces[i][0] instanceof Principal) && (((Principal)aces[i][0]).value instanceof URL) ?
                        new Client.ACE((URL)((Principal)aces[i][0]).value,
                                Util.getResource("label_yes").equals(aces[i][1]),
                                aces[i][2] instanceof Privilege ? ((Privilege)aces[i][2]).privilege : null,
                                Util.getResource("label_grant").equals(aces[i][3]),
                                Util.getResource("label_yes").equals(aces[i][4])) :
                        (aces[i][0] instanceof Principal) && (((Principal)aces[i][0]).value instanceof ExpandedName) ?
                                new Client.ACE((ExpandedName)((Principal)aces[i][0]).value,
                                        Util.getResource("label_yes").equals(aces[i][1]),
                                        aces[i][2] instanceof Privilege ? ((Privilege)aces[i][2]).privilege : null,
                                        Util.getResource("label_grant").equals(aces[i][3]),
                                        Util.getResource("label_yes").equals(aces[i][4])) :
                                new Client.ACE(aces[i][0] instanceof Principal ? (String)((Principal)aces[i][0]).value
                                        : null,
                                        Util.getResource("label_yes").equals(aces[i][1]),
                                        aces[i][2] instanceof Privilege ? ((Privilege)aces[i][2]).privilege : null,
                                        Util.getResource("label_grant").equals(aces[i][3]),
                                        Util.getResource("label_yes").equals(aces[i][4]));
        }
    return result;
    }

/**
 * Fetches the supported-privilege-set and acl of url at depth 0. Returns null when no document
 * could be built, or when a propstat holding the acl fails Util.checkPropstatStatus; main then
 * stops without opening the editor.
 */
private static Document getAclInfo(URL url, Client client) throws Exception
    {
    Client.Response response;
    Document result;

    response =
            client.propfindSpecific(url,
                    new ExpandedName[]{
                        new ExpandedName("DAV:", "supported-privilege-set"),
                        new ExpandedName("DAV:", "acl")}, "0");
    try
        {
        // Fall back to the ACL alone when no multi-status came back
        if(response.getStatusCode() != 207)
            {
            // The first response is closed before being replaced; the finally below closes
            // whichever response is current.
            response.close();
            response =
                    client.propfindSpecific(url,
                            new ExpandedName[]{
                            new ExpandedName("DAV:", "acl")}, "0");
            }
        result = response.createDocument();
        if(result == null)
            {
            return null;
            }
        else
            {
            // Only a failed propstat that carries the acl aborts; a failed propstat for
            // supported-privilege-set alone is tolerated.
            for(Element propstat :
                    be.re.xml.Util.selectElements(result.getDocumentElement(),
                            new ExpandedName[]{
                                    new ExpandedName("DAV:", "response"),
                                    new ExpandedName("DAV:", "propstat")}))
                {
                if(!Util.checkPropstatStatus(url, propstat) &&
                        be.re.xml.Util.selectElement(propstat,
                                new ExpandedName[]{
                                    new ExpandedName("DAV:", "prop"),
                                    new ExpandedName("DAV:", "acl")}) != null)
                    {
                    return null;
                    }
                }
            }
        }
    finally
        {
        response.close();
        }
    return result;
    }

/**
 * Maps the form's update value: "changes" and "merge" select those modes, and any other value,
 * null included, gives REPLACE.
 */
static Action getAction(String action)
    {
    return "changes".equals(action) ? Action.CHANGES : "merge".equals(action) ? Action.MERGE : Action.REPLACE;
    }

/**
 * Diffs the resource's current ACL against the requested one, both sorted so equal entries line
 * up. Insertions collect entries to add into first, deletions entries to remove into second.
 * Other operations are ignored.
 */
private static Pair<Set<Client.ACE>, Set<Client.ACE>> getChanges(URL url, Client.ACE aces[], Client client)
    throws Exception
    {
    Pair<Set<Client.ACE>, Set<Client.ACE>> result;

    result = new Pair<>(new HashSet<>(), new HashSet<>());
    for(be.re.util.Diff.Change<Client.ACE> change :
            be.re.util.Diff.diff(
            be.re.webdav.Util.sortAces(client.getAcl(url)),
            be.re.webdav.Util.sortAces(aces)))
        {
        if(change.operation == be.re.util.Diff.INSERT)
            {
            result.first.add(change.subject);
            }
        else if(change.operation == be.re.util.Diff.DELETE)
            {
            result.second.add(change.subject);
            }
        }
    return result;
    }

/**
 * Used when the server reports no supported-privilege-set: fills the map with the privileges
 * be.re.webdav.Util knows, with their local descriptions.
 */
private static void addLocalPrivileges(Map<ExpandedName, Privilege> map)
    {
    for(ExpandedName privilege : be.re.webdav.Util.getPrivileges())
        {
        map.put(privilege, new Privilege(privilege, be.re.webdav.Util.getPrivilegeDescription(privilege)));
        }
    }

/**
 * Finds the table cell value for an ACE principal. A null principal gives null, and a URL is
 * looked up among the server's principals, giving an empty Principal when unknown. An ExpandedName
 * or String gets its label from the key "label_" plus its local name or the string itself, e.g.
 * DAV:all reads label_all. A missing key also gives an empty Principal, which getAces later turns
 * back into a null principal.
 */
private static Principal getPrincipal(URL url, Client.ACE ace, Map<Object, Principal> principals) throws Exception
    {
    try
        {
        return ace.principal == null ?
                null : ace.principal instanceof URL ?
                        principals.get(ace.principal) != null ?
                                principals.get(ace.principal) :
                                new Principal(null, null) : ace.principal instanceof ExpandedName ? new Principal(
                                (ExpandedName)ace.principal, Util.getResource("label_" +
                                        ((ExpandedName)ace.principal).localName)) :
                                new Principal((String)ace.principal,
                                        Util.getResource("label_" + ace.principal));
        }
    catch(MissingResourceException e)
        {
        return new Principal(null, null);
        }
    }

/**
 * Builds the privilege map for the privilege editor from the server's supported-privilege-set, or
 * from local privileges when that element is absent.
 */
private static Map<ExpandedName, Privilege> getSupportedPrivileges(Document document)
    {
    Map<ExpandedName, Privilege> result;
    Element set;

    result = new HashMap<>();
    set = be.re.xml.Util.selectElement(document.getDocumentElement(),
            new ExpandedName[]{
                new ExpandedName("DAV:", "response"),
                new ExpandedName("DAV:", "propstat"),
                new ExpandedName("DAV:", "prop"),
                new ExpandedName("DAV:", "supported-privilege-set")});
    if(set != null)
        {
        getSupportedPrivileges(set.getFirstChild(), result);
        }
    else
        {
        addLocalPrivileges(result);
        }
    return result;
    }

/**
 * Walks depth first, recursing into the first child and then the next sibling, so every node below
 * and after the start node is visited. A DAV:privilege element is recorded only when it has
 * exactly one child element, the privilege name, and a DAV:description sibling follows it. That
 * description's text becomes the label.
 */
private static void getSupportedPrivileges(Node node, Map<ExpandedName, Privilege> result)
    {
    if(node == null)
        {
        return;
        }
    if("DAV:".equals(node.getNamespaceURI()) && "privilege".equals(node.getLocalName()))
        {
        Node description;
        Element []elements;

        description = be.re.xml.Util.selectNextSibling(node, "DAV:", "description");
        elements = be.re.xml.Util.selectElements(node);
        if(elements.length == 1 && description != null)
            {
            ExpandedName privilege;

            privilege = new ExpandedName(elements[0]);
            result.put(privilege, new Privilege(privilege, be.re.xml.Util.getText(description)));
            }
        }
    getSupportedPrivileges(node.getFirstChild(), result);
    getSupportedPrivileges(node.getNextSibling(), result);
    }

public static void main(final String[] args) throws Exception
    {
    Client client;
    final JTable table;
    Object[][] aces;
    URL[] urls;

    // With no arguments an error is reported and nothing opens.
    if(args.length == 0)
        {
        Util.report(null, Util.getResource("err_no_selection"), true);
        return;
        }
    aces = null;
    client = new Client();
    table = prepareTable();
    /* Get user privileges; set up editor */
    urls = new URL[args.length];
    try
        {
        Uivi.startBusy();
        for(int i = 0; i < args.length; i++)
            {
            // Each argument is converted with Util.asView; ACL, principals and privileges are read
            // from the first URL alone.
            urls[i] = Util.asView(new URL(args[i]));
            }
        Document document;

        document = getAclInfo(urls[0], client);
        if(document == null)
            {
            return;
            }
        else
            {
            Map<ExpandedName, Privilege> supportedPrivileges;
            Map<Object, Principal> principalMap;
            Principal principals[];
            Privilege privileges[];

            principalMap = new HashMap<>();
            principals = Util.getAllPrincipals(client, urls[0]).toArray(new Principal[0]);
            // Principals are sorted case-insensitively for the combo box and keyed by value, so
            // getPrincipal can match ACE principal URLs.
            Arrays.sort(principals, new CaseInsensitive());
            for(Principal principal : principals)
                {
                principalMap.put(principal.value, principal);
                }
            supportedPrivileges = getSupportedPrivileges(document);
            aces = extractAceValues(urls[0], getAces(urls[0], document), supportedPrivileges, principalMap);
            // Row height is 1.8 times the combo box font size, e.g. a 12-point font gives 21
            // pixels after truncation.
            table.setRowHeight(
                    (int)(setEditor(table.getColumn(Util.getResource("label_principal")), principals)
                            .getFont().getSize2D() * 1.8));
            privileges = supportedPrivileges.values().toArray(new Privilege[0]);
            // Privileges sort by description text, as Privilege.compareTo compares toString.
            Arrays.sort(privileges);
            setEditor(table.getColumn(Util.getResource("label_privilege")), privileges);
            setEditor(table.getColumn(Util.getResource("label_invert")),
                    new String[]{Util.getResource("label_no"), Util.getResource("label_yes")});
            setEditor(table.getColumn(Util.getResource("label_grant_or_deny")),
                    new String[]{Util.getResource("label_grant"), Util.getResource("label_deny")});
            }
        }
    finally
        {
        Uivi.endBusy();
        }
    // Filling happens after the busy indicator is cleared. The early return when getAclInfo gives
    // null skips both the fill and the dialog.
    fillTable(table.getModel(), aces);
    editTable(urls, args, table, client);
    }

/**
 * Places new entries around the current list: leading protected current entries first, then
 * requested non-protected denies not already present, then the rest of the current list, then
 * requested non-protected grants not already present. Example: current [P protected, A grant] and
 * requested [D deny, A grant, G grant] give [P, D, A, G]. Requested protected entries are never
 * added.
 */
private static Client.ACE[] merge(Client.ACE currentAces[], Client.ACE aces[])
    {
    List<Client.ACE> result;
    int i;

    result = new ArrayList<>();
    for(i = 0; i < currentAces.length; i++)
        {
        if(currentAces[i].isProtected)
            result.add(currentAces[i]);
        else
            break;
        }
    for(Client.ACE ace : aces)
        {
        if(!ace.isProtected && !ace.grant && !Array.inArray(currentAces, ace))
            result.add(ace);
        }
    // i resumes at the first non-protected entry, so any protected entries after it stay where
    // they were.
    for(; i < currentAces.length; i++)
        {
        result.add(currentAces[i]);
        }
    for(Client.ACE ace : aces)
        {
        if(!ace.isProtected && ace.grant && !Array.inArray(currentAces, ace))
            result.add(ace);
        }
    return result.toArray(new Client.ACE[0]);
    }

private static JTable prepareTable()
    {
    final JTable table;

    table = new EditableTable()
        {
        @Override
        public void addNotify()
            {
            super.addNotify();
            // Columns are sized when the table is added to a component hierarchy, once there is
            // something to measure.
            be.re.gui.util.Util.adjustColumns(this);
            }
        };
    table.setModel(new ACLTableModel());
    // New rows get default cell values; only the first row of an insert event is filled.
    table.getModel().addTableModelListener(new TableModelListener()
        {
        public void tableChanged(TableModelEvent e)
            {
            if(e.getType() == TableModelEvent.INSERT)
                {
                setDefaultValues(table, e.getFirstRow());
                }
            }
        });
    addColumns(table);
    return table;
    }

/**
 * Filters with an Equal used as a predicate; the reference argument is always null and the four
 * selectors below ignore it.
 */
private static Collection<Client.ACE> selectAces(Collection<Client.ACE> aces, Equal<Client.ACE, Object> equal)
    {
    Collection<Client.ACE> result;

    result = new ArrayList<>();
    for(Client.ACE ace : aces)
        {
        if(equal.equal(ace, null))
            {
            result.add(ace);
            }
        }
    return result;
    }

private static Collection<Client.ACE> selectDenied(Collection<Client.ACE> aces)
    {
    return selectAces(aces, new Equal<Client.ACE, Object>()
        {
        public boolean equal(Client.ACE ace, Object refData)
            {
            return !ace.grant;
            }
        });
    }

private static Collection<Client.ACE> selectGranted(Collection<Client.ACE> aces)
    {
    return selectAces(aces, new Equal<Client.ACE, Object>()
        {
        public boolean equal(Client.ACE ace, Object refData)
            {
            return ace.grant;
            }
        });
    }

private static Collection<Client.ACE> selectNonProtected(Collection<Client.ACE> aces)
    {
    return selectAces(aces, new Equal<Client.ACE, Object>()
        {
        public boolean equal(Client.ACE ace, Object refData)
            {
            return !ace.isProtected;
            }
        });
    }

private static Collection<Client.ACE> selectProtected(Collection<Client.ACE> aces)
    {
    return selectAces(aces, new Equal<Client.ACE, Object>()
        {
        public boolean equal(Client.ACE ace, Object refData)
            {
            return ace.isProtected;
            }
        });
    }

private static void setAcl(final URL url, final Client.ACE aces[], String depth, final Action action,
        final Client client) throws Exception
    {
    final Pair<Set<Client.ACE>, Set<Client.ACE>> changes;
    final Pair<Set<Client.ACE>, Set<Client.ACE>> changesForDocuments;
    final Client.ACE[] forDocuments;

    // For CHANGES the diff is taken once against url's own current ACL and then applied to each
    // listed resource. The document forms are computed up front, so the handler only has to choose
    // one.
    changes = action == Action.CHANGES ? getChanges(url, aces, client) : null;
    changesForDocuments = changes != null ? changesForDocuments(changes) : null;
    forDocuments = acesForDocuments(aces);
    try
        {
        Client.Response response;

        response =
                client.propfindSpecific(url, new ExpandedName[]{
                        new ExpandedName("DAV:", "acl"),
                        new ExpandedName("DAV:", "resourcetype")}, depth);
        try
            {
            // A non-207 reply is reported, but the property list is still read.
            if(response.getStatusCode() != 207)
                {
                Util.report(url, response);
                }
            be.re.webdav.Util.readPropertyList(url, response,
                    new be.re.webdav.Util.PropertyHandler()
                    {
                    public boolean handle(URL href, Element[] properties, int statusCode)
                        {
                        // Only responses with status 200 and both requested properties are
                        // processed; others are skipped.
                        if(statusCode == 200 && properties.length == 2)
                            {
                            final Client.ACE[] realAces;

                            // Non-collections receive the reduced document list.
                            realAces = !Util.isCollection(properties) ? forDocuments : aces;
                            try
                                {
                                Client.ACE[] currentAces, appliedAces;
                                URL resource;

                                currentAces =
                                        be.re.webdav.Util.getAces(href, Util.getProperty(properties, "acl"));
                                appliedAces = action == Action.CHANGES ? applyChanges(currentAces, !Util
                                        .isCollection(properties) ? changesForDocuments : changes) : action ==
                                        Action.MERGE ? merge(currentAces, realAces) : realAces;
                                resource = Util.getUrl(url, href, properties);
                                // The ACL request is sent only when the computed list differs, and
                                // each write is reported per resource.
                                if(!be.re.webdav.Util.equal(currentAces , appliedAces))
                                    {
                                    client.acl(resource, appliedAces);
                                    Util.report(resource, (String)null, false);
                                    }
                                }
                            catch(Exception e)
                                {
                                // A failure on one resource is reported and the handler still
                                // returns normally; an exception while reporting is dropped.
                                try
                                    {
                                    Util.report(Util.getUrl(url, href, properties), e);
                                    }
                                catch(Exception x)
                                    {
                                    }
                                }
                            }
                        return true;
                        }
                    }, true);
            }
        finally
            {
            if(response != null)
                {
                response.close();
                }
            }
        }
    catch(Exception e)
        {
        // Errors from the listing itself are printed and reported instead of thrown, so editTable
        // goes on with the next URL.
        be.re.util.Util.printStackTrace(e);
        Util.report(url, e);
        }
    }

/**
 * Fills blank invert, grant-or-deny and protected cells of a new row with No, Grant and No; cells
 * that already hold a value are kept. Only the empty string counts as blank.
 */
private static void setDefaultValues(JTable table, int row)
    {
    if("".equals(table.getValueAt(row, 1)))
        {
        table.setValueAt(Util.getResource("label_no"), row, 1);
        }
    if("".equals(table.getValueAt(row, 3)))
        {
        table.setValueAt(Util.getResource("label_grant"), row, 3);
        }
    if("".equals(table.getValueAt(row, 4)))
        {
        table.setValueAt(Util.getResource("label_no"), row, 4);
        }
    }

/**
 * Makes the column edit through a non-editable combo box of the given values showing up to 20
 * rows. The box is returned so main can read its font.
 */
private static JComponent setEditor(TableColumn column, Object []values)
    {
    JComboBox result;

    result = new JComboBox(values);
    result.setEditable(false);
    result.setMaximumRowCount(20);
    column.setCellEditor(new DefaultCellEditor(result));
    return result;
    }

/**
 * Sets the table's editing rules. Protected rows and the protected column are read-only. Rows
 * cannot be inserted or removed at positions 0 and 1, and moves need both start and target above
 * 1.
 */
private static class ACLTableModel extends DefaultTableModel
    {
    @Override
    public boolean isCellEditable(int row, int column)
        {
        // Column 4 is never editable; other cells are editable only while the row's protected cell
        // is not label_yes.
        return column < 4 && !getValueAt(row, 4).equals(Util.getResource("label_yes"));
        }

    @Override
    public void insertRow(int row, Object [] rowData)
        {
        if(row > 1)
            {
            super.insertRow(row, rowData);
            }
        }

    @Override
    public void insertRow(int row, Vector rowData)
        {
        if(row > 1)
            {
            super.insertRow(row, rowData);
            }
        }

    @Override
    public void moveRow(int start, int end, int to)
        {
        if(start > 1 && to > 1)
            {
            super.moveRow(start, end, to);
            }
        }

    @Override
    public void removeRow(int row)
        {
        if(row > 1)
            {
            super.removeRow(row);
            }
        }
    }

/**
 * Combo-box item for a privilege. It shows and sorts by its description, with a null description
 * becoming the empty string, while privilege holds the name getAces writes back.
 */
private static class Privilege implements Comparable {
    private String description;
    private ExpandedName privilege;

    private Privilege(ExpandedName privilege, String description) {
        this.privilege = privilege;
        this.description = description == null ? "" : description;
    }

    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public String toString() {
        return description;
    }
}
}
