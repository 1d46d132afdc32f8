import java.util.Vector;

public class StringList {

    /**
     * Creates an empty list.
     */
    public StringList() {
        items = new Vector();
    }

    /**
     * Returns the number of strings in the list.
     */
    public int size() {
        return items.size();
    }

    /**
     * index must be in 0..size(), and later items shift up by one. Vector throws
     * ArrayIndexOutOfBoundsException outside that range.
     */
    public void insertAt(String s, int index) {
        items.insertElementAt(s, index);
    }

    /**
     * Appends at the end.
     */
    public void add(String value) {
        items.insertElementAt(value, size());
    }

    public String get(int i) {
        return (String) items.elementAt(i);
    }

    /**
     * The strings in this list.
     */
    public Vector items;
}
