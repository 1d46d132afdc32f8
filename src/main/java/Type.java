public final class Type {

    /**
     * The sort of array reference types. See {@link #getSort getSort}.
     */
    private static final int ARRAY = 9;

    /**
     * The sort of object reference types. See {@link #getSort getSort}.
     */
    private static final int OBJECT = 10;

    /**
     * The void type.
     */
    private static Type VOID_TYPE = new Type(0, null, 1443168256, 1);

    /**
     * The boolean type.
     */
    private static Type BOOLEAN_TYPE = new Type(1, null, 1509950721, 1);

    /**
     * The char type.
     */
    private static Type CHAR_TYPE = new Type(2, null, 1124075009, 1);

    /**
     * The byte type.
     */
    private static Type BYTE_TYPE = new Type(3, null, 1107297537, 1);

    /**
     * The short type.
     */
    private static Type SHORT_TYPE = new Type(4, null, 1392510721, 1);

    /**
     * The int type.
     */
    private static Type INT_TYPE = new Type(5, null, 1224736769, 1);

    /**
     * The float type.
     */
    private static Type FLOAT_TYPE = new Type(6, null, 1174536705, 1);

    /**
     * The long type.
     */
    private static Type LONG_TYPE = new Type(7, null, 1241579778, 1);

    /**
     * The double type.
     */
    private static Type DOUBLE_TYPE = new Type(8, null, 1141048066, 1);

    /**
     * The sort of this Java type. See {@link #getSort getSort}.
     */
    private final int sort;

    /**
     * A buffer containing the internal name of this Java type. This field is
     * only used for reference types.
     */
    private final char[] buf;

    /**
     * The offset of the internal name of this Java type in {@link #buf buf} or,
     * for primitive types, packed data whose highest byte is the descriptor
     * character of this type.
     */
    private final int off;

    /**
     * The length of the internal name of this Java type.
     */
    private final int len;

    /**
     * Constructs a Java type.
     * 
     * @param sort
     *            the sort of the type to be constructed.
     * @param buf
     *            a buffer containing the descriptor of the type.
     * @param off
     *            the offset of this descriptor in the buffer.
     * @param len
     *            the length of this descriptor.
     */
    private Type(final int sort, final char[] buf, final int off,
            final int len) {
        this.sort = sort;
        this.buf = buf;
        this.off = off;
        this.len = len;
    }

    /**
     * Returns the Java type corresponding to the given type descriptor.
     * 
     * @param typeDescriptor
     *            a field or method type descriptor.
     * @return the Java type corresponding to the given type descriptor.
     */
    public static Type getType(final String typeDescriptor) {
        // Only the type that starts at offset 0 is parsed; characters after its end are ignored.
        return parseType(typeDescriptor.toCharArray(), 0);
    }

    /**
     * Returns the Java type corresponding to the given internal name.
     * 
     * @param typeDescriptor
     *            an internal name.
     * @return the Java type corresponding to the given internal name.
     */
    public static Type getObjectType(final String typeDescriptor) {
        char[] buf = typeDescriptor.toCharArray();
        // A name starting with '[' is kept whole as an array descriptor; any other name is stored
        // as is, matching how parseType stores object types without their 'L' and ';'.
        return new Type(buf[0] == '[' ? ARRAY : OBJECT, buf, 0, buf.length);
    }

    /**
     * Returns the Java types corresponding to the argument types of the given
     * method descriptor.
     * 
     * @param methodDescriptor
     *            the type descriptor of the method.
     * @return the argument types of the given type descriptor.
     */
    public static Type[] getArgumentTypes(final String methodDescriptor) {
        char[] buf = methodDescriptor.toCharArray();
        // Offset 1 skips the opening '(' of the method descriptor.
        int off = 1;
        int size = 0;
        int c;
        // This first pass only counts arguments, so the array can be sized exactly. A '[' adds
        // nothing because the element type after it closes the argument:
        // "(I[JLjava/lang/String;)V" counts 3.
        while ((c = buf[off++]) != ')') {
            if (c == 'L') {
                while (buf[off++] != ';');
                ++size;
            } else if (c != '[') {
                ++size;
            }
        }
        Type[] args = new Type[size];
        off = 1;
        size = 0;
        while (buf[off] != ')') {
            args[size] = parseType(buf, off);
            // Object types store only the name, so the 'L' and ';' add 2; arrays store their full
            // descriptor and primitives have length 1. "Ljava/lang/String;" has len 16 and
            // advances 18.
            off += args[size].len + (args[size].sort == OBJECT ? 2 : 0);
            ++size;
        }
        return args;
    }

    /**
     * Computes the size of the arguments and of the return value of a method.
     * 
     * @param desc
     *            the descriptor of the method.
     * @return the size of the arguments (plus one) shifted left by two, ORed
     *         with the size of the return value (0 for void, 2 for long and
     *         double, 1 otherwise).
     */
    public static int getArgumentsAndReturnSizes(final String desc) {
        // Starts at 1, the extra slot the return value documents.
        int n = 1;
        int c = 1;
        while (true) {
            char car = desc.charAt(c++);
            if (car == ')') {
                car = desc.charAt(c);
                // For "(IJ)D": n = 1 + 1 + 2 = 4, giving 4 << 2 | 2 = 18.
                return n << 2
                        | (car == 'V' ? 0 : (car == 'D' || car == 'J' ? 2 : 1));
            } else if (car == 'L') {
                while (desc.charAt(c++) != ';');
                ++n;
            } else if (car == '[') {
                // Skips the remaining dimensions; c stays on the element character, which the next
                // iteration reads as if it were an argument.
                while ((car = desc.charAt(c)) == '[') {
                    ++c;
                }
                if (car == 'D' || car == 'J') {
                    // An array takes one slot, but a 'D' or 'J' element adds 2 on the next
                    // iteration, so one is taken back here; other elements add 1 there.
                    --n;
                }
            } else if (car == 'D' || car == 'J') {
                n += 2;
            } else {
                ++n;
            }
        }
    }

    /**
     * Parses a type descriptor and returns the Java type corresponding to this
     * descriptor.
     * 
     * @param buf
     *            a buffer containing a type descriptor.
     * @param off
     *            the offset of this descriptor in the buffer.
     * @return the Java type corresponding to the given type descriptor.
     */
    private static Type parseType(final char[] buf, final int off) {
        switch (buf[off]) {
        case 'V':
            // Primitive types are shared instances, one per sort.
            return Type.VOID_TYPE;
        case 'Z':
            return Type.BOOLEAN_TYPE;
        case 'C':
            return Type.CHAR_TYPE;
        case 'B':
            return Type.BYTE_TYPE;
        case 'S':
            return Type.SHORT_TYPE;
        case 'I':
            return Type.INT_TYPE;
        case 'F':
            return Type.FLOAT_TYPE;
        case 'J':
            return Type.LONG_TYPE;
        case 'D':
            return Type.DOUBLE_TYPE;
        case '[': {
            int len = 1;
            while (buf[off + len] == '[') {
                ++len;
            }
            // Only an object element has a body to skip; a primitive element is the single
            // character counted by len + 1.
            if (buf[off + len] == 'L') {
                ++len;
                while (buf[off + len] != ';') {
                    ++len;
                }
            }
            // Array types keep the whole descriptor: "[[I" gives len 3.
            return new Type(ARRAY, buf, off, len + 1);
        }
        default: {
            int len = 1;
            while (buf[off + len] != ';') {
                ++len;
            }
            // Any other character is handled as an object type. Only the name between 'L' and ';'
            // is kept, so "Ljava/lang/Object;" gives off + 1 and len 16.
            return new Type(OBJECT, buf, off + 1, len - 1);
        }
        }
    }

    /**
     * Returns the sort of this Java type.
     * 
     * @return 0 to 8 for the primitive types, {@link #ARRAY ARRAY} or
     *         {@link #OBJECT OBJECT}.
     */
    public final int getSort() {
        return sort;
    }

    /**
     * Returns the internal name of the class corresponding to this object or
     * array type. The internal name of a class is its fully qualified name (as
     * returned by Class.getName(), where '.' are replaced by '/'. This method
     * should only be used for an object or array type.
     * 
     * @return the internal name of the class corresponding to this object type.
     */
    public final String getInternalName() {
        return new String(buf, off, len);
    }

    /**
     * Returns the descriptor corresponding to this Java type.
     * 
     * @return the descriptor corresponding to this Java type.
     */
    public final String getDescriptor() {
        StringBuffer buf = new StringBuffer();
        Type t = this;
        // Primitive types have no buffer; their descriptor character is the highest byte of off.
        if (t.buf == null) {
            buf.append((char) ((t.off & 0xFF000000) >>> 24));
        } else if (t.sort == ARRAY) {
            buf.append(t.buf, t.off, t.len);
        } else {
            // Restores the 'L' and ';' dropped when the type was parsed.
            buf.append('L');
            buf.append(t.buf, t.off, t.len);
            buf.append(';');
        }
        return buf.toString();
    }

    /**
     * Returns true if both given Java types are equal.
     * 
     * @param o
     *            the object to be compared to this Java type.
     * @return true if the given object represents the same Java type as this
     *         Java type.
     */
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Type)) {
            return false;
        }
        Type t = (Type) o;
        if (sort != t.sort) {
            return false;
        }
        // Primitive types of equal sort are equal without further checks. Reference types compare
        // characters, since equal names can sit in different buffers at different offsets.
        if (sort == OBJECT || sort == ARRAY) {
            if (len != t.len) {
                return false;
            }
            for (int i = off, j = t.off, end = i + len; i < end; i++, j++) {
                if (buf[i] != t.buf[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int hashCode() {
        // Matches equals: primitives hash by sort alone, reference types also by their name
        // characters.
        int hc = 13 * sort;
        if (sort == OBJECT || sort == ARRAY) {
            for (int i = off, end = i + len; i < end; i++) {
                hc = 17 * (hc + buf[i]);
            }
        }
        return hc;
    }

    public final String toString() {
        return getDescriptor();
    }
}
