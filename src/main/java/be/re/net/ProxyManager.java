/*
 * Keeps the proxy table in memory, loaded lazily from a tab-separated file in the user's package
 * storage on the first getProxies call. getProxy scans the table for the first entry whose host
 * and protocol match, ignoring case, and HTTPClient asks it on every request. setProxies only
 * replaces the table in memory, and save writes the current table back to the file.
 */
package be.re.net;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The proxies per host and protocol, stored in the package storage of the
 * user. An entry without a proxy URL means no proxy is used.
 */
public class ProxyManager
 {
  public static class Entry
   {
    private String       host;
    private String       protocol;
    private URL          url;

    public Entry(String host, String protocol, URL proxy)
     {
      this.host = host;
      this.protocol = protocol;
      this.url = proxy;
     }

    public String getHost()
     {
      return host;
     }

    public String getProtocol()
     {
      return protocol;
     }

    public URL getUrl()
     {
      return url;
     }
   }

  private static final String   STORE = "proxies";

  /**
   * Null until first loaded or set, and read through getProxies.
   */
  private static Entry[]        proxies;

  public static synchronized Entry[] getProxies()
   {
    if (proxies == null)
     {
      try
       {
        proxies = load();
       }
      catch (IOException e)
       {
        // A failing load surfaces unchecked, and proxies stays null, so the next call tries again.
        throw new RuntimeException(e);
       }
     }

    return proxies;
   }

  /**
   * The proxy to use for protocol to host, or null for none.
   */
  public static URL getProxy(String host, String protocol)
   {
    Entry[]        entries = getProxies();

    for (int i = 0; i < entries.length; ++i)
     {
      if
       (
        entries[i].getHost().equalsIgnoreCase(host)        &&
        entries[i].getProtocol().equalsIgnoreCase(protocol)
       )
       {
        // The first match decides, and its URL may be null, which means no proxy for that host.
        return entries[i].getUrl();
       }
     }

    return null;
   }

  static Entry[] load() throws IOException
   {
    File           file = BasicAuthenticator.getStore(STORE);
    String[]       fields;
    List<Entry>    result = new ArrayList<Entry>();

    if (file.exists())
     {
      for (String line: Files.readAllLines(file.toPath()))
       {
        // The -1 limit keeps a trailing empty field, so "h\thttp\t" gives three fields with an
        // empty last one, read as no proxy.
        fields = line.split("\t", -1);
        result.add
         (
          new Entry
           (
            fields[0],
            fields[1],
            fields[2].length() > 0 ? new URL(fields[2]) : null
           )
         );
       }
     }

    return result.toArray(new Entry[0]);
   }

  public static void save() throws IOException
   {
    Entry[]        entries = getProxies();
    File           file = BasicAuthenticator.getStore(STORE);
    List<String>   lines = new ArrayList<String>();

    for (int i = 0; i < entries.length; ++i)
     {
      lines.add
       (
        entries[i].getHost() + "\t" + entries[i].getProtocol() + "\t" +
          (entries[i].getUrl() != null ? entries[i].getUrl().toString() : "")
       );
     }

    // Writes one line per entry in the format that load reads.
    Files.write(file.toPath(), lines);
   }

  public static synchronized void setProxies(Entry[] entries)
   {
    proxies = entries;
   }
 }
