/**
 * Maps int keys to growable lists of short values, using separate chaining over an array of Node
 * buckets. add takes a bucket from the key with its sign bit cleared, appends the value to the
 * key's existing node or chains a new node, and rehashes first once the key count passes the load
 * limit. find returns the key's Node, whose values array holds count valid entries at indexes 0 to
 * count-1.
 */
public class IntShortMultiMap {

    private Node[] buckets;
    /**
     * Number of distinct keys (nodes), not of stored values.
     */
    private int size;
    /**
     * Load limit as a percentage of the bucket count.
     */
    private final int maxLoad;
    /**
     * True when the bucket count is an exact power of two, so indexes can use a mask instead of
     * modulo.
     */
    private final boolean powerOfTwo;

    public IntShortMultiMap(final int initialCapacity) {
        this(initialCapacity, 75);// 75% load by default
    }

    public IntShortMultiMap(final int initialCapacity, final int maxLoad) {
        // The bucket count is scaled so the requested capacity fits under the load limit; e.g. 12
        // at 75 gives 1200/75 = 16 buckets, a power of two.
        int initialCapacity2 = (initialCapacity * 100) / maxLoad;

        int i = 1;
        while (initialCapacity2 > i) {
            i <<= 1;
        }
        // e.g. 10 at 75 gives 13 buckets, which is not a power of two, so indexes use modulo.
        this.powerOfTwo = i == initialCapacity2;

        this.buckets = new Node[initialCapacity2];
        this.maxLoad = maxLoad;
    }

    public boolean add(final int key, final short value) {
        // The check uses the key count before insertion and integer percent; with 16 buckets at
        // 75, a rehash happens on the add made when size is 13 (1300/16 = 81).
        if (((this.size * 100) / this.buckets.length) > this.maxLoad) {
            rehash();
        }

        // Clearing the sign bit keeps the index non-negative for negative keys.
        final int abs_key = key & 0x7fffffff;
        int index;
        if (this.powerOfTwo) {
            index = abs_key & (this.buckets.length - 1);
        } else {
            index = abs_key % this.buckets.length;
        }

        Node entry = this.buckets[index];
        if (entry == null) {
            // Value arrays start with three slots.
            entry = new Node(key, new short[3]);
            entry.values[0] = value;
            entry.count++;
            this.buckets[index] = entry;
            this.size++;
            return true;
        }

        Node prev;
        do {
            if (entry.key == key) {
                entry.count++;
                // count is raised before the check, so the array doubles on the third value: 3
                // slots become 6, and the value goes to index 2.
                if (entry.count == entry.values.length) {
                    // resize
                    final short[] resized = new short[entry.values.length * 2];
                    System.arraycopy(entry.values, 0, resized, 0, entry.values.length);
                    entry.values = resized;
                }
                entry.values[entry.count - 1] = value;
                return true;
            }

            prev = entry;
            entry = entry.next;
        } while (entry != null);

        // append the new key at the end of the bucket's chain
        entry = new Node(key, new short[3]);
        entry.values[0] = value;
        entry.count++;
        // Only new keys raise size; further values for an existing key do not.
        this.size++;
        prev.next = entry;
        return true;
    }

    public Node find(final int key) {
        final int abs_key = key & 0x7fffffff;
        int index;
        if (this.powerOfTwo) {
            index = abs_key & (this.buckets.length - 1);
        } else {
            index = abs_key % this.buckets.length;
        }

        final Node entry = this.buckets[index];
        if (entry == null) {
            return null;
        }

        Node _entry = entry;
        do {
            if (_entry.key == key) {
                return _entry;
            }
            _entry = _entry.next;
        } while (_entry != null);

        return null;
    }

    public void clear() {
        // Buckets keep their current length after clearing.
        for (int i = 0; i < this.buckets.length; i++) {
            this.buckets[i] = null;
        }
        this.size = 0;
    }

    private void rehash() {
        int newLength;
        if (this.powerOfTwo) {
            newLength = this.buckets.length << 1;
        } else {
            // Power-of-two tables double so masking stays valid; other tables grow to 2n-1, e.g.
            // 13 to 25, and keep modulo indexing.
            newLength = (this.buckets.length << 1) - 1;
        }
        final Node[] newBuckets = new Node[newLength];

        // rehash
        for (int i = 0; i < this.buckets.length; i++) {
            Node inBucket = this.buckets[i];
            while (inBucket != null) {
                int newIndex;
                if (this.powerOfTwo) {
                    newIndex = (inBucket.key & 0x7fffffff) & (newLength - 1);
                } else {
                    newIndex = (inBucket.key & 0x7fffffff) % newLength;
                }
                Node entry = newBuckets[newIndex];
                // Nodes are appended at the tail of the new chain, so they keep their relative
                // order within a bucket.
                if (entry != null) {
                    while (entry.next != null) {
                        entry = entry.next;
                    }
                    entry.next = inBucket;
                } else {
                    newBuckets[newIndex] = inBucket;
                }
                // next is saved before being cleared, because the moved node becomes the tail of
                // its new chain.
                final Node next = inBucket.next;
                inBucket.next = null;
                inBucket = next;
            }
        }
        this.buckets = newBuckets;
    }
}
