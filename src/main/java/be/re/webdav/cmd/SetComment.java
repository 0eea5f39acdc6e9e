/*
 * Sets the comment property of one or more resources to text entered in a form. With a single URL,
 * the current comment is read first and placed in the form. If that resource has no comment, the
 * command reports a PROPFIND 404 reason and stops. Each URL is then updated on its own, so a
 * failure on one is reported and the others still proceed.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class SetComment
{

	/** Usage be.re.webdav.cmd.SetComment URL [...] */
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
		Document		form	=
			be.re.xml.Util.getDocumentBuilder(null, false).parse(
				SetComment.class.
					getResource("forms/set_comment.xml").toString());
		if (argv.length == 1)
		{
			URL	url	= new URL(argv[0]);
			try
			{
				Uivi.startBusy();
				String	comment	= client.getSimpleLiveProperty(url, "comment");
				if (comment == null)
				{
					Util.report(
						url,
						be.re.webdav.Util.getReasonPhrase("PROPFIND", 404),
						true);
					return;
				}
				// Appending the text to the first element under the form's root gives the comment
				// field its initial value.
				be.re.xml.Util.selectElements(
					form.getDocumentElement())[0].
					appendChild(form.createTextNode(comment));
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
		Map	fields;
		fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_set_comment"),
				form,
				false,
				resource,
				SetComment.class.getResource(
					resource.getString("help_set_comment")),
				Uivi.getHelpMenuBar())).getFields();
		// A cancelled dialog or a missing comment field ends the command before any update is
		// made.
		if (fields == null || fields.get("comment") == null)
		{
			return;
		}
		try
		{
			Uivi.startBusy();
			for(int i=0; i<argv.length; i++)
			{
				try
				{
					client.setSimpleLiveProperty(
						new URL(argv[i]),
						"comment",
						(String)((Object [])fields.get("comment"))[0]);
				}
				catch(Exception exception)
				{
					be.re.util.Util.printStackTrace(exception);
					Util.report(new URL(argv[i]), exception);
				}
			}
		}
		finally
		{
			Uivi.endBusy();
		}
	}
}
