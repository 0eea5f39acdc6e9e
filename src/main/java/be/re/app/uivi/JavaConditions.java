/*
 * Provides static predicates over a compiled class, all sharing one signature: a URL of a class
 * file and a string value in, a Conditions constant out. The shared shape lets callers treat them
 * as interchangeable checks. Only extendsClass, hasField, hasMethod and implementsInterface read
 * value; the modifier and flag checks ignore it. Every call reads and parses the class file again
 * and caches nothing, so testing several conditions on one class reads it several times.
 */
package be.re.app.uivi;

import be.re.cls.ClassFile;
import be.re.cls.Field;
import be.re.cls.Method;
import be.re.io.URLInputStream;
import be.re.util.Array;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;

/**
 * Each check parses the class file at the URL. It returns Conditions.TRUE on a match and
 * Conditions.FALSE otherwise, including when reading fails with an IOException.
 */
public class JavaConditions {

   /**
    * Compares value exactly with the superclass type string from the parsed class, so value must
    * use the same form ClassFile reports.
    */
   public static int extendsClass(URL url, String value) {
      try {
         return(value.equals(ClassFile.parse(new URLInputStream(url)).getSuperClassType()) ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   /**
    * Matches on the field name alone and stops at the first field whose name is equal.
    */
   public static int hasField(URL url, String value) {
      try {
         final Field[] field = ClassFile.parse(new URLInputStream(url)).getFields();

         for (int idx = 0; idx < field.length; idx++) {
            if (field[idx].getName().equals(value))
               return(Conditions.TRUE);
         }

         return(Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   /**
    * Matches on the name only, so any overload with that name counts, whatever its parameters.
    */
   public static int hasMethod(URL url, String value) {
      try {
         final Method[] method = ClassFile.parse(new URLInputStream(url)).getMethods();

         for (int idx = 0; idx < method.length; idx++) {
            if (method[idx].getName().equals(value))
               return(Conditions.TRUE);
         }

         return(Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   public static int hasPackageScope(URL url, String value) {
      try {
         final int modifier = ClassFile.parse(new URLInputStream(url)).getModifiers();

         // Only private and public are excluded, so a class with the protected flag also matches.
         return(!Modifier.isPrivate(modifier) && !Modifier.isPublic(modifier) ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   /**
    * Only interfaces listed in this class file are seen; interfaces inherited through the
    * superclass are not examined.
    */
   public static int implementsInterface(URL url, String value) {
      try {
         return(Array.inArray(ClassFile.parse(new URLInputStream(url)).getInterfaceTypes(), value)
               ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   public static int isAbstract(URL url, String value) {
      try {
         return(Modifier.isAbstract(ClassFile.parse(new URLInputStream(url)).getModifiers()) ? Conditions.TRUE
               : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   /**
    * Uses the deprecation flag that ClassFile derives from the parsed class, not a modifier bit.
    */
   public static int isDeprecated(URL url, String value) {
      try {
         return(ClassFile.parse(new URLInputStream(url)).isDeprecated() ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   /**
    * Reads the interface flag from the parsed class instead of testing Modifier, unlike the checks
    * around it.
    */
   public static int isInterface(URL url, String value) {
      try {
         return(ClassFile.parse(new URLInputStream(url)).isInterface() ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   public static int isPrivate(URL url, String value) {
      try {
         return(Modifier.isPrivate(ClassFile.parse(new URLInputStream(url)).getModifiers()) ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   public static int isPublic(URL url, String value) {
      try {
         return(Modifier.isPublic(ClassFile.parse(new URLInputStream(url)).getModifiers()) ? Conditions.TRUE : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

   public static int isSynchronized(URL url, String value) {
      try {
         return(Modifier.isSynchronized(ClassFile.parse(new URLInputStream(url)).getModifiers()) ? Conditions.TRUE
               : Conditions.FALSE);
      }
      catch (IOException exc) {
         return(Conditions.FALSE);
      }
   }

}
