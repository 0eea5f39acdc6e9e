package be.re.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defines the classes whose names start with one of the prefixes itself, from the class files the
 * parent finds, so each loader has its own copies of them. Classes named in systemClasses, classes
 * under an excluded prefix and all others come from the parent.
 */
public class BasicClassLoader extends ClassLoader
 {
  private String[]     excludedPrefixes;
  private String[]     prefixes;
  private String[]     systemClasses;

  public BasicClassLoader(String[] systemClasses, String[] prefixes, String[] excludedPrefixes,
   ClassLoader parent)
   {
    super(parent);
    this.systemClasses = systemClasses;
    this.prefixes = prefixes;
    this.excludedPrefixes = excludedPrefixes;
   }

  private boolean isOwn(String name)
   {
    boolean      result = false;

    for(int i = 0; i < prefixes.length; i++)
     result |= name.startsWith(prefixes[i]);
    for(int i = 0; i < excludedPrefixes.length; i++)
     result &= !name.startsWith(excludedPrefixes[i]);
    return result && !Array.inArray(systemClasses, name);
   }

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
   {
    byte[]                   bytes;
    Class<?>                 result;
    InputStream              in;
    ByteArrayOutputStream    out;

    synchronized(getClassLoadingLock(name))
     {
      result = findLoadedClass(name);
      if(result == null && isOwn(name) &&
       (in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) != null)
       {
        try
         {
          out = new ByteArrayOutputStream();
          bytes = new byte[0x10000];
          for(int n = in.read(bytes); n != -1; n = in.read(bytes))
           out.write(bytes, 0, n);
          in.close();
          bytes = out.toByteArray();
          result = defineClass(name, bytes, 0, bytes.length);
         }
        catch(IOException e)
         {
          throw new ClassNotFoundException(name, e);
         }
       }
      if(result == null)
       return super.loadClass(name, resolve);
      if(resolve)
       resolveClass(result);
      return result;
     }
   }
 }
