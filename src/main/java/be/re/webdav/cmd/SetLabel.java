/*
 * Applies one label, at a chosen depth, to each WebDAV resource given as an argument. The form is
 * shown before any server contact. Each URL then gets its own request, after which the view is
 * refreshed and the response is reported and closed.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

public class SetLabel
{

	/** Usage be.re.webdav.cmd.SetLabel URL [...] */
	public static void main(String [] argv) throws Exception
	{
		if (argv.length == 0)
		{
			Util.report(null, Util.getResource("err_no_selection"), true);
			return;
		}
		ResourceBundle	resource	=
			ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		Map				fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_set_label"),
				be.re.xml.Util.getDocumentBuilder(null, false).parse(
					SetLabel.class.getResource(
						"forms/add_set_label.xml").toString()),
				false,
				resource,
				SetLabel.class.
					getResource(resource.getString("help_set_label")),
				Uivi.getHelpMenuBar())).getFields();
		// A cancelled dialog or a missing label or depth ends the command without sending any
		// request.
		if (fields == null ||
			fields.get("label") == null ||
			fields.get("depth") == null)
		{
			return;
		}
		Client	client	= new Client();
		try
		{
			Uivi.startBusy();
			for(int i=0; i<argv.length; i++)
			{
				URL				url			= new URL(argv[i]);
				Client.Response	response	=
					client.setLabel(
						url,
						(String)((Object [])fields.get("label"))[0],
						null,
						(String)((Object [])fields.get("depth"))[0]);
				Uivi.refresh(url);
				try
				{
					Util.report(url, response);
				}
				finally
				{
					response.close();
				}
			}
		}
		finally
		{
			Uivi.endBusy();
		}
	}
}
