package be.re.stub.webdav;

/*
 * Stand-in for the WebDAV server that be.re.webdav.Client and the be.re.webdav.cmd commands drive (DeltaV
 * versioning with activities, views and labels, access control, locks, quota and the urn:be-re:dav extensions).
 * It is not the product: a plain in-memory server on the JDK's com.sun.net.httpserver, on loopback, for tests and
 * for trying the programs by hand. Start: java -cp <jar> be.re.stub.webdav.Server <port> user:password ...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The HTTP side: authentication, dispatch by method, audit recording and sending. The state and the answers are in
 * Store.
 */
public class Server implements HttpHandler
 {
  private ExecutorService        executor;
  private int                    port;
  private HttpServer             server;
  final Store                    store;

  public Server(int port, String[] users)
   {
    this.port = port;
    store = new Store(users);
   }

  public static void main(String[] args) throws Exception
   {
    String[]          users;

    if (args.length < 2)
     {
      System.err.println("Usage: be.re.stub.webdav.Server port user:password ...");
      System.exit(1);
     }
    users = new String[args.length - 1];
    System.arraycopy(args, 1, users, 0, users.length);
    new Server(Integer.parseInt(args[0]), users).start();
    System.out.println("WebDAV stand-in on http://localhost:" + args[0] + "/");
   }

  public int getPort()
   {
    return server.getAddress().getPort();
   }

  public void start() throws IOException
   {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this);
    server.start();
   }

  public void stop()
   {
    server.stop(0);
    executor.shutdownNow();
   }

  public void handle(HttpExchange exchange) throws IOException
   {
    Req               q;

    q = new Req();
    q.exchange = exchange;
    q.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
    q.base = "http://" + (exchange.getRequestHeaders().getFirst("Host") != null ?
     exchange.getRequestHeaders().getFirst("Host") : "localhost:" + getPort());
    q.query = exchange.getRequestURI().getRawQuery();
    q.path = Store.norm(Store.decode(exchange.getRequestURI().getRawPath()));
    try
     {
      q.raw = readAll(exchange.getRequestBody());
      q.doc = q.raw.length > 0 && !"PUT".equals(q.method) ? Xml.parse(q.raw) : null;
      Xml.BASE.set(q.base);
      synchronized (store)
       {
        if (!authenticate(q))
         {
          exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"webdav stand-in\"");
          q.status = 401;
         }
        else
         {
          store.dispatch(q);
          if (q.status < 300 && q.op != null)
           {
            store.record(q);
           }
         }
       }
     }
    catch (Fail f)
     {
      q.status = f.code;
      q.out = null;
      if (f.condition != null)
       {
        Document       d = Xml.doc();

        Xml.add(Xml.add(d, Xml.D, "error"), f.condition.startsWith("{") ? f.condition.substring(1,
         f.condition.indexOf('}')) : Xml.D, f.condition.substring(f.condition.indexOf('}') + 1));
        q.xml(f.code, d);
       }
     }
    catch (Exception e)
     {
      e.printStackTrace();
      q.status = 500;
      q.out = null;
     }
    send(q);
   }

  private boolean authenticate(Req q)
   {
    String            auth;
    String            s;
    Store.Res         u;

    auth = q.exchange.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
     {
      return false;
     }
    s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    if (s.indexOf(':') == -1)
     {
      return false;
     }
    u = store.tree.get("/users/" + s.substring(0, s.indexOf(':')));
    if (u == null || u.password == null || !u.password.equals(s.substring(s.indexOf(':') + 1)))
     {
      return false;
     }
    q.user = u.path;
    return true;
   }

  private static byte[] readAll(InputStream in) throws IOException
   {
    byte[]                b = new byte[8192];
    int                   n;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    while ((n = in.read(b)) != -1)
     {
      out.write(b, 0, n);
     }
    return out.toByteArray();
   }

  private static void send(Req q) throws IOException
   {
    if (q.out != null && q.type != null)
     {
      q.exchange.getResponseHeaders().set("Content-Type", q.type);
     }
    if (q.out == null || q.out.length == 0 || "HEAD".equals(q.method) || q.status == 204 || q.status == 304)
     {
      q.exchange.sendResponseHeaders(q.status, -1);
     }
    else
     {
      q.exchange.sendResponseHeaders(q.status, q.out.length);
      q.exchange.getResponseBody().write(q.out);
     }
    q.exchange.close();
   }

  /**
   * An error answer with an optional DAV:error condition ("name" in DAV: or "{ns}name").
   */
  static class Fail extends RuntimeException
   {
    int               code;
    String            condition;

    Fail(int code, String condition)
     {
      super(String.valueOf(code));
      this.code = code;
      this.condition = condition;
     }
   }

  /**
   * One request and the answer being built.
   */
  static class Req
   {
    String            base;
    Document          doc;
    String            info;
    String            method;
    String            op;
    byte[]            out;
    String            path;
    String            query;
    byte[]            raw;
    int               status = 200;
    String[]          terms;
    String            type;
    String            user;
    HttpExchange      exchange;

    String header(String name)
     {
      return exchange.getRequestHeaders().getFirst(name);
     }

    void header(String name, String value)
     {
      exchange.getResponseHeaders().set(name, value);
     }

    void xml(int status, Document d)
     {
      this.status = status;
      out = Xml.bytes(d);
      type = "text/xml; charset=UTF-8";
     }

    String depth(String dflt)
     {
      String          d = header("Depth");

      return d == null ? dflt : d.trim().toLowerCase(Locale.ROOT);
     }

    String[] tokens()
     {
      List<String>    result = new ArrayList<>();
      String          s = header("If");
      Matcher         m;

      if (s != null)
       {
        m = Pattern.compile("<(opaquelocktoken:[^>]+)>").matcher(s);
        while (m.find())
         {
          result.add(m.group(1));
         }
       }
      s = header("Lock-Token");
      if (s != null)
       {
        result.add(s.trim().replaceAll("^<|>$", ""));
       }
      return result.toArray(new String[0]);
     }
   }

  static String iso(long t)
   {
    SimpleDateFormat  f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(t));
   }

  static String http(long t)
   {
    SimpleDateFormat  f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(t));
   }

  static long parseTime(String s)
   {
    String[]          patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                                  "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
                                  "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
                                  "yyyy-MM-dd", "EEE, dd MMM yyyy HH:mm:ss zzz"};

    if (s == null || s.trim().length() == 0)
     {
      return -1;
     }
    s = s.trim();
    if (s.matches("-?\\d+"))
     {
      return Long.parseLong(s);
     }
    for (int i = 0; i < patterns.length; i++)
     {
      try
       {
        SimpleDateFormat f = new SimpleDateFormat(patterns[i], Locale.US);

        f.setLenient(false);
        return f.parse(s).getTime();
       }
      catch (Exception e)
       {
       }
     }
    return -1;
   }

  static String guessType(String path)
   {
    String            t = URLConnection.guessContentTypeFromName(path);

    return t != null ? t : path.endsWith(".txt") || path.endsWith(".java") || path.endsWith(".md") ?
     "text/plain" : "application/octet-stream";
   }

  static String pathOf(String href)
   {
    try
     {
      return Store.norm(Store.decode(href.startsWith("http:") || href.startsWith("https:") ?
       new URL(href.trim()).getPath() : href.trim()));
     }
    catch (Exception e)
     {
      return Store.norm(href);
     }
   }
 }
