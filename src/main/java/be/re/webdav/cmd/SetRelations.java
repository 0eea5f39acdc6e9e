/*
 * Command-line tool that sets the relations a resource refers to. main scans the arguments for
 * "-r" followed by a list of name:url pairs and treats every other argument as the target URL, so
 * the last one wins. It converts the pairs with getRelations and passes them to
 * Relations.setReferringTo.
 */
package be.re.webdav.cmd;

import be.re.webdav.Client;
import be.re.webdav.Relations;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SetRelations
{

	private static Relations.Relation[] getRelations(String[] p_relations)
	{
		List result = new ArrayList();
		for (int i = 0; i < p_relations.length; i++) {
			int j = p_relations[i].indexOf(':');
			if (j != -1)
				result.add(new Relations.Relation(p_relations[i].substring(0, j), p_relations[i].substring(j + 1)));
		}
		return (Relations.Relation[])result.toArray(new Relations.Relation [0]);
	}

	public static void main(String[] p_args)
		throws Exception
	{
		String [] relations = null;
		URL url = null;
		for (int i = 0; i < p_args.length; i++)
			if ("-r".equals(p_args[i])) {
				// A trailing "-r" has no list after it, so usage prints the syntax and exits with
				// status 1.
				if (i == p_args.length - 1)
					usage(1);
				relations = be.re.util.Util.split(p_args[++i], ", ");
			}
			else
				url = new URL(p_args[i]);
		// Both a relation list and a URL are required; otherwise the process exits through usage.
		if (relations == null || url == null)
			usage(1);
		Relations.setReferringTo(url, new Client(), getRelations(relations));
	}

	private static void usage(int p_exitCode)
	{
		System.err.println("be.re.webdav.cmd.SetRelations -r \"<name>:<url>,<name>:<url>,...\" URL");
		System.exit(p_exitCode);
	}

}
