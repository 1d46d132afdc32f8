/**
 * Holds the key of one constant pool constant, its tag plus an int or long value or up to three
 * strings, together with its pool index and a hash. The set methods fill the tag and value fields
 * and compute hash, which is masked to stay non-negative. The two-argument constructor copies
 * every key field into an entry with a new index, leaving next unset.
 */
final class ConstantEntry {

    /**
     * Index of this constant in the constant pool.
     */
    int index;

    /**
     * Type of this constant entry.
     */
    int tag;

    /**
     * intValue holds int and float constants, longValue long and double constants.
     */
    int intValue;
    long longValue;

    /**
     * String parts of this constant.
     */
    String name;
    String descriptor;
    String owner;

    /**
     * Hash code of this entry.
     */
    int hash;

    ConstantEntry next;

    ConstantEntry() {
    }

    ConstantEntry(int index) {
        this.index = index;
    }

    ConstantEntry(int index, ConstantEntry i) {
        this.index = index;
        tag = i.tag;
        intValue = i.intValue;
        longValue = i.longValue;
        name = i.name;
        descriptor = i.descriptor;
        owner = i.owner;
        hash = i.hash;
    }

    /**
     * The parameter named tag is the int value; the tag itself is always 3.
     */
    final void setInt(int tag) {
        this.tag = 3;
        this.intValue = tag;
        hash = (3 + tag) & 0x7FFFFFFF;
    }

    final void setLong(long longValue) {
        this.tag = 5;
        this.longValue = longValue;
        hash = (5 + (int) longValue) & 0x7FFFFFFF;
    }

    final void setFloat(float floatValue) {
        this.tag = 4;
        this.intValue = Float.floatToIntBits(floatValue);
        // Hashes the truncated value, not the bits, so 1.0f and 1.5f both hash to 4 + 1 = 5.
        hash = (4 + (int) floatValue) & 0x7FFFFFFF;
    }

    final void setDouble(double floatValue) {
        this.tag = 6;
        this.longValue = Double.doubleToLongBits(floatValue);
        hash = (6 + (int) floatValue) & 0x7FFFFFFF;
    }

    /**
     * Tags 1, 7, 8 and 13 hash only name, tag 12 also needs a non-null descriptor, and every other
     * tag needs non-null descriptor and owner as well.
     */
    final void set(int tag, String name, String descriptor, String owner) {
        this.tag = tag;
        this.name = name;
        this.descriptor = descriptor;
        this.owner = owner;
        switch (tag) {
            case 1:
            case 7:
            case 8:
            case 13:
                hash = (tag + name.hashCode()) & 0x7FFFFFFF;
                break;
            case 12:
                hash = (tag + name.hashCode() * descriptor.hashCode()) & 0x7FFFFFFF;
                break;
            default:
                hash = (tag + name.hashCode() * descriptor.hashCode() * owner.hashCode()) & 0x7FFFFFFF;
        }
    }

}
