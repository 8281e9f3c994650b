// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;

/**
 * One blockette, kept as its bytes from its type field on, so that one of a type this project
 * doesn't know is written back unchanged.
 */
public class Blockette {

    Blockette(byte[] bytes) {
        buf = ByteBuffer.wrap(bytes);
    }

    Blockette(int type, int length) {
        this(new byte[length]);
        buf.putShort(0, (short)type);
    }

    final ByteBuffer buf;
}
