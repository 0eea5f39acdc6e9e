package be.re.cls;

/**
 * A field declared in a class file.
 */
public class Field
 {
  private String       name;

  Field(String name)
   {
    this.name = name;
   }

  public String getName()
   {
    return name;
   }
 }
