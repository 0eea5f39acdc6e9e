/*
 * Reads a compiled class file stream just far enough to recover its access flags, super class,
 * interfaces, field and method names and the deprecated mark. parse walks the format in file
 * order: magic number, version, constant pool, flags, this and super class, interfaces, fields,
 * methods and class attributes. It skips every part it doesn't need. The constant pool keeps only
 * UTF-8 strings and class entries, which is all the name lookups require. A ClassFile is filled in
 * by parse alone.
 */
package be.re.cls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

/**
 * The declarations in a Java class file. Type names are in dotted form, like java.lang.Object.
 */
public class ClassFile
 {
  /**
   * This bit is the same as Modifier.SYNCHRONIZED, so leaving it in would make most classes look
   * synchronized.
   */
  private static final int     ACC_SUPER = 0x20;

  private boolean      deprecated;
  private Field[]      fields;
  private String[]     interfaceTypes;
  private Method[]     methods;
  private int          modifiers;
  private String       superClassType;

  /**
   * Instances come only from parse.
   */
  private ClassFile()
   {
   }

  /**
   * The internal array itself is returned, not a copy.
   */
  public Field[] getFields()
   {
    return fields;
   }

  public String[] getInterfaceTypes()
   {
    return interfaceTypes;
   }

  public Method[] getMethods()
   {
    return methods;
   }

  /**
   * The access flags in the bit layout of java.lang.reflect.Modifier, as Class.getModifiers gives
   * them: a nested class has the flags of its declaration, and the super flag is left out.
   */
  public int getModifiers()
   {
    return modifiers;
   }

  /**
   * The super class, or null for java.lang.Object.
   */
  public String getSuperClassType()
   {
    return superClassType;
   }

  public boolean isDeprecated()
   {
    return deprecated;
   }

  public boolean isInterface()
   {
    return Modifier.isInterface(modifiers);
   }

  /**
   * Reads a class file and closes the stream.
   */
  public static ClassFile parse(InputStream in) throws IOException
   {
    Object[]             pool;
    DataInputStream      data = new DataInputStream(in);
    ClassFile            result = new ClassFile();
    int                  flags;
    int                  inner;
    String               name;
    int                  thisClass;

    try
     {
      // Every class file starts with the magic number 0xCAFEBABE.
      if(data.readInt() != 0xCAFEBABE)
       throw new IOException("Not a class file.");
      // Minor and major version are read and ignored.
      data.readUnsignedShort();
      data.readUnsignedShort();
      pool = readConstantPool(data);
      // Top-level access flags; an InnerClasses entry for this class replaces them further down.
      result.modifiers = data.readUnsignedShort() & ~ACC_SUPER;
      thisClass = data.readUnsignedShort();
      // Index 0 means there is no super class, which className turns into null.
      result.superClassType = className(pool, data.readUnsignedShort());
      result.interfaceTypes = new String[data.readUnsignedShort()];
      for(int i = 0; i < result.interfaceTypes.length; i++)
       result.interfaceTypes[i] = className(pool, data.readUnsignedShort());
      result.fields = new Field[data.readUnsignedShort()];
      for(int i = 0; i < result.fields.length; i++)
       {
        // A field or method entry holds access flags, a name index, a descriptor index and
        // attributes; only the name is kept.
        data.readUnsignedShort();
        result.fields[i] = new Field((String) pool[data.readUnsignedShort()]);
        data.readUnsignedShort();
        skipAttributes(data);
       }
      result.methods = new Method[data.readUnsignedShort()];
      for(int i = 0; i < result.methods.length; i++)
       {
        data.readUnsignedShort();
        result.methods[i] = new Method((String) pool[data.readUnsignedShort()]);
        data.readUnsignedShort();
        skipAttributes(data);
       }
      // Each class attribute has a name index and a four-byte length, and unknown attributes are
      // skipped by that length.
      for(int i = data.readUnsignedShort(); i > 0; i--)
       {
        name = (String) pool[data.readUnsignedShort()];
        if("Deprecated".equals(name))
         {
          result.deprecated = true;
          skip(data, data.readInt());
         }
        else if("InnerClasses".equals(name))
         {
          // The length isn't needed, because each entry has a fixed size of four shorts.
          data.readInt();
          for(int j = data.readUnsignedShort(); j > 0; j--)
           {
            // An entry holds the inner class index, the outer class index, the simple name index
            // and the flags. When it names this class, its flags are the declared ones, such as
            // private or static, which the top-level flags can't carry.
            inner = data.readUnsignedShort();
            data.readUnsignedShort();
            data.readUnsignedShort();
            flags = data.readUnsignedShort();
            if(inner == thisClass)
             result.modifiers = flags & ~ACC_SUPER;
           }
         }
        else
         skip(data, data.readInt());
       }
      return result;
     }
    catch(ClassCastException | ArrayIndexOutOfBoundsException e)
     {
      throw new IOException("Bad constant pool reference.", e);
     }
    finally
     {
      in.close();
     }
   }

  private static String className(Object[] pool, int index)
   {
    // A class entry holds the index of its UTF-8 name, whose slashes become dots: java/lang/Object
    // becomes java.lang.Object.
    return index == 0 ? null : ((String) pool[(Integer) pool[index]]).replace('/', '.');
   }

  /**
   * Utf8 entries become Strings and Class entries Integers holding the index of their name; the
   * rest is skipped.
   */
  private static Object[] readConstantPool(DataInputStream data) throws IOException
   {
    // The count is one more than the number of entries; slot 0 is unused, which is why the loop
    // starts at 1.
    Object[]     pool = new Object[data.readUnsignedShort()];
    int          tag;

    for(int i = 1; i < pool.length; i++)
     switch(tag = data.readUnsignedByte())
      {
       // readUTF reads the two-byte length and the modified UTF-8 that class files use.
       case 1:
        pool[i] = data.readUTF();
        break;
       // A class entry is a two-byte index of its name.
       case 7:
        pool[i] = data.readUnsignedShort();
        break;
       // Entries that carry a single two-byte index.
       case 8: case 16: case 19: case 20:
        skip(data, 2);
        break;
       // An entry made of a kind byte and a two-byte index.
       case 15:
        skip(data, 3);
        break;
       // Entries made of four bytes, whether one value or two indexes.
       case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
        skip(data, 4);
        break;
       case 5: case 6:
        // Eight-byte constants take two entries.
        skip(data, 8);
        // Skips the unusable slot that follows an eight-byte constant.
        i++;
        break;
       // Without a known tag the entry's size is unknown, so the rest of the stream can't be read.
       default:
        throw new IOException("Unknown constant pool tag " + tag + ".");
      }
    return pool;
   }

  private static void skip(DataInputStream data, int count) throws IOException
   {
    // readFully throws EOFException when the stream ends before count bytes.
    data.readFully(new byte[count]);
   }

  private static void skipAttributes(DataInputStream data) throws IOException
   {
    // Each attribute has a two-byte name index and a four-byte length, skipped unread.
    for(int i = data.readUnsignedShort(); i > 0; i--)
     {
      data.readUnsignedShort();
      skip(data, data.readInt());
     }
   }
 }
