/*
 * Shows, for a folder and the resources directly inside it, which principals may read and which
 * may write, as an HTML table in an 800 by 600 window. main builds the table header from resource
 * strings. appendAclRows runs a depth-1 PROPFIND for DAV:acl and feeds each successful entry to
 * addRow, which appends one row. The finished table is closed and passed to showHtml under the
 * busy indicator.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.webdav.Client;
import be.re.webdav.Client.ACE;
import be.re.xml.ExpandedName;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class SharingOverview
{

	private static void addRow(URL p_location, ACE[] p_aces, StringBuilder p_result)
	{
		SortedSet readers = new TreeSet();
		SortedSet writers = new TreeSet();
		// Only grants whose principal is a URL or a string are listed. A DAV:all grant puts the
		// principal in both columns, and the TreeSets sort the names and drop duplicates.
		for (int i = 0; i < p_aces.length; i++)
			if (p_aces[i].grant && (p_aces[i].principal instanceof URL || p_aces[i].principal instanceof String)) {
				if (p_aces[i].privilege.equals(new ExpandedName("DAV:", "read")) || p_aces[i].privilege.equals(new ExpandedName("DAV:", "all")))
					readers.add(be.re.xml.Util.escapeText(Util.getPrincipalName(p_aces[i].principal)));
				if (p_aces[i].privilege.equals(new ExpandedName("DAV:", "write")) || p_aces[i].privilege.equals(new ExpandedName("DAV:", "all")))
					writers.add(be.re.xml.Util.escapeText(Util.getPrincipalName(p_aces[i].principal)));
			}
		p_result.append("<tr><td valign=\"top\">");
		// The first cell is the last path segment, unescaped from URI form and then HTML-escaped.
		p_result.append(be.re.xml.Util.escapeText(be.re.net.Util.unescapeUriSpecials(be.re.net.Util.getLastPathSegment(p_location))));
		p_result.append("</td><td valign=\"top\">");
		// An empty set yields a single space, so the cell still has content.
		p_result.append(readers.size() == 0? " ": be.re.util.Util.list((String [])readers.toArray(new String [0]), ", "));
		p_result.append("</td><td valign=\"top\">");
		p_result.append(writers.size() == 0? " ": be.re.util.Util.list((String [])writers.toArray(new String [0]), ", "));
		p_result.append("</td></tr>");
	}

	private static String appendAclRows(URL p_location, String p_html)
		throws Exception
	{
		final StringBuilder builder = new StringBuilder(p_html);
		// Depth "1" in WebDAV returns the folder's own entry plus its immediate members, so nested
		// folders are not expanded.
		Client.Response response = (new Client()).propfindSpecific(p_location, new ExpandedName []{new ExpandedName("DAV:", "acl")}, "1");
		try {
			be.re.webdav.Util.readPropertyList(
				p_location,
				response,
				new be.re.webdav.Util.PropertyHandler() {
					public boolean handle(URL p_location, Element[] p_elements, int p_status)
						throws IOException
					{
						// Only entries with a successful status and a single property become rows;
						// others are skipped without a report.
						if (p_status == 200 && p_elements.length == 1)
							addRow(p_location, be.re.webdav.Util.getAces(p_location, p_elements[0]), builder);
						return true;
					}
				},
				false
			);
			return builder.toString();
		}
		finally {
			if (response != null)
				response.close();
		}
	}

	public static void main(String[] p_args)
		throws Exception
	{
		// A trailing slash is how a folder is recognised; a single non-folder URL is rejected just
		// like a wrong argument count.
		if (p_args.length != 1 || !p_args[0].endsWith("/")) {
			Util.report(null, Util.getResource("err_one_folder"), true);
			return;
		}
		String html =
			"<html>" +
				"<head>" +
					"<title>" + Util.getResource("title_sharing_overview") + "</title>" +
				"</head>" +
				"<body>" +
					"<table>" +
						"<tr>";
		html += "<th align=\"left\">" + Util.getResource("label_name") + "</th>";
		html += "<th align=\"left\">" + Util.getResource("label_read") + "</th>";
		html += "<th align=\"left\">" + Util.getResource("label_write") + "</th>";
		html += "</tr>";
		try {
			Service.startBusy();
			be.re.gui.util.Util
				.showHtml(
					appendAclRows(
						new URL(p_args[0]),
						html
					) +
					"</table>" +
					"</body>" +
					"</html>",
					new Dimension(800, 600),
					null,
					Service.getCurrentFrame()
				);
		}
		catch (Exception ex) {
			// Any failure while reading the ACLs or showing the page is reported against the
			// folder URL.
			Util.report(new URL(p_args[0]), ex);
		}
		finally {
			Service.endBusy();
		}
	}

}
