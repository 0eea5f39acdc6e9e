package be.re.app.uivi;

import java.net.URL;
import org.junit.Assert;
import org.junit.Test;

public class JavaConditionsTest
 {
  @Deprecated
  abstract static class Sample extends java.util.AbstractList implements Runnable, Cloneable
   {
    int      count;

    public void run()
     {
     }

    void run(int times)
     {
     }
   }

  interface Shape
   {
   }

  @Test
  public void checksOfACompiledClass()
   {
    URL      url = JavaConditionsTest.class.getResource("JavaConditionsTest$Sample.class");
    URL      self = JavaConditionsTest.class.getResource("JavaConditionsTest.class");

    Assert.assertEquals(2, JavaConditions.extendsClass(url, "java.util.AbstractList"));
    Assert.assertEquals(2, JavaConditions.implementsInterface(url, "java.lang.Cloneable"));
    Assert.assertEquals(2, JavaConditions.hasField(url, "count"));
    Assert.assertEquals(2, JavaConditions.hasMethod(url, "run"));
    Assert.assertEquals(0, JavaConditions.hasMethod(url, "count"));
    Assert.assertEquals(2, JavaConditions.isAbstract(url, null));
    Assert.assertEquals(2, JavaConditions.isDeprecated(url, null));
    Assert.assertEquals(2, JavaConditions.hasPackageScope(url, null));
    Assert.assertEquals(0, JavaConditions.isInterface(url, null));
    Assert.assertEquals(2, JavaConditions.isPublic(self, null));
    Assert.assertEquals(0, JavaConditions.isDeprecated(self, null));
    Assert.assertEquals(2, JavaConditions.isInterface(
     JavaConditionsTest.class.getResource("JavaConditionsTest$Shape.class"), null));
   }

  @Test
  public void notAClassFileMatchesNothing() throws Exception
   {
    java.io.File     file = java.io.File.createTempFile("not", ".class");

    file.deleteOnExit();
    java.nio.file.Files.write(file.toPath(), "public class".getBytes());
    Assert.assertEquals(0, JavaConditions.isPublic(file.toURI().toURL(), null));
   }
 }
