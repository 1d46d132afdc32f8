/**
 * The preverifier's class reader. It keeps the class bytes and hands the work on to ASM's reader.
 */
final class ClassReader {

    /**
     * The class file as read from disk.
     */
    final byte[] classBytes;

    ClassReader(final byte[] classBytes) {
        this.classBytes = classBytes;
    }

    /**
     * Starts the writer from this class's constant pool. The writer gets a reader of its own: a
     * writer made from the reader that replays the class copies each method unchanged, old frames
     * and all, so nothing would be computed.
     */
    void preverify(final ClassWriter out) {
        out.writer = new org.objectweb.asm.ClassWriter(
                new org.objectweb.asm.ClassReader(classBytes), out.flags);
    }

    /**
     * Replays the class into the writer started by preverify(out). SKIP_FRAMES skips the old
     * frames.
     */
    void preverify(final ClassWriter out, final int flags) {
        new org.objectweb.asm.ClassReader(classBytes).accept(out.writer, flags);
    }
}
