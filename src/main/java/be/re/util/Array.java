/*
 * Builds new arrays by reflection and never writes to the arrays passed in: each method allocates
 * a fresh array of the needed length and copies into it, and the single-element append is insert
 * at the end.
 */
package be.re.util;

/**
 * Static helpers over arrays of any component type. New arrays keep the component type of the
 * array they were made from.
 */
public class Array
 {
  @SuppressWarnings("unchecked")
  public static <T> T append(T array, Object element)
   {
    // Passing the length as index copies every old element before the new one, so 3 elements give
    // 4 with element at index 3; T may be a primitive array such as int[].
    return insert(array, java.lang.reflect.Array.getLength(array), element);
   }

  @SuppressWarnings("unchecked")
  public static <T> T[] append(T[] array1, T[] array2)
   {
    T[]          result = (T[]) java.lang.reflect.Array.newInstance(
                           array1.getClass().getComponentType(), array1.length + array2.length);

    System.arraycopy(array1, 0, result, 0, array1.length);
    System.arraycopy(array2, 0, result, array1.length, array2.length);
    return result;
   }

  public static boolean inArray(Object[] array, Object element)
   {
    for(int i = 0; i < array.length; i++)
     if(element == null ? array[i] == null : element.equals(array[i]))
      return true;
    return false;
   }

  @SuppressWarnings("unchecked")
  public static <T> T insert(T array, int index, Object element)
   {
    int          length = java.lang.reflect.Array.getLength(array);
    Object       result = java.lang.reflect.Array.newInstance(
                           array.getClass().getComponentType(), length + 1);

    // For length 3 and index 1, old[0] goes to new[0], element to new[1] and old[1..2] to
    // new[2..3]; index must lie from 0 to length or arraycopy throws.
    System.arraycopy(array, 0, result, 0, index);
    java.lang.reflect.Array.set(result, index, element);
    System.arraycopy(array, index, result, index + 1, length - index);
    return (T) result;
   }

  @SuppressWarnings("unchecked")
  public static <T> T[] reverse(T[] array)
   {
    T[]          result = (T[]) java.lang.reflect.Array.newInstance(
                           array.getClass().getComponentType(), array.length);

    for(int i = 0; i < array.length; i++)
     result[i] = array[array.length - 1 - i];
    return result;
   }
 }
