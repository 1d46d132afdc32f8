/**
 * Encodes annotation values into a shared ByteVector, taking constant pool indexes from pool, with
 * one writer per annotation or nested value list. Each visit method bumps count and appends a
 * one-byte tag plus pool indexes, optionally after the element name. visitAnnotation and
 * visitArray first write a zero short as a placeholder and return a child writer on the same
 * buffer; the child's visitEnd later overwrites that placeholder with its own count. Writers are
 * chained through next, and putTo or putAnnotations walk that chain to close each writer and copy
 * the buffers out with size and count headers.
 */
final class AnnotationWriter
{

    /**
     * Array elements are unnamed, so the child gets writeName false; its lengthOffset is
     * buffer.length - 2, which is the placeholder short just written.
     */
    public AnnotationWriter visitArray(String name)
    {
        count++;
        if(writeName)
            buffer.putShort(pool.newUtf8(name));
        buffer.putByteShort(91, 0);
        return new AnnotationWriter(pool, false, buffer, buffer, buffer.length - 2);
    }

    /**
     * parentBuffer.data is read only here, after all writes, because ByteVector may swap in a
     * larger array; the count is stored big-endian, e.g. 258 becomes bytes 1 and 2.
     */
    public void visitEnd()
    {
        if(parentBuffer != null)
        {
            byte data[];
            (data = parentBuffer.data)[lengthOffset] = (byte)(count >>> 8);
            data[lengthOffset + 1] = (byte)count;
        }
    }

    /**
     * Sums the byte lengths of this writer and every writer after it on the next chain.
     */
    final int getSize()
    {
        int i = 0;
        for(AnnotationWriter writer = this; writer != null; writer = writer.next)
        {
            i += writer.buffer.length;
        }

        return i;
    }

    final void putTo(ByteVector out)
    {
        int i = 0;
        // j starts at 2 to cover the count short, so the int header is the byte length of
        // everything that follows it.
        int j = 2;
        AnnotationWriter prev = null;
        for(AnnotationWriter writer = this; writer != null; writer = writer.next)
        {
            i++;
            j += writer.buffer.length;
            writer.visitEnd();
            // Builds backward links while counting, so the second loop can emit buffers in reverse
            // chain order; for a chain A to B of 10 and 6 bytes it writes 18, then 2, then B, then
            // A.
            writer.previous = prev;
            prev = writer;
        }

        out.putInt(j);
        out.putShort(i);
        for(AnnotationWriter writer = prev; writer != null; writer = writer.previous)
        {
            out.putBytes(writer.buffer.data, 0, writer.buffer.length);
        }

    }

    static void putAnnotations(AnnotationWriter writers[], int offset, ByteVector out)
    {
        // One byte for the slot count plus a two-byte count per slot; with 3 writers and offset 1
        // that is 1 + 4 = 5 before the buffer sizes are added.
        int size = 1 + 2 * (writers.length - offset);
        for(int k = offset; k < writers.length; k++)
        {
            // A null slot adds no bytes but still gets its two-byte count, written as 0 by the
            // loop below.
            size += writers[k] != null ? writers[k].getSize() : 0;
        }

        out.putInt(size).putByte(writers.length - offset);
        for(int l = offset; l < writers.length; l++)
        {
            AnnotationWriter writer = writers[l];
            AnnotationWriter prev = null;
            int count = 0;
            for(; writer != null; writer = writer.next)
            {
                count++;
                writer.visitEnd();
                writer.previous = prev;
                prev = writer;
            }

            out.putShort(count);
            for(AnnotationWriter current = prev; current != null; current = current.previous)
            {
                out.putBytes(current.buffer.data, 0, current.buffer.length);
            }

        }

    }

    /**
     * Each call adds one to count even for a primitive array, whose elements go inside one array
     * entry with their own tag and pool index.
     */
    public void visitValue(String name, Object obj)
    {
        count++;
        if(writeName)
            buffer.putShort(pool.newUtf8(name));
        if(obj instanceof String)
            buffer.putByteShort(115, pool.newUtf8((String)obj));
        else
        if(obj instanceof Byte)
            buffer.putByteShort(66, pool.newInteger(((Byte)obj).byteValue()).index);
        else
        if(obj instanceof Boolean)
        {
            // Booleans are stored as integer constants 1 or 0, the same mapping used for boolean[]
            // elements below.
            int i = ((Boolean)obj).booleanValue() ? 1 : 0;
            buffer.putByteShort(90, pool.newInteger(i).index);
        } else
        if(obj instanceof Character)
            buffer.putByteShort(67, pool.newInteger(((Character)obj).charValue()).index);
        else
        if(obj instanceof Short)
            buffer.putByteShort(83, pool.newInteger(((Short)obj).shortValue()).index);
        else
        if(obj instanceof Type)
            buffer.putByteShort(99, pool.newUtf8(((Type)obj).getDescriptor()));
        else
        if(obj instanceof byte[])
        {
            byte bytes[] = (byte[])obj;
            // The array header carries the element count directly rather than a pool index.
            buffer.putByteShort(91, bytes.length);
            for(int j = 0; j < bytes.length; j++)
            {
                buffer.putByteShort(66, pool.newInteger(bytes[j]).index);
            }

        } else
        if(obj instanceof boolean[])
        {
            boolean booleans[] = (boolean[])obj;
            buffer.putByteShort(91, booleans.length);
            for(int k = 0; k < booleans.length; k++)
            {
                buffer.putByteShort(90, pool.newInteger(booleans[k] ? 1 : 0).index);
            }

        } else
        if(obj instanceof short[])
        {
            short shorts[] = (short[])obj;
            buffer.putByteShort(91, shorts.length);
            for(int l = 0; l < shorts.length; l++)
            {
                buffer.putByteShort(83, pool.newInteger(shorts[l]).index);
            }

        } else
        if(obj instanceof char[])
        {
            char chars[] = (char[])obj;
            buffer.putByteShort(91, chars.length);
            for(int i1 = 0; i1 < chars.length; i1++)
            {
                buffer.putByteShort(67, pool.newInteger(chars[i1]).index);
            }

        } else
        if(obj instanceof int[])
        {
            int ints[] = (int[])obj;
            buffer.putByteShort(91, ints.length);
            for(int j1 = 0; j1 < ints.length; j1++)
            {
                buffer.putByteShort(73, pool.newInteger(ints[j1]).index);
            }

        } else
        if(obj instanceof long[])
        {
            long longs[] = (long[])obj;
            buffer.putByteShort(91, longs.length);
            for(int k1 = 0; k1 < longs.length; k1++)
            {
                buffer.putByteShort(74, pool.newLong(longs[k1]).index);
            }

        } else
        if(obj instanceof float[])
        {
            float floats[] = (float[])obj;
            buffer.putByteShort(91, floats.length);
            for(int l1 = 0; l1 < floats.length; l1++)
            {
                buffer.putByteShort(70, pool.newFloat(floats[l1]).index);
            }

        } else
        if(obj instanceof double[])
        {
            double doubles[] = (double[])obj;
            buffer.putByteShort(91, doubles.length);
            for(int i2 = 0; i2 < doubles.length; i2++)
            {
                buffer.putByteShort(68, pool.newDouble(doubles[i2]).index);
            }

        } else
        {
            // Any other value goes through newConstant, and its tag indexes the code string, so an
            // entry tagged 3 as setInt sets it yields 'I'.
            ConstantEntry entry = pool.newConstant(obj);
            buffer.putByteShort(".s.IFJDCS".charAt(entry.tag), entry.index);
        }
    }

    public void visitEnum(String name, String desc, String value)
    {
        count++;
        if(writeName)
            buffer.putShort(pool.newUtf8(name));
        // Writes the desc index after the tag byte, then the value index.
        buffer.putByteShort(101, pool.newUtf8(desc)).putShort(pool.newUtf8(value));
    }

    public AnnotationWriter visitAnnotation(String name, String desc)
    {
        count++;
        if(writeName)
            buffer.putShort(pool.newUtf8(name));
        // Annotation members are named, so unlike visitArray the child writer is created with
        // writeName true.
        buffer.putByteShort(64, pool.newUtf8(desc)).putShort(0);
        return new AnnotationWriter(pool, true, buffer, buffer, buffer.length - 2);
    }
    
    /**
     * lengthOffset is where visitEnd writes count into parentBuffer; a null parentBuffer means
     * visitEnd writes nothing.
     */
    AnnotationWriter(ClassWriter pool, boolean writeName, ByteVector buffer, ByteVector parentBuffer, int lengthOffset)
    {
        this.pool = pool;
        this.writeName = writeName;
        this.buffer = buffer;
        this.parentBuffer = parentBuffer;
        this.lengthOffset = lengthOffset;
    }

    private final ClassWriter pool;
    private final boolean writeName;
    private final ByteVector buffer;
    private final ByteVector parentBuffer;
    private final int lengthOffset;
    /**
     * Number of values visited on this writer, written out by visitEnd or as the per-slot count.
     */
    private int count;
    AnnotationWriter next;
    /**
     * Set only while putTo or putAnnotations walk the chain, to reverse it for output.
     */
    private AnnotationWriter previous;
}
