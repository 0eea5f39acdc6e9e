/*
 * Sends a WebDAV REPORT to the URL given in the arguments, with an optional depth and label,
 * reading the request body from standard input and checking for a 207 reply.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;

import java.net.URL;

public class Report
{

	/** Usage be.re.webdav.cmd.Report [-d depth] [-l label] URL */
	public static void main(String [] argv) throws Exception
	{
		String	depth	= null;
		String	label	= null;
		URL		url		= null;
		// A -d or -l flag with no value after it ends the program with the usage message. Any
		// other argument is taken as the URL, so a later one replaces an earlier one.
		for(int i=0; i<argv.length; i++)
		{
			if (argv[i].equals("-d"))
			{
				if (i == argv.length-1)
				{
					usage(1);
				}
				depth	= argv[++i];
			}
			else if (argv[i].equals("-l"))
			{
				if (i == argv.length-1)
				{
					usage(1);
				}
				label	= argv[++i];
			}
			else
			{
				url	= new URL(argv[i]);
			}
		}
		if (url == null)
		{
			usage(1);
		}
		if (depth == null)
		{
			// Without -d, the report covers only the resource itself.
			depth	= "0";
		}
		Client client = new Client();
		Util.test(
			client.report(url, System.in, label, depth),
			new int [] { 207 });
	}

	private static void usage(int exitValue)
	{
		System.err.println(
			"Usage be.re.webdav.cmd.Report [-d depth] [-l label] URL");
		System.exit(exitValue);
	}
}
