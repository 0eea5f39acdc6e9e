package be.re.stub.webdav;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Smoke test of the WebDAV server stand-in with plain HTTP requests.
 */
public class ServerTest
 {
  private Server          server;

  @Before
  public void start() throws Exception
   {
    server = new Server(0, new String[] {"alice:secret"});
    server.start();
   }

  @After
  public void stop()
   {
    server.stop();
   }

  /**
   * Returns the status line's code followed by a newline, the headers and the body.
   */
  private String request(String method, String path, String headers, String body) throws Exception
   {
    byte[]                b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int                   n;

    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort()))
     {
      OutputStream        o = socket.getOutputStream();
      InputStream         in = socket.getInputStream();

      o.write((method + " " + path + " HTTP/1.1\r\nHost: localhost:" + server.getPort() + "\r\nConnection: close" +
       "\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")) +
       "\r\nContent-Length: " + b.length + "\r\n" + (headers == null ? "" : headers) + "\r\n").getBytes("UTF-8"));
      o.write(b);
      o.flush();
      while ((n = in.read()) != -1)
       {
        out.write(n);
       }
     }
    return new String(out.toByteArray(), StandardCharsets.UTF_8).substring(9);
   }

  @Test
  public void putPropfindVersionLabelMissingProperty() throws Exception
   {
    String                r;

    assertTrue(request("PUT", "/a.txt", "Content-Type: text/plain\r\n", "one\n").startsWith("201"));
    r = request("PROPFIND", "/", "Depth: 1\r\n", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/>" +
     "</D:prop></D:propfind>");
    assertTrue(r, r.startsWith("207") && r.contains("/a.txt</D:href>"));
    assertTrue(request("CHECKOUT", "/a.txt", null, null).startsWith("200"));
    assertTrue(request("PUT", "/a.txt", "Content-Type: text/plain\r\n", "two\n").startsWith("204"));
    r = request("CHECKIN", "/a.txt", null, null);
    assertTrue(r, r.startsWith("201") && r.matches("(?s).*Location: http://localhost:\\d+/history/\\d+/2\r\n.*"));
    r = request("LABEL", "/a.txt", null, "<D:label xmlns:D=\"DAV:\"><D:add><D:label-name>rel</D:label-name>" +
     "</D:add></D:label>");
    assertTrue(r, r.startsWith("200"));
    r = request("PROPFIND", "/a.txt", "Depth: 0\r\n", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:label-name-set/>" +
     "<D:version-name/><D:getcontentlanguage/></D:prop></D:propfind>");
    assertTrue(r, r.contains("<D:label-name>rel</D:label-name>"));
    assertTrue(r, r.matches("(?s).*<D:propstat><D:prop><D:version-name/><D:getcontentlanguage/></D:prop><D:status>" +
     "HTTP/1.1 404 Not Found</D:status></D:propstat>.*"));
    r = request("GET", "/a.txt", "Label: rel\r\n", null);
    assertEquals("two\n", r.substring(r.indexOf("\r\n\r\n") + 4));
   }
 }
