/*
 * Lets the user move from a resource to the same path in another view. It loads the views under a
 * busy marker, asks which view to use, and opens the matching URL. The part of the path that is
 * kept is whatever follows the current view's URL. When the resource lies in no known view, it is
 * whatever follows the prefix it shares with the chosen view's URL.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.Option;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class UseView
{

public static void main(final String[] args)
  throws Exception
{
  if (args.length != 1) {
    Util.report(null, Util.getResource("err_one_url"), true);
    return;
  }
  ResourceBundle resources = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
  Client client = new Client();
  URL url = new URL(args[0]);
  View[] views = null;
  try {
    Service.startBusy();
    // If loading the views throws, the exception leaves main after the finally ends the busy
    // state.
    views = Util.getViews(client, url);
  }
  finally {
    Service.endBusy();
  }
  if (views.length == 0) {
    Util.report(url, resources.getString("err_no_views"), true);
    return;
  }
  URL target = selectView(views, resources);
  if (target == null) return;
  // The chosen view gets the original URL's user info, so the new page opens with the same
  // credentials.
  target = be.re.net.Util.setUserInfo(target, url.getUserInfo());
  URL withoutUserInfo = be.re.net.Util.stripUserInfo(url);
  // The current view is looked up without user info, which the view URLs presumably lack. Its
  // prefix is then rebuilt with the user info, so its length matches args[0].
  URL currentView = Util.getView(withoutUserInfo, Util.getViewUrls(views));
  String commonPrefix;
  if (currentView != null) {
    commonPrefix = be.re.net.Util.setUserInfo(currentView, url.getUserInfo()).toString();
  }
  else {
    commonPrefix = Util.findCommonPrefix(target.toString(), url.toString());
  }
  // Appends a slash and the remainder of the original argument after the prefix length to the
  // chosen view URL.
  Service.openNewPage(new URL(target.toString()+
                              "/"+
                              args[0].substring(commonPrefix.length())));
}

private static URL selectView(final View[] availableViews,
                              final ResourceBundle resources)
  throws Exception
{
  Document form = be.re.xml.Util.getDocumentBuilder(null, false).parse(UseView.class.getResource("forms/use_view.xml").toString());
  Option[] options = new Option[availableViews.length];
  // The views are sorted in place before the options are built, so the selection list follows the
  // natural order of View.
  Arrays.sort(availableViews);
  for (int i = 0; i < availableViews.length; i++) {
    options[i] = new Option(availableViews[i].url.toString(),
                            availableViews[i].displayName,
                            false);
  }
  be.re.gui.form.Util.populateSelection(form,
                                        "views",
                                        options);
  SimpleFormDialog dialog = new SimpleFormDialog(Service.getCurrentFrame(),
                                     resources.getString("title_use_view"),
                                     form,
                                     false,
                                     resources,
                                     UseView.class.getResource(resources.getString("help_use_view")),
                                     Uivi.getHelpMenuBar());
  Map fields = dialog.getFields();
  if (fields != null && fields.get("views") != null) {
    Object[] urls = (Object[])fields.get("views");
    // Only a single selected view yields a URL. No selection, several selections or a dismissed
    // dialog give null, and main then returns without opening anything.
    return urls.length == 1 ? new URL((String)urls[0]) : null;
  }
  return null;
}



}
