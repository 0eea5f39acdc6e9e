/*
 * Merges each selected WebDAV resource after a form dialog asks the user for a label and for the
 * automerge and checkout choices. The form fields come back as a map whose values are arrays, and
 * the first element of each array holds the entered value. Each URL gets its own merge request,
 * and its response is reported and closed before the next one is sent, all while the busy
 * indicator is on.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

public class Merge
  {
  public static void main(String[] args)
    throws Exception
    {
    if (args.length == 0)
      {
      Util.report(null, Util.getResource("err_no_selection"), true);
      return;
      }
    ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
    Map fields = new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_merge"),
                                      be.re.xml.Util.getDocumentBuilder(null, false).
                                      parse(Merge.class.getResource("forms/merge.xml").toString()),
                                      false, res, Merge.class.getResource(res.getString("help_merge")),
                                      Uivi.getHelpMenuBar()).getFields();

    // A null map or a missing label leaves nothing to merge with, so no request is sent.
    if (fields == null ||
        fields.get("label") == null)
      return;
    Client client = new Client();

    try
      {
      Uivi.startBusy();
      for (int i = 0; i < args.length; i++)
        {
        // The URL serves both as the merge target and as its single source; an absent automerge or
        // checkout field counts as false.
        Client.Response response =
          client.merge(new URL(args[i]), new URL[] { new URL(args[i]) },
                       (String)((Object[])fields.get("label"))[0],
                       fields.get("automerge") != null && (Boolean)((Object[])fields.get("automerge"))[0],
                       fields.get("checkout") != null && (Boolean)((Object[])fields.get("checkout"))[0], null, false);
                       
        try
          {
          Util.report(new URL(args[i]), response);
          }
        finally
          {
          // Closed in finally so the response is released even when reporting it throws.
          response.close();
          }
        }
      }
    finally
      {
      Uivi.endBusy();
      }
    }
  }
