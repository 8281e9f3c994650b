// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class SeedRecord {

    public static SeedRecord read(DataInput in) throws IOException, SeedFormatException {
        return read(in, 4096);
    }

    /**
     * Reads one data record, as long as its blockette 1000 says, else defaultRecordSize. The last
     * blockette keeps the bytes up to the beginning of data, so the record is written back as it
     * was. Throws EOFException when the stream ends first.
     */
    public static SeedRecord read(DataInput in, int defaultRecordSize) throws IOException,
            SeedFormatException {
        byte[] rec = new byte[1 << 16];
        in.readFully(rec, 0, DataHeader.SIZE);
        // Any record type other than D, R, Q or M throws here, whereas the real seisFile
        // SeedRecord.read also reads control records and returns them as ControlRecord objects.
        if("DRQM".indexOf(rec[6]) < 0) {
            throw new SeedFormatException("not a data record, type " + (char)rec[6]);
        }
        ByteBuffer all = ByteBuffer.wrap(rec);
        DataRecord dr = new DataRecord(new DataHeader(ByteBuffer.wrap(Arrays.copyOf(rec, DataHeader.SIZE))));
        dr.defaultRecordSize = defaultRecordSize;
        int have = DataHeader.SIZE;
        int dataStart = all.getShort(44) & 0xffff;
        int offset = all.getShort(46) & 0xffff;
        for(int i = 0; i < (rec[39] & 0xff) && offset != 0; i++) {
            have = readTo(in, rec, have, offset + 8);
            int type = all.getShort(offset) & 0xffff;
            int next = all.getShort(offset + 2) & 0xffff;
            int size = type == 1000 ? 1 << rec[offset + 6] : dr.getRecordSize();
            int end = next != 0 ? next : dataStart != 0 ? dataStart : size;
            if(end < offset + 8 || end > size) {
                throw new SeedFormatException("blockette " + type + " at " + offset + " ends at " + end);
            }
            have = readTo(in, rec, have, end);
            byte[] bytes = Arrays.copyOfRange(rec, offset, end);
            dr.addBlockette(type == 1000 ? new Blockette1000(bytes) : new Blockette(bytes));
            offset = next;
        }
        readTo(in, rec, have, dr.getRecordSize());
        if(dataStart != 0) {
            dr.setData(Arrays.copyOfRange(rec, dataStart, dr.getRecordSize()));
        }
        return dr;
    }

    private static int readTo(DataInput in, byte[] rec, int have, int upTo) throws IOException {
        if(upTo > have) {
            in.readFully(rec, have, upTo - have);
        }
        return Math.max(have, upTo);
    }
}
