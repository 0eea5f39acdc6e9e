/*
 * Treats JNDI contexts and JMS queues as trees of URLs: contexts and queues are containers, and
 * bindings and messages are their members. Each operation runs inside withContext, which obtains a
 * JNDI context for the provider URL and releases it afterwards. Queue operations nest withQueue
 * inside that; it looks up the connection factory and the queue, runs the job in a transacted
 * session, then commits. A message is addressed by its JMSMessageID query property, which selector
 * turns into a message selector. Listing and copy only browse, copy sends the first match to the
 * destination queue, and destroy consumes the message. create and move always throw, and link
 * returns false.
 */
package be.re.net;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The protocol handler for jndi: and jms: URLs. A jndi: URL is
 * jndi:&lt;provider-url&gt;!/&lt;name&gt; and names an entry of a JNDI context;
 * contexts are containers. A jms: URL is
 * jms:&lt;provider-url&gt;&lt;connection-factory&gt;!/&lt;queue&gt;, a container
 * with the messages of the queue. Properties follow as a query: "selector"
 * limits the messages and "JMSMessageID" makes it the URL of one message.
 */
public class URLManagerJMS implements URLManager.ProtocolHandler
 {
  public URLManagerJMS()
   {
   }

  /**
   * Messages can be copied to a queue.
   */
  public boolean canCopy(URL source, URL destination) throws IOException
   {
    // Only a single message, a jms: URL with JMSMessageID, can be copied, and only to a jms: queue
    // URL that does not name a message.
    return
      "jms".equals(source.getProtocol()) &&
        "jms".equals(destination.getProtocol()) && isMessage(source) &&
        !isMessage(destination);
   }

  public boolean canMove(URL source, URL destination)
   {
    return false;
   }

  public void copy(URL source, final URL destination, boolean overwrite)
    throws IOException
   {
    withQueue
     (
      source,
      (session, queue) ->
        {
          // The source is browsed, not consumed, so the copied message stays on its queue.
          Enumeration   messages = browse(session, queue, source);

          if (!messages.hasMoreElements())
           {
            throw new ProtocolException(source, 404, source + " doesn't exist");
           }

          // The destination gets its own context, connection and session, committed before the
          // source session commits.
          return
            withQueue
             (
              destination,
              (destinationSession, destinationQueue) ->
                {
                  // Only the first browsed message is sent; a JMSMessageID selector normally
                  // matches one.
                  destinationSession.createProducer(destinationQueue).
                    send((Message) messages.nextElement());

                  return null;
                }
             );
        }
     );
   }

  public URL create(URL url, boolean container) throws IOException
   {
    throw new ProtocolException(url, 0, "Can't create " + url);
   }

  public void destroy(URL url) throws IOException
   {
    // Only a message URL can be deleted.
    if (!"jms".equals(url.getProtocol()) || !isMessage(url))
     {
      throw new ProtocolException(url, 0, "Can't delete " + url);
     }

    withQueue
     (
      url,
      (session, queue) ->
        {
          MessageConsumer       consumer =
            session.createConsumer(queue, selector(url));

          // receive waits up to 5000 ms. The message is removed only when withQueue commits, which
          // this throw skips.
          if (consumer.receive(5000) == null)
           {
            throw new ProtocolException(url, 404, url + " doesn't exist");
           }

          return null;
        }
     );
   }

  private static Enumeration browse(Session session, Queue queue, URL url)
    throws JMSException
   {
    // A null selector browses every message of the queue.
    return session.createBrowser(queue, selector(url)).getEnumeration();
   }

  public boolean equal(URL url1, URL url2)
   {
    // Plain text comparison, so differently escaped forms of one URL are not equal.
    return url1.toString().equals(url2.toString());
   }

  public boolean exists(URL url) throws IOException
   {
    // A message exists when a browse with its selector finds at least one match.
    if ("jms".equals(url.getProtocol()) && isMessage(url))
     {
      return
        (Boolean)
          withQueue
           (
            url,
            (session, queue) ->
              Boolean.valueOf(browse(session, queue, url).hasMoreElements())
           );
     }

    try
     {
      return
        (Boolean)
          withContext(url, context -> Boolean.valueOf(lookup(context, url) != null));
     }
    catch (IOException e)
     {
      // withContext wraps a NamingException in an IOException with it as cause, so an unknown name
      // is reported as not existing.
      if (e.getCause() instanceof NameNotFoundException)
       {
        return false;
       }

      throw e;
     }
   }

  /**
   * The connection factory name is the last path segment of the sub-URL. Example: a sub-URL ending
   * in /cf gives cf.
   */
  private static String factory(URL url) throws IOException
   {
    String      s = Util.extractSubUrl(url).toString();

    return Util.unescapeUriSpecials(s.substring(s.lastIndexOf('/') + 1));
   }

  public URL[] getContained(URL url) throws IOException
   {
    URLManager.Property[][]     properties = getContainedProperties(url);
    URL[]                       result = new URL[properties.length];

    for (int i = 0; i < result.length; ++i)
     {
      // Each result takes the URL of its first property, which properties always builds as "name"
      // with the member's URL.
      result[i] = properties[i][0].url;
     }

    return result;
   }

  public URLManager.Property[][] getContainedProperties(final URL url)
    throws IOException
   {
    // The query is left out of the base, so a selector on the queue URL is not copied into member
    // URLs.
    final String        base = prefix(url);
    final List          result = new ArrayList();

    // A jms: URL naming a queue lists that queue's messages; a jms: root and every jndi: URL list
    // context bindings.
    if ("jms".equals(url.getProtocol()) && !name(url).equals(""))
     {
      withQueue
       (
        url,
        (session, queue) ->
          {
            for (Enumeration messages = browse(session, queue, url); messages.hasMoreElements();)
             {
              Message   message = (Message) messages.nextElement();

              result.add
               (
                properties
                 (
                  new URL
                   (
                    url,
                    base + "?JMSMessageID=" +
                      Util.escapeUriPathSegment(message.getJMSMessageID())
                   ),
                  message
                 )
               );
             }

            return null;
          }
       );
     }
    else
     {
      withContext
       (
        url,
        context ->
          {
            // The name is relative to the provider's initial context, and the empty name lists the
            // context itself.
            NamingEnumeration   bindings = context.listBindings(name(url));

            while (bindings.hasMore())
             {
              Binding   binding = (Binding) bindings.next();

              if
               (
                "jndi".equals(url.getProtocol()) ||
                  binding.getObject() instanceof Queue
               )
               {
                result.add
                 (
                  properties
                   (
                    new URL
                     (
                      url,
                      base + (base.endsWith("!/") || base.endsWith("/") ? "" : "/") +
                        Util.escapeUriPathSegment(binding.getName()) +
                        (binding.getObject() instanceof Context ? "/" : "")
                     ),
                    binding.getObject()
                   )
                 );
               }
             }

            return null;
          }
       );
     }

    return (URLManager.Property[][]) result.toArray(new URLManager.Property[0][]);
   }

  /**
   * The query properties of a jms: URL, unescaped.
   */
  public static Properties getUrlProperties(URL url)
   {
    String[]    pairs;
    Properties  result = new Properties();
    String      s = url.toString();
    // The search for "?" starts at "!/", so a query in the sub-URL is not mistaken for the URL's
    // own. Math.max makes it start at 0 when there is no "!/".
    int         index = s.indexOf('?', Math.max(s.indexOf("!/"), 0));

    if (index == -1)
     {
      return result;
     }

    // Pairs without "=" are skipped, and a repeated key keeps its last value. Example:
    // ?selector=a%3D1&JMSMessageID=ID%3A1 gives selector "a=1" and JMSMessageID "ID:1".
    pairs = s.substring(index + 1).split("&");

    for (int i = 0; i < pairs.length; ++i)
     {
      if (pairs[i].indexOf('=') != -1)
       {
        result.setProperty
         (
          Util.unescapeUriSpecials(pairs[i].substring(0, pairs[i].indexOf('='))),
          Util.unescapeUriSpecials(pairs[i].substring(pairs[i].indexOf('=') + 1))
         );
       }
     }

    return result;
   }

  public boolean isContainer(URL url) throws IOException, ProtocolException
   {
    Properties  properties;

    if ("jms".equals(url.getProtocol()))
     {
      properties = getUrlProperties(url);

      // A jms: URL is a container unless it names a message or carries a property other than a
      // lone selector, which only narrows the listed messages.
      return
        !isMessage(url) &&
          (
            properties.size() == 0 ||
              (properties.size() == 1 && properties.getProperty("selector") != null)
          );
     }

    // The root of a jndi: URL is always a container, without a lookup; any other name is one when
    // it is bound to a Context.
    return
      name(url).equals("") ||
        (Boolean)
          withContext
           (
            url,
            context -> Boolean.valueOf(lookup(context, url) instanceof Context)
           );
   }

  public static boolean isMessage(URL url)
   {
    return getUrlProperties(url).getProperty("JMSMessageID") != null;
   }

  public boolean link(URL url, URL newBinding)
   {
    return false;
   }

  private static Object lookup(Context context, URL url) throws NamingException
   {
    // The empty name stands for the initial context itself, which makes the root exist.
    return name(url).equals("") ? context : context.lookup(name(url));
   }

  public void move(URL source, URL destination) throws IOException
   {
    throw new ProtocolException(source, 0, "Can't move " + source);
   }

  /**
   * The unescaped entry after "!/" without a trailing "/".
   */
  private static String name(URL url)
   {
    String      entry =
      Util.unescapeUriSpecials(Util.extractComposedUrlEntry(url));

    // Only one trailing slash is removed, so "a/b/" becomes "a/b".
    return
      entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
   }

  /**
   * The URL text without the query.
   */
  private static String prefix(URL url)
   {
    String      s = url.toString();
    // Same "?" search as getUrlProperties, so prefix and query split at the same place.
    int         index = s.indexOf('?', Math.max(s.indexOf("!/"), 0));

    return index == -1 ? s : s.substring(0, index);
   }

  private static URLManager.Property[] properties(URL url, Object object)
    throws JMSException
   {
    Message     message;

    // A binding's name is the last segment of the URL's name, plus "/" for a Context. Its class is
    // null when the bound object is null.
    if (!(object instanceof Message))
     {
      return
        new URLManager.Property[]
         {
          new URLManager.Property
           (
            "name",
            name(url).substring(name(url).lastIndexOf('/') + 1) +
              (object instanceof Context ? "/" : ""),
            true,
            url
           ),
          new URLManager.Property
           (
            "class",
            object != null ? object.getClass().getName() : null,
            false,
            url
           )
         };
     }

    message = (Message) object;

    // "name" comes first because getContained reads the member URL from the first property.
    return
      new URLManager.Property[]
       {
        new URLManager.Property("name", message.getJMSMessageID(), true, url),
        new URLManager.Property
         (
          "timestamp",
          new Date(message.getJMSTimestamp()),
          false,
          url
         ),
        new URLManager.Property("type", message.getJMSType(), false, url),
        new URLManager.Property
         (
          "priority",
          Integer.valueOf(message.getJMSPriority()),
          false,
          url
         )
       };
   }

  /**
   * The JNDI provider URL. For jms: it is the sub-URL without the last
   * segment, which is the name of the connection factory.
   */
  private static String provider(URL url) throws IOException
   {
    String      s = Util.extractSubUrl(url).toString();

    // For jms:, the factory segment is dropped and its slash kept; a sub-URL ending in /cf yields
    // the text up to and including that slash.
    return
      "jms".equals(url.getProtocol()) ? s.substring(0, s.lastIndexOf('/') + 1) : s;
   }

  /**
   * The message selector of the URL: its message ID or its "selector"
   * property.
   */
  private static String selector(URL url)
   {
    Properties  properties = getUrlProperties(url);

    // Quotes inside the ID are doubled for the selector syntax. Example: a'b gives JMSMessageID =
    // 'a''b'. Without either property, the result is null, meaning all messages.
    return
      properties.getProperty("JMSMessageID") != null ?
        (
          "JMSMessageID = '" +
            properties.getProperty("JMSMessageID").replace("'", "''") + "'"
        ) : properties.getProperty("selector");
   }

  public boolean useTrashBin(URL url)
   {
    return false;
   }

  /**
   * Runs job on a context for the URL's provider. IOExceptions pass through unchanged, and any
   * other failure is wrapped with the URL in its message.
   */
  private static Object withContext(URL url, ContextJob job) throws IOException
   {
    Context     context = null;
    boolean     dirty = false;

    try
     {
      context = JNDIInitialContext.get(provider(url));

      return job.run(context);
     }
    catch (NamingException e)
     {
      // Only after a NamingException is the context released with dirty set to true.
      dirty = true;
      throw new IOException(url + ": " + e.getMessage(), e);
     }
    catch (IOException e)
     {
      throw e;
     }
    catch (Exception e)
     {
      throw new IOException(url + ": " + e.getMessage(), e);
     }
    finally
     {
      // The context is released even when the job fails, and a failure to release it is ignored so
      // it cannot hide the job's result or exception.
      if (context != null)
       {
        try
         {
          JNDIInitialContext.release(context, dirty);
         }
        catch (NamingException e)
         {
         }
       }
     }
   }

  /**
   * Runs job with a session on the connection factory and the queue of url.
   * The session is committed afterwards, so a consumed message is gone and a
   * sent one is there when this returns.
   */
  private static Object withQueue(final URL url, final QueueJob job)
    throws IOException
   {
    return
      withContext
       (
        url,
        context ->
          {
            Connection  connection =
              ((ConnectionFactory) context.lookup(factory(url))).
                createConnection();

            Object      result;
            Session     session;

            try
             {
              // The connection is started so that a consumer's receive can get messages.
              connection.start();
              session = connection.createSession(true, Session.SESSION_TRANSACTED);
              result = job.run(session, (Queue) context.lookup(name(url)));
              // The commit is reached only when the job returns normally, which is what makes a
              // receive or send final.
              session.commit();

              return result;
             }
            finally
             {
              // The connection, and with it the session, is closed even when the job or the commit
              // throws.
              connection.close();
             }
          }
       );
   }

  /**
   * The job may throw any exception, so lambdas can call JNDI and JMS methods directly;
   * withContext converts the exceptions.
   */
  private interface ContextJob
   {
    public Object run(Context context) throws Exception;
   }

  private interface QueueJob
   {
    public Object run(Session session, Queue queue) throws Exception;
   }
 }
