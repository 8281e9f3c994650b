// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Opaque data: header fields, each ended by '~', then the opaque bytes, in big-endian word order.
 */
public class Blockette2000 extends Blockette {

    public Blockette2000(String[] headerFields, byte[] opaqueData) {
        super(build(headerFields, opaqueData));
    }

    private static byte[] build(String[] headerFields, byte[] opaqueData) {
        StringBuilder fields = new StringBuilder();
        for(String field : headerFields) {
            fields.append(field).append('~');
        }
        byte[] fieldBytes = fields.toString().getBytes(StandardCharsets.US_ASCII);
        int opaqueOffset = 15 + fieldBytes.length;
        ByteBuffer b = ByteBuffer.allocate(opaqueOffset + opaqueData.length);
        b.putShort((short)2000).putShort((short)0).putShort((short)b.capacity())
                .putShort((short)opaqueOffset).putInt(0).put((byte)1).put((byte)0)
                .put((byte)headerFields.length).put(fieldBytes).put(opaqueData);
        return b.array();
    }
}
