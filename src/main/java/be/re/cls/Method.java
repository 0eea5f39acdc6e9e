package be.re.cls;

/**
 * A method declared in a class file, constructors and static initializers included.
 */
public class Method
 {
  private String       name;

  Method(String name)
   {
    this.name = name;
   }

  public String getName()
   {
    return name;
   }
 }
