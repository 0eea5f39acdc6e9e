/*
 * Reuses InitialContext objects per provider URL: get takes the most recently released one or
 * creates one with the URL as PROVIDER_URL, and release puts it back or closes it. used maps each
 * context handed out, by identity, to its URL, and free holds the idle ones; both methods
 * synchronize on the class.
 */
package be.re.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A pool of initial contexts per JNDI provider URL. The context factory comes
 * from the usual JNDI environment (system properties or jndi.properties).
 */
public class JNDIInitialContext
 {
  private static Map<String, List<Context>>  free =
    new HashMap<String, List<Context>>();
  /**
   * An identity map, so contexts whose equals would match still count as distinct.
   */
  private static Map<Context, String>        used =
    new IdentityHashMap<Context, String>();

  public static synchronized Context get(String providerUrl)
    throws NamingException
   {
    Context                      context;
    List<Context>                contexts = free.get(providerUrl);
    Hashtable<String, String>    environment = new Hashtable<String, String>();

    if (contexts != null && contexts.size() > 0)
     {
      context = contexts.remove(contexts.size() - 1);
     }
    else
     {
      environment.put(Context.PROVIDER_URL, providerUrl);
      context = new InitialContext(environment);
     }

    used.put(context, providerUrl);

    return context;
   }

  /**
   * A dirty context is closed instead of being reused.
   */
  public static synchronized void release(Context context, boolean dirty)
    throws NamingException
   {
    String         providerUrl = used.remove(context);

    // A context that is not known as handed out, for example one released twice, is closed rather
    // than pooled.
    if (dirty || providerUrl == null)
     {
      context.close();
     }
    else
     {
      if (!free.containsKey(providerUrl))
       {
        free.put(providerUrl, new ArrayList<Context>());
       }

      free.get(providerUrl).add(context);
     }
   }
 }
