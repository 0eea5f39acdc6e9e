/*
 * Lists the current user's privileges on the single URL given as the argument and shows them one
 * per line in a form dialog. main fetches the descriptions with a depth-0 PROPFIND for
 * DAV:current-user-privilege-set while the busy indicator is on, and sorts them. It then parses
 * the form XML, finds the element whose name attribute is "privileges" and appends one text node
 * plus a newline per privilege before opening the dialog. If the request fails or the property is
 * missing, no dialog is shown.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CurrentUserPrivilegeSet
{

    /**
     * Depth-first search: it tests the node, then its whole first-child subtree, then each
     * following sibling, and returns the first Element whose name attribute is "privileges", or
     * null when none exists.
     */
    private static Node findTextArea(Node nd)
    {
	if (nd == null) {
	    return null;
	}
	if ((nd instanceof Element)
	    && "privileges"
	    .equals(((Element)nd).getAttribute("name")))
        {
	    return nd;
	}
	Node result = findTextArea(nd.getFirstChild());
	if (result != null) {
	    return result;
	}
	return findTextArea(nd.getNextSibling());
    }

    /**
     * Returns null when the status is not 207, the body yields no document, the property is
     * absent, or its propstat status is rejected; otherwise returns an array of descriptions,
     * which may be empty.
     */
    private static String[] getCurrentUserPrivilegeSet
        (URL url)
        throws Exception
    {
        Client client = new Client();
        Client.Response
            response
            = client.propfindSpecific
            (url,
             new ExpandedName[] {
                 new ExpandedName
                 ("DAV:", "current-user-privilege-set"),
             },
             "0");
        try {
            if (response.getStatusCode() != 207) {
                Util.report(url, response);
                return null;
            }
            Document doc = response.createDocument();
            if (doc == null) {
                return null;
            }
            // Only the first matching privilege set is used, even if the multistatus holds several
            // responses or propstats.
            Element[]
                privilegeSets
                = be.re.xml.Util.selectElements
                (doc.getDocumentElement(),
                 new ExpandedName[] {
                     new ExpandedName("DAV:", "response"),
                     new ExpandedName("DAV:", "propstat"),
                     new ExpandedName("DAV:", "prop"),
                     new ExpandedName
                     ("DAV:", "current-user-privilege-set")
                 });
            if (privilegeSets.length == 0) {
                return null;
            }
            // The parent of the set is DAV:prop and its parent is DAV:propstat, so the status
            // checked is the one for this property.
            if (!Util.checkPropstatStatus
                (url, privilegeSets[0].getParentNode().getParentNode())) {
                return null;
            }
            Element[]
                privileges
                = be.re.xml.Util.selectElements
                (privilegeSets[0],
                 new ExpandedName[] {
                     new ExpandedName("DAV:", "privilege")
                 });
            List result = new ArrayList();
            for (int n = 0; n < privileges.length; n++) {
                Element[]
                    children = be.re.xml.Util.selectElements(privileges[n]);
                // A privilege element is read only when it wraps exactly one child element;
                // privileges with no description are dropped.
                if (children.length == 1) {
                    String description
                        = be.re.webdav.Util.getPrivilegeDescription(children[0]);
                    if (description != null) {
                        result.add(description);
                    }
                }
            }
            return (String[])result.toArray(new String[0]);
        } finally {
            // Runs on every path, including the early null returns, so the response is always
            // closed.
            response.close();
        }
    }

    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 1) {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
        }
        ResourceBundle
            resources
            = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        URL url = new URL(args[0]);
        String[] privileges;
        try {
            Uivi.startBusy();
            privileges = getCurrentUserPrivilegeSet(url);
            if (privileges == null) {
                // The busy indicator is still ended by the finally block before this return.
                return;
            }
            Arrays.sort(privileges);
        } finally {
            Uivi.endBusy();
        }
        Document
            form
            = be.re.xml.Util.getDocumentBuilder
            (null, false).parse(CurrentUserPrivilegeSet.class.getResource
                                ("forms/current_user_privilege_set.xml")
                                .toString());
        Node textArea = findTextArea(form.getDocumentElement());
        // If the form has no such element, the dialog opens with an empty list.
        if (textArea != null) {
            for (int n = 0; n < privileges.length; n++) {
                textArea.appendChild(form.createTextNode(privileges[n]));
                textArea.appendChild(form.createTextNode("\n"));
            }
        }
        // The returned fields are ignored; the call serves only to show the dialog.
        new SimpleFormDialog
            (Service.getCurrentFrame(),
             resources.getString("title_current_user_privilege_set"),
             form,
             true,
             resources,
             CurrentUserPrivilegeSet.class.getResource
             (resources.getString("help_my_privileges")),
	     Uivi.getHelpMenuBar())
            .getFields();
    }
}
