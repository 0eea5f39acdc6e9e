package be.re.net;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.net.InetAddress;
import org.junit.Test;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class POP3ClientTest
 {
  /**
   * Plain POP3: folded header fields are joined, an absent field gives an
   * empty array and X-UIDL comes first.
   */
  @Test
  public void headers() throws Exception
   {
    POP3Client     client = new POP3Client();
    String         host = InetAddress.getLoopbackAddress().getHostAddress();
    GreenMail      greenMail = new GreenMail(new ServerSetup(0, host, ServerSetup.PROTOCOL_POP3));
    POP3Client.Message[] messages;

    greenMail.start();

    try
     {
      greenMail.setUser("mail@localhost", "mail", "secret").deliver
       (
        GreenMailUtil.newMimeMessage("Subject: first\r\n part\r\nX-Spam-Flag: YES\r\n\r\nbody\r\n")
       );
      client.open(host, greenMail.getPop3().getPort(), "mail", "secret", false);
      messages = client.getMessages();
      client.close();
      assertEquals(1, messages.length);
      assertArrayEquals(new String[]{"first part"}, messages[0].getHeaders().get("subject"));
      assertArrayEquals(new String[]{"YES"}, messages[0].getHeaders().get("X-Spam-Flag"));
      assertArrayEquals(new String[0], messages[0].getHeaders().get("X-Absent"));
      assertEquals(1, messages[0].getHeaders().get("X-UIDL").length);
     }
    finally
     {
      greenMail.stop();
     }
   }
 }
