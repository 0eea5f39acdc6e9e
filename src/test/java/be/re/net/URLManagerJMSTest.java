/*
 * Starts an embedded ActiveMQ broker, without persistence or JMX, on a free loopback port, sends
 * one text message to queue q1, and then browses the broker with URLManager through jndi: and jms:
 * URLs. A jms: URL nests the broker's provider URL and the JNDI name of the connection factory
 * before !/, and the queue's JNDI name after it. The message URLs returned are children of the
 * queue URL. The broker is stopped in finally.
 */
package be.re.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.jms.Connection;
import javax.jms.Session;
import javax.naming.Context;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class URLManagerJMSTest
 {
  /**
   * Lists a JNDI context and the messages of a queue of an embedded broker,
   * then copies a message to another queue and deletes it.
   */
  @Test
  public void jndiAndJms() throws Exception
   {
    BrokerService       broker = new BrokerService();
    Connection          connection;
    List                failures = new ArrayList();
    URLManager          manager = new URLManager();
    URL[]               messages;
    String              provider;
    URL                 queue;
    Session             session;

    // Must run before any jndi: or jms: URL is built, since the JDK has no handler for those
    // schemes.
    Handlers.addUrlHandlers();
    System.setProperty
     (
      Context.INITIAL_CONTEXT_FACTORY,
      "org.apache.activemq.jndi.ActiveMQInitialContextFactory"
     );
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://127.0.0.1:0");
    broker.start();

    try
     {
      // The trailing slash lets the connection factory name be appended directly when the jms:
      // URLs are built.
      provider = broker.getTransportConnectors().get(0).getConnectUri() + "/";
      connection = new ActiveMQConnectionFactory(provider).createConnection();
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createProducer(session.createQueue("q1")).send(session.createTextMessage("hello"));
      // Nothing consumes from q1, so the message stays there for the listing below.
      connection.close();

      assertTrue
       (
        Arrays.asList(manager.getContained(new URL("jndi:" + provider + "!/"))).contains
         (
          new URL("jndi:" + provider + "!/ConnectionFactory")
         )
       );
      assertTrue(manager.isContainer(new URL("jndi:" + provider + "!/dynamicQueues/")));
      assertFalse(manager.isContainer(new URL("jndi:" + provider + "!/ConnectionFactory")));

      queue = new URL("jms:" + provider + "ConnectionFactory!/dynamicQueues/q1");
      assertTrue(manager.isContainer(queue));
      messages = manager.getContained(queue);
      assertEquals(1, messages.length);
      assertTrue(URLManagerJMS.isMessage(messages[0]));
      assertEquals(queue, URLManager.getParent(messages[0]));

      // Copying and then destroying amounts to a move: q1 ends empty and q2 holds one message.
      manager.copy(messages, new URL("jms:" + provider + "ConnectionFactory!/dynamicQueues/q2"), (url, e) -> failures.add(e), false);
      manager.destroy(messages, (url, e) -> failures.add(e));
      assertEquals(0, failures.size());
      assertEquals(0, manager.getContained(queue).length);
      assertEquals(1, manager.getContained(new URL("jms:" + provider + "ConnectionFactory!/dynamicQueues/q2")).length);
     }
    finally
     {
      broker.stop();
     }
   }
 }
