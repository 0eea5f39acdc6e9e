package be.re.util;

/**
 * Maps primitive types to their wrapper classes.
 */
public class BasicTypeToClass
 {
  private static final Class[][]   TYPES =
   {
    {boolean.class, Boolean.class}, {byte.class, Byte.class}, {char.class, Character.class},
    {double.class, Double.class}, {float.class, Float.class}, {int.class, Integer.class},
    {long.class, Long.class}, {short.class, Short.class}, {void.class, Void.class}
   };

  /**
   * The wrapper class of a primitive type; other types are returned as they are.
   */
  public static Class basicTypeToClass(Class type)
   {
    for(int i = 0; i < TYPES.length; i++)
     if(TYPES[i][0] == type)
      return TYPES[i][1];
    return type;
   }
 }
