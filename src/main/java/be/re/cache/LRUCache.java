package be.re.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Evicts the least recently used value when a new one is loaded into a full cache. An evicted
 * value is written to the medium when the medium says it must be.
 */
public class LRUCache implements Cache
 {
  private int                  capacity;
  private BasicMedium          medium;
  private Map<Object, Object>  values = new LinkedHashMap<Object, Object>(16, 0.75f, true);

  public synchronized Object get(Object key)
   {
    Iterator<Object>     eldest;
    Object               value = values.get(key);

    if(value != null)
     return value;
    // At least one value is kept, the one just loaded.
    for(eldest = values.values().iterator(); values.size() > 0 && values.size() >= capacity;)
     {
      value = eldest.next();
      eldest.remove();
      if(medium.isDirtyMustWrite(value))
       medium.write(value);
     }
    value = medium.read(key);
    values.put(key, value);
    return value;
   }

  public synchronized void setCacheToMedium(BasicMedium medium)
   {
    this.medium = medium;
   }

  public synchronized void setCapacity(int capacity)
   {
    this.capacity = capacity;
   }
 }
