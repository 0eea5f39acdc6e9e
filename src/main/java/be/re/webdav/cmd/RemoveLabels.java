/*
 * Removes version labels from one or more WebDAV resources given as arguments. It first collects
 * the labels that every resource shares and offers them in a form together with a depth choice. It
 * then removes each selected label from each resource, refreshing the view and reporting each
 * outcome. When no label is shared, it reports that and stops without showing the form.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;

public class RemoveLabels
{

	/**
	 * Intersects the label lists of all resources in a TreeSet, so the result comes out sorted:
	 * {a,b} and {b,c} give {b}. The first non-null list seeds the set, and a resource whose list
	 * is null is skipped rather than emptying the result.
	 */
	private static String [] getCommonLabels(Client client, String [] resources)
		throws Exception
	{
		boolean		first	= true;
		String	[]	labels;
		Set			result	= new TreeSet();
		try
		{
			Uivi.startBusy();
			for(int i=0; i<resources.length; i++)
			{
				labels	=
					Util.getLabels(client, new URL(resources[i]));
				if (labels != null)
				{
					if (first)
					{
						result.addAll(Arrays.asList(labels));
						first	= false;
					}
					else
					{
						result.retainAll(Arrays.asList(labels));
					}
				}
			}
		}
		finally
		{
			Uivi.endBusy();
		}
		return (String [])result.toArray(new String[0]);
	}

	/** Usage be.re.webdav.cmd.RemoveLabels URL [...] */
	public static void main(String [] argv) throws Exception
	{
		if (argv.length == 0)
		{
			Util.report(null, Util.getResource("err_no_selection"), true);
			return;
		}
		ResourceBundle	resource	=
			ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Client			client	= new Client();
		String []		labels;
		Util.report(
			null,
			resource.getString("msg_retrieving_labels"),
			false);
		labels	= getCommonLabels(client, argv);
		if (labels.length == 0)
		{
			Util.report(
				null,
				resource.getString("err_no_common_labels"),
				false);
			return;
		}
		Document		form	=
			be.re.xml.Util.getDocumentBuilder(null, false).parse(
				RemoveLabels.class.
					getResource("forms/remove_labels.xml").toString());
		be.re.gui.form.Util.
			populateSelection(form, "labels", be.re.gui.form.Util.
				createOptions(labels));
		Map				fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_remove_labels"),
				form,
				false,
				resource,
				RemoveLabels.class.getResource(
					resource.getString("help_remove_label")),
				Uivi.getHelpMenuBar())).getFields();
		if (fields == null ||
			fields.get("labels") == null ||
			fields.get("depth") == null)
		{
			return;
		}
		try
		{
			Uivi.startBusy();
			// Every selected label is removed from every URL, so two URLs and three labels make
			// six requests. Each response is closed after it is reported, even when reporting
			// throws.
			for(int i=0; i<argv.length; i++)
			{
				Object []	selected	= (Object [])fields.get("labels");
				for(int j=0; j<selected.length; j++)
				{
					URL				url		= new URL(argv[i]);
					Client.Response	response	=
						client.removeLabel(
							url,
							(String)selected[j],
							null,
							(String)((Object [])fields.get("depth"))[0]);
					Uivi.refresh(url);
					try
					{
						Util.report(url, response, (String)selected[j]);
					}
					finally
					{
						response.close();
					}
				}
			}
		}
		finally
		{
			Uivi.endBusy();
		}
	}
}
