package be.re.app.uivi;

import be.re.net.Authenticate;
import be.re.net.BasicUser;
import be.re.net.HTTPClient;
import be.re.net.User;
import be.re.stub.webdav.Server;
import be.re.util.BasicClassLoader;
import java.net.URL;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A command that the window launches through its own class loader uses the
 * window's authenticator, because the classes in res/SystemClasses are shared.
 */
public class SystemClassesTest
 {
  @Test
  public void commandUsesWindowAuthenticator() throws Exception
   {
    Server  server = new Server(0, new String[] {"alice:secret"});

    server.start();

    try
     {
      HTTPClient.setAuthenticator
       (
        new Authenticate()
         {
          public String getPassword(String resource, String protocol, String username)
           {
            return "secret";
           }

          public User getUser(String resource, String protocol, String username)
           {
            return new BasicUser("alice", "secret");
           }
         }
       );
      new BasicClassLoader
       (
        be.re.util.Util.readLineConfig(Uivi.class.getResourceAsStream("res/SystemClasses")),
        new String[] {"be.re.", "org.apache.xerces."},
        new String[0],
        getClass().getClassLoader()
       ).loadClass("be.re.webdav.cmd.Lock").getMethod("main", String[].class).
        invoke(null, new Object[] {new String[] {"http://127.0.0.1:" + server.getPort() + "/"}});
      assertEquals
       (
        1,
        new be.re.webdav.Client().
          getLocks(new URL("http://alice:secret@127.0.0.1:" + server.getPort() + "/")).length
       );
     }
    finally
     {
      HTTPClient.setAuthenticator(null);
      server.stop();
     }
   }
 }
