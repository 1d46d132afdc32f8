/**
 * Growable byte buffer that writes values big-endian and returns itself so calls can be chained.
 * Each put method checks room first, grows data through ensureCapacity when needed, writes at
 * length and then advances length. Growth replaces the data array, so any code holding data must
 * read it again after a put. putUtf8 writes a two-byte length prefix followed by a modified UTF-8
 * encoding of the string.
 */
public final class ByteVector { 
    
      
    public ByteVector() {
        this.data = new byte[64];
    }

    
   

    public ByteVector(int initialSize) {
        this.data = new byte[initialSize];
    }

    
   

    /**
     * The int is truncated to its low eight bits.
     */
    public final ByteVector putByte(int byteValue) {
        int length;
        if ((length=this.length) + 1 > data.length) {
            ensureCapacity(1);
        }
        data[length++] = (byte) byteValue;
        this.length = length;
        return this;
    }

    final ByteVector putByteByte(int byteValue1, int byteValue2) {
        int length;
        if ((length=this.length) + 2 > this.data.length) {
            ensureCapacity(2);
        }
        byte[] data = this.data;
        data[length++] = (byte) byteValue1;
        data[length++] = (byte) byteValue2;
        this.length = length;
        return this;
    }

    
  

    /**
     * High byte first, so 0x1234 becomes 0x12 then 0x34; bits above sixteen are dropped.
     */
    public final ByteVector putShort(int shortValue) {
        int length;
        if ((length=this.length) + 2 > this.data.length) {
            ensureCapacity(2);
        }
        byte[] data = this.data;
        data[length++] = (byte) (shortValue >>> 8);
        data[length++] = (byte) shortValue;
        this.length = length;
        return this;
    }

 
   

    final ByteVector putByteShort(int byteValue, int shortValue) {
        int length;
        if ((length=this.length) + 3 > this.data.length) {
            ensureCapacity(3);
        }
        byte[] data = this.data;
        data[length++] = (byte) byteValue;
        data[length++] = (byte) (shortValue >>> 8);
        data[length++] = (byte) shortValue;
        this.length = length;
        return this;
    }

   
  


    /**
     * Most significant byte first; for 0x01020304 the bytes are 1, 2, 3, 4.
     */
    public final ByteVector putInt(int intValue) {
        int length;
        if ((length=this.length) + 4 > this.data.length) {
            ensureCapacity(4);
        }
        byte[] data = this.data;
        data[length++] = (byte) (intValue >> 24);
        data[length++] = (byte) (intValue >>> 16);
        data[length++] = (byte) (intValue >>> 8);
        data[length++] = (byte) intValue;
        this.length = length;
        return this;
    }

    
   


    /**
     * The high 32 bits are written first, then the low 32, each most significant byte first.
     */
    public final ByteVector putLong(long longValue) {
        int length;
        if ((length=this.length) + 8 > this.data.length) {
            ensureCapacity(8);
        }
        byte[] data = this.data;
        int intValue = (int) (longValue >>> 32);
        data[length++] = (byte) (intValue >> 24);
        data[length++] = (byte) (intValue >>> 16);
        data[length++] = (byte) (intValue >>> 8);
        data[length++] = (byte) intValue;
        intValue = (int) longValue;
        data[length++] = (byte) (intValue >> 24);
        data[length++] = (byte) (intValue >>> 16);
        data[length++] = (byte) (intValue >>> 8);
        data[length++] = (byte) intValue;
        this.length = length;
        return this;
    }
    

    public final ByteVector putUtf8(String stringValue) {
        int charLength = stringValue.length();
        int length;
        if ((length=this.length) + 2 + charLength > this.data.length) {
            ensureCapacity(2 + charLength);
        }
        byte[] data = this.data;
        
        // The char count is written as a provisional length; it stays correct only when every char
        // is in the single-byte range.
        data[length++] = (byte) (charLength >>> 8);
        data[length++] = (byte) charLength;
        int i = 0;
        for (; i < charLength; ++i) {
            char c;
            // Fast path copies chars 1 to 0x7F as one byte each and stops at the first char
            // outside that range.
            if ((c=stringValue.charAt(i)) > 0 && c <= 0x7F) {
                data[length++] = (byte) c;
            } else {
                break;
            }
        }
        int byteLength = i;
        for (int j = i; j < charLength; ++j) {
            char c;
            if ((c=stringValue.charAt(j)) > 0 && c <= 0x7F) {
                byteLength++;
            } else if (c > 0x7FF) {
                byteLength += 3;
            } else {
                // The zero char and chars up to 0x7FF take two bytes, so the zero char is written
                // as 0xC0 0x80 rather than a zero byte.
                byteLength += 2;
            }
        }
        // this.length still marks the start of the prefix here, so the real byte length overwrites
        // the provisional count.
        data[this.length] = (byte) (byteLength >>> 8);
        data[this.length + 1] = (byte) byteLength;
        if (this.length + 2 + byteLength > data.length) {
            // length is stored first so ensureCapacity copies the prefix and fast-path bytes
            // already written, and data must then be reread.
            this.length = length;
            ensureCapacity(2 + byteLength);
            data = this.data;
        }
        for (int j = i; j < charLength; ++j) {
            char c;
            if ((c=stringValue.charAt(j)) > 0 && c <= 0x7F) {
                data[length++] = (byte) c;
            } else if (c > 0x7FF) {
                data[length++] = (byte) (0xE0 | c >> 12 & 0xF);
                data[length++] = (byte) (0x80 | c >> 6 & 0x3F);
                data[length++] = (byte) (0x80 | c & 0x3F);
            } else {
                data[length++] = (byte) (0xC0 | c >> 6 & 0x1F);
                data[length++] = (byte) (0x80 | c & 0x3F);
            }
        }
        this.length = length;
        return this;
    }

 
   

    /**
     * With a null source, length still advances by byteLength and the gap keeps whatever the array
     * already holds.
     */
    public final ByteVector putBytes( byte[] byteArrayValue, int byteOffset, int byteLength) {
        if (length + byteLength > data.length)
            ensureCapacity(byteLength);        
        if (byteArrayValue !=null)
            System.arraycopy(byteArrayValue, byteOffset, data, length, byteLength);       
        length += byteLength;
        return this;
    }

    /**
     * Enlarge this byte vector so that it can receive n more bytes.
     *
     * @param increment number of bytes to add to the capacity of this
     * ByteVector.
     */
    private void ensureCapacity(int increment) {
        // Doubling is used unless the request needs more: 64 bytes at length 60 with 200 more
        // requested grows to 260, with 10 more to 128.
        int newcapacity = 2 * data.length;
        int minCapacity = length + increment;
        byte[] newData = new byte[newcapacity > minCapacity ? newcapacity : minCapacity];
        System.arraycopy(data, 0, newData, 0, length);
        data = newData;
    }

    /**
     * Content of this vector.
     */
     byte[] data;

    /**
     * Actual number of bytes in this vector.
     */
     int length;

    
}
