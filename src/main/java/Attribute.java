/**
 * Stores an attribute as a name plus a byte copy that read takes from the reader's class bytes,
 * with nodes chained through next into a list. getCount, computeSize and putAttributes walk from
 * this node to the end of the chain. The size that computeSize returns matches the bytes that
 * putAttributes writes.
 */
public final class Attribute {
	public final String name;
	private byte[] data;
	Attribute next;
	protected Attribute(final String name) {
		this.name = name;
	}
	protected final Attribute read(final ClassReader cr, final int off,
			final int len) {
		Attribute attr;
		(attr = new Attribute(name)).data = new byte[len];
		System.arraycopy(cr.classBytes, off, attr.data, 0, len);
		return attr;
	}
	private ByteVector toByteVector() {
		ByteVector l;
		(l = new ByteVector()).data = data;
		l.length = data.length;
		return l;
	}
	final int getCount() {
		int count = 0;
		Attribute attr = this;
		while (attr != null) {
			count += 1;
			attr = attr.next;
		}
		return count;
	}
	final int computeSize(final ClassWriter pool, final byte[] code,
			final int len, final int maxStack, final int maxLocals) {
		int size = 0;
		Attribute attr = this;
		while (attr != null) {
			pool.newUtf8(attr.name);
			// Six bytes cover the two-byte name index and four-byte length that putAttributes
			// writes before the data.
			size += attr.toByteVector().length + 6;
			attr = attr.next;
		}
		return size;
	}
	final void putAttributes(final ClassWriter pool, final byte[] code,
			final int len, final int maxStack, final int maxLocals,
			final ByteVector out) {
		Attribute attr = this;
		while (attr != null) {
			ByteVector l;
			l = (l = attr.toByteVector());
			out.putShort(pool.newUtf8(attr.name)).putInt(l.length);
			out.putBytes(l.data, 0, l.length);
			attr = attr.next;
		}
	}
}
