// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataRecord extends SeedRecord {

    public DataRecord(DataHeader header) {
        this.header = header;
    }

    public DataHeader getHeader() {
        return header;
    }

    /**
     * Refuses a blockette that would not fit the record after the header and the others.
     */
    public void addBlockette(Blockette b) throws SeedFormatException {
        blockettes.add(b);
        int length = DataHeader.SIZE;
        for(Blockette each : blockettes) {
            length += each.buf.capacity();
        }
        if(length > getRecordSize()) {
            blockettes.remove(b);
            throw new SeedFormatException(length + " bytes of blockettes do not fit a record of " + getRecordSize());
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Blockette 1000's length, else the size the record was read with.
     */
    public int getRecordSize() {
        for(Blockette b : blockettes) {
            if(b instanceof Blockette1000) {
                return 1 << ((Blockette1000)b).getDataRecordLength();
            }
        }
        return defaultRecordSize;
    }

    /**
     * Writes one record of getRecordSize() bytes: header, blockettes chained from byte 48, data
     * after them and zeros to the end.
     */
    public void write(DataOutputStream out) throws IOException {
        ByteBuffer record = ByteBuffer.allocate(getRecordSize());
        record.position(DataHeader.SIZE);
        for(int i = 0; i < blockettes.size(); i++) {
            ByteBuffer b = blockettes.get(i).buf;
            b.putShort(2, (short)(i + 1 < blockettes.size() ? record.position() + b.capacity() : 0));
            record.put(b.array());
        }
        header.buf.put(39, (byte)blockettes.size())
                .putShort(44, (short)(data.length == 0 ? 0 : record.position()))
                .putShort(46, (short)(blockettes.isEmpty() ? 0 : DataHeader.SIZE));
        record.put(data).put(0, header.buf.array());
        out.write(record.array());
    }

    int defaultRecordSize = 4096;

    private final DataHeader header;

    private final List<Blockette> blockettes = new ArrayList<Blockette>();

    private byte[] data = new byte[0];
}
