/*
 * Deletes intermediate versions from the version trees of the selected resources. A version
 * qualifies when it has no labels, exactly one predecessor and one successor, and an activity set
 * that lies within the activities the user picked and equals the sets of both neighbours. main
 * lists the activities of the first URL in a form, asks for confirmation, then walks every
 * argument to the chosen depth. For each resource it loads the checked-in version tree with a
 * REPORT and deletes qualifying versions. URLs are compared without user info, which is stripped
 * from the tree and the chosen activities and put back only for the DELETE request.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.ConfirmationDialog;
import be.re.net.URLManager;
import be.re.webdav.Client;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.dom.Document;

public class DeleteIntermediate
{

    /**
     * Depth "0" handles only the selection, "1" recurses with "0" so only direct children follow,
     * and any other value is passed down unchanged. A failure on one resource is reported and
     * traversal continues with its children.
     */
    private static void deleteIntermediate
        (URL selection, Set activities, boolean containersOnly,
	 String depth, Client client)
	throws Exception
    {
	if (containersOnly
	    && !new URLManager().isContainer(selection)) {
	    return;
	}
	try {
	    Util.report(selection, (String)null, false);
	    Document
		doc = loadVersionTree(client, selection);
	    if (doc != null) {
		deleteIntermediate
		    (client, selection, activities,
		     stripUserInfo(Util.getVersionTree(selection, doc)));
	    }
	} catch (Exception e) {
	    be.re.util.Util.printStackTrace(e);
	    Util.report(selection, e);
	}
	if ("0".equals(depth)) {
	    return;
	}
	URL[] contained = new URLManager().getContained(selection);
	for (int n = 0; n < contained.length; n++) {
	    deleteIntermediate
		(contained[n], activities,
		 containersOnly, ("1".equals(depth)? "0": depth), client);
	}
    }

    private static void deleteIntermediate
	(Client client, URL url, Set activities,
	 Map versions)
	throws Exception
    {
	// The predecessor map is built once, and deletions do not update it, so every decision uses
	// the tree as loaded. In chain 1→2→3→4 with equal activity sets, both 2 and 3 qualify and are
	// deleted, while 1 (no predecessor) and 4 (no successor) are kept.
	Map predecessors = getPredecessors(versions);
	Util.VersionEntry[]
	    ves = (Util.VersionEntry[])versions.values()
            .toArray(new Util.VersionEntry[0]);
	// Deletions happen in name order, parent path first and then numeric version segment.
	ves = sort(ves);
	for (int n = 0; n < ves.length; n++) {
	    if (ves[n].labels.length == 0
		&& ves[n].successors.length == 1
		&& predecessors.get(ves[n].url) != null
		&& ((List)predecessors.get(ves[n].url))
		.size() == 1
		&& activities.containsAll(Arrays.asList(ves[n].activitySet))
		&& equal(ves[n].activitySet,
			 ((Util.VersionEntry)versions.get
			  (ves[n].successors[0]))
			 .activitySet)
		&& equal(ves[n].activitySet,
			 ((Util.VersionEntry)versions.get
			  (((List)predecessors.get(ves[n].url)).get(0)))
			 .activitySet))
            {
		// The user info of the selection is put back on the version URL so the DELETE carries the
		// same credentials as the traversal.
		URL version = (url.getUserInfo() != null?
			       be.re.net.Util.setUserInfo
			       (new URL(ves[n].url), url.getUserInfo()):
			       new URL(ves[n].url));
		Util.report(version, (String)null, false);
		client.delete(version);
	    }
	}
    }

    /**
     * Order-insensitive comparison of two string arrays. It sorts both arrays in place, so the
     * activity sets of the compared entries are reordered as a side effect.
     */
    private static boolean equal(String[] strings1, String[] strings2)
    {
	if (strings1.length != strings2.length) {
	    return false;
	}
	Arrays.sort(strings1);
	Arrays.sort(strings2);
	for (int n = 0; n < strings1.length; n++) {
	    if (!strings1[n].equals(strings2[n])) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Inverts the successor lists: each successor URL maps to the list of versions that name it.
     * Versions that no entry names as a successor have no key, so a lookup returns null.
     */
    private static Map getPredecessors(Map versions)
    {
	Map result = new HashMap();
	Iterator ite = versions.values().iterator();
	while (ite.hasNext()) {
	    Util.VersionEntry ve = (Util.VersionEntry)ite.next();
	    for (int n = 0; n < ve.successors.length; n++) {
		List preds = (List)result.get(ve.successors[n]);
		if (preds == null) {
		    preds = new ArrayList();
		    result.put(ve.successors[n], preds);
		}
		preds.add(ve.url);
	    }
	}
	return result;
    }

    /**
     * Sends a depth-0 REPORT whose body is read from a resource file. It returns null after
     * reporting any status other than 207, and the response is always closed.
     */
    private static Document loadVersionTree
	(Client client, URL selection)
	throws Exception
    {
	Client.Response
	    response
	    = client.report
	    (selection,
	     DeleteIntermediate.class.getResourceAsStream
	     ("res/checked_in_version_tree.xml"),
	     null,
	     "0");
	try {
	    if (response.getStatusCode() != 207) {
		Util.report(selection, response);
		return null;
	    }
	    return response.createDocument();
	} finally {
	    response.close();
	}
    }

    public static void main(String[] args)
        throws Exception
    {
        if (args.length == 0) {
            Util.report(null, Util.getResource("err_no_selection"), true);
            return;
        }
        ResourceBundle
            resources
            = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
	Client client = new Client();
        URL url;
        Document
            form
            = be.re.xml.Util.getDocumentBuilder
            (null, false).parse(DeleteIntermediate.class.getResource
                                ("forms/delete_intermediate.xml").toString());
	// Only the first argument supplies the activity choices, but the chosen activities are applied
	// to every argument.
	url = new URL(args[0]);
	try {
            Uivi.startBusy();
	    Activity[] acts = Util.getActivities(client, url);
	    Option[] options = new Option[acts.length];
	    Arrays.sort(acts);
	    for (int n = 0; n < acts.length; n++) {
		options[n] = new Option
                    (acts[n].url.toString(), acts[n].displayName, false);
	    }
	    be.re.gui.form.Util.populateSelection(form, "activities", options);
	} catch (Exception e) {
            be.re.util.Util.printStackTrace(e);
	    Util.report(url, e);
            return;
	} finally {
            Uivi.endBusy();
        }
 	Map
            fields
            = new SimpleFormDialog
            (Service.getCurrentFrame(),
             resources.getString("title_delete_intermediate"),
             form,
             false,
             resources,
             DeleteIntermediate.class.getResource
             (resources.getString("help_delete_intermediate")),
	     Uivi.getHelpMenuBar())
            .getFields();
        // A missing map means the dialog was cancelled; a missing activities or depth field also
        // ends the command without deleting.
        if (fields == null
	    || fields.get("activities") == null
	    || fields.get("depth") == null) {
	    return;
	}
        if (!new ConfirmationDialog("").confirm()) {
            return;
        }
	try {
	    Uivi.startBusy();
	    for (int n = 0; n < args.length; n++) {
		Set activities = new HashSet();
		Object[] acts = (Object[])fields.get("activities");
		// Chosen values are resolved against the first URL and stripped of user info so they match
		// the stripped activity sets in the tree.
		for (int i = 0; i < acts.length; i++) {
		    activities.add(be.re.net.Util.stripUserInfo
				   (new URL(url, (String)acts[i]))
				   .toString());
		}
		deleteIntermediate
		    (new URL(args[n]), activities,
		     ((Boolean)(((Object[])fields.get("folders-only"))[0]))
		     .booleanValue(),
		     (String)(((Object[])fields.get("depth"))[0]), client);
	    }
	} finally {
    	    Uivi.endBusy();
	}
    }

    /**
     * Sorts in place and returns the same array. Names are compared first by their parent path,
     * then by last segment, numerically when both are integers and as strings otherwise. For
     * example "a/2" sorts before "a/10" because 2 - 10 is negative, whereas a string comparison
     * would put "a/10" first.
     */
    private static Util.VersionEntry[] sort(Util.VersionEntry[] ves)
    {
	Arrays.sort
	    (ves,
	     new Comparator() {
		     public int compare(Object object1, Object object2)
		     {
			 Util.VersionEntry
			     ve1 = (Util.VersionEntry)object1,
			     ve2 = (Util.VersionEntry)object2;
			 String[]
			     segs1 = be.re.util.Util.getPathSegments
			     (ve1.name),
			     segs2 = be.re.util.Util.getPathSegments
			     (ve2.name);
			 String
			     anc1 = be.re.util.Util.list(segs1, "/", 0,
							 segs1.length - 1),
			     anc2 = be.re.util.Util.list(segs2, "/", 0,
							 segs2.length - 1);
			 int result = anc1.compareTo(anc2);
			 if (result == 0) {
			     if (be.re.util.Util.isInteger
				 (segs1[segs1.length - 1])
				 && be.re.util.Util.isInteger
				 (segs2[segs2.length - 1])) {
				 result = Integer.parseInt
				     (segs1[segs1.length - 1])
				     - Integer.parseInt
				     (segs2[segs2.length - 1]);
			     } else {
				 result = segs1[segs1.length - 1].compareTo
				     (segs2[segs2.length - 1]);
			     }
			 }
			 return result;
		     }
		 });
        return ves;
    }

    /**
     * Mutates each entry in place, stripping user info from its URL and URL arrays, and rebuilds
     * the map under stripped keys so lookups by successor or predecessor URL match.
     */
    private static Map stripUserInfo(Map versionTree)
    {
	Map result = new HashMap();
	Iterator keys = versionTree.keySet().iterator();
	while (keys.hasNext()) {
	    String key = (String)keys.next();
	    Util.VersionEntry ve = (Util.VersionEntry)versionTree.get(key);
	    ve.url = be.re.net.Util.stripUserInfo(ve.url);
	    ve.activitySet = stripUserInfo(ve.activitySet);
	    ve.autoMergeSet = stripUserInfo(ve.autoMergeSet);
	    ve.mergeSet = stripUserInfo(ve.mergeSet);
	    ve.successors = stripUserInfo(ve.successors);
	    result.put(be.re.net.Util.stripUserInfo(key), ve);
	}
	return result;
    }

    private static String[] stripUserInfo(String[] strings)
    {
	for (int n = 0; n < strings.length; n++) {
	    strings[n] = be.re.net.Util.stripUserInfo(strings[n]);
	}
	return strings;
    }
}
