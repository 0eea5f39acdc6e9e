/*
 * Talks FTP over one control socket and opens a new passive-mode data socket for each transfer or
 * listing. The constructor connects and logs in. Each public operation then sends its commands
 * through command, reply and check, and lastReply keeps the first line of the latest reply for
 * error messages. Replies are read strictly in order on the control connection, so a stream from
 * get or put must be closed before the next command; closing it reads the transfer's final reply.
 * The authenticator is static and shared by every client.
 */
package be.re.net;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small FTP client in passive mode. The user comes from the URL or else from
 * the authenticator; without one the login is anonymous. Paths are the
 * unescaped URL paths without the ";type=" parameter.
 */
public class FTPClient
 {
  /**
   * Shared by all instances and consulted only in the constructor, when the URL lacks a username
   * or a password.
   */
  private static Authenticate   authenticator;
  private String                host;
  private BufferedReader        in;
  /**
   * The first line of the most recent reply; continuation lines of a multi-line reply are skipped
   * and not kept.
   */
  private String                lastReply;
  private Writer                out;
  private Socket                socket;
  private URL                   url;

  public FTPClient(URL url) throws IOException
   {
    int         code;
    User        user = null;
    String      username = null;
    String      password = null;

    this.url = url;
    host = url.getHost();
    // Port 21 when the URL gives none.
    socket = new Socket(host, url.getPort() != -1 ? url.getPort() : 21);
    in =
      new BufferedReader
       (
        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
       );
    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    // check compares only the first digit, so the usual 220 greeting passes against 200.
    check(reply(), 200);

    if (url.getUserInfo() != null)
     {
      // For user info "bob:a%3Ab" the username is "bob" and the password is everything after the
      // first colon, "a:b" once unescaped; without a colon the password stays null.
      username = Util.unescapeUriSpecials(url.getUserInfo().split(":")[0]);
      password =
        url.getUserInfo().indexOf(':') != -1 ?
          Util.unescapeUriSpecials
           (
            url.getUserInfo().substring(url.getUserInfo().indexOf(':') + 1)
           ) : null;
     }

    try
     {
      // A username from the URL is kept: the authenticator is asked for a whole user only when
      // there is no username, and otherwise just for the missing password.
      if (authenticator != null && username == null)
       {
        user = authenticator.getUser(host, "ftp", null);
        username = user != null ? user.getUsername() : null;
        password = user != null ? user.getPassword() : null;
       }
      else if (authenticator != null && password == null)
       {
        password = authenticator.getPassword(host, "ftp", username);
       }
     }
    catch (Exception e)
     {
      // Any failure of the authenticator surfaces as an IOException with the cause kept.
      throw new IOException(e);
     }

    code = command("USER " + (username != null ? username : "anonymous"));

    // PASS is sent only when USER answers with a 3xx such as 331; a 230 logs in without it and
    // goes straight to the final check.
    if (code / 100 == 3)
     {
      code = command("PASS " + (password != null ? password : "anonymous@"));
     }

    check(code, 200);
   }

  private void check(int code, int expected) throws ProtocolException
   {
    // Only the hundreds digit counts: code 331 against expected 300 passes, and 530 against 200
    // fails.
    if (code / 100 != expected / 100)
     {
      throw new ProtocolException(url, code, url + ": " + lastReply);
     }
   }

  public void close() throws IOException
   {
    // The socket is closed even when QUIT fails or the server is already gone.
    try
     {
      command("QUIT");
     }
    finally
     {
      socket.close();
     }
   }

  private int command(String command) throws IOException
   {
    out.write(command + "\r\n");
    out.flush();

    return reply();
   }

  /**
   * Opens the data connection for command by sending PASV, connecting, then sending command and
   * expecting a 1xx preliminary reply. For a PASV reply ending in (10,0,0,5,19,137) the port is 19
   * * 256 + 137 = 5001; the first four numbers are not used, and the data socket goes to the host
   * of the control connection.
   */
  private Socket data(String command) throws IOException
   {
    Matcher     matcher;
    Socket      result;

    check(command("PASV"), 200);
    matcher =
      Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)").
        matcher(lastReply);

    if (!matcher.find())
     {
      throw new ProtocolException(url, 0, url + ": " + lastReply);
     }

    result =
      new Socket
       (
        host,
        Integer.parseInt(matcher.group(5)) * 256 +
          Integer.parseInt(matcher.group(6))
       );

    try
     {
      check(command(command), 100);
     }
    catch (IOException e)
     {
      // Without this, the data socket that is already connected would stay open when the server
      // refuses the command.
      result.close();
      throw e;
     }

    return result;
   }

  public void delete(String path) throws IOException
   {
    check(command("DELE " + path), 200);
   }

  /**
   * The reply to the transfer is read when the stream is closed.
   */
  public InputStream get(String path, String type) throws IOException
   {
    final Socket        data;

    // type is sent upper-cased, so "i" becomes TYPE I.
    check(command("TYPE " + type.toUpperCase()), 200);
    data = data("RETR " + path);

    return
      new FilterInputStream(data.getInputStream())
       {
        // Closing the data socket marks the end of the transfer, after which the server's
        // completion reply, such as 226, is read here.
        public void close() throws IOException
         {
          data.close();
          check(reply(), 200);
         }
       };
   }

  /**
   * The facts of the MLST command with the name under "name", or null when
   * the path doesn't exist.
   */
  public Properties info(String path) throws IOException
   {
    String      line;
    Properties  result;

    out.write("MLST " + path + "\r\n");
    out.flush();
    line = in.readLine();

    // A failing reply is read to its end so the control connection stays in step for the next
    // command.
    if (line == null || !line.startsWith("250"))
     {
      lastReply = line;
      skipRest(line);

      // Some servers answer 501 for a path that doesn't exist.
      if (line != null && (line.startsWith("550") || line.startsWith("501")))
       {
        return null;
       }

      throw new ProtocolException(url, 0, url + ": " + line);
     }

    result = new Properties();

    if (line.startsWith("250-"))
     {
      while ((line = in.readLine()) != null && !line.startsWith("250 "))
       {
        if (line.indexOf('=') != -1)
         {
          // Fact lines are usually indented by one space, which is removed before parsing; only
          // lines with an '=' count, and a later one replaces the result of an earlier one.
          result = parseFacts(line.startsWith(" ") ? line.substring(1) : line);
         }
       }
     }

    return result;
   }

  public Properties[] list(String path) throws IOException
   {
    Socket              data = data("MLSD " + path);
    BufferedReader      reader;
    String              line;
    List                result = new ArrayList();

    try
     {
      reader =
        new BufferedReader
         (
          new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8)
         );

      // Each line of the MLSD data stream describes one entry.
      while ((line = reader.readLine()) != null)
       {
        result.add(parseFacts(line));
       }
     }
    finally
     {
      data.close();
     }

    // Read after the data socket is closed, to match the server's end-of-transfer reply.
    check(reply(), 200);

    return (Properties[]) result.toArray(new Properties[0]);
   }

  public void mkdir(String path) throws IOException
   {
    check(command("MKD " + path), 200);
   }

  /**
   * Splits at the first space: for "size=12;type=file; a b.txt" the facts are size=12 and
   * type=file with lower-cased keys, and name is "a b.txt", so spaces inside names survive. A line
   * without a space has no facts and the whole line as its name, since Math.max turns the -1 into
   * an empty fact part.
   */
  private static Properties parseFacts(String line)
   {
    int         index = line.indexOf(' ');
    String[]    facts = line.substring(0, Math.max(index, 0)).split(";");
    Properties  result = new Properties();

    for (int i = 0; i < facts.length; ++i)
     {
      if (facts[i].indexOf('=') != -1)
       {
        result.setProperty
         (
          facts[i].substring(0, facts[i].indexOf('=')).toLowerCase(),
          facts[i].substring(facts[i].indexOf('=') + 1)
         );
       }
     }

    result.setProperty("name", line.substring(index + 1));

    return result;
   }

  /**
   * The reply to the transfer is read when the stream is closed.
   */
  public OutputStream put(String path, String type) throws IOException
   {
    final Socket        data;

    check(command("TYPE " + type.toUpperCase()), 200);
    data = data("STOR " + path);

    return
      new FilterOutputStream(data.getOutputStream())
       {
        public void close() throws IOException
         {
          data.close();
          check(reply(), 200);
         }

        // Here out is the data stream inherited from FilterOutputStream, not the control writer;
        // whole blocks go straight through instead of using FilterOutputStream's byte-by-byte
        // default.
        public void write(byte[] b, int off, int len) throws IOException
         {
          out.write(b, off, len);
         }
       };
   }

  public void rename(String from, String to) throws IOException
   {
    // RNFR must get a 3xx reply such as 350 before RNTO is sent.
    check(command("RNFR " + from), 300);
    check(command("RNTO " + to), 200);
   }

  private int reply() throws IOException
   {
    String      line = in.readLine();

    lastReply = line;

    // A null line means the server closed the connection; at least the three digits of a code are
    // needed.
    if (line == null || line.length() < 3)
     {
      throw new ProtocolException(url, 0, url + ": connection closed");
     }

    skipRest(line);

    // Only the first line's code counts, since skipRest has already consumed the rest of a
    // multi-line reply.
    return Integer.parseInt(line.substring(0, 3));
   }

  public void rmdir(String path) throws IOException
   {
    check(command("RMD " + path), 200);
   }

  public static void setAuthenticator(Authenticate value)
   {
    authenticator = value;
   }

  private void skipRest(String line) throws IOException
   {
    String      code;

    // A '-' as fourth character marks a multi-line reply, such as "230-Welcome", which ends at the
    // first line starting with "230 "; lines are discarded until then or until the end of the
    // stream.
    if (line != null && line.length() > 3 && line.charAt(3) == '-')
     {
      code = line.substring(0, 3) + " ";

      while ((line = in.readLine()) != null && !line.startsWith(code))
       {
       }
     }
   }
 }
