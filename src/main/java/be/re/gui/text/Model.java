package be.re.gui.text;

/**
 * Line-oriented text store. Lines are addressed by zero-based index.
 */
public interface Model
{
    public void addModelListener(ModelListener value);
    public void append(String[] lines);
    public int calculateLine(int offset);
    public void delete(int from, int to);
    /**
     * The second argument is an inclusive last line, so get(i, i) returns one line.
     */
    public String[] get(int from, int to);
    public void insert(int line, String[] lines);
    public int lines();
    public void removeModelListener(ModelListener value);
    public void replace(int from, int to, String[] lines);
}
