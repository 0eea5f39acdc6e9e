package be.re.gui.util;

import javax.swing.LookAndFeel;
import javax.swing.UnsupportedLookAndFeelException;

/**
* Utility class for setting a look and feel. Improves specification
* of the JDKs' look and feels.
*/
public class LookAndFeelManager
{
    /**
    * Set the look and feel specified, if it exists.
    *
    * @param specification  "metal", "motif", "windows" or the name of a
    *                       LookAndFeel class.
    */
    public static synchronized void setLookAndFeel(String specification)
        throws UnsupportedLookAndFeelException
    {
        // Declared as Object: as a LookAndFeel, the JVM would load WindowsLookAndFeel to verify
        // this method, and only Windows JDKs ship it.
        Object    lookAndFeel;
        
        // The specification must not be null. The three short names are matched exactly and
        // case-sensitively.
        if (specification.equals("metal")) {
            lookAndFeel = new javax.swing.plaf.metal.MetalLookAndFeel();
        }
        else if (specification.equals("motif")) {
            lookAndFeel = new com.sun.java.swing.plaf.motif.MotifLookAndFeel();
        }
        else if (specification.equals("windows")) {
            lookAndFeel = new com.sun.java.swing.plaf.windows.WindowsLookAndFeel();
        }
        else {
            // Any other string is taken as a fully qualified class name.
            lookAndFeel = tryAsClass(specification);
        }
        // Null means the class could not be loaded or instantiated, so the current look and feel
        // stays in place.
        if (lookAndFeel != null) {
            javax.swing.UIManager.setLookAndFeel((LookAndFeel)lookAndFeel);
        }
    }
    
    private static LookAndFeel tryAsClass(String specification)
    {
        LookAndFeel    lookAndFeel;
        
        try {
            // The class needs an accessible no-argument constructor. Any failure, including a
            // class that is not a LookAndFeel, yields null.
            lookAndFeel = (LookAndFeel)Class.forName(specification).newInstance();
        }
        catch(Exception ex) {
            // Keep the current look and feel.
            lookAndFeel = null;
        }
        return lookAndFeel;
    }
}
