/*
 * Stores text lines compactly, each as UTF-16BE bytes in one paged byte array, with a second paged
 * array of eight-byte records giving each line's start and length in characters. append encodes
 * lines, records their descriptors and notifies listeners with an APPENDED event. load feeds a
 * Reader through append in batches of 100 lines. get decodes a range of lines back to strings, and
 * calculateLine binary-searches the descriptors to map a character offset to its line.
 */
package be.re.gui.text;

import be.re.io.PagedByteArray;
import be.re.util.EventMulticaster;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ViewerModel
implements Model
{
    private LineDescriptors lineDescriptors = new LineDescriptors();
    private EventMulticaster modelListeners = new EventMulticaster();
    /**
     * Holds the text of all lines back to back, with no separators stored between them.
     */
    private PagedByteArray pagedArray = new PagedByteArray(4096, 50);

    public ViewerModel()
    {
    }

    public void addModelListener(ModelListener value)
    {
        modelListeners.add(value);
    }

    public void append(String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            try
            {
                byte[] bytes = lines[i].getBytes("UTF-16BE");

                pagedArray.append(bytes, 0, bytes.length);
            }
            catch (UnsupportedEncodingException exception)
            {
                throw new RuntimeException(exception);
            }
            // The new line starts where the previous one ends, at its offset plus its length in
            // characters; for example, after lines of 5 and 3 characters the next line starts at
            // offset 8.
            lineDescriptors.append(lineDescriptors.size() == 0 ? 0 : lineDescriptors.get(lineDescriptors.size() - 1).offset + lineDescriptors.get(lineDescriptors.size() - 1).length, lines[i].length());
        }
        if (lines.length > 0)
        {
            // After appending 3 lines to a model of 10, from is 10 and to is 12; an empty batch
            // sends no event.
            modelListeners.dispatch(new ModelEvent(this, ModelEvent.APPENDED, lines() - lines.length, lines() - 1));
        }
    }

    public int calculateLine(int offset)
    {
        return lineDescriptors.calculateLine(offset);
    }

    public void delete(int from, int to)
    {
    }

    public String[] get(int from, int to)
    {
        String[] buffer = new String[to - from + 1];
        
        for (int i = 0; i < buffer.length; i++)
        {
            try
            {
                // Offsets and lengths count UTF-16 code units, two bytes each in UTF-16BE, hence
                // the doubling; to is inclusive, so get(i, i) yields one string.
                buffer[i] = new String(pagedArray.getBytes(lineDescriptors.get(from + i).offset*2, lineDescriptors.get(from + i).length*2), "UTF-16BE");
            }
            catch (UnsupportedEncodingException exception)
            {
                throw new RuntimeException(exception);
            }
        }
        return buffer;
    }

    public void insert(int line, String[] lines)
    {
    }

    public int lines()
    {
        return lineDescriptors.size();
    }

    public void load(Reader in)
    throws IOException
    {
        BufferedReader lineReader = new BufferedReader(in);
        String line;
        List bunch = new ArrayList();

        // readLine strips the line terminators, and batches of 100 let listeners see the first
        // lines before the whole input is read.
        while ((line = lineReader.readLine()) != null)
        {
            bunch.add(line);
            if (bunch.size()%100 == 0)
            {
                append((String[])bunch.toArray(new String[bunch.size()]));
                bunch.clear();
            }
        }
        // Sends the remainder, which may be empty, in which case append dispatches nothing.
        append((String[])bunch.toArray(new String[bunch.size()]));
    }

    public void removeModelListener(ModelListener value)
    {
        modelListeners.remove(value);
    }

    public void replace(int from, int to, String[] lines)
    {
    }

    private class LineDescriptor
    {
        private int length;
        private int offset;

        private LineDescriptor(int offset, int length)
        {
            this.offset = offset;
            this.length = length;
        }
    }

    private class LineDescriptors
    {
        private PagedByteArray lines = new PagedByteArray(4096, 50);

        private LineDescriptors()
        {
        }

        private void append(int offset, int length)
        {
            try
            {
                // Each descriptor is two big-endian ints, eight bytes, so descriptor n sits at
                // byte n*8 and size is the byte length divided by 8.
                ByteArrayOutputStream bucket = new ByteArrayOutputStream(8);
                DataOutputStream data = new DataOutputStream(bucket);

                data.writeInt(offset);
                data.writeInt(length);

                byte[] bytes = bucket.toByteArray();

                lines.append(bytes, 0, bytes.length);
            }
            catch (IOException exception)
            {
                throw new RuntimeException(exception);
            }
        }

        private int calculateLine(int offset)
        {
            // Returns -1 for a negative offset, an empty model, or an offset at or past the end of
            // the last line, so the recursive search only runs for offsets some line holds.
            return offset < 0 || size() == 0 || offset >= get(size() - 1).offset + get(size() - 1).length ? -1 : calculateLine(0, size() - 1, offset);
        }

        private int calculateLine(int first, int last, int offset)
        {
            int i = first + (last - first)/2;
            LineDescriptor descriptor = get(i);

            return descriptor.offset <= offset && offset < descriptor.offset + descriptor.length ? i : offset < descriptor.offset ? calculateLine(first, i - 1, offset) : calculateLine(i + 1, last, offset);
        }

        private LineDescriptor get(int line)
        {
            try
            {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(lines.getBytes(line*8, 8)));

                return new LineDescriptor(data.readInt(), data.readInt());
            }
            catch (IOException exception)
            {
                throw new RuntimeException(exception);
            }
        }

        private int size()
        {
            return (int)lines.getLength()/8;
        }
    }
}
