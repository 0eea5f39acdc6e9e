/*
 * Drives URLManager against an Apache FtpServer running in the same JVM on a loopback port the
 * system picks, and checks each result both through the manager and directly in the server's home
 * folder. The server has one user with write permission and a password stored in clear text.
 * FTPClient gets a process-wide authenticator that returns the same credentials, so the ftp: URLs
 * carry no user info. The server and authenticator are set up before the try block and torn down
 * in finally, so no later test in the JVM inherits either.
 */
package be.re.net;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class URLManagerFTPTest
 {
  @Rule
  public TemporaryFolder        folder = new TemporaryFolder();

  /**
   * Logs in with the authenticator and lists, creates, puts, gets, renames
   * and deletes on an in-process FTP server.
   */
  @Test
  public void ftp() throws Exception
   {
    FtpServerFactory            factory = new FtpServerFactory();
    // Collects every exception the manager hands to the resume callback instead of throwing. The
    // test ends by requiring this list to be empty, so a failure on one URL of a batch is still
    // noticed.
    List                        failures = new ArrayList();
    File                        home = folder.newFolder("home");
    File                        local = folder.newFolder("local");
    ListenerFactory             listener = new ListenerFactory();
    URLManager                  manager = new URLManager();
    URLManager.Resume           resume = (url, e) -> failures.add(e);
    FtpServer                   server;
    BaseUser                    user = new BaseUser();
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    UserManager                 userManager;
    URL                         root;

    Files.write(new File(local, "f.txt").toPath(), "one\ntwo\n".getBytes());
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port; the real port is read back from the listener when
    // the root URL is built, after start.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    // Passwords are kept unhashed, so the value set on the user compares directly with what the
    // client sends.
    users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    userManager = users.createUserManager();
    user.setName("user");
    user.setPassword("secret");
    user.setHomeDirectory(home.getAbsolutePath());
    // Without WritePermission the server would refuse the directory creation, upload, rename and
    // delete commands this test issues.
    user.setAuthorities(Arrays.asList(new Authority[] {new WritePermission()}));
    userManager.save(user);
    factory.setUserManager(userManager);
    server = factory.createServer();
    server.start();
    FTPClient.setAuthenticator
     (
      new Authenticate()
       {
        public String getPassword(String resource, String protocol, String username)
         {
          return "secret";
         }

        public User getUser(String resource, String protocol, String username)
         {
          return new BasicUser("user", "secret");
         }
       }
     );

    try
     {
      root =
        new URL
         (
          "ftp://127.0.0.1:" +
            ((DefaultFtpServer) server).getListener("default").getPort() + "/"
         );

      // Creating a container from a URL without a trailing slash returns the URL with one. The %20
      // reaches the server as a space, which the check for a folder named with a space confirms.
      assertEquals(new URL(root, "d%20ir/"), manager.create(new URL(root, "d%20ir"), true));
      assertTrue(new File(home, "d ir").isDirectory());
      // The ;type=a parameter on the target folder asks for an ASCII transfer; the next assertion
      // checks that the two lines and their line feeds arrive unchanged.
      manager.copy(new URL[] {Util.fileToUrl(new File(local, "f.txt"))}, new URL(root, "d%20ir;type=a/"), resume, false);
      assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(home, "d ir/f.txt").toPath())));
      assertEquals(new URL(root, "d%20ir/f.txt"), manager.getContained(new URL(root, "d%20ir/"))[0]);
      // Column 1 of the first row of properties holds the size: 8 bytes, from two lines of four
      // bytes each.
      assertEquals(Long.valueOf(8), manager.getContainedProperties(new URL(root, "d%20ir/"))[0][1].value);
      assertTrue(manager.isContainer(new URL(root, "d%20ir")));
      assertFalse(manager.isContainer(new URL(root, "d%20ir/f.txt")));

      // A move on the same server leaves the file at the root and the folder empty; the copy below
      // still brings the empty folder back as a local directory.
      manager.move(new URL(root, "d%20ir/f.txt"), new URL(root, "g.txt"));
      assertTrue(new File(home, "g.txt").isFile());
      // Copies a file and a folder in one call to a local folder; the folder URL ends in a slash
      // and arrives as a directory even though it holds nothing.
      manager.copy(new URL[] {new URL(root, "g.txt"), new URL(root, "d%20ir/")}, Util.fileToUrl(local), resume, false);
      assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(local, "g.txt").toPath())));
      assertTrue(new File(local, "d ir").isDirectory());

      // Destroying the folder and the file empties the home folder; a failure on either would land
      // in failures rather than throw.
      manager.destroy(new URL[] {new URL(root, "d%20ir/"), new URL(root, "g.txt")}, resume);
      assertEquals(0, home.list().length);
      assertFalse(manager.exists(new URL(root, "g.txt")));
      assertEquals(0, failures.size());
     }
    finally
     {
      // The static authenticator is cleared before the server stops, so it doesn't reach other
      // tests even when stop throws.
      FTPClient.setAuthenticator(null);
      server.stop();
     }
   }
 }
