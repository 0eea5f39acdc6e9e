/*
 * Helpers that edit a form held as a DOM document before it is shown: they find a field element by
 * its name attribute and rewrite its initial value or its options in place. findField, isField and
 * localName do the lookup that populateSelection and setField build on, and createOptions turns
 * plain values into Option entries for populateSelection.
 */
package be.re.gui.form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edits a form document before it is shown.
 */
public final class Util
 {
  public static Option[] createOptions(Object[] values)
   {
    Option[]    result = new Option[values.length];

    for (int i = 0; i < values.length; i++)
     {
      // Label and value are both the entry's toString, no option starts selected, and every entry
      // must be non-null.
      result[i] = new Option(values[i].toString(), values[i].toString(), false);
     }

    return result;
   }

  /**
   * The input, textarea or select element with the given name, or null.
   */
  static Element findField(Node node, String name)
   {
    // Depth-first in document order, so the first matching field wins; node itself is never
    // tested, only its descendants.
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
     {
      if (n instanceof Element)
       {
        Element result =
                  isField((Element) n) && name.equals(((Element) n).getAttribute("name")) ?
                    (Element) n : findField(n, name);

        if (result != null)
         {
          return result;
         }
       }
     }

    return null;
   }

  static boolean isField(Element element)
   {
    String      name = localName(element);

    return "input".equals(name) || "textarea".equals(name) || "select".equals(name);
   }

  static String localName(Node node)
   {
    // getLocalName is null for nodes made with the namespace-unaware DOM methods, so the node name
    // is used instead.
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }

  /**
   * Replaces the options of the select element named fieldName.
   */
  public static void populateSelection(Document form, String fieldName, Option[] options)
   {
    Element     select = findField(form.getDocumentElement(), fieldName);
    Node        next;

    for (Node n = select.getFirstChild(); n != null; n = next)
     {
      // The sibling is read before removal, since a removed node no longer has one.
      next = n.getNextSibling();
      select.removeChild(n);
     }

    for (int i = 0; i < options.length; i++)
     {
      // The option takes the select's namespace and prefix so it stays in the same vocabulary;
      // with no prefix the qualified name is just "option".
      Element   option =
                  form.createElementNS(select.getNamespaceURI(),
                    (select.getPrefix() != null ? (select.getPrefix() + ":") : "") + "option");

      option.setAttribute("value", String.valueOf(options[i].value));

      if (options[i].selected)
       {
        option.setAttribute("selected", "selected");
       }

      option.appendChild(form.createTextNode(options[i].label));
      select.appendChild(option);
     }
   }

  /**
   * Sets the initial value of the field named fieldName. A check box is
   * checked by the value "true"; in a selection the options with the value
   * become selected. A form without the field is left as it is.
   */
  public static void setField(Document form, String fieldName, Object value)
   {
    Element     field = findField(form.getDocumentElement(), fieldName);
    // A null value becomes the empty string, which clears a textarea and unchecks a check box.
    String      text = value == null ? "" : value.toString();

    if (field == null)
     {
      return;
     }

    if ("textarea".equals(localName(field)))
     {
      while (field.getFirstChild() != null)
       {
        field.removeChild(field.getFirstChild());
       }

      field.appendChild(form.createTextNode(text));
     }
    else if ("select".equals(localName(field)))
     {
      // Only direct child elements are compared; every option whose value equals text becomes
      // selected and the others lose the attribute.
      for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling())
       {
        if (n instanceof Element)
         {
          if (text.equals(SimpleForm.getOptionValue((Element) n)))
           {
            ((Element) n).setAttribute("selected", "selected");
           }
          else
           {
            ((Element) n).removeAttribute("selected");
           }
         }
       }
     }
    else if ("checkbox".equals(field.getAttribute("type")))
     {
      // Only the exact text "true", as from Boolean.TRUE, checks the box; "TRUE" or "yes" unchecks
      // it.
      if ("true".equals(text))
       {
        field.setAttribute("checked", "checked");
       }
      else
       {
        field.removeAttribute("checked");
       }
     }
    else
     {
      // Any other input gets its value attribute, e.g. the value 42 becomes value="42".
      field.setAttribute("value", text);
     }
   }
 }
