/**
 * Bucket chain entry holding one int key, its short values, their count and the next entry.
 */
public final class Node {

    /** Node key. */
    public final int key;
    public short[] values;
    public short count;

    /** Next entry. */
    public Node next;

    public Node(final int _key, final short[] _values) {
        this.key = _key;
        this.values = _values;
    }

}
