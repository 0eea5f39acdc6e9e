/*
 * Lets the user pick a new owner for the selected resources. It reads the current owner of the
 * first argument and lists the principals, minus groups, in a form dialog with that owner
 * preselected. It then sets the chosen owner on every argument down to the chosen depth. main does
 * all the lookups under the busy indicator before the dialog opens. It touches the server again
 * only after the user confirms, calling setOwner once per argument. setOwner issues a PROPFIND for
 * DAV:owner and changes only those resources whose reported owner text differs from the choice.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.util.CaseInsensitive;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SetOwner
{

	public static void main(String[] p_args)
		  throws Exception
	{
		// With no arguments nothing is selected, so the command reports the error and does nothing
		// else.
		if (p_args.length == 0) {
			Util.report(null, Util.getResource("err_no_selection"), true);
			return;
		}
		ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client client = new Client();
		Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(SetOwner.class.getResource("forms/set_owner.xml").toString());
		URL url = new URL(p_args[0]);
		try {
			Uivi.startBusy();
			// The view form of the first argument is kept in url and reused for index 0 in the
			// update loop, so it is not converted twice.
			url = Util.asView(url);
			String owner = client.getSimpleLiveProperty(url, "owner");
			// Groups are removed before sorting, so only individual principals can be chosen as
			// owner.
			Principal[] principals = removeGroups(Util.getPrincipals(client, url));
			Option[] options = new Option[principals.length];
			Arrays.sort(principals, new CaseInsensitive());
			// An option is preselected when its URL, with user info stripped, matches the owner
			// string exactly; a difference in case or a trailing slash leaves nothing selected.
			for (int i = 0; i < principals.length; i++)
				options[i] = new Option(principals[i].value.toString(), principals[i].displayName, be.re.net.Util.stripUserInfo((URL)principals[i].value).toString().equals(owner));
			be.re.gui.form.Util.populateSelection(form, "owner", options);
		}
		catch (Exception ex) {
			// Any failure while building the form ends the command before the dialog is shown.
			be.re.util.Util.printStackTrace(ex);
			Util.report(url, ex);
			return;
		}
		finally {
			Uivi.endBusy();
		}
		Map fields = (new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_set_owner"), form, false, res, SetOwner.class.getResource(res.getString("help_set_owner")), Uivi.getHelpMenuBar())).getFields();
		// A cancelled dialog returns null fields, and a missing owner or depth also ends the
		// command without changes.
		if (fields == null || fields.get("owner") == null || fields.get("depth") == null)
			return;
		try {
			Uivi.startBusy();
			// Form values arrive as arrays, and only the first owner entry is used. User info is
			// stripped so the value compares equal to the owner text the server reports.
			String owner = be.re.net.Util.stripUserInfo(new URL((String)((Object [])fields.get("owner"))[0])).toString();
			for (int i = 0; i < p_args.length; i++) {
				URL target = i == 0? url: Util.asView(new URL(p_args[i]));
				setOwner(target, !target.toString().endsWith("/") && p_args[i].endsWith("/"), owner, (String)((Object [])fields.get("depth"))[0], client);
			}
		}
		finally {
			Uivi.endBusy();
		}
	}

	private static Principal[] removeGroups(Principal[] p_principals)
	{
		List result = new ArrayList();
		// A principal is kept unless it is a URL containing "/groups"; for example,
		// ".../groups/staff" is dropped, while a non-URL principal is always kept.
		for (int i = 0; i < p_principals.length; i++)
			if (!(p_principals[i].value instanceof URL) || p_principals[i].value.toString().indexOf("/groups") == -1)
				result.add(p_principals[i]);
		return (Principal[])result.toArray(new Principal[0]);
	}

	private static void setOwner(final URL p_url, final boolean p_isView, final String p_owner, String p_depth, final Client p_client)
		throws Exception
	{
		Client.Response response = null;
		try {
			// Only DAV:owner is requested, at the depth the user picked, so each handled entry
			// carries at most that one property.
			response = p_client.propfindSpecific(p_url, new ExpandedName []{new ExpandedName("DAV:", "owner")}, p_depth);
			// A status other than 207 means no per-resource list came back, so the whole response
			// is reported against p_url instead.
			if (response.getStatusCode() == 207)
				be.re.webdav.Util.readPropertyList(p_url, response, new be.re.webdav.Util.PropertyHandler() {
					// position counts every entry the handler sees, including skipped ones, so
					// only the very first entry is treated as the view itself.
					int position = 0;

					public boolean handle(URL p_location, Element [] p_elements, int p_status)
					{
						// Only entries with a successful status whose single property is DAV:owner
						// are considered.
						if (p_status == 200 && p_elements.length == 1 && "DAV:".equals(p_elements[0].getNamespaceURI()) && "owner".equals(p_elements[0].getLocalName())) {
							URL target = null;
							try {
								String location = p_location.toString();
								// The first entry is the view itself; drop the trailing slash the server added to it.
								target = be.re.net.Util.setUserInfo(position == 0 && p_isView && location.endsWith("/")? new URL(location.substring(0, location.length() - 1)): p_location, p_url.getUserInfo());
								// Resources already owned by the chosen principal are left alone.
								// The new owner URL is resolved against p_url, so a relative owner
								// string still works.
								if (!p_owner.equals(be.re.xml.Util.getText(p_elements[0]))) {
									be.re.webdav.Util.setOwner(target, new URL(p_url, p_owner), p_client);
									Util.report(target, (String)null, false);
								}
							}
							catch (Exception ex) {
								// Errors are reported per resource and the handler still returns
								// true, so one failure does not stop the remaining entries; a
								// failure of the report itself is swallowed.
								try {
									Util.report(target, ex);
								}
								catch (Exception ex2) {}
							}
						}
						position++;
						return true;
					}
				}, true);
			else
				Util.report(p_url, response);
		}
		catch (Exception ex) {
			be.re.util.Util.printStackTrace(ex);
			Util.report(p_url, ex);
		}
		finally {
			// The response is closed on every path, including when reading the property list
			// throws.
			if (response != null)
				response.close();
		}
	}

}
