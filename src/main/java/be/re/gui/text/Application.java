package be.re.gui.text;

import be.re.gui.util.Frame;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.SwingUtilities;

/**
 * Opens a text file in a frame with a read-only paged viewer. Lines load on a separate thread
 * while the frame is shown.
 */
public class Application
{
    public Application(Reader reader)
    {
        final Frame frame = new Frame();
        final ViewerModel model = new ViewerModel();
        final Viewer viewer = new Viewer(model, 50, 80);

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(viewer, BorderLayout.CENTER);
        // Loads off the event thread so the window appears before a large file is read. The viewer
        // shows page one after the first batch of lines is appended. The reader is closed when the
        // load ends or fails.
        new Thread(new Runnable()
        {
            public void run()
            {
                try (Reader in = reader)
                {
                    model.load(in);
                }
                catch (IOException exception)
                {
                    // Ends only the loader thread. Lines appended before the failure stay visible.
                    throw new RuntimeException(exception);
                }
            }
        }).start();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    public static void main(String[] args)
    throws Exception
    {
        // args[0] is a file path, read in the platform default charset.
        new Application(new InputStreamReader(new FileInputStream(args[0])));
    }
}
