/*
 * Sends one HTTP/1.1 request per connection and parses the response into a status, headers and a
 * body stream. request picks the credentials and then loops over send. send opens the socket
 * through connect, which goes direct, through a proxy, or through a tunnel wrapped in TLS for
 * https. It then writes the request head and body and hands the socket to readResponse. Depending
 * on the method, status and headers, the body is absent, chunked, of a fixed length, or everything
 * up to the close the request asks for. The authenticator, the timeout and the cache of accepted
 * credentials are static and shared by all requests.
 */
package be.re.net;

import be.re.io.LimitedLengthInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP/1.1 client for any request method. Credentials come from the user
 * info of the URL or, after a 401, from the global authenticator (Basic
 * authentication). Proxies come from ProxyManager. One connection per request.
 */
public class HTTPClient
 {
  /**
   * Asked only when the URL's user info has no password, or after a 401.
   */
  private static Authenticate   authenticator;
  // The credentials last accepted per server, sent with its later requests.
  private static Map            authorizations = new Hashtable();
  /**
   * Milliseconds for both the connect and each read; 0 waits without limit.
   */
  private static int            timeout = 0;

  public static class Response
   {
    private InputStream  body;
    private int          code;
    private Headers      headers = new Headers();
    private String       message;
    /**
     * The connection the body is read from; closing the response closes it, and with it the body's
     * underlying stream.
     */
    private Socket       socket;

    public void
    close() throws IOException
     {
      socket.close();
     }

    /**
     * The response body, null when the response has none.
     */
    public InputStream
    getBody()
     {
      return body;
     }

    public Headers
    getHeaders()
     {
      return headers;
     }

    public String
    getMessage()
     {
      return message;
     }

    public int
    getStatusCode()
     {
      return code;
     }
   }

  /**
   * Decodes a chunked body: each chunk starts with a hexadecimal size line, and the body ends at a
   * chunk of size 0 followed by trailer lines up to an empty line.
   */
  private static class ChunkedInputStream extends FilterInputStream
   {
    private boolean  end = false;
    /**
     * Bytes left in the current chunk; 0 means the next size line must be read first.
     */
    private long     remaining = 0;

    private ChunkedInputStream(InputStream in)
     {
      super(in);
     }

    public int
    read() throws IOException
     {
      byte[]  b = new byte[1];

      // The mask maps the byte to 0 to 255, so a byte such as 0xFF is not mistaken for the -1 end
      // marker.
      return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
     }

    public int
    read(byte[] b, int off, int len) throws IOException
     {
      int  result;
      String  line;

      if (end)
       {
        return -1;
       }

      if (remaining == 0)
       {
        line = readLine(in);

        // The CRLF that ends the previous chunk's data reads as an empty line before the next size
        // line.
        if (line.length() == 0)
         {
          line = readLine(in);
         }

        // Extensions after ';' are dropped, so "1a;name=x" gives 26.
        remaining =
          Long.parseLong(line.split(";")[0].trim(), 16);

        if (remaining == 0)
         {
          end = true;

          while (readLine(in).length() > 0);

          return -1;
         }
       }

      // Never reads past the current chunk, so the next size line stays in the stream.
      result = in.read(b, off, (int) Math.min(len, remaining));

      if (result == -1)
       {
        // A stream that ends inside a chunk is an error rather than a quiet end of the body.
        throw new IOException("Unexpected end of chunked body");
       }

      remaining -= result;

      return result;
     }
   }

  /**
   * Basic credentials are the Base64 of username:password in UTF-8, with a null password counting
   * as empty, so user "a" with a null password gives "Basic YTo=".
   */
  private static String
  basic(String username, String password)
   {
    return
      "Basic " +
        Base64.getEncoder().encodeToString((username + ":" + (password != null ? password : "")).
          getBytes(StandardCharsets.UTF_8));
   }

  private static Socket
  connect(URL url, URL proxy) throws IOException
   {
    Socket    socket = new Socket();
    String    host = proxy != null ? proxy.getHost() : url.getHost();
    // The explicit port if there is one, else the scheme's default, taken from the proxy when
    // there is one and from the target otherwise.
    int       port =
      proxy != null ?
        (proxy.getPort() != -1 ? proxy.getPort() : proxy.getDefaultPort()) :
        (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    Response  tunnel;

    socket.connect(new InetSocketAddress(host, port), timeout);
    socket.setSoTimeout(timeout);

    // Plain HTTP uses the socket as it is, whether it reaches the proxy or the server.
    if (!"https".equalsIgnoreCase(url.getProtocol()))
     {
      return socket;
     }

    // For https through a proxy, a CONNECT tunnel to the target is requested first, and only a 2xx
    // answer lets the TLS handshake go through it.
    if (proxy != null)
     {
      socket.getOutputStream().write
       (("CONNECT " + hostPort(url) + " HTTP/1.1\r\nHost: " + hostPort(url) +
         "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)
       );

      tunnel = readResponse(socket, "CONNECT");

      if (tunnel.code / 100 != 2)
       {
        socket.close();

        throw
          new ProtocolException(url, tunnel.code, "Proxy: " + tunnel.message);
       }
     }

    // TLS is layered over the existing socket, with the target's host and port naming the peer
    // rather than the proxy; the true flag makes closing the TLS socket also close the underlying
    // one.
    socket =
      ((SSLSocketFactory) SSLSocketFactory.getDefault()).
        createSocket(socket, url.getHost(),
          url.getPort() != -1 ? url.getPort() : url.getDefaultPort(), true);
    ((SSLSocket) socket).startHandshake();

    return socket;
   }

  private static String
  hostPort(URL url)
   {
    // The port appears only when the URL gives one, so "h:8080" but plain "h" for a default port;
    // the result serves as Host header, CONNECT target and part of the credential cache key.
    return url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
   }

  private static String
  readLine(InputStream in) throws IOException
   {
    ByteArrayOutputStream  out = new ByteArrayOutputStream();
    int                    c;

    // Lines end at LF, and every CR is dropped wherever it stands.
    while ((c = in.read()) != -1 && c != '\n')
     {
      if (c != '\r')
       {
        out.write(c);
       }
     }

    // End of stream is an error only when nothing was read; a last line without LF is returned.
    if (c == -1 && out.size() == 0)
     {
      throw new IOException("Connection closed by the server");
     }

    // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
   }

  private static Response
  readResponse(Socket socket, String method) throws IOException
   {
    InputStream  in = new java.io.BufferedInputStream(socket.getInputStream());
    String       line;
    String[]     contentLength;
    Response     response;

    // Interim 1xx responses such as 100 Continue are read and dropped, and the next response is
    // parsed in their place.
    do
     {
      response = new Response();
      response.socket = socket;
      line = readLine(in);
      // "HTTP/1.1 404 Not Found" gives code 404 and message "Not Found"; a status line without a
      // reason gives an empty message.
      response.code = Integer.parseInt(line.split(" ")[1]);
      response.message =
        line.split(" ", 3).length > 2 ? line.split(" ", 3)[2] : "";

      while ((line = readLine(in)).length() > 0)
       {
        // Each header line is split at its first colon, with both sides trimmed; the header block
        // ends at the first empty line.
        response.headers.add(line.substring(0, line.indexOf(':')).trim(),
          line.substring(line.indexOf(':') + 1).trim());
       }
     } while (response.code / 100 == 1);

    contentLength = response.headers.get("Content-Length");

    // These responses have no body, so nothing is read past the headers; after a CONNECT the rest
    // of the stream belongs to the tunnel.
    if
     (
      "HEAD".equals(method) || "CONNECT".equals(method) ||
        response.code == 204 || response.code == 304
     )
     {
      response.body = null;
     }
    else if
     (
      response.headers.get("Transfer-Encoding").length > 0 &&
        response.headers.get("Transfer-Encoding")[0].toLowerCase().
          contains("chunked")
     )
     {
      response.body = new ChunkedInputStream(in);
     }
    else if (contentLength.length > 0)
     {
      response.body = new LimitedLengthInputStream(in, Long.parseLong(contentLength[0]));
     }
    else
     {
      // Without a length or chunking the body lasts until the server closes, which the Connection:
      // close header written by send makes the end of the message.
      response.body = in;
     }

    return response;
   }

  /**
   * Sends the request and returns the response, whose body the caller should
   * read and close. The user info of the URL is sent as Basic credentials,
   * else those the server last accepted; a 401 asks the global authenticator
   * for other ones. The headers map names to values.
   */
  public static Response
  request(String method, URL url, byte[] body, Map headers)
    throws IOException
   {
    String    authorization = null;
    String    key = url.getProtocol() + "://" + hostPort(url);
    String    password = null;
    URL       proxy = ProxyManager.getProxy(url.getHost(), url.getProtocol());
    // The URL without its user info, which the authenticator receives to identify the resource.
    String    resource =
      new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).
        toString();
    Response  response;
    User      user;
    String    username = null;

    if (url.getUserInfo() != null)
     {
      // Only the first colon separates, so "bob:a:b" gives user "bob" and password "a:b", each
      // percent-decoded.
      username = unescape(url.getUserInfo().split(":", 2)[0]);
      password =
        url.getUserInfo().indexOf(':') != -1 ?
          unescape(url.getUserInfo().split(":", 2)[1]) : null;

      if (password == null && authenticator != null)
       {
        try
         {
          password =
            authenticator.getPassword(resource, url.getProtocol(), username);
         }
        catch (Exception e)
         {
          throw new IOException(e);
         }
       }

      // Credentials in the URL are always sent, even without a password.
      authorization = basic(username, password);
     }
    else
     {
      // Without user info, the credentials this server last accepted are sent up front, or none if
      // there are none.
      authorization = (String) authorizations.get(key);
     }

    // At most four sends: the first one plus up to three retries with credentials from the
    // authenticator.
    for (int i = 0; ; ++i)
     {
      response = send(method, url, proxy, body, headers, authorization);

      // Any status other than 401 counts as acceptance; credentials that came from the URL are not
      // cached.
      if (response.code != 401 && url.getUserInfo() == null && authorization != null)
       {
        authorizations.put(key, authorization);
       }

      if (response.code != 401 || authenticator == null || i == 3)
       {
        return response;
       }

      try
       {
        user = authenticator.getUser(resource, url.getProtocol(), username);
       }
      catch (Exception e)
       {
        response.close();

        throw new IOException(e);
       }

      // Gives up when the authenticator has nothing, or returns the same credentials that were
      // just rejected, instead of sending them again; the 401 response is returned still open.
      if
       (
        user == null ||
          basic(user.getUsername(), user.getPassword()).equals(authorization)
       )
       {
        return response;
       }

      // The rejected response's connection is closed before the retry opens a new one.
      response.close();
      authorization = basic(user.getUsername(), user.getPassword());
     }
   }

  private static Response
  send(String method, URL url, URL proxy, byte[] body,
    Map headers, String authorization) throws IOException
   {
    StringBuilder  head = new StringBuilder();
    OutputStream   out;
    Socket         socket = connect(url, proxy);

    // Through a proxy, plain HTTP needs the absolute URL in the request line; for https the tunnel
    // already reaches the server, so the path and query are used, or "/" when they are empty.
    head.append(method).append(' ').append
     (
      proxy != null && !"https".equalsIgnoreCase(url.getProtocol()) ?
        new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).
          toString() :
        (url.getFile().length() > 0 ? url.getFile() : "/")
     ).append(" HTTP/1.1\r\nHost: ").append(hostPort(url)).
      append("\r\nConnection: close\r\n");

    if (authorization != null)
     {
      head.append("Authorization: ").append(authorization).append("\r\n");
     }

    if (headers != null)
     {
      for (Object entry: headers.entrySet())
       {
        head.append(((Map.Entry) entry).getKey()).append(": ").
          append(((Map.Entry) entry).getValue()).append("\r\n");
       }
     }

    // A body, or any method other than GET and HEAD, gets a Content-Length, so a POST without a
    // body sends "Content-Length: 0".
    if (body != null || !"GET".equals(method) && !"HEAD".equals(method))
     {
      head.append("Content-Length: ").append(body != null ? body.length : 0).
        append("\r\n");
     }

    // The empty line ends the head; the Connection: close header asks the server to close after
    // answering, which readResponse relies on for bodies without a length.
    head.append("\r\n");
    out = socket.getOutputStream();
    // The head is encoded as UTF-8, so non-ASCII header values go out as UTF-8 bytes.
    out.write(head.toString().getBytes(StandardCharsets.UTF_8));

    if (body != null)
     {
      out.write(body);
     }

    out.flush();

    return readResponse(socket, method);
   }

  /**
   * The authenticator that is asked for credentials after a 401.
   */
  public static void
  setAuthenticator(Authenticate authenticator)
   {
    HTTPClient.authenticator = authenticator;
   }

  /**
   * The connect and read timeout in milliseconds, 0 meaning none.
   */
  public static void
  setTimeout(int timeout)
   {
    HTTPClient.timeout = timeout;
   }

  /**
   * Percent-decodes into bytes and then reads them as UTF-8, so "%C3%A9" gives "é"; a '%' without
   * two characters after it stays literal, and two non-hex characters after '%' throw
   * NumberFormatException.
   */
  private static String
  unescape(String s)
   {
    ByteArrayOutputStream  out = new ByteArrayOutputStream();

    for (int i = 0; i < s.length(); ++i)
     {
      if (s.charAt(i) == '%' && i + 2 < s.length())
       {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
       }
      else
       {
        out.write(s.charAt(i));
       }
     }

    return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

 } // HTTPClient
