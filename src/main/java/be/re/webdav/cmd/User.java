/*
 * Creates a new user principal (when -n is given) or edits an existing one through a form dialog.
 * main reads the arguments, checks the principal and loads the matching form. It fills in the
 * language list and, for an edit, the current property values. The dialog callback then checks the
 * input, works out the user and home URLs, and calls validate and then editUser. editUser creates
 * the principal with an empty PUT when needed, writes the live properties in one request, and
 * finally creates or claims the home collection. Each step reports its own errors and returns
 * false.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.net.URLManager;
import be.re.util.Array;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class User
{

/**
 * Creates the home collection only if it isn't one yet, then sets its owner to the principal and
 * points the principal's home at it. Any failure is reported against the home URL and returns
 * false.
 */
private static boolean createHome(final URL principal,
                                  final URL home,
                                  final Client client)
  throws Exception
{
  try {
    if (!be.re.webdav.Util.isCollection(home)) {
      client.mkcol(home);
    }
    be.re.webdav.Util.setOwner(home, principal);
    be.re.webdav.Util.setHome(principal, home);
    return true;
  }
  catch (Exception ex) {
    Util.report(home, ex);
    return false;
  }
}

/**
 * Creates the principal resource with an empty PUT. Any status other than 201 is reported from the
 * response and returns false.
 */
private static boolean createUser(final URL principal,
                                  final Client client)
  throws Exception
{
  try (Client.Response response = client.put(principal,
                                             null,
                                             null,
                                             null)) {
    if (response.getStatusCode() != 201) {
      Util.report(principal, response);
      return false;
    }
    else {
      return true;
    }
  }
}

private static boolean editUser(final URL principal,
                                final String password,
                                final URL home,
                                final String displayName,
                                final String email,
                                final String language,
                                final boolean newUser,
                                final Client client)
  throws Exception
{
  // For a new user the principal is created first. If that fails, no properties are sent.
  if (newUser && !createUser(principal, client)) return false;
  try {
    // A null argument leaves that property out, so it stays unchanged. An empty string is still
    // sent, so a form field that was cleared resets the property.
    List<Client.SimpleProperty> properties = new ArrayList<>();
    if (password != null) {
      properties.add(new Client.SimpleProperty(new ExpandedName("urn:be-re:dav", "password"),
                                               password));
    }
    if (displayName != null) {
      properties.add(new Client.SimpleProperty(new ExpandedName("DAV:", "displayname"),
                                               displayName));
    }
    if (email != null) {
      properties.add(new Client.SimpleProperty(new ExpandedName("urn:be-re:dav", "email"),
                                               email));
    }
    if (language != null) {
      properties.add(new Client.SimpleProperty(new ExpandedName("urn:be-re:dav", "language"),
                                               language));
    }
    // A null home is sent as an empty home property, which unsets the home. Only a non-null home
    // leads to createHome below.
    if (home == null) {
      properties.add(new Client.SimpleProperty(new ExpandedName("urn:be-re:dav", "home"),
                                               ""));
    }
    client.setSimpleLiveProperties(principal, properties.toArray(new Client.SimpleProperty[0]));
  }
  catch (Exception ex) {
    Util.report(principal, ex);
    return false;
  }
  return (home == null) || createHome(principal, home, client);
}

/**
 * Reads display name, email, home and language with a single depth 0 PROPFIND. Each returned value
 * is copied into the form field and into the result. The result later tells getField which
 * properties had a value before.
 */
private static Properties fillForm(final Document form,
                                   final URL principal,
                                   final Client client)
  throws Exception
{
  final Properties result = new Properties();
  try (Client.Response response = client.propfindSpecific(principal,
                                              new ExpandedName[]{new ExpandedName("DAV:",
                                                                                  "displayname"),
                                                                 new ExpandedName("urn:be-re:dav",
                                                                                  "email"),
                                                                 new ExpandedName("urn:be-re:dav",
                                                                                  "home"),
                                                                 new ExpandedName("urn:be-re:dav",
                                                                                  "language")},
                                              "0")) {
    be.re.webdav.Util.readPropertyList(principal,
                                       response,
                                       new be.re.webdav.Util.PropertyHandler() {

        @Override
        public boolean handle(final URL url,
                              final Element[] properties,
                              final int statusCode)
          throws IOException
        {
          // Only properties reported with status 200 are used; the others are skipped.
          if (statusCode == 200) {
            for (Element property : properties) {
              String value = property.getTextContent();
              result.setProperty(property.getLocalName(),
                                 "home".equals(property.getLocalName()) ?
                                    be.re.net.Util.unescapeUriSpecials(be.re.net.Util.isUrl(value) ? new URL(value).getPath() : value) :
                                    value);
              be.re.gui.form.Util.setField(form, property.getLocalName(), result.getProperty(property.getLocalName()));
            }
          }
          return true;
        }
      },
                                       false);
  }
  return result;
}

/**
 * Returns the first value of the field, trimmed. Callers check isSet first, because an absent
 * field has no array to read.
 */
private static String getField(final Map fields,
                               final String field)
{
  return ((String)(((Object[])fields.get(field))[0])).trim();
}

/**
 * Chooses between a new value, clearing and leaving alone. A non-blank field gives its trimmed
 * text. A blank field gives "" when the property had a value before, so it gets cleared, and null
 * otherwise, so nothing is sent. For example, erasing an existing email gives "", while leaving an
 * empty email empty gives null.
 */
private static String getField(final Map fields,
                               final String field,
                               final Properties oldValues)
{
  return isSet(fields, field) ?
         getField(fields, field) :
         (oldValues.getProperty(field) != null ? "" : null);
}

/**
 * Offers every ISO language code, labelled with its display name and sorted in Option order. An
 * empty entry is inserted at index 0 after sorting, so it always comes first.
 */
private static Option[] getLanguages()
{
  String[] isoLanguages = Locale.getISOLanguages();
  Option[] languages = new Option[isoLanguages.length];
  for (int i = 0; i < isoLanguages.length; i++) {
    languages[i] = new Option(isoLanguages[i],
                              (new Locale(isoLanguages[i])).getDisplayName(),
                              false);
  }
  Arrays.sort(languages);
  return Array.insert(languages,
                      0,
                      new Option("", "", true));
}

private static URL getMainActivity(final URL url,
                                   final Client client)
  throws Exception
{
  URL[] collections = client.getActivityCollections(url);
  if (collections.length == 0) {
    Util.report(url, Util.getResource("err_no_activity_collection"), true);
    return null;
  }

  // "main" is resolved relative to the first activity collection, and the user info is removed
  // from the result.
  return be.re.net.Util.stripUserInfo(new URL(collections[0], "main"));
}

/**
 * Returns the first principal collection whose URL ends in /users/, or null when none does.
 */
private static URL getUserCollection(final URL url,
                                     Client client)
  throws Exception
{
  URL[] userCollections = client.getPrincipalCollections(url);
  for (URL collection : userCollections) {
    if (collection.toString().endsWith("/users/")) {
      return collection;
    }
  }
  return null;
}

private static boolean isSet(final Map fields,
                             final String field)
{
  // A field counts as set only when it is present and its first value isn't blank after trimming.
  return fields.get(field) != null &&
         ((String)(((Object[])fields.get(field))[0])).trim().length() > 0;
}

public static void main(final String[] args)
  throws Exception
{
  boolean newUser = false;
  String url = null;
  // Arguments may come in any order. -n marks a new user, and the last other argument is taken as
  // the URL.
  for (int i = 0; i < args.length; i++) {
    if ("-n".equals(args[i])) {
      newUser = true;
    }
    else {
      url = args[i];
    }
  }
  if (url == null) {
    Util.report(null, Util.getResource("err_one_url"), true);
    return;
  }

  ResourceBundle resources = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
  final Client client = new Client();
  final URL principal = new URL(url);
  // For an edit the URL must already be a user. For a new user it only serves to find the user
  // collection.
  if (!newUser && !be.re.webdav.Util.isUser(principal, client)) {
    Util.report(null, Util.getResource("err_not_a_user"), true);
    return;
  }

  Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(User.class.getResource(newUser ? "forms/new_user.xml" : "forms/edit_user.xml").toString());
  be.re.gui.form.Util.populateSelection(form,
                                        "language",
                                        getLanguages());

  // For a new user currentValues is empty, so getField gives null for every blank field.
  final Properties currentValues = !newUser ? fillForm(form, principal, client) :
                                              new Properties();
  // An effectively final copy is needed so that the anonymous callback can read the flag.
  final boolean newU = newUser;
  new SimpleFormDialog(Service.getCurrentFrame(),
                       resources.getString(newUser ? "title_new_user" : "title_edit_user"),
                       form,
                       false,
                       resources,
                       User.class.getResource(resources.getString("help_user")),
                       Uivi.getHelpMenuBar()).open(new SimpleFormDialog.ProcessFields() {

    @Override
    public boolean process(final Map fields)
    {
      try {
        if (newU && !isSet(fields, "username")) {
          Util.report(principal, Util.getResource("err_no_username"), true);
          return false;
        }
        if (!validatePassword(newU, fields)) {
          Util.report(principal, resources.getString("err_password_twice"), true);
          return false;
        }
        String displayName = getField(fields, "displayname", currentValues),
               email = getField(fields, "email", currentValues),
               home = getField(fields, "home", currentValues),
               language = getField(fields, "language", currentValues),
               password = isSet(fields, "password1") ? getField(fields, "password1") : null,
               username = isSet(fields, "username") ? getField(fields, "username") : null;
        try {
          Uivi.startBusy();
          URL userCollection = getUserCollection(principal, client);
          if (userCollection == null) {
            Util.report(principal, resources.getString("err_no_user_collection"), true);
            return false;
          }
          // A new user's URL is the escaped username resolved against the user collection, so
          // .../users/ with john gives .../users/john. An edit keeps the principal URL.
          URL user = newU ? new URL(userCollection, be.re.net.Util.escapeUriPathSegment(username)) : principal;
          if (newU && be.re.webdav.Util.isPrincipal(user)) {
            Util.report(principal, resources.getString("err_user_exists"), true);
            return false;
          }
          // Home paths are resolved against the parent of the user collection.
          URL root = URLManager.getParent(userCollection);
          // The home path, shown unescaped, is escaped again with its slashes kept, resolved against
          // the parent of the user collection and gets the principal's user info. A blank or absent
          // home gives null.
          String homePath = home != null ? be.re.net.Util.escapeUriPathSegment(home).replace("%2F", "/") : null;
          URL homeUrl = (home != null) && !"".equals(home) ?
                      (principal.getUserInfo() != null ?
                           be.re.net.Util.setUserInfo(new URL(root, homePath),
                                                      principal.getUserInfo()) :
                           new URL(root, homePath)) :
                      null;
          // validate runs first, so nothing is written when the email or home is rejected.
          return User.validate(user, homeUrl, email, client) &&
                 User.editUser(user,
                               password,
                               homeUrl,
                               displayName,
                               email,
                               language,
                               newU,
                               client);
        }
        catch (Exception ex) {
          Util.report(principal, ex);
          return false;
        }
        finally {Uivi.endBusy();}
      }
      catch (IOException ex) {
        // An IOException thrown outside the inner try is rethrown unchecked, because process can't
        // declare it.
        throw new RuntimeException(ex);
      }
    }
  });
}

private static boolean validate(final URL principal,
                                final URL home,
                                final String email,
                                final Client client)
  throws Exception
{
  if (email != null && !"".equals(email) && !Pattern.matches("[^@]+@[^\\.]+\\..+", email)) {
    Util.report(home, Util.getResource("err_invalid_email"), true);
    return false;
  }
  if (home != null) {
    // The home may already exist only when the principal owns it. Either way its parent must be an
    // existing collection.
    if (be.re.webdav.Util.isCollection(home) && !be.re.webdav.Util.isOwner(home, principal)) {
      Util.report(home, Util.getResource("err_exists"), true);
      return false;
    }
    if (!be.re.webdav.Util.isCollection(URLManager.getParent(home))) {
      Util.report(URLManager.getParent(home), Util.getResource("err_not_exists"), true);
      return false;
    }
    
  }
  return true;
}

private static boolean validatePassword(final boolean newUser,
                                        final Map fields)
{
  // A new user must fill in both password fields. In every case both fields must be set or both
  // blank, and set values must match after trimming. Leaving both blank on an edit keeps the old
  // password, because the password is then null.
  if (newUser && !(isSet(fields, "password1") && isSet(fields, "password2"))) {
    return false;
  }
  else if (isSet(fields, "password1") != isSet(fields, "password2")) {
    return false;
  }
  else if (!(!isSet(fields, "password1") && isSet(fields, "password2")) &&
           isSet(fields, "password1") &&
           isSet(fields, "password2") &&
           !getField(fields, "password1").equals(getField(fields, "password2"))) {
    return false;
  }
  return true;
}



}
