package be.re.util;

/**
 * Sorts in place with a Compare.
 */
public class Sort
 {
  /**
   * Sorts array itself and returns it.
   */
  public static Object[] qsort(Object[] array, Compare compare)
   {
    qsort(array, 0, array.length - 1, compare);
    return array;
   }

  private static void qsort(Object[] array, int low, int high, Compare compare)
   {
    int          i;
    int          j;
    Object       pivot;
    Object       swap;

    while(low < high)
     {
      pivot = array[(low + high) >>> 1];
      i = low;
      j = high;
      while(i <= j)
       {
        while(compare.compare(array[i], pivot) < 0)
         i++;
        while(compare.compare(array[j], pivot) > 0)
         j--;
        if(i <= j)
         {
          swap = array[i];
          array[i++] = array[j];
          array[j--] = swap;
         }
       }
      // Recurse into the smaller part and loop on the larger one to bound the depth.
      if(j - low < high - i)
       {
        qsort(array, low, j, compare);
        low = i;
       }
      else
       {
        qsort(array, i, high, compare);
        high = j;
       }
     }
   }
 }
