/*
 * Shows, for each selected WebDAV resource, what merging a labelled version into it would do,
 * without performing the merge. After a form dialog yields the label, a merge-preview REPORT that
 * names the resource as its source is sent with depth infinity. A 207 body is streamed with StAX,
 * and each update, conflict or ignore entry becomes an informational message; any other status
 * goes to the generic response report. The three entry parsers walk a fixed element order and
 * return false on any deviation, which makes the caller emit one malformed-report error and stop.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.form.SimpleFormDialog;
import be.re.webdav.Client;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MergePreview
  {
  /**
   * Builds a DAV:merge-preview request body whose DAV:source/DAV:href text is the string form of
   * the given URL.
   */
  private static Document createDocument(URL source)
    {
    Document doc = Util.createDAVDocument("merge-preview");
    Element sourceElem = (Element)doc.getDocumentElement().appendChild(doc.createElementNS("DAV:", "source"));
    Element href = (Element)sourceElem.appendChild(doc.createElementNS("DAV:", "href"));
    href.appendChild(doc.createTextNode(source.toString()));
    return doc;
    }
  
  public static void main(String[] args)
    throws Exception
    {
    if (args.length == 0)
      {
      Util.report(null, Util.getResource("err_no_selection"), true);
      return;
      }
    ResourceBundle res = ResourceBundle.getBundle("be.re.webdav.cmd.res.Res");
    Map fields = new SimpleFormDialog(Service.getCurrentFrame(), res.getString("title_merge_preview"),
                                      be.re.xml.Util.getDocumentBuilder(null, false).
                                      parse(MergePreview.class.getResource("forms/merge_preview.xml").toString()),
                                      false, res, MergePreview.class.getResource(res.getString("help_merge_preview")),
                                      Uivi.getHelpMenuBar()).getFields();

    if (fields == null ||
        fields.get("label") == null)
      return;
    Client client = new Client();

    try
      {
      Uivi.startBusy();
      for (int i = 0; i < args.length; i++)
        {
        URL url = new URL(args[i]);
        // The label from the form travels with the request, together with depth infinity.
        Client.Response response =
          client.report(url, createDocument(url),
                        (String)((Object[])fields.get("label"))[0], "infinity");
                       
        try
          {
          // Only a 207 Multi-Status body is parsed as a preview.
          if (response.getStatusCode() == 207)
            report(url, response.getBody(), res);
          else
            Util.report(url, response);
          }
        finally
          {
          response.close();
          }
        }
      }
    finally
      {
      Uivi.endBusy();
      }
    }

  /**
   * Expects a DAV:merge-preview-report root and then acts only on start elements. Each entry
   * parser consumes children up to its last href, and this loop skips the end tags and whitespace
   * that remain. An unrecognised start element or a failed entry ends parsing with one error, and
   * any exception, including a cast failure when an end tag appears where a start tag is expected,
   * is logged and turned into the same error.
   */
  private static void report(URL source, InputStream in, ResourceBundle res)
    throws Exception
    {
    try
      {
      XMLEventReader reader = be.re.xml.stax.Util.newInputFactory(false, true).createXMLEventReader(in);
      XMLEvent event = reader.nextTag();
      if (!event.asStartElement().getName().equals(new QName("DAV:",
                                                             "merge-preview-report")))
        {
        Util.report(source, res.getString("err_bad_merge_preview"), true);
        return;
        }
      while (reader.hasNext())
        {
        event = reader.nextEvent();
        if (event.isStartElement())
          {
          QName name = event.asStartElement().getName();
          if (name.equals(new QName("DAV:", "update-preview")))
            {
            // On success, continue bypasses the error below; a false return falls through to it.
            if (reportUpdatePreview(source, reader, res))
              continue;
            }
          else if (name.equals(new QName("DAV:", "conflict-preview")))
            {
            if (reportConflictPreview(source, reader, res))
              continue;
            }
          else if (name.equals(new QName("DAV:", "ignore-preview")))
            {
            if (reportIgnorePreview(source, reader, res))
              continue;
            }
          Util.report(source, res.getString("err_bad_merge_preview"), true);
          return;
          }
        }
      }
    catch (Exception e)
      {
      be.re.util.Util.printStackTrace(e);
      Util.report(source, res.getString("err_bad_merge_preview"), true);
      }
    }
  
  private static boolean reportConflictPreview(URL source, XMLEventReader reader,
                                               ResourceBundle res)
    throws Exception
    {
    XMLEvent event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:",
                                                           "target")))
      return false;
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:",
                                                           "href")))
      return false;
    URL target = new URL(reader.getElementText());
    // getElementText leaves the reader on the closing href, so this nextTag lands on the closing
    // target and the next one on the following start element.
    event = reader.nextTag();
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "common-ancestor")))
      return false;
    event = reader.nextTag();
    // The common ancestor's href is read only to move past it; its value is not used.
    reader.getElementText();
    event = reader.nextTag();
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "version")))
      return false;
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "href")))
      return false;
    URL version = new URL(reader.getElementText());
    Util.report(target, res.getString("msg_merge_preview_conflict") +
                " " + version.getFile() + ".", false);
    return true;
    }
  
  /**
   * Expects DAV:version/DAV:href at once and reports the ignore message against that version URL
   * itself, since there is no target.
   */
  private static boolean reportIgnorePreview(URL source, XMLEventReader reader,
                                             ResourceBundle res)
    throws Exception
    {
    XMLEvent event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "version")))
      return false;
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "href")))
      return false;
    URL newVersion = new URL(reader.getElementText());
    Util.report(newVersion, res.getString("msg_merge_preview_ignore"), false);
    return true;
    }
  
  /**
   * Follows the same walk as the conflict case without the common ancestor: the target href, a
   * skip over the closing target, then the version href, reported against the target with the
   * version's path.
   */
  private static boolean reportUpdatePreview(URL source, XMLEventReader reader,
                                             ResourceBundle res)
    throws Exception
    {
    XMLEvent event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:",
                                                           "target")))
      return false;
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:",
                                                           "href")))
      return false;
    URL target = new URL(reader.getElementText());
    event = reader.nextTag();
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "version")))
      return false;
    event = reader.nextTag();
    if (!event.asStartElement().getName().equals(new QName("DAV:", "href")))
      return false;
    URL newVersion = new URL(reader.getElementText());
    Util.report(target, res.getString("msg_merge_preview_update") +
                " " + newVersion.getFile() + ".", false);
    return true;
    }
  }
