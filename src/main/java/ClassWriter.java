/**
 * The preverifier's class writer and its constant pool, handed on to ASM's ClassWriter.
 */
final class ClassWriter {

    /**
     * ASM ClassWriter flags, as COMPUTE_MAXS and COMPUTE_FRAMES.
     */
    final int flags;

    /**
     * Made by ClassReader.preverify from the class's constant pool.
     */
    org.objectweb.asm.ClassWriter writer;

    ClassWriter(final int flags) {
        this.flags = flags;
    }

    /**
     * The written class file.
     */
    byte[] toBytes() {
        return writer.toByteArray();
    }

    int newUtf8(final String value) {
        return writer.newUTF8(value);
    }

    ConstantEntry newInteger(final int value) {
        final ConstantEntry entry = new ConstantEntry(writer.newConst(new Integer(value)));
        entry.setInt(value);
        return entry;
    }

    ConstantEntry newLong(final long value) {
        final ConstantEntry entry = new ConstantEntry(writer.newConst(new Long(value)));
        entry.setLong(value);
        return entry;
    }

    ConstantEntry newFloat(final float value) {
        final ConstantEntry entry = new ConstantEntry(writer.newConst(new Float(value)));
        entry.setFloat(value);
        return entry;
    }

    ConstantEntry newDouble(final double value) {
        final ConstantEntry entry = new ConstantEntry(writer.newConst(new Double(value)));
        entry.setDouble(value);
        return entry;
    }

    /**
     * Numbers go to their own pool entries; a string becomes a string constant (tag 8).
     */
    ConstantEntry newConstant(final Object value) {
        if (value instanceof Integer) {
            return newInteger(((Integer) value).intValue());
        }
        if (value instanceof Long) {
            return newLong(((Long) value).longValue());
        }
        if (value instanceof Float) {
            return newFloat(((Float) value).floatValue());
        }
        if (value instanceof Double) {
            return newDouble(((Double) value).doubleValue());
        }
        final ConstantEntry entry = new ConstantEntry(writer.newConst(value));
        entry.set(8, (String) value, null, null);
        return entry;
    }
}
