/*
 * Keeps one process-wide table of (URL, user) entries and finds the user for a resource by longest
 * URL prefix. The table is read from the "global_authentications" store the first time a
 * URLAuthenticator is built or getGlobalAuthentications is called. setGlobalAuthentications only
 * swaps the table in memory, and saveGlobal writes whatever table is current back to the store.
 */
package be.re.net;

import be.re.util.PBEException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers from a global table of (URL, user) entries, where an entry covers
 * its URL and everything below it, and asks the delegate for what the table
 * doesn't have. The table is stored like the one of BasicAuthenticator.
 */
public class URLAuthenticator extends BasicAuthenticator
 {
  public static class Entry
   {
    private URL          url;
    private User         user;

    public Entry(URL url, User user)
     {
      this.url = url;
      this.user = user;
     }

    public URL getUrl()
     {
      return url;
     }

    public User getUser()
     {
      return user;
     }
   }

  private static final String   STORE = "global_authentications";

  /**
   * Shared by all instances and null until the first load; every access is guarded by the class
   * lock.
   */
  private static Entry[]        authentications;

  public URLAuthenticator(Authenticate delegate) throws PBEException
   {
    super(delegate);

    // Locks the class object, the same lock the static synchronized methods hold, so concurrent
    // constructors load the store at most once.
    synchronized (URLAuthenticator.class)
     {
      if (authentications == null)
       {
        try
         {
          authentications = load();
         }
        catch (IOException e)
         {
          throw new RuntimeException(e);
         }
       }
     }
   }

  /**
   * The entry with the longest URL that is a prefix of resource.
   */
  User find(String resource, String protocol, String username)
   {
    Entry[]        entries = getGlobalAuthentications();
    Entry          result = null;
    String         url;

    for (int i = 0; i < entries.length; ++i)
     {
      url = entries[i].getUrl().toString();

      if
       (
        resource.startsWith(url)                                   &&
        (
          username == null                                         ||
          username.equals(entries[i].getUser().getUsername())
        )                                                          &&
        (
          result == null                                           ||
          url.length() > result.getUrl().toString().length()
        )
       )
       {
        result = entries[i];
       }
     }

    return result != null ? result.getUser() : null;
   }

  public static synchronized Entry[] getGlobalAuthentications()
   {
    if (authentications == null)
     {
      try
       {
        authentications = load();
       }
      catch (Exception e)
       {
        throw new RuntimeException(e);
       }
     }

    return authentications;
   }

  private static Entry[] load() throws IOException, PBEException
   {
    List<Entry>    result = new ArrayList<Entry>();
    String[][]     rows = BasicAuthenticator.readStore(STORE);

    // Each store row holds, in order, the URL, the username and the password, matching what
    // saveGlobal writes.
    for (int i = 0; i < rows.length; ++i)
     {
      result.add
       (
        new Entry
         (
          new URL(rows[i][0]),
          new BasicUser(rows[i][1], rows[i][2])
         )
       );
     }

    return result.toArray(new Entry[0]);
   }

  public static void saveGlobal() throws IOException, PBEException
   {
    Entry[]        entries = getGlobalAuthentications();
    String[][]     rows = new String[entries.length][];

    for (int i = 0; i < entries.length; ++i)
     {
      // Rebuilds rows in the same three-column order load reads.
      rows[i] =
        new String[]
         {
          entries[i].getUrl().toString(), entries[i].getUser().getUsername(),
          entries[i].getUser().getPassword()
         };
     }

    BasicAuthenticator.writeStore(STORE, rows);
   }

  /**
   * Doesn't persist; call saveGlobal afterwards to write the new table to the store.
   */
  public static synchronized void setGlobalAuthentications(Entry[] entries)
   {
    authentications = entries;
   }
 }
