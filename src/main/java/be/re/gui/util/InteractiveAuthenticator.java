/*
 * InteractiveAuthenticator answers authentication requests by opening an AuthenticateDialog for
 * each call. getPassword goes through getUser, so both show the same dialog. A cancelled dialog
 * yields null. When remembering is offered and the user ticks it, every RememberListener receives
 * the resource and the new credentials before the user is returned.
 */
package be.re.gui.util;

import be.re.net.Authenticate;
import be.re.net.BasicUser;
import be.re.net.User;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Asks the user for credentials. When remembering is offered and the user
 * chooses it, the remember listeners get the credentials.
 */
public class InteractiveAuthenticator implements Authenticate
 {
  /**
   * Passed to the dialog so it shows the remember choice. It also gates notification, so a
   * remember answer never reaches listeners unless remembering was offered.
   */
  private boolean       offerRemember;
  private List          rememberListeners = new ArrayList();

  public InteractiveAuthenticator()
   {
    this(false);
   }

  public InteractiveAuthenticator(boolean offerRemember)
   {
    this.offerRemember = offerRemember;
   }

  public void addRememberListener(RememberListener listener)
   {
    rememberListeners.add(listener);
   }

  public String getPassword(String resource, String protocol, String username)
   {
    User        user = getUser(resource, protocol, username);

    // A cancelled dialog gives a null password. The password belongs to whatever username the user
    // typed, which may differ from the username passed in.
    return user != null ? user.getPassword() : null;
   }

  /**
   * @return null when the user cancels.
   */
  public User getUser(String resource, String protocol, String username)
   {
    AuthenticateDialog  dialog =
                          new AuthenticateDialog(resource, protocol, username, offerRemember);
    User                user;

    // A false result from open is the cancel case.
    if (!dialog.open())
     {
      return null;
     }

    user = new BasicUser(dialog.getUsername(), dialog.getPassword());

    if (offerRemember && dialog.getRemember())
     {
      RememberEvent     event = new RememberEvent(this, resource, user);
      // Listeners are notified from an array snapshot, so listeners added meanwhile are called
      // only on the next request.
      Object[]          listeners = rememberListeners.toArray();

      for (int i = 0; i < listeners.length; i++)
       {
        ((RememberListener) listeners[i]).remember(event);
       }
     }

    return user;
   }

  /**
   * Carries the resource string as it was requested together with the credentials the user
   * entered.
   */
  public static class RememberEvent extends EventObject
   {
    private String      resource;
    private User        user;

    public RememberEvent(Object source, String resource, User user)
     {
      super(source);
      this.resource = resource;
      this.user = user;
     }

    public String getResource()
     {
      return resource;
     }

    public User getUser()
     {
      return user;
     }
   }

  public interface RememberListener
   {
    public void remember(RememberEvent event);
   }
 }
