/*
 * Makes a label the current publication of a folder by editing the rules of the folder's default
 * view. The folder URL is first mapped out of any view collection; then the labels, the default
 * view and its existing rules are fetched. The form preselects the label that a rule already names
 * for this folder. The chosen label becomes a rule for the folder, replacing any rule with the
 * same URL, and the rules are sorted and written back. Publish uses the same path through the
 * package-level select, which fetches the view and the rules itself.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.net.URLManager;
import be.re.util.Array;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class SelectPublication
{

	/**
	 * Rules hold folder URLs without user info, so the URL is stripped the same way before the
	 * exact string comparison. A rule with a null or empty label does not count.
	 */
	private static String getCurrentLabel(
		URL				url,
		View.Rule []	rules) throws Exception
	{
		url	=
			be.re.net.Util.stripUserInfo(url);
		for(int i=0; i<rules.length; i++)
		{
			if (url.toString().equals(rules[i].url) &&
				rules[i].label != null &&
				!"".equals(rules[i].label))
			{
				return rules[i].label;
			}
		}
		return null;
	}

	/**
	 * Takes the first view ending in /view/default, with or without a trailing slash, and returns
	 * it without the slash. When no such view exists, it reports the error and returns null, which
	 * every caller treats as a stop.
	 */
	private static URL getDefaultView(
		Client	client,
		URL		url) throws Exception
	{
		URL []	views	= Util.getAllViews(client, url);
		String	view;
		for(int i=0; i<views.length; i++)
		{
			view	= views[i].toString();
			if (view.endsWith("/view/default") ||
				view.endsWith("/view/default/"))
			{
				return
					(view.endsWith("/")) ?
						new URL(
							view.substring(0, view.length()-1)) : views[i];
			}
		}
		Util.report(
			null,
			Util.getResource("err_no_default_view"),
			true);
		return null;
	}

	/** Usage be.re.webdav.cmd.SelectPublication URL */
	public static void main(String [] argv) throws Exception
	{
		if (argv.length != 1 || !argv[0].endsWith("/"))
		{
			Util.report(null, Util.getResource("err_one_folder"), true);
			return;
		}
		ResourceBundle	resource	=
			ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client			client	= new Client();
		String []		labels	= null;
		View.Rule []	rules	= null;
		Document		form;
		URL				url		=
			useDefaultPath(client, new URL(argv[0]));
		URL				view	= null;
		try
		{
			Service.startBusy();
			// A null label list stops the command silently, while an empty list is reported to the
			// user.
			if ((labels = Util.getLabels(client, url)) == null)
			{
				return;
			}
			if (labels.length == 0)
			{
				Util.report(
					null,
					resource.getString("err_no_publications"),
					false);
				return;
			}
			if ((view = getDefaultView(client, url)) == null)
			{
				return;
			}
			if ((rules = View.getRules(view, client)) == null)
			{
				return;
			}
		}
		finally
		{
			Service.endBusy();
		}
		form	=
			be.re.xml.Util.getDocumentBuilder(null, false).
				parse(
					SelectPublication.class.
						getResource("forms/select_publication.xml").
						toString());
		be.re.gui.form.Util.populateSelection(
			form,
			"publications",
			selectCurrentLabel(
				be.re.gui.form.Util.createOptions(labels),
				getCurrentLabel(url, rules)));
		Map				fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_select_publication"),
				form,
				false,
				resource,
				SelectPublication.class.getResource(
					resource.getString("help_select_publication")),
				Uivi.getHelpMenuBar())).getFields();
		if (fields == null || fields.get("publications") == null)
		{
			return;
		}
		try
		{
			Uivi.startBusy();
			select(
				client, url, (String)((Object [])fields.get("publications"))[0], view, rules);
		}
		finally
		{
			Uivi.endBusy();
		}
	}

	static void select(
		Client	client,
		URL		url,
		String	label) throws Exception
	{
		select(client, useDefaultPath(client, url), label, null, null);
	}

	private static void select(
		Client			client,
		URL				url,
		String			label,
		URL				view,
		View.Rule []	rules) throws Exception
	{
		boolean	found;
		if (view == null)
		{
			if ((view = getDefaultView(client, url)) == null)
			{
				return;
			}
		}
		// The new rule is keyed on the folder URL without user info, matching how getCurrentLabel
		// and the search below compare URLs.
		View.Rule	newRule	=
			new View.Rule(
				be.re.
					net.Util.stripUserInfo(url).toString(),
				"/act/main",
				label,
				"",
				"",
				"/act/main");
		if (rules == null)
		{
			if ((rules = View.getRules(view, client)) == null)
			{
				return;
			}
		}
		found	= false;
		// An existing rule for the same folder is replaced rather than duplicated. Otherwise the
		// new rule is added, and the sort below puts it in its place.
		for(int i=0; !found && i<rules.length; i++)
		{
			if (rules[i].url.equals(
				be.re.
					net.Util.stripUserInfo(url).toString()))
			{
				rules[i]	= newRule;
				found		= true;
			}
		}
		if (!found)
		{
			rules	=
				Array.insert(
					rules,
					0,
					newRule);
		}
		Arrays.sort(
			rules,
			new Comparator()
			{
				public int compare(Object object1, Object object2)
				{
					String	url1	= ((View.Rule)object1).url;
					String	url2	= ((View.Rule)object2).url;
					if (url1.length() != url2.length())
					{
						return url2.length()-url1.length();
					}
					return url1.compareTo(url2);
				}
			});
		View.setRules(view, client, rules);
	}

	/**
	 * Marks every option whose value equals the current label as selected; with no current label,
	 * the options are returned unchanged.
	 */
	private static Option [] selectCurrentLabel(
		Option []	options,
		String		currentLabel)
	{
		if (currentLabel != null)
		{
			for(int i=0; i<options.length; i++)
			{
				if (options[i].value.equals(currentLabel))
				{
					options[i].selected	= true;
				}
			}
		}
		return options;
	}

	private static URL useDefaultPath(
		Client	client,
		URL		url) throws Exception
	{
		URL []		views	= client.getViewCollections(url);
		for(int i=0; i<views.length; i++)
		{
			if (url.toString().startsWith(views[i].toString()))
			{
				String	file	=
					url.toString().substring(views[i].
						toString().length());
				return
					new URL(
						URLManager.getParent(views[i]),
						file.substring(file.indexOf('/')+1));
			}
		}
		return url;
	}
}
