// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

public class Blockette100 extends Blockette {

    public Blockette100() {
        super(100, 12);
    }

    public void setActualSampleRate(float rate) {
        buf.putFloat(4, rate);
    }
}
