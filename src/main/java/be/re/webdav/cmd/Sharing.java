/*
 * Edits who may read and write the selected resources. main turns each argument into its view URL
 * and reads the ACL of the first one along with all end-user principals. It preselects the current
 * readers and writers in the form and shows the dialog, then collects the selections into a
 * Collected. For the CHANGES action it also derives added and deleted sets against that first ACL.
 * setAcl then runs a PROPFIND per URL at the chosen depth and works out each returned resource's
 * reader and writer sets per action (REPLACE, MERGE or CHANGES). It sends a new ACL only when
 * those sets differ from the resource's current grants.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.util.CaseInsensitive;
import be.re.webdav.Client;
import be.re.webdav.Client.ACE;
import be.re.xml.ExpandedName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Sharing
{

	private static Set applyChanges(Set p_values, Set p_added, Set p_deleted)
	{
		// Computes (values minus deleted) plus added; for example, values {a,b}, deleted {b} and
		// added {c} give {a,c}.
		return union(difference(p_values, p_deleted), p_added);
	}

	private static ACE create(String p_principal, String p_privilege)
	{
		// Builds an unprotected, non-inverted grant of one DAV: privilege. The principal becomes a
		// URL when the string is one and stays a plain string otherwise.
		ACE ace = new ACE();
		ace.grant = true;
		ace.invert = false;
		ace.isProtected = false;
		ace.privilege = new ExpandedName("DAV:", p_privilege);
		try {
			ace.principal = be.re.net.Util.isUrl(p_principal)? new URL(p_principal): p_principal;
		}
		catch (MalformedURLException ex) {}
		return ace;
	}

	private static ACE[] createAcl(ACE[] p_aces, Set p_readers, Set p_writers)
	{
		List result = new ArrayList();
		// Entries kept as they are include protected ones, denials and grants of any privilege
		// other than DAV:read or DAV:write. The unprotected read and write grants are dropped
		// because the reader and writer sets replace them.
		for (int i = 0; i < p_aces.length; i++)
			if (p_aces[i].isProtected || !p_aces[i].grant || !new ExpandedName("DAV:", "read").equals(p_aces[i].privilege) && !new ExpandedName("DAV:", "write").equals(p_aces[i].privilege))
				result.add(p_aces[i]);
		// One read grant is appended per reader, then one write grant per writer.
		for (Iterator iterator = p_readers.iterator(); iterator.hasNext(); result.add(create((String)iterator.next(), "read")));
		for (Iterator iterator = p_writers.iterator(); iterator.hasNext(); result.add(create((String)iterator.next(), "write")));
		return (ACE[])result.toArray(new ACE [0]);
	}

	private static Set difference(Set p_s1, Set p_s2)
	{
		// The result is copied into a fresh HashSet, so callers can change it without affecting
		// the inputs.
		return new HashSet(be.re.util.Util.difference(p_s1, p_s2));
	}

	private static void getChanges(Collected p_result, ACE[] p_aces)
	{
		// Must run after readFields has filled read and write. For example, current readers {a,b}
		// with selection {b,c} give readAdded {c} and readDeleted {a}.
		Set currentReaders = getPrincipals(p_aces, "read");
		Set currentWriters = getPrincipals(p_aces, "write");
		p_result.readAdded = difference(p_result.read, currentReaders);
		p_result.readDeleted = difference(currentReaders, p_result.read);
		p_result.writeAdded = difference(p_result.write, currentWriters);
		p_result.writeDeleted = difference(currentWriters, p_result.write);
	}

	static Set getPrincipals(ACE[] p_aces, String p_privilege)
	{
		// A TreeSet with CaseInsensitive ordering makes contains ignore case. Only grant entries
		// with exactly this privilege are collected; denials and DAV:all are not counted.
		Set result = new TreeSet(new CaseInsensitive());
		for (int i = 0; i < p_aces.length; i++)
			if (p_aces[i].grant && new ExpandedName("DAV:", p_privilege).equals(p_aces[i].privilege))
				result.add(p_aces[i].principal.toString());
		return result;
	}

	public static void main(String[] p_args)
		  throws Exception
	{
		if (p_args.length == 0) {
			Util.report(null, Util.getResource("err_no_selection"), true);
			return;
		}
		ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client client = new Client();
		Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(Sharing.class.getResource("forms/sharing.xml").toString());
		URL[] urls = new URL[p_args.length];
		ACE[] aces = null;
		try {
			Uivi.startBusy();
			// Every argument is converted to its view form before anything is read, and the first
			// one serves as the reference for the form and for CHANGES.
			for (int i = 0; i < p_args.length; i++)
				urls[i] = Util.asView(new URL(p_args[i]));
			aces = client.getAcl(urls[0]);
			Principal[] allPrincipals = Util.getAllEndUserPrincipals(client, urls[0]).toArray(new Principal [0]);
			Arrays.sort(allPrincipals, new CaseInsensitive());
			populateSelection(form, allPrincipals, aces);
		}
		catch (Exception ex) {
			be.re.util.Util.printStackTrace(ex);
			Util.report(urls[0], ex);
			return;
		}
		finally {
			Uivi.endBusy();
		}
		Map<String, Object[]> fields = (new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_sharing"), form, false, res, Sharing.class.getResource(res.getString("help_sharing")), Uivi.getHelpMenuBar())).getFields();
		// A cancelled dialog or a missing depth ends the command without touching any ACL.
		if (fields == null || fields.get("depth") == null)
			return;
		Collected collected = readFields(fields);
		// With CHANGES, the differences are taken once against the first resource and later
		// applied to each resource's own current sets.
		if (ACLEditor.getAction((String)fields.get("update")[0]) == ACLEditor.Action.CHANGES)
			getChanges(collected, aces);
		try {
			Uivi.startBusy();
			for (int i = 0; i < urls.length; i++)
				setAcl(urls[i], collected, (String)fields.get("depth")[0], client);
		}
		finally {
			Uivi.endBusy();
		}
	}

	private static void populateSelection(Document p_form, Principal[] p_principals, ACE[] p_aces)
	{
		Option[] read = new Option[p_principals.length];
		Set readers = getPrincipals(p_aces, "read");
		Option[] write = new Option[p_principals.length];
		Set writers = getPrincipals(p_aces, "write");
		// Each principal appears in both lists, preselected when its string form is among the
		// current readers or writers of the first resource.
		for (int i = 0; i < p_principals.length; i++) {
			read[i] = new Option(p_principals[i].value.toString(), p_principals[i].displayName, readers.contains(p_principals[i].value.toString()));
			write[i] = new Option(p_principals[i].value.toString(), p_principals[i].displayName, writers.contains(p_principals[i].value.toString()));
		}
		be.re.gui.form.Util.populateSelection(p_form, "read", read);
		be.re.gui.form.Util.populateSelection(p_form, "write", write);
	}

	private static Collected readFields(Map<String, Object[]> p_fields)
	{
		Collected result = new Collected();
		Object[] readValues = p_fields.get("read");
		Object[] writeValues = p_fields.get("write");
		// A read or write field left empty leaves the matching set empty, which in REPLACE mode
		// removes every unprotected grant of that privilege.
		result.action = ACLEditor.getAction((String)p_fields.get("update")[0]);
		if (readValues != null)
			for (int i = 0; i < readValues.length; i++)
				result.read.add(readValues[i]);
		if (writeValues != null)
			for (int i = 0; i < writeValues.length; i++)
				result.write.add(writeValues[i]);
		return result;
	}

	static boolean setAcl(URL p_url, Set p_read, Set p_write, String p_depth, Client p_client)
		throws Exception
	{
		Collected collected = new Collected();
		// Used by callers that already have the final sets, so the action is REPLACE and the added
		// and deleted sets stay empty.
		collected.action = ACLEditor.Action.REPLACE;
		collected.read = p_read;
		collected.write = p_write;
		return setAcl(p_url, collected, p_depth, p_client);
	}

	static boolean setAcl(final URL p_url, final Collected p_collected, final String p_depth, final Client p_client)
		throws Exception
	{
		try {
			// Both acl and resourcetype are requested, which is why the handler only acts on
			// entries carrying exactly two properties.
			Client.Response response = p_client.propfindSpecific(p_url, new ExpandedName []{new ExpandedName("DAV:", "acl"), new ExpandedName("DAV:", "resourcetype")}, p_depth);
			try {
				if (response.getStatusCode() != 207) {
					Util.report(p_url, response);
					return false;
				}
				// A one-element array lets the anonymous handler clear the result; it starts true
				// and becomes false when a resource's ACL write fails.
				final boolean[] result = new boolean [1];
				result[0] = true;
				be.re.webdav.Util.readPropertyList(p_url, response, new be.re.webdav.Util.PropertyHandler() {
					public boolean handle(URL p_location, Element[] p_elements, int p_status)
					{
						if (p_status == 200 && p_elements.length == 2)
							try {
								ACE[] aces = be.re.webdav.Util.getAces(p_location, Util.getProperty(p_elements, "acl"));
								// CHANGES applies the added and deleted sets to this resource's
								// own grants, MERGE unions the selection with them, and REPLACE
								// uses the selection as it is.
								result[0] &=
									setAcl(
										Util.getUrl(p_url, p_location, p_elements),
										p_collected.action == ACLEditor.Action.CHANGES? applyChanges(getPrincipals(aces, "read"), p_collected.readAdded, p_collected.readDeleted): p_collected.action == ACLEditor.Action.MERGE? union(getPrincipals(aces, "read"), p_collected.read): p_collected.read,
										p_collected.action == ACLEditor.Action.CHANGES? applyChanges(getPrincipals(aces, "write"), p_collected.writeAdded, p_collected.writeDeleted): p_collected.action == ACLEditor.Action.MERGE? union(getPrincipals(aces, "write"), p_collected.write): p_collected.write,
										aces,
										p_client
									);
							}
							catch (Exception ex) {
								try {
									Util.report(Util.getUrl(p_url, p_location, p_elements), ex);
								}
								catch (Exception ex2) {}
							}
						// Returning true keeps the property list being read, so the remaining
						// resources are still processed after a failure.
						return true;
					}
				}, true);
				return result[0];
			}
			finally {
				if (response != null)
					response.close();
			}
		}
		catch (Exception ex) {
			be.re.util.Util.printStackTrace(ex);
			Util.report(p_url, ex);
			return false;
		}
	}

	private static boolean setAcl(URL p_url, Set p_read, Set p_write, ACE[] p_aces, Client p_client)
	{
		// The ACL is written only when the read or write set differs from the current grants, so
		// resources that are already right are not touched.
		if (!p_read.equals(getPrincipals(p_aces, "read")) || !p_write.equals(getPrincipals(p_aces, "write")))
			try {
				p_client.acl(p_url, createAcl(p_aces, p_read, p_write));
				// A null message reports success for this resource.
				Util.report(p_url, (String)null, false);
			}
			catch (Exception ex) {
				be.re.util.Util.printStackTrace(ex);
				try {
					Util.report(p_url, ex);
					return false;
				}
				catch (IOException ex2) {}
			}
		return true;
	}

	private static Set union(Set p_s1, Set p_s2)
	{
		return new HashSet(be.re.util.Util.union(p_s1, p_s2));
	}

	/**
	 * Holds one dialog submission. action and the read and write selections come from readFields,
	 * while the added and deleted sets are filled only by getChanges for CHANGES.
	 */
	private static class Collected
	{
		private ACLEditor.Action action;
		private Set read = new HashSet();
		private Set readAdded = new HashSet();
		private Set readDeleted = new HashSet();
		private Set write = new HashSet();
		private Set writeAdded = new HashSet();
		private Set writeDeleted = new HashSet();
	}

}
