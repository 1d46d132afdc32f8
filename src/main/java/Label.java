public final class Label {

    /**
     * The flags of this label. The flag 2 indicates if the position of this
     * label is known.
     */
    int flags;

    int position;

    /**
     * The position of this label in the code, if known.
     */
    int offset;

    /**
     * The number of elements of {@link #fixups fixups} in use.
     */
    private int fixupCount;

    /**
     * The bytecode offsets corresponding to forward jumps to this label. This
     * bytecode offsets are stored in groups of two, as follows:
     * <ul>
     * <li>The first element corresponds to the position of the bytecode
     * instruction of the jump.</li>
     * <li>The second element corresponds to the position of the bytecode
     * offset to fix up.</li>
     * </ul>
     */
    private int[] fixups;

    // ------------------------------------------------------------------------
    // Fields for the control flow graph analysis. Each node of the graph is
    // represented by a Label object, which stores the list of its successors
    // as a linked list of Cell objects.
    // ------------------------------------------------------------------------

    int beginStackSize;

    int depth;

    /**
     * Link to the root label of this label. See {@link #getRoot getRoot}.
     */
    LabelLink union;

    Label successor;

    /**
     * The outgoing edges of this label.
     */
    Cell edges;

    /**
     * The next label in the work list, or null.
     */
    Label nextWorklist;

    // ------------------------------------------------------------------------

    /**
     * Puts a reference to this label in the bytecode of a method. If the
     * position of the label is known, the offset is computed and written
     * directly. Otherwise, a placeholder offset (-1) is written and a new
     * forward reference is declared for this label.
     * 
     * @param out
     *            the bytecode of the method.
     * @param source
     *            the position of first byte of the bytecode instruction that
     *            contains this label.
     * @param wide
     *            true if the reference must be stored in 4 bytes, or false if
     *            it must be stored in 2 bytes.
     */
    final void emitJump(final ByteVector out, final int source,
            final boolean wide) {
        // Flag 2 set means the position is known, so the offset can be written now.
        if ((flags & 2) == 0) {
            if (wide) {
                // Wide references are stored as -1 - source, so a negative entry marks a 4-byte
                // fixup even for source 0. out.length is where the placeholder is about to go.
                addFixup(-1 - source, out.length);
                // Placeholder, overwritten by resolveFixups.
                out.putInt(-1);
            } else {
                addFixup(source, out.length);
                out.putShort(-1);
            }
        } else {
            if (wide) {
                out.putInt(offset - source);
            } else {
                out.putShort(offset - source);
            }
        }
    }

    /**
     * Adds a forward reference to this label. This method must be called only
     * for a true forward reference, i.e. only if this label is not resolved
     * yet. For backward references, the offset of the reference can be, and
     * must be, computed and stored directly.
     * 
     * @param position
     *            the position of the referencing instruction. This position
     *            will be used to compute the offset of this forward reference.
     * @param referenceSize
     *            the position of the bytecode offset to fix up.
     */
    private void addFixup(final int position, final int referenceSize) {
        if (fixups == null) {
            // Grows by 6 ints, room for three more pairs; entries are always added in pairs, so
            // fixupCount stays even.
            fixups = new int[6];
        }
        if (fixupCount >= fixups.length) {
            int[] dst = new int[fixups.length + 6];
            System.arraycopy(fixups, 0, dst, 0, fixups.length);
            fixups = dst;
        }
        fixups[fixupCount++] = position;
        fixups[fixupCount++] = referenceSize;
    }

    /**
     * Sets the position of this label and resolves all previous forward
     * references to it.
     * 
     * @param position
     *            the current position.
     * @param code
     *            the bytecode of the method.
     * @return true if an offset did not fit in 2 bytes.
     */
    final boolean resolveFixups(final int position, final byte[] code) {
        boolean hasTooLargeOffset = false;
        // Set before the loop so later emitJump calls write offsets directly instead of adding
        // fixups.
        this.flags |= 2;
        this.offset = position;
        for (int i = 0; i < fixupCount;) {
            int sourcePosition = fixups[i++];
            int referenceSize = fixups[i++];
            if (sourcePosition >= 0) {
                int relativeOffset = position - sourcePosition;
                if (relativeOffset < Short.MIN_VALUE
                        || relativeOffset > Short.MAX_VALUE) {
                    // the offset does not fit in 2 bytes: shift the opcode
                    // of the jump instruction
                    int opcode = code[referenceSize - 1] & 0xFF;
                    if (opcode <= 168) {
                        code[referenceSize - 1] = (byte) (opcode + 49);
                    } else {
                        code[referenceSize - 1] = (byte) (opcode + 20);
                    }
                    // The offset below is still written truncated to 16 bits; the returned flag is
                    // the only sign that it did not fit.
                    hasTooLargeOffset = true;
                }
                // Written big-endian, as class file bytecode requires.
                code[referenceSize++] = (byte) (relativeOffset >>> 8);
                code[referenceSize] = (byte) relativeOffset;
            } else {
                // Undoes the -1 - source encoding: position + (-1 - source) + 1 = position -
                // source. Source 10 stored as -11 with position 50 gives 40.
                int relativeOffset = position + sourcePosition + 1;
                code[referenceSize++] = (byte) (relativeOffset >> 24);
                code[referenceSize++] = (byte) (relativeOffset >>> 16);
                code[referenceSize++] = (byte) (relativeOffset >>> 8);
                code[referenceSize] = (byte) relativeOffset;
            }
        }
        return hasTooLargeOffset;
    }

    /**
     * Returns the root label of this label, or this label if it has no link.
     */
    final Label getRoot() {
        if (union == null) {
            return this;
        } else {
            return union.root;
        }
    }

    /**
     * Walks the labels reachable from this label through their edges. With a
     * null src, marks each of them with the bit given by input in an array of
     * nSubs bits; otherwise, adds an edge to the first successor of src to
     * each label with flag 0x100 that shares no marked bit with src.
     */
    final void propagate(final Label src, final long input, final int nSubs) {
        // Labels form a work list chained through nextWorklist; each step pops one and pushes its
        // successors that are not yet queued.
        Label label = this;
        while (label != null) {
            Label succ = label;
            label = label.nextWorklist;
            // Unlinked so the label can be queued again later.
            succ.nextWorklist = null;
            if (src != null) {
                // In this mode flag 0x800 marks labels already visited, so each is handled once.
                if ((succ.flags & 0x800) != 0) {
                    continue; // already done
                }
                succ.flags |= 0x800;
                if ((succ.flags & 0x100) != 0) {
                    boolean computeDelta = false;
                    if ((succ.flags & 0x400) != 0
                            && (src.flags & 0x400) != 0) {
                        // With flag 0x400, fixups is reused as a bit set of marks; an edge is
                        // added only when the two sets share no bit.
                        for (int i = 0; i < succ.fixups.length; ++i) {
                            if ((succ.fixups[i] & src.fixups[i]) != 0) {
                                computeDelta = true;
                                break;
                            }
                        }
                    }
                    if (!computeDelta) {
                        Cell c = new Cell();
                        c.index = succ.beginStackSize;
                        // src must have at least one edge; its first successor becomes the target
                        // of the new edge.
                        c.payload = src.edges.payload;
                        c.nextCell = succ.edges;
                        succ.edges = c;
                    }
                }
            } else {
                long deltaOut;
                long deltaIn = input;
                if ((succ.flags & 0x400) != 0) {
                    // The high 32 bits of input select the word and the low 32 bits are the mask:
                    // (1L << 32) | 4 tests bit 2 of word 1.
                    int val = succ.fixups[(int) (deltaIn >>> 32)];
                    deltaOut = val & (int) deltaIn;
                } else {
                    deltaOut = 0;
                }
                if (deltaOut != 0) {
                    // Already marked with this bit, so its successors are not walked again.
                    continue;
                }
                long deltaIn2 = input;
                Label succ2 = succ;
                if ((succ2.flags & 0x400) == 0) {
                    succ2.flags |= 0x400;
                    // One int per 32 marks: nSubs 33 gives 2 words.
                    succ2.fixups = new int[(nSubs - 1) / 32 + 1];
                }
                succ2.fixups[(int) (deltaIn2 >>> 32)] |= (int) deltaIn2;
            }
            Cell c = succ.edges;
            while (c != null) {
                // Labels with flag 0x80 do not pass marks on to their second successor.
                if ((succ.flags & 0x80) != 0
                        && c == succ.edges.nextCell) {
                    // the second successor is skipped for labels with flag
                    // 0x80
                } else if (c.payload.nextWorklist == null) {
                    c.payload.nextWorklist = label;
                    label = c.payload;
                }
                c = c.nextCell;
            }
        }
    }

    public final String toString() {
        return "L" + System.identityHashCode(this);
    }
}
