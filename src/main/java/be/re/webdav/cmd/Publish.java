/*
 * Publishes a WebDAV folder given as the only argument, using a form that lists the end-user
 * principals and then a fixed sequence of server steps. The form is filled before it is shown:
 * principals are sorted case-insensitively, and those already holding "read" in the folder's ACL
 * are preselected. After the dialog, process can upload a local folder, then checks the tree in,
 * labels it, grants read access and can select the label as the current publication. It stops at
 * the first step that fails.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.util.CaseInsensitive;
import be.re.webdav.Client;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.dom.Document;

public class Publish
{

	/**
	 * Turns the form's multi-selection into a set, so duplicates collapse. A null array stays
	 * null, which makes process skip the ACL step; an empty array gives an empty set, which still
	 * reaches it.
	 */
	private static Set getPrincipals(Object [] principals)
	{
		if (principals == null)
		{
			return null;
		}
		Set	result	= new HashSet();
		for(int i=0; i<principals.length; i++)
		{
			result.add(principals[i]);
		}
		return result;
	}

	/** Usage be.re.webdav.cmd.Publish URL */
	public static void main(String [] argv) throws Exception
	{
		// A trailing slash marks the argument as a folder; anything else is refused before any
		// server call.
		if (argv.length != 1 || !argv[0].endsWith("/"))
		{
			Util.report(null, Util.getResource("err_one_folder"), true);
			return;
		}
		ResourceBundle	resource	=
			ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client			client	= new Client();
		Document		form	=
			be.re.xml.Util.getDocumentBuilder(null, false).parse(
				Publish.class.getResource("forms/publish.xml").
					toString());
		URL				url		= new URL(argv[0]);
		Principal []	principals;
		try
		{
			Uivi.startBusy();
			principals	=
				Util.getAllEndUserPrincipals(client, url).
					toArray(new Principal[0]);
			Arrays.sort(principals, new CaseInsensitive());
			populateSelection(
				form,
				principals,
				Sharing.getPrincipals(client.getAcl(url), "read"));
		}
		catch(Exception exception)
		{
			be.re.util.Util.printStackTrace(exception);
			Util.report(url, exception);
			return;
		}
		finally
		{
			Uivi.endBusy();
		}
		Map				fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_publish"),
				form,
				false,
				resource,
				Publish.class.getResource(
					resource.getString("help_publish")),
				Uivi.getHelpMenuBar())).getFields();
		// A null map or a missing name means the dialog was cancelled or no label was entered, so
		// nothing on the server is changed.
		if (fields == null || fields.get("name") == null)
		{
			return;
		}
		try
		{
			Uivi.startBusy();
			// Each form field arrives as an Object array with its value in the first element;
			// "select" is unboxed from Boolean and counts as false when absent.
			process(
				client,
				url,
				(String)((Object [])fields.get("name"))[0],
				getPrincipals((Object [])fields.get("principals")),
				(fields.get("folder") != null) ?
					(String)((Object [])fields.get("folder"))[0] : null,
				fields.get("select") != null &&
					(Boolean)((Object [])fields.get("select"))[0]);
		}
		catch(Exception exception)
		{
			be.re.util.Util.printStackTrace(exception);
			Util.report(url, exception);
			return;
		}
		finally
		{
			Uivi.endBusy();
		}
	}

	private static void populateSelection(
		Document		form,
		Principal []	principals,
		Set				readers)
	{
		Option []	options	= new Option[principals.length];
		for(int i=0; i<principals.length; i++)
		{
			// Each option is keyed by the principal value's string form and is preselected when
			// that string is in the readers set.
			options[i]	=
				new Option(
					principals[i].value.toString(), principals[i].
						displayName,
					readers.contains(principals[i].value.toString()));
		}
		be.re.gui.form.Util.
			populateSelection(form, "principals", options);
	}

	private static void process(
		Client	client,
		URL		url,
		String	label,
		Set		principals,
		String	folder,
		boolean	select) throws Exception
	{
		// The upload runs first so that the check-in and the label cover the files just
		// synchronised.
		if (folder != null)
		{
			Util.report(url, Util.getResource("msg_uploading"), false);
			Sync	sync	= new Sync();
			sync.setInteractive(true);
			sync.setLocal(new File(folder));
			sync.setRemote(url);
			sync.setDirection(Sync.Direction.UP);
			sync.run();
		}
		Util.report(url, Util.getResource("msg_checking_in"), false);
		// A false result from the check-in ends the sequence before any label is set.
		if (!Checkin.checkin(
			client,
			new String [] { url.toString() },
			null,
			"infinity"))
		{
			return;
		}
		Util.report(url, Util.getResource("msg_setting_label"), false);
		Client.Response	response	= client.setLabel(url, label, null, "infinity");
		try
		{
			Util.report(url, response);
			// A depth-infinity request may answer with a 207 multistatus, so that code counts as
			// success alongside 200.
			if (response.getStatusCode() != 200 &&
				response.getStatusCode() != 207)
			{
				return;
			}
		}
		finally
		{
			response.close();
		}
		if (principals != null)
		{
			Util.report(url, Util.getResource("msg_sharing"), false);
			// Only the chosen principals are passed, with an empty second set; a false result
			// stops the sequence before the publication is selected.
			if (!Sharing.setAcl(
				url,
				principals,
				new HashSet(),
				"infinity",
				client))
			{
				return;
			}
		}
		if (select)
		{
			Util.report(
				url,
				Util.getResource("msg_selecting_publication"),
				false);
			SelectPublication.select(client, url, label);
		}
		Util.report(url, Util.getResource("msg_done"), false);
	}
}
