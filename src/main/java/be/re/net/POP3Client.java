package be.re.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocketFactory;

/**
 * A POP3 client (RFC 1939) that logs in with USER and PASS and lists the
 * headers of the messages in the mailbox. A reply "-ERR" becomes a
 * java.net.ProtocolException with the text of the server.
 */
public class POP3Client
 {
  public static class Message
   {
    private Headers      headers;

    private Message(Headers headers)
     {
      this.headers = headers;
     }

    /**
     * The header fields of the message with in front of them the field
     * "X-UIDL", the unique id the server gives it.
     */
    public Headers getHeaders()
     {
      return headers;
     }
   }

  private BufferedReader       in;
  private Writer               out;
  private Socket               socket;

  public POP3Client()
   {
   }

  /**
   * Ends the session with QUIT and disconnects.
   */
  public void close() throws IOException
   {
    if (socket != null)
     {
      try
       {
        command("QUIT");
       }
      finally
       {
        socket.close();
        socket = null;
       }
     }
   }

  private String command(String command) throws IOException
   {
    out.write(command + "\r\n");
    out.flush();

    return reply();
   }

  public Message[] getMessages() throws IOException
   {
    String[]       fields;
    Headers        headers;
    List<String>   unfolded;
    List<String>   uidls = multiLine("UIDL");
    Message[]      result = new Message[uidls.size()];

    for (int i = 0; i < result.length; ++i)
     {
      fields = uidls.get(i).trim().split(" +");
      headers = new Headers();
      headers.add("X-UIDL", fields[1]);
      unfolded = new ArrayList<String>();

      for (String line: multiLine("TOP " + fields[0] + " 0"))
       {
        if (line.length() == 0)
         {
          break;
         }

        // A folded line continues the field before it.
        if (line.charAt(0) == ' ' || line.charAt(0) == '\t')
         {
          unfolded.set
           (
            unfolded.size() - 1,
            unfolded.get(unfolded.size() - 1) + " " + line.trim()
           );
         }
        else
         {
          unfolded.add(line);
         }
       }

      for (String line: unfolded)
       {
        if (line.indexOf(':') != -1)
         {
          headers.add
           (
            line.substring(0, line.indexOf(':')).trim(),
            line.substring(line.indexOf(':') + 1).trim()
           );
         }
       }

      result[i] = new Message(headers);
     }

    return result;
   }

  /**
   * The lines of a multi-line reply without the terminating "." and with
   * byte-stuffing undone.
   */
  private List<String> multiLine(String command) throws IOException
   {
    String         line;
    List<String>   result = new ArrayList<String>();

    command(command);

    while (!".".equals(line = in.readLine()))
     {
      if (line == null)
       {
        throw new ProtocolException("Connection closed");
       }

      result.add(line.startsWith(".") ? line.substring(1) : line);
     }

    return result;
   }

  /**
   * Connects and logs in.
   */
  public void open
   (
    String         host,
    int            port,
    String         username,
    String         password,
    boolean        ssl
   ) throws IOException
   {
    socket =
      ssl ?
        SSLSocketFactory.getDefault().createSocket(host, port) :
        new Socket(host, port);

    try
     {
      in =
        new BufferedReader
         (
          new InputStreamReader(socket.getInputStream(), "ISO-8859-1")
         );
      out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
      reply();
      command("USER " + username);
      command("PASS " + password);
     }
    catch (IOException e)
     {
      socket.close();
      socket = null;
      throw e;
     }
   }

  private String reply() throws IOException
   {
    String         line = in.readLine();

    if (line == null)
     {
      throw new ProtocolException("Connection closed");
     }

    if (!line.startsWith("+OK"))
     {
      throw
        new ProtocolException
         (
          line.startsWith("-ERR") ? line.substring(4).trim() : line
         );
     }

    return line.substring(3).trim();
   }
 }
