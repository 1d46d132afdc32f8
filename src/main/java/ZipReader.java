/*
 * Parses a ZIP archive held wholly in memory, loaded from a file URL or from a class resource. The
 * constructors load the bytes, find the end-of-central-directory record and read each central
 * directory record into a ZipEntry. The entries are kept in a Vector whose slot 0 holds the reader
 * itself unless the manifest takes it. The integer readers advance one shared read position, so
 * setPosition must come before a run of reads. close drops the buffers and the entry list, and
 * getEntries then returns null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ZipReader {
    private boolean hasPendingBit;
    private byte compressionState;
    private boolean stored;
    private int bufferLimit;
    private byte[] window;
    private int windowPos;
    private long crcValue;
    byte[] outBuffer;
    private int windowSize;
    int entryCount;
    int centralOffset;
    int centralSize;
    long[] sizes;
    short[] huffCodes;
    short[] huffLengths;
    byte[] scratch;
    private int readPos;
    int dataLength;
    public byte[] data;
    Vector entries;

    public ZipReader(final String path) throws IOException {
        // A path starting with "/" is read as a class resource and any other path as a file URL;
        // the bytes go to the parsing constructor with open set to true.
        this(path.startsWith("/") ? readResource(path) : readFile(path), 0, false, true);
    }

    public static byte[] readFile(final String path) {
        FileConnection f = null;
        int len;
        DataInputStream in;
        byte[] data;
        try {
            f = (FileConnection) Connector.open(path, Connector.READ);
            // Returns null instead of throwing for a missing path, a directory, an unreadable file
            // or any error; the finally block closes the connection in every case.
            if (!f.exists() || f.isDirectory() || !f.canRead()) {
                return null;
            }
            // The array is sized from fileSize, so the whole file is held in memory.
            len = (int) f.fileSize();
            data = new byte[len];
            in = f.openDataInputStream();
            in.readFully(data);
            in.close();
            return data;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Throwable ex2) {
                }
            }
        }
    }

    public static byte[] readResource(final String path) {
        // The resource is looked up through the String class; a missing resource returns null.
        final InputStream r = path.getClass().getResourceAsStream(path);
        if (r != null) {
            byte[] data2;
            try {
                final DataInputStream in = new DataInputStream(r);
                // The array is sized from available() and filled with readFully.
                final byte[] data = new byte[r.available()];
                in.readFully(data);
                in.close();
                data2 = data;
            } catch (Throwable ex) {
                try {
                    r.close();
                    return null;
                } catch (Throwable ex2) {
                }
                return null;
            }
            try {
                r.close();
            } catch (Throwable ex3) {
            }
            return data2;
        }
        return null;
    }

    public ZipReader(final byte[] data, final int bufferSize, final boolean preload,
                     final boolean open) throws IOException {
        // Uses a default window size of 1024.
        this(data, 1024, bufferSize, preload, open);
    }

    public ZipReader(final byte[] data, final int windowSize, final int bufferSize,
                     final boolean preload, final boolean open) throws IOException {

        this.window = new byte[32768];
        this.scratch = new byte[8];
        // The smallest end-of-central-directory record is 22 bytes long, so with open set, null
        // data or anything shorter than 23 bytes throws IOException.
        if (data == null || (open && data.length < 23)) {
            throw new IOException();
        }

        this.setData(data, data.length);

        if (open && !this.readEndOfCentralDirectory()) {
            throw new IOException();
        }

        this.reset();

        this.stored = preload;
        this.bufferLimit = bufferSize;
        this.huffCodes = new short[1152];
        this.huffLengths = new short[128];
        this.windowSize = windowSize;
        this.outBuffer = new byte[windowSize + 300];
    }

    final void reset() {
        this.hasPendingBit = false;
        this.compressionState = 0;
        this.sizes = new long[2];
        this.windowPos = 0;
        this.crcValue = 0L;
        this.entryCount = 0;
        this.centralOffset = 0;
        this.centralSize = 0;
    }

    public void close() {
        this.data = null;
        this.entries = null;
        this.sizes = null;
        this.huffCodes = null;
        this.huffLengths = null;
    }

    void setPosition(final int pos) {
        this.readPos = pos;
    }

    private void setData(final byte[] data, final int dataLength) {
        this.readPos = 0;
        this.data = data;
        this.dataLength = dataLength;
    }

    int getPosition() {
        return this.readPos;
    }

    void skipBytes(final int count) {
        this.readPos += count;
    }

    private int readIntBE() {
        final byte[] buf = this.data;
        // Each byte is masked with 0xFF so that a negative byte adds no sign bits.
        return (buf[this.readPos++] & 0xFF) << 24 | (buf[this.readPos++] & 0xFF) << 16
                | (buf[this.readPos++] & 0xFF) << 8 | buf[this.readPos++] & 0xFF;
    }

    int readShortLE() {
        final byte[] buf = this.data;
        // The result is always in the range 0 to 65535.
        return buf[this.readPos++] & 0xFF | (buf[this.readPos++] & 0xFF) << 8;
    }

    private int readIntLE() {
        final byte[] buf = this.data;
        return buf[this.readPos++] & 0xFF | (buf[this.readPos++] & 0xFF) << 8
                | (buf[this.readPos++] & 0xFF) << 16 | (buf[this.readPos++] & 0xFF) << 24;
    }

    private boolean readEndOfCentralDirectory() {
        boolean status = false;
        final byte[] buf = this.data;

        // Scan backwards for the end-of-central-directory signature
        int i = this.dataLength - 22;
        // The search starts 22 bytes before the end, where the smallest record would begin, and
        // stops before index 0.
        while (i > 0) {
            if (buf[i] == 80 && buf[i + 1] == 75 && buf[i + 2] == 5 && buf[i + 3] == 6) break;
            --i;
        }

        // Only a record found at index 20 or later is used; otherwise status stays false and the
        // constructor throws.
        if (i >= 20) {
            // Byte 16 of the record holds the offset of the central directory, which becomes the
            // read position.
            this.setPosition(i + 16);
            final int offset = this.readIntLE();
            this.setPosition(offset);

            Vector list = this.entries = new Vector();
            // The reader sits in slot 0 as a placeholder, and callers test for it before scanning.
            list.addElement(this);

            while (true) {
                final int sig = this.readIntBE();
                // Reading the signature big-endian lets the four bytes be compared as one int; the
                // loop ends at the first record that does not carry it.
                if (sig != 1347092738) break;

                final ZipEntry e = new ZipEntry(null);
                // Skips the two version fields of the record.
                this.skipBytes(4);
                e.flags = this.readShortLE();
                e.setMethod(this.readShortLE());
                e.dosTime = this.readIntLE();
                e.crc = this.readIntLE();
                e.compressedSize = this.readIntLE();
                e.uncompressedSize = this.readIntLE();
                e.nameLength = this.readShortLE();

                final int extraLen = this.readShortLE();
                final int commentLen = this.readShortLE();
                // Skips the disk number and the internal and external attributes.
                this.skipBytes(8);
                e.localHeaderOffset = this.readIntLE();

                // The name is decoded in place from the archive bytes, starting at the current
                // position.
                e.setName(this.data, this.getPosition(), e.nameLength);
                this.skipBytes(e.nameLength);

                // Entries that isDirectory reports are left out of the list, but their bytes are
                // still skipped. The manifest overwrites the placeholder, so the reader is then no
                // longer in the list.
                if (!e.isDirectory()) {
                    if (e.name.equals("META-INF/MANIFEST.MF")) {
                        // Move manifest to front of the list
                        list.setElementAt(e, 0);
                    }
                    else {
                        list.addElement(e);
                    }
                }

                // Skipping the extra field and the comment leaves the position at the next record.
                this.skipBytes(extraLen + commentLen);
            }

            status = true;
        }
        return status;
    }

    public Vector getEntries() {
        return this.entries;
    }
}
