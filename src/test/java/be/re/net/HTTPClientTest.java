package be.re.net;

import be.re.stub.webdav.Server;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Basic authentication: credentials from the user info, and from the global
 * authenticator after a 401, which are kept for the server.
 */
public class HTTPClientTest
 {
  @Test
  public void
  authentication() throws Exception
   {
    Server              server = new Server(0, new String[] {"alice:secret"});
    final List          asked = new ArrayList();
    final String[]      password = {"wrong"};
    URL                 url;
    HTTPClient.Response response;

    server.start();

    try
     {
      url =
        new URL
         (
          "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" +
            server.getPort() + "/"
         );
      response = HTTPClient.request("GET", url, null, null);
      assertEquals(401, response.getStatusCode());
      response.close();

      HTTPClient.setAuthenticator
       (
        new Authenticate()
         {
          public String
          getPassword(String resource, String protocol, String username)
           {
            return password[0];
           }

          public User
          getUser(String resource, String protocol, String username)
           {
            asked.add(resource + " " + protocol);

            return new BasicUser("alice", password[0]);
           }
         }
       );

      // A wrong answer is asked once and not again when it comes back the same.
      response = HTTPClient.request("GET", url, null, null);
      assertEquals(401, response.getStatusCode());
      response.close();
      assertEquals(2, asked.size());
      assertEquals(url + " http", asked.get(0));

      password[0] = "secret";
      response = HTTPClient.request("GET", url, null, null);
      assertEquals(200, response.getStatusCode());
      response.close();

      // The accepted credentials are sent again without asking.
      asked.clear();
      response = HTTPClient.request("GET", url, null, null);
      assertEquals(200, response.getStatusCode());
      response.close();
      assertEquals(0, asked.size());

      // A user name without a password in the URL gets its password.
      response =
        HTTPClient.request
         (
          "GET",
          new URL("http://alice@" + url.getHost() + ":" + url.getPort() + "/"),
          null,
          null
         );
      assertEquals(200, response.getStatusCode());
      response.close();
     }
    finally
     {
      HTTPClient.setAuthenticator(null);
      server.stop();
     }
   }
 }
