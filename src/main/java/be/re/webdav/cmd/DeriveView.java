/*
 * Derives a new view from an existing view. It reads the view's rules and finds the branch point,
 * the first rule with an activity and a label other than "checkedout". The new rules select
 * checked-out and latest versions in a new activity, fall back to the chosen label and then
 * "initial" in the branch-point activity, and end with the rules after the branch point. main
 * checks that the single URL is a view and fills the label, activity and view selections. It then
 * opens a dialog whose callback validates the fields, creates the activity and the view with
 * MKACTIVITY and MKVIEW, and stores the rules. A conflict on either creation is tolerated, and for
 * the view the user is first asked whether to override it.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.gui.util.YesOrNo;
import be.re.net.ProtocolException;
import be.re.util.Array;
import be.re.util.CaseInsensitive;
import be.re.webdav.Client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class DeriveView
{

    /**
     * Each option uses the same string as value and display: the collection URL without user info
     * followed by a bracketed "give name" text.
     */
    private static Option[] createOptions(URL[] collections)
    {
        Option[] result = new Option[collections.length];
        for (int n = 0; n < result.length; n++) {
            result[n] = new Option
                (displayName(collections[n]), displayName(collections[n]), false);
        }
        return result;
    }

    /**
     * Rules before and at the branch point are dropped and replaced by four new ones. For example,
     * 6 rules with branch point 2 give 4 + 6 - 2 - 1 = 7 rules, with rules 3 to 5 copied into
     * positions 4 to 6.
     */
    private static View.Rule[] createRules
        (URL view,
         View.Rule[] rules,
         int branchPoint,
         String activity,
         String label)
        throws Exception
    {
        View.Rule[] result = new View.Rule[4 + rules.length - branchPoint - 1];
        String selection = (rules[branchPoint]).url;
        result[0] = new View.Rule
            (selection, activity, "checkedout", null, null, null);
        result[1] = new View.Rule
            (selection, activity, "latest", null, null, null);
        result[2] = new View.Rule
            (selection, (rules[branchPoint]).activity,
	     label, null, null, activity);
        result[3] = new View.Rule
            (selection, (rules[branchPoint]).activity,
	     "initial", null, null, activity);
        System.arraycopy
            (rules, branchPoint + 1, result, 4, rules.length - branchPoint - 1);
        return result;
    }

    private static
    boolean createView
        (Client client,
         URL view,
         String name,
         String label,
         String activity)
        throws Exception
    {
        // A null rule list ends the command with false and creates nothing.
        View.Rule[] rules = View.getRules(view, client);
        if (rules == null) {
            return false;
        }
        int branchPoint = findBranchPoint(rules);
        // The new activity must differ from the branch-point activity; otherwise the derived rules
        // would select from the same activity.
        if (branchPoint == -1 || rules[branchPoint].activity.equals(activity)) {
            Util.report(view, Util.getResource("err_no_branch_point"), true);
            return false;
        }
        rules = createRules(view, rules, branchPoint, activity, label);
        try {
            // The activity URL takes the view's user info so the request carries the same
            // credentials.
            client.mkactivity
                (be.re.net.Util.setUserInfo(new URL(activity), view.getUserInfo()));
        } catch (ProtocolException exc) {
            // A 409 conflict is reported without the error flag and work continues with the
            // existing activity; any other failure is reported as an error and stops.
            Util.report(new URL(activity), be.re.webdav.Util.getReasonPhrase("MKACTIVITY", exc.getCode()), exc.getCode() != HttpURLConnection.HTTP_CONFLICT);
            if (exc.getCode() != HttpURLConnection.HTTP_CONFLICT) {
                return false;
            }
        }
        try {
            client.mkview(be.re.net.Util.setUserInfo(new URL(name), view.getUserInfo()));
        } catch (ProtocolException exc) {
            Util.report(new URL(name), be.re.webdav.Util.getReasonPhrase("MKVIEW", exc.getCode()), exc.getCode() != HttpURLConnection.HTTP_CONFLICT);
            // A conflict means the view already exists; the rules are written over it only if the
            // user agrees.
            if (exc.getCode() != HttpURLConnection.HTTP_CONFLICT
		|| !new YesOrNo(Util.getResource("msg_override_view")).ask()) {
                return false;
            }
        }
        // The result of storing the rules is the result of the whole derivation.
        return View.setRules
	    (be.re.net.Util.setUserInfo(new URL(name), view.getUserInfo()),
	     client, rules);
    }

    private static String displayName(URL collection)
    {
        return be.re.net.Util.stripUserInfo(collection).toString()
	    + "<" + Util.getResource("label_give_name") + ">";
    }

    /**
     * Returns the index of the first rule that has an activity and a label other than
     * "checkedout", or -1 when none does. For rules [checkedout/A, latest/A], index 0 is skipped
     * and 1 is returned.
     */
    private static int findBranchPoint(View.Rule[] rules)
    {
        for (int n = 0; n < rules.length; n++) {
            if ((rules[n]).activity == null || (rules[n]).label == null
		|| (rules[n]).label.equals("checkedout")) {
                continue;
            }
            return n;
        }
        return -1;
    }

    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 1) {
            Util.report(null, Util.getResource("err_one_url"), true);
            return;
        }
        Client client = new Client();
        URL url;
        // A single trailing slash is removed before the view check and all later requests.
        if (args[0].endsWith("/")) {
            url = new URL(args[0].substring(0, args[0].length() - 1));
        } else {
            url = new URL(args[0]);
        }
	try {
	    if (!be.re.webdav.Util.isView(url)) {
		Util.report(url, Util.getResource("err_not_a_view"), true);
		return;
	    }
	} catch (Exception exc) {
	    be.re.util.Util.printStackTrace(exc);
	    Util.report(url, exc);
	    return;
	}
        ResourceBundle
            resources
            = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
        SimpleFormDialog
            dialog;
        Document
            form
            = be.re.xml.Util.getDocumentBuilder
            (null, false).parse(DeriveView.class.getResource
                                ("forms/derive_view.xml").toString());
        if (!populateForm(url, client, form)) {
            return;
        }
        dialog = new SimpleFormDialog
            (Service.getCurrentFrame(),
             resources.getString("title_derive_view"),
             form,
             false,
             resources,
             DeriveView.class.getResource
             (resources.getString("help_derive_view")),
	     Uivi.getHelpMenuBar());
        // The callback wraps checked exceptions in RuntimeException because process cannot throw
        // them.
        dialog.open
            (new SimpleFormDialog.ProcessFields() {
                    public boolean process(Map fields)
                    {
                        try {
                            // All three fields are checked so every missing one is reported;
                            // result then short-circuits createView.
                            boolean result = true;
                            if (fields == null) {
                                Util.report
                                    (null, Util.getResource("err_no_fields"), true);
                                return false;
                            }
                            if (fields.get("view") == null) {
                                Util.report
                                    (null,
                                     Util.getResource("err_no_view_name"),
                                     true);
                                result = false;
                            }
                            if (fields.get("label") == null) {
                                Util.report
                                    (null,
                                     Util.getResource("err_no_branching_label"),
                                     true);
                                result = false;
                            }
                            if (fields.get("activity") == null) {
                                Util.report
                                    (null,
                                     Util.getResource("err_no_activity_name"),
                                     true);
                                result = false;
                            }
                            try {
                                Uivi.startBusy();
                                return result
                                    && createView
                                    (client, url,
                                     (String)((Object[])fields.get("view"))[0],
                                     (String)((Object[])fields.get("label"))[0],
                                     (String)((Object[])fields.get("activity"))[0]);
                            } finally {
                                Uivi.endBusy();
                            }
                        } catch (Exception exc) {
                            throw new RuntimeException(exc);
                        }
                    }
                });
    }

    /**
     * Returns false when the labels cannot be read. "latest" is added as a choice, and the
     * activity and view collections from the OPTIONS response are sorted case-insensitively in
     * place before being turned into options.
     */
    private static boolean populateForm(URL url, Client client, Document form)
        throws Exception
    {
        try {
            Uivi.startBusy();
            String[] labels = Util.getLabels(client, url);
	    if (labels == null) {
		return false;
	    }
            Client.Options
                options = client.options(url, true, false, false, true, false, false);
            labels = Array.append(labels, "latest");
            Arrays.sort(labels);
            be.re.gui.form.Util.populateSelection
                (form, "label", be.re.gui.form.Util.createOptions(labels));
            Arrays.sort(options.activityCollectionSet, new CaseInsensitive());
            be.re.gui.form.Util.populateSelection
                (form, "activity", createOptions(options.activityCollectionSet));
            Arrays.sort(options.viewCollectionSet, new CaseInsensitive());
            be.re.gui.form.Util.populateSelection
                (form, "view", createOptions(options.viewCollectionSet));
        } finally {
            Uivi.endBusy();
        }
        return true;
    }
}
