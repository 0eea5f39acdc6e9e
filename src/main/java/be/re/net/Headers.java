package be.re.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Header fields in their order. Names are case insensitive and a name can
 * occur more than once.
 */
public class Headers
 {
  private List<String[]>   fields = new ArrayList<String[]>();

  public void add(String name, String value)
   {
    fields.add(new String[]{name, value});
   }

  /**
   * The values of the name, an empty array when there are none.
   */
  public String[] get(String name)
   {
    List<String>   result = new ArrayList<String>();

    for (String[] field: fields)
     {
      if (field[0].equalsIgnoreCase(name))
       {
        result.add(field[1]);
       }
     }

    return result.toArray(new String[0]);
   }
 }
