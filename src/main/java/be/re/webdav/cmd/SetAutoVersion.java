/*
 * Sets the DAV auto-version property on one or more resources and, depending on the chosen depth,
 * on their members. For a single URL, the form is prefilled with the current value. After the
 * dialog, each URL is queried with PROPFIND at that depth, and the handler rewrites the property
 * only on members whose value differs. A failure on one member is reported without stopping the
 * others.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetAutoVersion
{
	/**
	 * The property's value is a single child element whose local name is the setting; any other
	 * number of children yields an empty string.
	 */
	private static String getValue(Node node)
	{
		Element []	values	= be.re.xml.Util.selectElements(node);
		return (values.length == 1) ? values[0].getLocalName() : "";
	}

	/** 
		Usage be.re.webdav.cmd.SetAutoVersion URL [...] 
	*/
	public static void main(String [] argv) throws Exception
	{
		if (argv.length == 0)
		{
			Util.report(null, Util.getResource("err_no_selection"), true);
			return;
		}
		ResourceBundle	resource	=
			ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
		final Client	client	= new Client();
		Document		form	=
			be.re.xml.Util.getDocumentBuilder(null, false).parse(
				SetAutoVersion.class.getResource(
					"forms/set_auto_version.xml").toString());
		if (argv.length == 1)
		{
			String	value;
			final URL	url	= new URL(argv[0]);
			try
			{
				Uivi.startBusy();
				value = client.getSimpleLiveProperty(url, "auto-version");
			}
			catch(Exception exception)
			{
				Util.report(url, exception);
				return;
			}
			finally
			{
				Uivi.endBusy();
			}
			// A missing property leaves the field empty rather than null.
			be.re.gui.form.Util.setField(
				form,
				"auto_version",
				(value == null) ? "" : value);
		}
		Map				fields	=
			(new SimpleFormDialog(
				Service.getCurrentFrame(),
				resource.getString("title_set_auto_version"),
				form,
				false,
				resource,
				SetAutoVersion.class.getResource(
					resource.getString("help_version_creation")),
				Uivi.getHelpMenuBar())).getFields();
		if (fields == null ||
			fields.get("auto_version") == null ||
			fields.get("depth") == null)
		{
			return;
		}
		try
		{
			Uivi.startBusy();
			for(int i=0; i<argv.length; i++)
			{
				setAutoVersion(
					new URL(argv[i]),
					client,
					(String)((Object [])fields.get("auto_version"))[0],
					(String)((Object [])fields.get("depth"))[0]);
			}
		}
		finally
		{
			Uivi.endBusy();
		}
	}

	private static void setAutoVersion(
		final URL		url,
		final Client	client,
		final String	value,
		String			depth) throws Exception
	{
		Client.Response	response	= null;
		try
		{
			response	=
			client.propfindSpecific(
				url,
				new ExpandedName [] 
				{
					new ExpandedName("DAV:", "auto-version")
				},
				depth);
			// Only a 207 multistatus can be read as per-member properties, so any other reply is
			// reported as it is and the URL is left alone.
			if (response.getStatusCode() != 207)
			{
				Util.report(url, response);
				return;
			}
			be.re.webdav.Util.readPropertyList(
				url,
				response,
				new be.re.webdav.Util.PropertyHandler()
				{
					public boolean handle(
						URL			href,
						Element []	properties,
						int			status)
					{
						// Only entries that returned exactly the one requested property with
						// status 200 are touched; all other entries pass without action.
						if (status == 200 &&
							properties.length == 1 && 
							"DAV:".
								equals(properties[0].getNamespaceURI()) &&
							"auto-version".
								equals(properties[0].getLocalName()))
						{
							String	current	=
								getValue(properties[0]);
							if (!value.equals(current))
							{
								try
								{
									// The member href is given the same user info as the URL the
									// command received before the property is set on it.
									client.
										setSimpleLiveProperty(
											be.re.net.Util.setUserInfo(
												href,
												url.getUserInfo()),
											"auto-version",
											value);
									Util.
										report(
											href,
											(String)null,
											false);
								}
								catch(Exception exception)
								{
									// An exception on one member is reported and not rethrown, so
									// the rest of the multistatus is still handled; an IOException
									// raised while reporting is dropped.
									try
									{
										Util.report(href, exception);
									}
									catch(IOException ignore)
									{
									}
								}
							}
						}
						// Returns true for every entry, whether or not it matched.
						return true;
					}
				},
				true);
		}
		catch(Exception exception)
		{
			be.re.util.Util.printStackTrace(exception);
			Util.report(url, exception);
			return;
		}
		finally
		{
			// response stays null when propfindSpecific throws, hence the check before closing.
			if (response != null)
			{
				response.close();
			}
		}
	}
}
