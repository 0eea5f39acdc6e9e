/*
 * Holds an activity's path and display name as a sortable, displayable item. A URL string is
 * reduced to its path, other strings are kept, and ordering compares display names.
 */
package be.re.webdav.cmd;

import java.net.MalformedURLException;
import java.net.URL;

public class Activity implements Comparable
{
public String displayName, url;

public Activity(String url, String displayName)
    {
    try
        {
        this.url = be.re.net.Util.isUrl(url) ? new URL(url).getPath() : url;
        this.displayName = displayName == null ? "" : displayName;
        }
    catch(MalformedURLException e)
        {
        throw new RuntimeException(e);
        }
    }

public int compareTo(Object o)
    {
    return toString().compareTo(o.toString());
    }

public String toString()
    {
    return displayName;
    }
}
