import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * ZipFileWriter writes entries into a ZIP file.  It can use a static huffman
 * or it can analyze the data and build a huffman tree and use it to compress
 * the data.  It can write directories into a corresponding ZIP file.
 */
public final class ZipFileWriter
{
    private FileConnection file;

    byte[] outBuf;         // Output buffer for encoded data.
    private int bufCount;                 // Current number of encoded data bytes in buffer.
    OutputStream out;    // Encoded data is written to this stream.

    private int compressionMethod;
    private int crc;      // CRC of uncompressed data.
    private Vector entries;
    private boolean keepEntries;
    private ZipEntry currentEntry;
    private int entryBytesIn;
    private int written;
    private int dataStart;

    /**
     * The current write position inside windowCopy.
     */
    private int windowPos;
    /**
     * The window. The last characters compressed are stored
     * in this array. Its size is a multiple of 4.
     */
    private byte[] windowCopy;
    /**
     * Contains the input data waiting to be compressed.
     */
    private byte[] inBuf;
    /**
     * Index into the symbol buffer.
     */
    private int symbolCount;
    /**
     * Always points to the next unwritten byte.
     */
    private int inStart;
    /**
     * Points after the buffered input data.
     */
    private int inEnd;
    /**
     * The hashtables for the four quarters of the window.
     * 3 characters are indexed at one time.
     */
    IntShortMultiMap[] hashTables = new IntShortMultiMap[5];

    /**
     * Buffers the literal and match symbols of the current block.
     */
    private byte[] symbolBuf;

    /**
     * Specifies the type of block to be written in writeBlockHeader ().
     * Fixed Huffman compression = 1<br>
     * No compression = 0<br>
     * Dynamic Huffman compression = 2
     */
    private int blockType;
    /**
     * The frequency vectors for the deflate symbols.
     */
    private int[] litFreq;
    private int[] distFreq;
    /**
     * The assigned binary codes for the deflate symbols.
     * They are stored with the bit order reversed.
     */
    int[] litLenCodes;
    /**
     * The needed bits for each deflate code
     */
    byte[] litLenLengths;
    int[] distCodes;
    byte[] distLengths;
    /**
     * The bit buffer for booleans and huffman bits
     * Index 0 contains the bits.
     * Index1 contains the bitCounter. Always < 8.
     */
    private int[] bitBuf;
    private int stage;
    private boolean finalBlock;
    private boolean matchEnabled;

    public ZipFileWriter(final String fileName) throws IOException
    {
        FileConnection fc = null;
        boolean ok = false;

        try
        {
            fc = (FileConnection) Connector.open(fileName, Connector.WRITE);

            if (fc != null)
            {
                // delete file
                try
                {
                    // An existing file is cut to zero length. If truncation throws, the file is
                    // created instead. Only success on one of these keeps the connection.
                    fc.truncate(0);

                    ok = true;
                }
                catch (final Throwable t1)
                {
                    // create file
                    try
                    {
                        fc.create();

                        ok = true;
                    }
                    catch (final Throwable t2)
                    {
                    }
                }

                if (ok)
                {
                    this.file = fc;

                    init(fc.openOutputStream(), 1024, 0, 32768, 8192, 32768, true);
                }
                else
                {
                    fc.close(); // close connection
                }
            }
        }
        catch (final Throwable t)
        {
            ok = false;

            if (fc != null)
            {
                try
                {
                    fc.close(); // close connection
                }
                catch (final Throwable t3)
                {
                }
            }
        }

        // Any failure closes the connection and ends in an IOException without a message.
        if (!ok)
        {
            throw new IOException();
        }
    }

    /**
     * Initializes the internal variables so the deflate procedure can be
     * reused.
     */
    private void resetState()
    {
        int i;

        blockType = 2;
        stage = 0;

        for (i = 0; i < 4; i++)
        {
            hashTables[i] = new IntShortMultiMap(1024 * 2);
        }

        finalBlock = false;
    }

    /**
     * Initializes the object with the stream and the buffers.
     *
     * @param out the stream the zip data is written to
     * @param inputSize the size of the input buffer without the 300 bytes reserve
     * @param reserved not used
     * @param windowSize the size of the match window
     * @param symbolSize the size of the symbol buffer
     * @param maxBufLength the size of the output buffer
     * @param keepEntries true if the entries are kept to write the central directory
     */
    private void init(final OutputStream out, final int inputSize, final int reserved, final int windowSize, final int symbolSize, final int maxBufLength, final boolean keepEntries)
    {
        this.setOutput(out, maxBufLength);
        this.compressionMethod = 8; // deflated
        this.keepEntries = keepEntries;
        if (keepEntries)
        {
            entries = new Vector();
        }
        currentEntry = null;
        // The deflate variables have to be initalized first

        bitBuf = new int[2];

        // The extra 300 bytes match what compress holds back, so after each shift at least
        // inputSize bytes are free and writeDeflate always makes progress.
        this.inBuf = new byte[inputSize + 300];
        this.litFreq = new int[286];
        this.distFreq = new int[30];
        // The window size is rounded down to a multiple of 4 so the four quarters are equal.
        // Example: 32768 gives quarters of 8192.
        this.windowCopy = new byte[windowSize / 4 * 4];
        this.matchEnabled = true;

        int symbolLength = symbolSize;
        // at least 1024
        if ((symbolLength < 1024) && (symbolLength > 0))
        {
            symbolLength = 1024;
        }
        this.symbolBuf = new byte[symbolLength];

        resetState();
    }

    /**
     * Operates like flushInput (), but compresses all the buffered input,
     * writes the final block and ends the deflate stream.
     */
    public void finish() throws IOException
    {
        flushInput();
        if (blockType == 2)//always
        {
            // At most 8/3 symbol bytes are needed per pending input byte: a 3-byte match takes 7
            // bytes and a literal 255 takes 2. Example: 300 pending bytes need 800 bytes of room
            // plus 8.
            if ((symbolCount + 8 + ((inEnd - inStart) * 8 / 3)) > symbolBuf.length)
            {
                flushBlock();
            }
            compress(true);

            // The final flag must be set before flushBlock so its header carries the last-block
            // bit.
            finalBlock = true;
            flushBlock();
        }
        else
        {
            compress(true);
        }
        finishDeflate();
    }

    /**
     * Compresses the buffered input except for the last 300 bytes.
     */
    public void flushInput() throws IOException
    {
        compress(false);
    }

    /**
     * Adds the data given in buffer to the input buffer, compresses
     * whatever can be compressed and updates the CRC.
     */
    public void writeDeflate(final byte[] buffer, final int offset, final int numBytes) throws IOException
    {
        int currentByte = 0;//bytes written up to now
        crc = updateCrc(crc, buffer, offset, numBytes);
        //write all bytes
        while (currentByte != numBytes)
        {
            //test how much space is left in inBuf
            if ((inBuf.length - inEnd) >= (numBytes - currentByte))//then the rest will fit in
            {
                System.arraycopy(buffer, currentByte + offset, inBuf, inEnd, numBytes - currentByte);
                inEnd += (numBytes - currentByte);
                currentByte = numBytes;
            }
            else//otherwise fill the buffer up
            {
                System.arraycopy(buffer, currentByte + offset, inBuf, inEnd, inBuf.length - inEnd);
                currentByte += inBuf.length - inEnd;
                inEnd = inBuf.length;
            }
            compress(false);
        }
    }

    /**
     * Looks up the longest match for the three characters at inputIndex
     * in all four hashtables. Length is max 258.
     *
     * @param positions receives the distance at index 0 and the length
     * at index 1
     * @param inputIndex the position where the match should be found inside
     * inBuf
     * @return true if a match is found, false otherwise.
     */
    private boolean findMatch(final int[] positions, final int inputIndex)
    {
        Node foundNodes = null;
        final int[] curMatch = new int[2];
        positions[1] = 0;

        for (int i = 0; i < 4; i++)
        {//the four hashtables
            // Each byte is shifted by 128 into 0..255, so the three bytes fill separate 8-bit
            // lanes of one int key. Example: bytes -1, 0, 1 give (127 << 16) | (128 << 8) | 129.
            foundNodes = hashTables[i].find((128 + inBuf[inputIndex] << 16) | (128 + inBuf[inputIndex + 1] << 8) | (128 + inBuf[inputIndex + 2]));
            if ((foundNodes != null) && (foundNodes.count != 0))
            {
                longestMatch(foundNodes, curMatch, inputIndex);
                if (curMatch[1] > positions[1])//take the longer one
                {
                    positions[0] = curMatch[0];
                    positions[1] = curMatch[1];
                }
            }
        }
        if (positions[1] != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * calculates the matchlength of the several entries for one character
     * triple and takes the one with the highest length
     */
    private void longestMatch(final Node nodes, final int[] position, final int inputIndex)
    {
        int match = 0;
        int result = 0;
        int matchLen = 0;
        int matchPos = 0;

        //go down the calculated list of entries
        for (int c = nodes.count - 1; c >= 0; c--)
        {
            //match the whole level of the node
            for (match = 3; match < 258; match++)
            {
                if (inputIndex + match >= inBuf.length)
                {
                    break;
                }

                if (nodes.values[c] < windowPos)
                {
                    // The period of the read is the match distance, so a match longer than its
                    // distance repeats the pattern like deflate's overlapping copy. Example:
                    // stored position 10, windowPos 12, match index 5 reads 10 + 5 % 2 = 11. Only
                    // bytes already in the window are read.
                    result = (nodes.values[c] + (match % (windowPos - nodes.values[c]))) % windowCopy.length;
                }
                else
                {
                    result = (nodes.values[c] + (match % (windowPos + windowCopy.length - nodes.values[c]))) % windowCopy.length;
                }

                if (inBuf[inputIndex + match] != windowCopy[result])
                {
                    break;
                }
            }
            //keep the longest match found so far
            if (match > matchLen)
            {
                matchLen = match;
                matchPos = c;

                if (matchLen == 258)
                {
                    break;
                }
            }
        }
        // write "position" relative to windowpos and not inBuf
        position[0] = (windowPos - nodes.values[matchPos] + windowCopy.length) % windowCopy.length;
        position[1] = matchLen;
    }

    /**
     * Emits a match.
     * If symbolBuf.length == 0 it writes the huffman symbols directly to
     * the output, otherwise the match is stored in symbolBuf and counted.
     */
    private void emitMatch(final int matchPos, final int matchLen) throws IOException
    {
        //emit a match record
        final int lengthCode;
        final int distanceCode;
        final int directSymCode;
        final byte direcLengCode;
        final int directDistCode;

        lengthCode = findCode(lengthCodeBase, matchLen);
        directSymCode = 257 + lengthCode;
        direcLengCode = (byte) (matchLen - lengthCodeBase[(lengthCode << 1) + 1]);
        distanceCode = findCode(distCodeBase, matchPos);
        directDistCode = matchPos - distCodeBase[(distanceCode << 1) + 1];

        // -1 marks a code > 255, followed by the length code - 255,
        // the extra length bits, the distance code and three bytes of extra distance bits
        if (symbolBuf.length != 0)
        {
            // A match record takes 7 bytes: -1, code minus 255 (2..30, never 0), extra length
            // bits, distance code, then the extra distance bits little endian in 3 bytes. Example:
            // length 10 gives code 264, stored as 9, extra 0.
            symbolBuf[symbolCount] = -1;//marks that a code > 255 follows
            symbolBuf[symbolCount + 1] = (byte) (directSymCode - 255);

            symbolBuf[symbolCount + 2] = direcLengCode;
            symbolBuf[symbolCount + 3] = (byte) (distanceCode);
            symbolBuf[symbolCount + 4] = (byte) (directDistCode & 255);//bit0-7 und bit8-15 , bit16-23
            symbolBuf[symbolCount + 5] = (byte) (directDistCode >> 8 & 255);

            symbolBuf[symbolCount + 6] = (byte) (directDistCode >> 16 & 255);
            // Only 6 is added here because compress adds the seventh increment after every emitted
            // symbol.
            symbolCount += 6;

            litFreq[directSymCode]++;
            distFreq[distanceCode]++;
        }
        else
        {
            writeBits(litLenCodes[directSymCode], litLenLengths[directSymCode]);
            writeBits(direcLengCode, (byte) (lengthCodeBase[2 * (directSymCode - 257)]));
            writeBits(distCodes[distanceCode], distLengths[distanceCode]);
            writeBits(directDistCode, (byte) (distCodeBase[2 * (distanceCode)]));
        }
    }

    /**
     * Emits a literal, either into symbolBuf or directly to the output.
     */
    private void emitLiteral(final int inputIndex) throws IOException
    {
        final int charCode;//ranges from 0-255 but bytecompatible !

        charCode = ((int) inBuf[inputIndex] + 256) & 255;
        if (symbolBuf.length != 0)
        {
            litFreq[charCode]++;
            symbolBuf[symbolCount] = (byte) charCode;
            // A literal 255 is the same byte as the -1 match marker, so it is followed by 0.
            // flushBlock reads a 0 after -1 as literal 255 and a positive byte as a match.
            if (charCode == 255)// the combination -1 0 means a real code 255
            {
                symbolCount++;
                symbolBuf[symbolCount] = 0;
            }
        }
        else
        {
            writeBits(litLenCodes[charCode], litLenLengths[charCode]);
        }
    }

    /**
     * Compresses the buffered input.
     *
     * @param flushFlag True if all of the buffered input should be compressed,
     * otherwise the last 300 bytes are kept.
     */
    private void compress(final boolean flushFlag) throws IOException
    {
        final int end;
        int inputIndex;
        int matchPos;
        int matchLen;
        final int[] positions = new int[2];
        final int[] bestMatch = new int[2];

        int k;

        //copy all the remaining stuff from the end the the beginning
        if (inStart != 0)
        {
            System.arraycopy(inBuf, inStart, inBuf, 0, inEnd - inStart);
            inEnd -= inStart;
            inStart = 0;
        }
        if (flushFlag)//you can write to the end
        {
            end = inEnd;
        }
        else
        {
            //otherwise write all except for the last 300 bytes
            end = inEnd - 300;
        }
        inputIndex = 0;
        //iterate over all bytes that are to be written
        while (inputIndex < end)
        {
            matchLen = 1;
            matchPos = 0;
            if (matchEnabled)
            {
                if ((inputIndex < (end - 2)) && findMatch(positions, inputIndex))
                {
                    if (positions[1] > bestMatch[1])//a match longer than the best one is only remembered
                    {
                        bestMatch[0] = positions[0];
                        bestMatch[1] = positions[1];
                    }
                    else
                    {
                        matchPos = positions[0];
                        matchLen = positions[1];
                    }
                }
            }
            // When flushing, a match is cut so it never runs past the buffered input.
            if (flushFlag && (end - inputIndex < matchLen))
            {
                matchLen = end - inputIndex;
            }

            if (matchLen > 2)
            {
                emitMatch(matchPos, matchLen);
            }
            else
            {
                emitLiteral(inputIndex);
            }
            if (symbolBuf.length != 0)
            {
                symbolCount++;
                // The 8-byte reserve keeps room for one more 7-byte match record or a 2-byte
                // escaped literal before the next check.
                if (((symbolCount) + 8) > symbolBuf.length)//checkpoint if it would fill the buff it writes a block.
                {
                    flushBlock();
                }
            }
            if (matchEnabled)
            {
                for (k = 0; k < matchLen; k++)
                {
                    //insert the byte into the circle buffer
                    windowCopy[windowPos] = inBuf[inputIndex + k];
                    //index the triple in the hashtable of the current quarter
                    hashTables[windowPos / (windowCopy.length / 4)].add(((128 + inBuf[inputIndex + k]) << 16) | ((128 + inBuf[inputIndex + k + 1]) << 8) | (128 + inBuf[inputIndex + k + 2]), (short) windowPos);
                    //go on from the beginning when the end is reached
                    windowPos++;
                    //clear the table of the quarter that is entered next
                    if ((windowPos % (windowCopy.length / 4)) == 0)
                    {
                        if (windowPos == windowCopy.length)
                        {
                            windowPos = 0;
                        }
                        // The quarter about to be overwritten is cleared so its table never points
                        // at bytes that have been replaced.
                        hashTables[(windowPos / (windowCopy.length / 4)) % 4].clear();
                    }
                }
            }
            inputIndex += matchLen;
        }
        //remember how much bytes i have read yet
        inStart = inputIndex;
    }

    /**
     * Ends the previous block, writes the block header and sets up the
     * codes for the new block.
     */
    private void writeBlockHeader() throws IOException
    {
        // The first header of a stream has no preceding block to end. Later headers first write
        // the end-of-block code using the previous block's codes, so this must come before the
        // code arrays are replaced.
        if (stage == 0)
        {
            stage = 4;
        }
        else
        {
            writeBits(litLenCodes[256], litLenLengths[256]); //Write the code for end of block
        }
        if (finalBlock)
        {
            writeBits(1, (byte) 1); // Write "was last block"
        }
        else
        {
            writeBits(0, (byte) 1);
        }
        // BFINAL and then the 2-bit BTYPE are sent least significant bit first, as deflate
        // requires.
        writeBits(blockType, (byte) 2); // Then write "block type"

        this.litLenCodes = new int[286];
        this.litLenLengths = new byte[286];
        this.distCodes = new int[30];
        this.distLengths = new byte[30];

        if (blockType == 1)// Fixed huffman codes
        {
            initFixedTrees(litLenCodes, litLenLengths, distCodes, distLengths);
        }
        else if (blockType == 2)// Dynamic huffman codes
        {
            int i;

            //make sure at least two distance codes are used
            for (i = 0; i < 2; i++)
            {
                if (distFreq[i] == 0)
                {
                    distFreq[i] = 1;
                }
            }
            //make sure the end of block symbol is counted
            litFreq[256] = 1;
            // An empty block has no other literal, and a tree of one code gives it no bits.
            if (symbolCount == 0)
            {
                litFreq[0] = 1;
            }
            buildTree(litFreq, litLenLengths, 15);

            generateCodes(litLenCodes, litLenLengths);

            reverseCodes(litLenCodes, litLenLengths);

            // DISTANCE TREE:
            buildTree(distFreq, distLengths, 15);

            generateCodes(distCodes, distLengths);
            //They have to be reversed
            reverseCodes(distCodes, distLengths);

            // Write the trees in the compact form
            writeTrees(litLenLengths, distLengths);

            // Now reset the frequency counts.
            for (i = 0; i < 286; i++)
            {
                litFreq[i] = 0;
            }
            for (i = 0; i < 30; i++)
            {
                distFreq[i] = 0;
            }
        }
    }

    /**
     * Flushes the block to the File and does all the needed bookkeeping.
     */
    private void flushBlock() throws IOException
    {
        int counter;
        int charCode, matchPos;
        byte extraLen, extraDist;
        //print the block header to the file
        writeBlockHeader();
        //this is the code for the block
        counter = 0;
        while (counter < symbolCount)
        {
            charCode = symbolBuf[counter];

            if (charCode < 0)
            {
                charCode += 256;
            }
            if (charCode != 255)
            {
                writeBits(litLenCodes[charCode], litLenLengths[charCode]);
            }
            else
            {
                if (charCode == 255)
                {
                    counter++;
                    if (symbolBuf[counter] == 0)
                    {
                        writeBits(litLenCodes[255], litLenLengths[255]);
                    }
                    else if (symbolBuf[counter] > 0)
                    {
                        charCode = 255 + symbolBuf[counter];
                        counter++;
                        extraLen = symbolBuf[counter];
                        counter++;
                        extraDist = symbolBuf[counter];
                        counter++;
                        // The three extra-distance bytes are unsigned and rebuilt little endian,
                        // the reverse of emitMatch.
                        matchPos = (((int) symbolBuf[counter] + 256) & 255) | (((symbolBuf[counter + 1] + 256) & 255) << 8) | (((symbolBuf[counter + 2] + 256) & 255) << 16);
                        counter += 3;

                        writeBits(litLenCodes[charCode], litLenLengths[charCode]);
                        writeBits(extraLen, (byte) (lengthCodeBase[2 * (charCode - 257)]));
                        writeBits(distCodes[extraDist], distLengths[extraDist]);
                        writeBits(matchPos, (byte) (distCodeBase[2 * extraDist]));
                        // This cancels the counter++ below, because the three distance bytes were
                        // already consumed by counter += 3.
                        counter--;
                    }
                    else
                    {
                        throw new IOException("illegal code decoded");
                    }
                }
            }
            counter++;
        }
        // Initialize a few things for the next block.
        symbolCount = 0;
    }

    /**
     * Writes the end of block code and byte aligns the output. If the
     * entries are not kept, the CRC and the length are written and the
     * output is closed.
     */
    private void finishDeflate() throws IOException
    {
        //write  "end of block" and byte align the file
        writeBits(litLenCodes[256], litLenLengths[256]);
        if ((bitBuf[1] & 7) != 0)
        {
            // Byte alignment pads with zero bits. Example: 3 pending bits get 5 padding bits.
            writeBits(0, (byte) (8 - (bitBuf[1] & 7)));
        }
        if (keepEntries == false)
        {
            writeInt(crc);
            writeInt(entryBytesIn);
            flushOutput();
            this.close();
        }
    }

    /**
     * Writes the trees as the last part of the header
     *
     * @param lengLengths the length of the codes for the literals and LL
     * values
     * @param distLengths The length of the codes for the distances.
     */
    private void writeTrees(final byte[] lengLengths, final byte[] distLengths) throws IOException
    {
        //find out how long the input vectors are
        int HLIT = 285;
        int HDIST = 29;

        final int COPY2 = 16;
        final int COPY3 = 17;
        final int COPY11 = 18;

        // the order in which the code length code lengths are written
        final int[] layoutVector;
        {
            final int[] help =
            {
                COPY2,//16
                COPY3,//17
                COPY11,//18
                0, 8, 7, 9, 6, 10, 5, 11,
                4, 12, 3, 13, 2, 14, 1, 15
            };
            layoutVector = help;
        }

        // Trailing unused lengths are dropped. Because symbol 256 always has a length, the loop
        // never goes below 256.
        for (; (lengLengths[HLIT] == 0) && (HLIT > 29); HLIT--)
        {
        }
        HLIT++;
        for (; (distLengths[HDIST] == 0) && (HDIST > 0); HDIST--)
        {
        }
        HDIST++;
        //Compress the bit length array
        // put the length vectors together to an array
        final byte[] treeValues = new byte[HLIT + HDIST];
        int counter = 0;

        for (int index = 0; index < HLIT; index++)
        {   //litLengths
            treeValues[counter] = lengLengths[index];
            counter++;
        }
        for (int index = 0; index < HDIST; index++)
        {   //distLengths
            treeValues[counter] = distLengths[index];
            counter++;
        }

        final byte[] allSymbols = new byte[HLIT + HDIST];
        int treeCounter = 0;
        final int[] litCount = new int[19];

        //find four equal elements
        for (int index = 0; index < treeValues.length; index++)
        {
            if (((index + 3) < treeValues.length) && (treeValues[index] == treeValues[index + 1]) && (treeValues[index] == treeValues[index + 2]) && (treeValues[index] == treeValues[index + 3]))//found a match
            {
                // A run of zeros keeps one literal 0 and encodes the remaining matchPointer - 1
                // repeats with 17 (3..10, extra = repeats - 3) or 18 (11..138, extra = repeats -
                // 11). Example: 6 zeros give 0, 17, extra 2.
                if (treeValues[index] == 0)//only for the zeros
                {
                    allSymbols[treeCounter] = 0;
                    int matchPointer;

                    for (matchPointer = 4; (index + matchPointer) < treeValues.length; matchPointer++)
                    {
                        //count equal elements
                        if ((treeValues[index] != treeValues[index + matchPointer]) || (matchPointer >= 139))
                        {
                            break;
                        }
                    }
                    if (matchPointer < 12)
                    {
                        allSymbols[treeCounter + 1] = COPY3;
                        allSymbols[treeCounter + 2] = (byte) (matchPointer - 3 - 1);
                    }
                    else
                    {
                        allSymbols[treeCounter + 1] = COPY11;
                        allSymbols[treeCounter + 2] = (byte) (matchPointer - 11 - 1);
                    }
                    index += matchPointer - 1;
                }
                else
                {
                    // A run of a non-zero length keeps one literal and encodes 3..6 repeats with
                    // 16, extra = repeats - 3. matchPointer stops at 7 so the extra stays in 0..3.
                    allSymbols[treeCounter] = treeValues[index];
                    allSymbols[treeCounter + 1] = COPY2;
                    int matchPointer;

                    for (matchPointer = 4; (index + matchPointer) < treeValues.length; matchPointer++)
                    {
                        if ((treeValues[index] != treeValues[index + matchPointer]) || (matchPointer >= 7))
                        {
                            break;
                        }
                    }
                    allSymbols[treeCounter + 2] = (byte) (matchPointer - 3 - 1);
                    index += matchPointer - 1;
                }
                // Only the code symbols are counted. The extra value in the third slot is not a
                // symbol.
                litCount[allSymbols[treeCounter]]++;
                litCount[allSymbols[treeCounter + 1]]++;
                // A run occupies three slots: value, repeat code and extra bits, counting the
                // increment below.
                treeCounter += 2;
            }
            else// they are not equal, add the actual element to the code but count the frequency before
            {
                allSymbols[treeCounter] = treeValues[index];
                litCount[allSymbols[treeCounter]]++;
            }
            treeCounter++;
        }

        //build the codes for the code lengths
        final byte[] insLengLengths = new byte[19];
        final int[] insLengCodes = new int[19];
        int sValue;
        int bSize;
        int tCode;

        // Code length code lengths are written in 3 bits, so they are limited to 7.
        buildTree(litCount, insLengLengths, 7);
        generateCodes(insLengCodes, insLengLengths);
        // Now we have to make sure that when they are written, the least
        // significant bit of each is sent first, so we have to reverse them.
        reverseCodes(insLengCodes, insLengLengths);
        // write the size of the length vectors
        writeBits(HLIT - 257, (byte) 5);
        writeBits(HDIST - 1, (byte) 5);
        // write the length of all the single fielsettings
        for (sValue = 18; (insLengLengths[layoutVector[sValue]] == 0) && (sValue > 0); sValue--)
        {
        }
        bSize = sValue + 1;
        // HCLEN is the count minus 4, so at least 4 entries are always written.
        writeBits((bSize - 4), (byte) 4);// write only the minimum of the layoutfield
        for (int i = 0; i < bSize; i++)
        {
            writeBits(insLengLengths[layoutVector[i]], (byte) 3);// write only the minimum of the layoutfield
        }
        //write the compressed lengths
        counter = 0;
        while (counter < treeCounter)
        {
            tCode = allSymbols[counter];
            writeBits(insLengCodes[tCode], insLengLengths[tCode]);

            if (allSymbols[counter] > 15)//if the element is 16, 17 or 18
            {
                switch (allSymbols[counter])
                {
                    case 16:
                        writeBits(allSymbols[counter + 1], (byte) 2);
                        counter++;
                        break; //the value can only be 0-3
                    case 17:
                        writeBits(allSymbols[counter + 1], (byte) 3);
                        counter++;
                        break; //the value can only be 0-7
                    default:
                        writeBits(allSymbols[counter + 1], (byte) 7);
                        counter++;
                        break; //the value can only be 0-127
                }
            }
            counter++;
        }
    }

    /**
     * Writes numBits of the value toWrite
     *
     * @param toWrite the bits to write, least significant bit first
     * @param numBits the number of bits to write
     */
    private void writeBits(final int toWrite, final byte numBits) throws IOException
    {
        //clear the target bits and put the value behind the pending bits
        int bitsToWrite = (bitBuf[0] & ~(((1 << numBits) - 1) << bitBuf[1])) | (toWrite << bitBuf[1]);
        int bitCount;

        for (bitCount = bitBuf[1] + numBits; bitCount >= 8; bitCount -= 8)
        {
            writeByte(bitsToWrite & 255);
            bitsToWrite >>>= 8;
        }
        bitBuf[0] = bitsToWrite;
        bitBuf[1] = bitCount;
    }

    /**
     * Finds the right code Value for the given matchLength or the distance
     * from the already calculated deflater codes.
     * A linear search is used here.
     */
    static int findCode(final int[] codeTable, final int value)
    {
        int index = 0;

        // the table contains pairs of extra bits and base value
        while ((index < (codeTable.length >> 1)) && (value >= codeTable[(index << 1) + 1]))
        {
            index++;
        }

        return index - 1;
    }

    /**
     * Generate the codes from the lengths. The codes are generated with
     * the most significant bit first, so it has to be reversed later.
     * The input lengths are unchanged and the resulting codes are written in
     * the codes vector.
     */
    static void generateCodes(final int[] array, final byte[] codeLengths)
    {
        short[] bitCount;
        int[] minCode;
        int maxLength = 0;
        int code;
        int i;

        //find out the longest code length
        for (i = 0; i < codeLengths.length; i++)
        {
            maxLength = (maxLength > codeLengths[i]) ? maxLength : codeLengths[i];
        }
        maxLength++;

        bitCount = new short[maxLength];
        //count the codes for every bitlength
        for (i = 0; i < codeLengths.length; i++)
        {
            bitCount[codeLengths[i]]++;
        }

        code = 0;
        minCode = new int[maxLength];
        // Unused symbols with length 0 must not take up code space.
        bitCount[0] = 0;
        for (i = 1; i < maxLength; i++)
        {
            // Canonical codes: each length starts right after the codes of the previous length,
            // and equal lengths are numbered in symbol order. Example: lengths {2, 1, 3, 3} give
            // codes 10, 0, 110, 111.
            code = (code + bitCount[i - 1]) << 1;
            minCode[i] = code;
        }

        for (i = 0; i < array.length; i++)
        {
            byte metaCodevalue = codeLengths[i];

            if (metaCodevalue != 0)
            {
                array[i] = minCode[metaCodevalue];
                minCode[metaCodevalue]++;
            }
        }
    }

    /**
     * reverses the bit order of each code in array
     */
    static void reverseCodes(final int[] array, final byte[] code)
    {
        int cValue;
        int ueInt = 0;
        int i;

        for (i = 0; i < array.length; i++)
        {
            cValue = array[i];
            ueInt = 0;
            for (int k = 0; k < code[i]; k++)
            {
                ueInt = ueInt | ((cValue >>> k) & 1);//add the bit a 0 to it
                ueInt <<= 1;
            }
            array[i] = ueInt >>> 1;
        }
    }

    /**
     * initFixedTrees
     */
    static void initFixedTrees(final int[] array1, final byte[] array2, final int[] array3, final byte[] array4)
    {
        int i;

        for (i = 0; i <= 143; i++)
        {
            array1[i] = 0x30 + i;
            array2[i] = 8;
        }
        for (i = 144; i <= 255; i++)
        {
            array1[i] = 0x190 + i - 144;
            array2[i] = 9;
        }

        for (i = 256; i <= 279; i++)
        {
            array1[i] = 0x00 + i - 256;
            array2[i] = 7;
        }

        for (i = 280; i < 286; i++)
        {
            array1[i] = 0xC0 + i - 280;
            array2[i] = 8;
        }
        reverseCodes(array1, array2);

        for (i = 0; i < array3.length; i++)
        {
            array3[i] = i;
            array4[i] = 5;
        }
        reverseCodes(array3, array4);
    }

    /**
     * Builds the code lengths from the frequencies and limits them
     * to maxLength.
     */
    static void buildTree(final int[] array, final byte[] array2, final int maxLength)
    {
        // This assumes that the length array is initialized to zero !
        final int numSymbols = array.length;
        final int VALUE_SET_MAX = Integer.MAX_VALUE;
        int minSetIndex, nexMinSetIndex;// the index of the smalles and the next smalles value
        int oldSetNumber;

        // count holds the weight of the set a symbol belongs to,
        // root the id of that set
        final int[] count = new int[numSymbols];
        final int[] root = new int[numSymbols];
        for (short i = 0; i < numSymbols; i++)
        {
            if (array[i] != 0)
            {
                count[i] = array[i];
            }
            else
            {
                count[i] = VALUE_SET_MAX;
            }
            root[i] = i;
        }

        //process until we found no "next" minimum
        while (true)
        {
            //find the two smalles values and store their positions (position is the symbol value)
            if (count[0] < count[1])
            {
                minSetIndex = 0;
                nexMinSetIndex = 1;
            }
            else
            {
                minSetIndex = 1;
                nexMinSetIndex = 0;
            }

            for (int i = 2; i < numSymbols; i++)
            {
                if (count[i] < count[minSetIndex])
                {
                    nexMinSetIndex = minSetIndex;
                    minSetIndex = i;
                }
                else if (count[i] < count[nexMinSetIndex])
                {
                    nexMinSetIndex = i;
                }
            }

            if (count[nexMinSetIndex] == VALUE_SET_MAX)
            {
                break;//the element is alone in it's set
            }
            count[minSetIndex] += count[nexMinSetIndex];

            //merge both sets into the set of the first minimum
            oldSetNumber = root[nexMinSetIndex];
            count[nexMinSetIndex] = VALUE_SET_MAX;
            for (int k = 0; k < numSymbols; k++)
            {
                if (root[k] == oldSetNumber)
                {
                    root[k] = root[minSetIndex];
                    array2[k]++;
                }
                else if (root[k] == root[minSetIndex])
                {
                    array2[k]++;
                }
            }
        }

        //count the lengths longer than maxLength
        int counter = 0;
        for (int index = 0; index < array2.length; index++)
        {
            if (array2[index] > maxLength)
            {
                counter++;
            }
        }
        // Lengths above maxLength are pulled down while a shorter code is made one bit longer.
        if (counter != 0)
        {
            final short[] longElements = new short[counter];
            // fill longelements array with the right elements
            counter = 0;
            for (short j = 0; j < array2.length; j++)
            {
                if (array2[j] > maxLength)
                {
                    longElements[counter++] = j;
                }
            }
            //select the element with the lowest length > 0
            int minimum = 0;

            for (int i = 0; i < array2.length; i++)
            {
                if ((array2[i] != 0) && (array2[minimum] > array2[i]))
                {
                    minimum = i;
                }
            }
            while (counter != 0)
            {
                //the longest element that is still shorter than maxLength
                int index = minimum;
                for (int j = 0; j < array2.length; j++)
                {
                    if ((array2[j] < maxLength) && (array2[index] < array2[j]))
                    {
                        index = j;
                    }
                }
                short longest = 0;
                short sameLength = 0;

                for (int i = 0; i < longElements.length; i++)
                {
                    if (array2[longElements[i]] > array2[longest])
                    {
                        longest = longElements[i];
                    }
                    else if (array2[longElements[i]] == array2[longest])
                    {
                        sameLength = longElements[i];
                    }
                }
                // Increase the length of the short one and
                // decrease the length of the long ones
                array2[index]++;
                array2[longest] = array2[index];
                array2[sameLength]--;
                counter--;
                if (array2[sameLength] == maxLength)
                {
                    counter--;
                }
            }
        }
    }

    /**
     * Starts a new entry with the given name and the current time.
     */
    public void putEntry(final String fileName) throws IOException
    {
        final ZipEntry entry = new ZipEntry(fileName);
        entry.setDosTime(System.currentTimeMillis());
        beginEntry(entry);
    }

    /**
     * Closes the current entry and writes the local header of the
     * given entry.
     *
     * @param entry The ZipEntry that should be written.
     */
    public void beginEntry(final ZipEntry entry) throws IOException
    {
        if (currentEntry != null)
        {
            closeEntry();
        }

        // This value is written into the general purpose flag slot. Bit 3 announces a data
        // descriptor, because sizes and CRC are unknown until the entry ends.
        entry.flags = 8;
        entry.setMethod(this.compressionMethod);
        currentEntry = entry;
        entries.addElement(entry);
        // closeEntry rewinds to this local header's offset and the central directory records it.
        entry.localHeaderOffset = getWritten();
        writeInt(0x04034b50); // local file header signature
        writeShort(entry.getMethod() == 0 ? 10 : 20);
        writeEntryHeader(entry);
        writeAll(entry.getNameBytes());
        entryBytesIn = 0;
        crc = 0;

        // Each entry starts a new deflate stream: new hash tables, so no match refers to positions
        // indexed earlier, and stage 0, so no end-of-block code precedes the first header.
        this.resetState();
        dataStart = getWritten();
    }

    /**
     * Writes an Zip File Entry into the File from an opened zip file reader.
     */
    public void copyEntry(final ZipEntry entry, final ZipReader reader) throws IOException
    {
        if (currentEntry != null)
        {
            closeEntry();
        }

        // Offset + 26 is the name length in the source local header. Skipping the name and extra
        // field leaves the reader at the entry data.
        reader.setPosition(entry.localHeaderOffset + 26);
        reader.skipBytes(reader.readShortLE() + reader.readShortLE());

        entry.flags = 0;
        entries.addElement(entry);
        entry.localHeaderOffset = getWritten();
        writeInt(0x04034b50); // local file header signature
        writeShort(entry.isDirectory() ? 10 : 20);
        writeEntryHeader(entry);
        writeAll(entry.getNameBytes());
        // The compressed bytes are copied as they are, using the sizes and CRC already in the
        // entry. The entry never becomes currentEntry, so no closeEntry follows it.
        writeRaw(reader.data, reader.getPosition(), entry.compressedSize);
    }

    /**
     * Writes data to the output stream.
     */
    public void write(final byte[] data) throws IOException
    {
        writeData(data, 0, data.length);
    }

    /**
     * Ends the current entry.
     */
    public void closeEntry() throws IOException
    {
        if (currentEntry == null)
        {
            return;
        }
        if (compressionMethod == 8)
        {
            finish();
        }
        final ZipEntry entry = currentEntry;
        entry.uncompressedSize = entryBytesIn;
        final int written = getWritten();
        entry.compressedSize = written - dataStart;
        entry.crc = crc;
        // Offset + 6 is the flag field after the signature and version. If those bytes are still
        // in outBuf, the header is rewritten in place with the real values and the flag cleared.
        // Otherwise a data descriptor follows the data.
        if (!tryRewind(entry.localHeaderOffset + 6))
        {
            writeInt(0x08074b50); // data descriptor signature
            writeInt(entry.crc);
            writeInt(entry.compressedSize);
            writeInt(entry.uncompressedSize);
        }
        else
        {
            entry.flags = 0;
            writeEntryHeader(entry);
            // This restores the write position to the end of the entry data after the header
            // rewrite.
            setPosition(written);
        }
        flushOutput();
        currentEntry = null;
    }

    /**
     * Writes a buffer to the currently opened zip file entry.
     */
    public void writeData(final byte[] data, final int offset, final int length) throws IOException
    {
        if (compressionMethod == 0)
        {
            writeRaw(data, offset, length);
            crc = updateCrc(crc, data, offset, length);
        }
        else
        {
            writeDeflate(data, offset, length);
        }
        entryBytesIn += length;
    }

    private void writeEntryHeader(final ZipEntry entry) throws IOException
    {
        writeShort(entry.flags);
        writeShort(entry.getMethod());
        writeInt(entry.dosTime);
        writeInt(entry.crc);
        writeInt(entry.compressedSize);
        writeInt(entry.uncompressedSize);
        writeShort(entry.nameLength);
        writeShort(0);
    }

    private void writeCentralDirectory() throws IOException
    {
        if (currentEntry != null)
        {
            closeEntry();
        }
        final int centralDirectoryStart = getWritten();
        int expectedBytes = 0;
        final int entryCount = entries.size();
        for (int i = 0; i < entryCount; i++)
        {
            final ZipEntry entry = (ZipEntry) entries.elementAt(i);
            writeInt(0x02014b50); // central file header signature
            writeShort(20);
            writeShort(entry.isDirectory() ? 10 : 20);
            writeEntryHeader(entry);
            writeShort(0); // comment length
            writeShort(0); // disk number
            writeShort(0); // internal attributes
            writeInt(entry.isDirectory() ? 0x41c00010 : 0x81800020);
            writeInt(entry.localHeaderOffset); // local header position
            writeAll(entry.getNameBytes());
            // Each central header has 46 fixed bytes plus the name.
            expectedBytes += 46 + entry.nameLength;
        }
        writeInt(0x06054b50); // end of central directory signature
        writeInt(0);
        writeShort(entryCount);
        writeShort(entryCount);
        writeInt(expectedBytes);
        writeInt(centralDirectoryStart);
        writeShort(0);
        flushOutput();
        // Clearing entries keeps close2 from writing the central directory twice.
        entries = null;
    }

    /**
     * Finishes the archive and closes the underlying stream and file.
     *
     * @return false if finishing or closing failed, so the archive is incomplete
     */
    public boolean close()
    {
        boolean ok = true;
        try
        {
            // The stream and file are closed and the buffers are dropped in any case.
            if ((keepEntries == true) && (entries != null))
            {
                writeCentralDirectory();
            }
            else
            {
                flushOutput();
            }
        }
        catch (Throwable t)
        {
            ok = false;
        }

        try
        {
            outBuf = null;

            out.close();

            if (file != null)
            {
                file.close();
            }
        }
        catch (Throwable t)
        {
            ok = false;
        }

        symbolBuf = null;
        inBuf = null;
        litFreq = null;
        return ok;
    }

    private void setOutput(final OutputStream write, final int bufferSize)
    {
        this.out = write;
        this.outBuf = new byte[bufferSize];
        bufCount = 0;
        written = 0;
    }

    private boolean tryRewind(final int offset)
    {
        // Rewinding works only while the bytes after offset are still unflushed. Example: written
        // 5000, offset 4200, bufCount 1000 means 800 bytes can be taken back.
        final int n = written - offset;
        if (n <= bufCount)
        {
            bufCount -= n;
            written = offset;
            return true;
        }
        return false;
    }

    private int getWritten()
    {
        return written;
    }

    private void setPosition(final int offset)
    {
        bufCount += offset - written;
        written = offset;
    }

    private void flushOutput() throws IOException
    {
        if (bufCount > 0)
        {
            out.write(outBuf, 0, bufCount);
            bufCount = 0;
        }
    }

    private void writeRaw(final byte[] data, final int offset, final int length) throws IOException
    {
        if (length <= 0)
        {
            return;
        }
        // Data that does not fit after flushing goes straight to the stream, so the byte order is
        // kept and written still counts it.
        if (length < outBuf.length - bufCount)
        {
            System.arraycopy(data, offset, outBuf, bufCount, length);
            bufCount += length;
        }
        else
        {
            flushOutput();
            out.write(data, offset, length);
        }
        written += length;
    }

    private void writeAll(final byte[] data) throws IOException
    {
        writeRaw(data, 0, data.length);
    }

    private void writeByte(final int value) throws IOException
    {
        if (outBuf.length < bufCount + 1)
        {
            flushOutput();
        }
        written += 1;
        outBuf[bufCount++] = (byte) value;
    }

    private void writeShort(final int value) throws IOException
    {
        if (outBuf.length < bufCount + 2)
        {
            flushOutput();
        }
        written += 2;
        outBuf[bufCount++] = (byte) value;
        outBuf[bufCount++] = (byte) (value >> 8);
    }

    private void writeInt(final int value) throws IOException
    {
        if (outBuf.length < bufCount + 4)
        {
            flushOutput();
        }
        written += 4;
        outBuf[bufCount++] = (byte) value;
        outBuf[bufCount++] = (byte) (value >> 8);
        outBuf[bufCount++] = (byte) (value >> 16);
        outBuf[bufCount++] = (byte) (value >> 24);
    }

    /**
     * Update a CRC-32 with the bytes taken from an array.
     *
     * @param crc crc update the new checksum is based on
     * @param buffer buffer an array of bytes
     *
     * @return The crc-32 updated with the buffer.
     */
    static int updateCrc(int crc, final byte[] buffer, int offset, int length)
    {
        // Inverting before and after lets calls chain: the CRC of a then b equals
        // updateCrc(updateCrc(0, a), b).
        int c = ~crc;
        final int[] table = crcTable;
        for (--length; length >= 0; length--)
        {
            c = table[(c ^ (buffer[offset++])) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    private static final int[] crcTable = new int[256];

    static
    {
        final int[] crcTmp = crcTable;
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int n = 8; --n >= 0;)
            {
                if ((c & 1) != 0)
                {
                    // This is the reflected CRC-32 polynomial used by ZIP.
                    c = 0xedb88320 ^ (c >>> 1);
                }
                else
                {
                    c >>>= 1;
                }
            }
            crcTmp[i] = c;
        }
    }

    /**
     * Pairs of extra bits and base length for the length codes 257-285.
     */
    static final int[] lengthCodeBase =
    {
        0, 3,
        0, 4,
        0, 5,
        0, 6,
        0, 7,
        0, 8,
        0, 9,
        0, 10,
        1, 11,
        1, 13,
        1, 15,
        1, 17,
        2, 19,
        2, 23,
        2, 27,
        2, 31,
        3, 35,
        3, 43,
        3, 51,
        3, 59,
        4, 67,
        4, 83,
        4, 99,
        4, 115,
        5, 131,
        5, 163,
        5, 195,
        5, 227,
        0, 258
    };

    /**
     * Pairs of extra bits and base distance for the distance codes 0-29.
     */
    static final int[] distCodeBase =
    {
        0, 1,
        0, 2,
        0, 3,
        0, 4,
        1, 5,
        1, 7,
        2, 9,
        2, 13,
        3, 17,
        3, 25,
        4, 33,
        4, 49,
        5, 65,
        5, 97,
        6, 129,
        6, 193,
        7, 257,
        7, 385,
        8, 513,
        8, 769,
        9, 1025,
        9, 1537,
        10, 2049,
        10, 3073,
        11, 4097,
        11, 6145,
        12, 8193,
        12, 12289,
        13, 16385,
        13, 24577
    };
}
