/*
 * Reads and writes the rule set of a WebDAV view as Rule objects. getRules(URL, Client) fetches
 * the rule-set property, finds the propstat that carries it and passes that element to
 * getRules(Element), which builds one Rule per rule child. setRules goes the other way: it
 * serializes Rule objects into a PROPPATCH body and checks the reply, reporting failures through
 * Util. Views sort by display name.
 */
package be.re.webdav.cmd;

import be.re.net.HTTPClient;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A view and its rules. The rules are the property {urn:be-re:dav}rule-set of the view, which
 * holds one rule element per rule with the optional children url, activity, label, version, time
 * and check-out-activity, all in the urn:be-re:dav namespace. A view selects for each resource the
 * version the first matching rule gives.
 */
public class View implements Comparable
 {
  private static final String   NS = "urn:be-re:dav";
  /**
   * One shared field order: getRules fills its values array in this order, the Rule constructor
   * takes its arguments in it and Rule.values returns it, so a new field must take the same index
   * in all four places.
   */
  private static final String[] FIELDS =
    {"url", "activity", "label", "version", "time", "check-out-activity"};

  public String                 displayName;
  public URL                    url;

  public static class Rule
   {
    public String       activity;
    public String       checkOutActivity;
    public String       label;
    public String       time;
    public String       url;
    public String       version;

    public Rule(String url, String activity, String label, String version, String time,
      String checkOutActivity)
     {
      this.url = url;
      this.activity = activity;
      this.label = label;
      this.version = version;
      this.time = time;
      this.checkOutActivity = checkOutActivity;
     }

    /**
     * Returns the fields in FIELDS order so setRules can pair values[j] with the element name
     * FIELDS[j].
     */
    private String[] values()
     {
      return new String[] {url, activity, label, version, time, checkOutActivity};
     }
   }

  public View(URL url, String displayName)
   {
    this.url = url;
    this.displayName = displayName;
   }

  /**
   * Sorts case-insensitively. String.valueOf turns a null display name into "null", so such a view
   * sorts as if it had that name; a non-View argument throws ClassCastException.
   */
  public int compareTo(Object o)
   {
    return String.valueOf(displayName).compareToIgnoreCase(String.valueOf(((View) o).displayName));
   }

  /**
   * Parses a rule-set property. Absent or empty fields give null.
   */
  public static Rule[] getRules(Element ruleSet)
   {
    Element[]   rules = be.re.xml.Util.selectChildren(ruleSet, NS, "rule");
    Rule[]      result = new Rule[rules.length];

    for (int i = 0; i < rules.length; i++)
     {
      String[]  values = new String[FIELDS.length];

      for (int j = 0; j < FIELDS.length; j++)
       {
        // A missing child makes selectFirstChild return null, and getText turns that into null.
        String  text = be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(rules[i], NS, FIELDS[j]));

        // Trims the text, so " v2 " becomes "v2", and text that is empty or only whitespace
        // becomes null.
        values[j] = text == null || text.trim().length() == 0 ? null : text.trim();
       }

      result[i] = new Rule(values[0], values[1], values[2], values[3], values[4], values[5]);
     }

    return result;
   }

  /**
   * Fetches the rules of the view, or returns null after reporting a failure.
   */
  public static Rule[] getRules(URL view, Client client) throws Exception
   {
    // Asks only for the rule-set property.
    Client.Response     response =
      client.propfindSpecific(view, new ExpandedName[] {new ExpandedName(NS, "rule-set")}, "0");

    try
     {
      // 207 Multi-Status is the only success. Any other status is reported and gives null, which
      // callers can tell apart from an empty rule array.
      if (response.getStatusCode() != 207)
       {
        Util.report(view, response);
        return null;
       }

      Document          document = response.createDocument();

      // A reply without a document counts as an empty rule set, not as a failure.
      if (document == null)
        return new Rule[0];

      // Walks every response/propstat pair in document order. The first propstat whose prop holds
      // a rule-set decides the result, and any propstat without one is skipped.
      for
       (
        Element propstat:
          be.re.xml.Util.selectElements
           (
            document.getDocumentElement(),
            new ExpandedName[] {new ExpandedName("DAV:", "response"), new ExpandedName("DAV:", "propstat")}
           )
       )
       {
        Element         ruleSet =
          be.re.xml.Util.selectElement
           (
            propstat,
            new ExpandedName[] {new ExpandedName("DAV:", "prop"), new ExpandedName(NS, "rule-set")}
           );

        if (ruleSet != null)
          return Util.checkPropstatStatus(view, propstat) ? getRules(ruleSet) : null;
       }

      // No propstat carried a rule-set, so the view has no rules.
      return new Rule[0];
     }
    finally
     {
      // Closes the response on every path, including the early returns.
      response.close();
     }
   }

  /**
   * Stores the rules with a PROPPATCH. Null and empty fields are left out. A failure is reported
   * and gives false.
   */
  public static boolean setRules(URL view, Client client, Rule[] rules) throws Exception
   {
    Document            document = be.re.xml.Util.getDocumentBuilder(null, false).newDocument();
    Element             ruleSet = document.createElementNS(NS, "r:rule-set");
    Map                 headers = new HashMap();
    HTTPClient.Response response;
    Element             update = document.createElementNS("DAV:", "d:propertyupdate");
    boolean             result = true;

    document.appendChild(update);
    // Declaring both prefixes as xmlns attributes on the root lets the serializer write them once
    // there instead of on each element.
    update.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "DAV:");
    update.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", NS);
    update.appendChild(document.createElementNS("DAV:", "d:set")).
      appendChild(document.createElementNS("DAV:", "d:prop")).appendChild(ruleSet);

    // An empty rules array still sends an empty rule-set element.
    for (int i = 0; i < rules.length; i++)
     {
      Element   rule = (Element) ruleSet.appendChild(document.createElementNS(NS, "r:rule"));
      String[]  values = rules[i].values();

      // A field is left out when it is null or "". Unlike getRules, nothing is trimmed here, so a
      // value of " " is sent as it is.
      for (int j = 0; j < FIELDS.length; j++)
        if (values[j] != null && values[j].length() > 0)
          rule.appendChild(document.createElementNS(NS, "r:" + FIELDS[j])).
            appendChild(document.createTextNode(values[j]));
     }

    java.io.StringWriter                out = new java.io.StringWriter();

    // The default transformer copies the DOM unchanged into a string, which is then encoded as
    // UTF-8 to match the Content-Type header.
    javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform
     (
      new javax.xml.transform.dom.DOMSource(document),
      new javax.xml.transform.stream.StreamResult(out)
     );
    headers.put("Content-Type", "text/xml; charset=UTF-8");
    response = HTTPClient.request("PROPPATCH", view, out.toString().getBytes("UTF-8"), headers);

    try
     {
      // Reads the whole body into memory so the 207 case can parse it after the status check.
      java.io.ByteArrayOutputStream     body = new java.io.ByteArrayOutputStream();

      if (response.getBody() != null)
        be.re.io.StreamConnector.copy(response.getBody(), body);

      // A plain 200 is accepted without any per-property check.
      if (response.getStatusCode() != 207 && response.getStatusCode() != 200)
       {
        Util.report
         (
          view,
          "HTTP " + response.getStatusCode() + (response.getMessage() != null ? (" " + response.getMessage()) : ""),
          true
         );

        return false;
       }

      // The non-short-circuit &= runs the check on every propstat, so each failure gets reported.
      // A single false makes the whole result false.
      if (response.getStatusCode() == 207)
        for
         (
          Element propstat:
            be.re.xml.Util.selectElements
             (
              be.re.xml.Util.getDocumentBuilder(null, false).
                parse(new ByteArrayInputStream(body.toByteArray())).getDocumentElement(),
              new ExpandedName[] {new ExpandedName("DAV:", "response"), new ExpandedName("DAV:", "propstat")}
             )
         )
          result &= Util.checkPropstatStatus(view, propstat);

      return result;
     }
    finally
     {
      response.close();
     }
   }
 }
