package be.re.webdav.cmd;

/**
 * A principal as an ACE or a choice names it: a URL, an ExpandedName (a pseudo-principal such as
 * DAV:all) or a String, shown by its display name.
 */
public class Principal
 {
  public String         displayName;
  public Object         value;

  public Principal(Object value, String displayName)
   {
    this.value = value;
    this.displayName = displayName;
   }

  public String toString()
   {
    return displayName != null ? displayName : "";
   }
 }
