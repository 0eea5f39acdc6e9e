/*
 * Polls a POP3 mailbox at a fixed interval and runs a handler when the mailbox holds a non-spam
 * message whose unique id was absent on the previous successful poll. Missing credentials are
 * asked for before polling starts. Between polls a ThreadNegotiator can stop or suspend the loop,
 * and a Reporter gets poll failures.
 */
package be.re.util;

import be.re.gui.util.InteractiveAuthenticator;
import be.re.net.Authenticate;
import be.re.net.BasicAuthenticator;
import be.re.net.POP3Client;
import be.re.net.User;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Date;

public class Biff {

  /**
   * Returns false when the loop must end. If suspension is asked for, it waits on a fresh object
   * handed to the negotiator until wait returns normally, swallowing interrupts.
   */
  private static boolean checkControlFlow(ThreadNegotiator negotiator) {
    if (negotiator.shouldStop(null)) {
      return false;
    }
    Object toBeNotified = new Object();
    if (negotiator.shouldSuspend(toBeNotified)) {
      synchronized (toBeNotified) {
        for (;;) {
          try {
            toBeNotified.wait();
            break;
          }
          catch (InterruptedException e) {
          }
        }
      }
    }
    return true;
  }

  public static void checkPOP3(final String host, int port, String username, String password, final Runnable handler, ThreadNegotiator negotiator, Reporter reporter, int seconds, boolean ssl)
    throws PBEException {
    // Only the missing parts are prompted for. With no username, both come from the chosen user;
    // otherwise only the password for that username is fetched.
    if (username == null || password == null) {
      Authenticate auth = new BasicAuthenticator(new InteractiveAuthenticator());
      if (auth != null) {
        if (username == null) {
          User user = auth.getUser(host, "pop3", null);
          if (user != null) {
            username = user.getUsername();
            password = user.getPassword();
          }
        }
        else {
          password = auth.getPassword(host, "pop3", username);
        }
      }
    }
    // Stays null until the first successful poll, so that poll only records a baseline and never
    // fires the handler; a failed poll leaves the previous list in place.
    String[] currentMessageList = null;
    for (;;) {
      try {
        String[] messageList = getMessageList(host, port, username, password, ssl);
        if (currentMessageList != null && messageList.length > 0 && newMessages(messageList, currentMessageList)) {
          handler.run();
        }
        currentMessageList = messageList;
      }
      catch (Throwable e) {
        if (reporter != null) {
          reporter.report(e);
        }
      }
      if (!checkControlFlow(negotiator)) {
        return;
      }
      try {
        Thread.sleep(1000 * seconds);
      }
      catch (InterruptedException e) {
      }
    }
  }

  private static String[] getMessageList(String host, int port, String username, String password, boolean ssl)
    throws IOException, ProtocolException {
    POP3Client client = new POP3Client();
    try {
      client.open(host, port, username, password, ssl);
      POP3Client.Message[] messages = client.getMessages();
      java.util.List result = new ArrayList();
      for (int i = 0; i < messages.length; i++) {
        String[] spam = messages[i].getHeaders().get("X-Spam-Flag");
        // Messages whose first X-Spam-Flag value is YES, in any case, are left out; each remaining
        // message contributes its first X-UIDL value.
        if (spam.length == 0 || !spam[0].equalsIgnoreCase("YES")) {
          result.add(messages[i].getHeaders().get("X-UIDL")[0]);
        }
      }
      return (String[])result.toArray(new String[0]);
    }
    finally {
      client.close();
    }
  }

  private static boolean inArray(Object[] array, Object object) {
    int i;
    // Stops at the first equal element, so an i below the length means the object was found.
    for (i = 0; i < array.length && !object.equals(array[i]); i++);
    return i < array.length;
  }

  public static void main(String[] args) throws Exception {
    // Four arguments omit the password and five include it; the last argument is always the
    // interval, and SSL is always on.
    if (args.length < 4 || args.length > 5) {
      System.err.println("Usage: be.re.util.Biff hostname port username [password] seconds");
      return;
    }
    Biff.checkPOP3(args[0], Integer.parseInt(args[1]), args[2], args.length == 5 ? args[3] : null, new Runnable() {
      public void run() {
        System.out.println(new Date().toString() + ": " + args[0] + ", " + args[2] + ": You have new mail.");
      }
    }, new DontInterfere(), new Biff.Reporter() {
      public void report(Throwable e) {
        System.out.println(new Date().toString() + ": " + args[0] + ", " + args[2] + ": " + e.getMessage() + ".");
      }
    }, Integer.parseInt(args[args.length - 1]), true);
  }

  /**
   * Only additions count: old {a, b} and new {b, c} gives true because of c, while new {a} gives
   * false.
   */
  private static boolean newMessages(String[] newList, String[] oldList) {
    for (int i = 0; i < newList.length; i++) {
      if (!inArray(oldList, newList[i])) {
        return true;
      }
    }
    return false;
  }

  public interface Reporter {

    void report(Throwable e);
  }
}
