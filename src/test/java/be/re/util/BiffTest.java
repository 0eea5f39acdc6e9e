/*
 * Runs Biff.main on a daemon thread against a GreenMail POP3S server on a free loopback port, and
 * checks what Biff prints to standard output, which setUp redirects into a buffer. For each test,
 * user.home points at a fresh temporary folder and is restored in tearDown. Biff keeps polling, so
 * the tests never join its thread; they poll the buffer with waitFor, and tearDown stops the
 * thread.
 */
package be.re.util;

import be.re.net.BasicAuthenticator;
import be.re.net.BasicUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the Biff command against a GreenMail POP3S host on a loopback port.
 */
public class BiffTest
 {
  private ByteArrayOutputStream  captured = new ByteArrayOutputStream();
  private GreenMail              greenMail;
  private String                 home;
  /**
   * The loopback address as a literal, used both to bind the server and in the lines Biff prints.
   */
  private String                 host = InetAddress.getLoopbackAddress().getHostAddress();
  private PrintStream            out;
  private Thread                 thread;

  @Before
  public void setUp() throws Exception
   {
    SSLContext     context = SSLContext.getInstance("TLS");
    ServerSetup    setup;

    // Only this test trusts the self-signed certificate of GreenMail.
    context.init
     (
      null,
      new TrustManager[]
       {
        new X509TrustManager()
         {
          public void checkClientTrusted(X509Certificate[] chain, String type) {}
          public void checkServerTrusted(X509Certificate[] chain, String type) {}
          public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
         }
       },
      null
     );
    SSLContext.setDefault(context);
    home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("biff").toString());
    // Port 0 lets the system choose; the tests read the actual port back through getPop3s.
    setup = new ServerSetup(0, host, ServerSetup.PROTOCOL_POP3S);
    setup.setServerStartupTimeout(20000);
    greenMail = new GreenMail(setup);
    greenMail.start();
    greenMail.setUser("biff@localhost", "biff", "secret");
    out = System.out;
    System.setOut(new PrintStream(captured, true));
   }

  @SuppressWarnings("deprecation")
  @After
  public void tearDown()
   {
    // Biff keeps running until stopped, and the thread being a daemon doesn't end it between tests
    // in the same JVM.
    if (thread != null)
     {
      thread.stop();
     }
    System.setOut(out);
    greenMail.stop();
    System.setProperty("user.home", home);
   }

  private void deliver(String subject) throws Exception
   {
    greenMail.getUserManager().getUser("biff").deliver
     (
      GreenMailUtil.newMimeMessage("Subject: " + subject + "\r\n\r\nbody\r\n")
     );
   }

  private void start(final String... args)
   {
    thread =
      new Thread()
       {
        public void run()
         {
          try
           {
            Biff.main(args);
           }
          catch (Exception e)
           {
            e.printStackTrace();
           }
         }
       };
    thread.setDaemon(true);
    thread.start();
   }

  private boolean waitFor(String text) throws Exception
   {
    // Polls every 100 ms for at most 100 rounds, about ten seconds, then checks once more, so text
    // that arrives during the last sleep still counts.
    for (int i = 0; i < 100 && captured.toString().indexOf(text) == -1; ++i)
     {
      Thread.sleep(100);
     }

    return captured.toString().indexOf(text) != -1;
   }

  /**
   * Without a password on the command line it comes from the stored table.
   */
  @Test
  public void newMail() throws Exception
   {
    String         port = String.valueOf(greenMail.getPop3s().getPort());

    // Biff is started without a password, so the credentials must come from this entry for the
    // loopback host.
    BasicAuthenticator.setAuthentications
     (
      new BasicAuthenticator.Entry[]
        {new BasicAuthenticator.Entry(host, "pop3", new BasicUser("biff", "secret"))}
     );
    deliver("old");
    start(host, port, "biff", "1");
    // The pauses give Biff time to poll once after each delivery before the next step.
    Thread.sleep(2500);
    // Neither the first poll nor mail flagged as spam is reported.
    deliver("spam\r\nX-Spam-Flag: YES");
    Thread.sleep(2500);
    // No line containing ': ' means nothing has been reported yet.
    assertFalse(captured.toString(), captured.toString().contains(": "));
    deliver("new");
    assertTrue
     (
      captured.toString(),
      waitFor(": " + host + ", biff: You have new mail.\n")
     );
   }

  @Test
  public void wrongPassword() throws Exception
   {
    // With a wrong password on the command line Biff reports the failure and never announces mail.
    start(host, String.valueOf(greenMail.getPop3s().getPort()), "biff", "wrong", "3600");
    assertTrue(captured.toString(), waitFor(": " + host + ", biff: Authentication failed"));
    assertFalse(captured.toString(), captured.toString().contains("You have new mail"));
   }
 }
