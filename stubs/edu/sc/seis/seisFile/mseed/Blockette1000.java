// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

public class Blockette1000 extends Blockette {

    public Blockette1000() {
        super(1000, 8);
    }

    Blockette1000(byte[] bytes) {
        super(bytes);
    }

    public void setEncodingFormat(byte format) {
        buf.put(4, format);
    }

    public void setWordOrder(byte order) {
        buf.put(5, order);
    }

    /**
     * The record is 2^length bytes.
     */
    public void setDataRecordLength(byte length) {
        buf.put(6, length);
    }

    int getDataRecordLength() {
        return buf.get(6);
    }
}
