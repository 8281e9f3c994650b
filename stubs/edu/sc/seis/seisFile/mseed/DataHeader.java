// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 48-byte fixed header of a data record, kept as its big-endian bytes so that a header read
 * and written again is unchanged.
 */
public class DataHeader {

    public DataHeader(int sequenceNum, char typeCode, boolean continuation) {
        this(ByteBuffer.allocate(SIZE));
        putString(0, 6, String.format("%06d", sequenceNum));
        buf.put(6, (byte)typeCode).put(7, (byte)(continuation ? '*' : ' '));
    }

    DataHeader(ByteBuffer buf) {
        this.buf = buf;
    }

    public Btime getStartBtime() {
        Btime b = new Btime();
        b.year = buf.getShort(20) & 0xffff;
        b.jday = buf.getShort(22) & 0xffff;
        b.hour = buf.get(24);
        b.min = buf.get(25);
        b.sec = buf.get(26);
        b.tenthMilli = buf.getShort(28) & 0xffff;
        return b;
    }

    public void setStartBtime(Btime b) {
        buf.putShort(20, (short)b.year).putShort(22, (short)b.jday).put(24, (byte)b.hour)
                .put(25, (byte)b.min).put(26, (byte)b.sec).putShort(28, (short)b.tenthMilli);
    }

    public Btime getLastSampleBtime() {
        return afterSamples((buf.getShort(30) & 0xffff) - 1);
    }

    /**
     * One sample period after the last sample.
     */
    public Btime getEndTime() {
        return afterSamples(buf.getShort(30) & 0xffff);
    }

    /**
     * A positive factor is samples per second, a negative one seconds per sample; a positive
     * multiplier multiplies the rate, a negative one divides it.
     */
    private Btime afterSamples(int samples) {
        double factor = buf.getShort(32), multiplier = buf.getShort(34);
        double rate = (factor > 0 ? factor : -1 / factor) * (multiplier > 0 ? multiplier : -1 / multiplier);
        return new Btime(getStartBtime().getMicroSecondTime() + Math.round(samples * 1e6 / rate));
    }

    public String getNetworkCode() {
        return getString(18, 2);
    }

    public String getStationIdentifier() {
        return getString(8, 5);
    }

    public String getLocationIdentifier() {
        return getString(13, 2);
    }

    public String getChannelIdentifier() {
        return getString(15, 3);
    }

    public void setNetworkCode(String s) {
        putString(18, 2, s);
    }

    public void setStationIdentifier(String s) {
        putString(8, 5, s);
    }

    public void setLocationIdentifier(String s) {
        putString(13, 2, s);
    }

    public void setChannelIdentifier(String s) {
        putString(15, 3, s);
    }

    public byte getDataQualityFlags() {
        return buf.get(38);
    }

    public void setDataQualityFlags(byte flags) {
        buf.put(38, flags);
    }

    public void setSampleRateFactor(short factor) {
        buf.putShort(32, factor);
    }

    public void setSampleRateMultiplier(short multiplier) {
        buf.putShort(34, multiplier);
    }

    public void setNumSamples(short numSamples) {
        buf.putShort(30, numSamples);
    }

    private String getString(int offset, int length) {
        return new String(buf.array(), offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Space-padded, or cut, to the field's length.
     */
    private void putString(int offset, int length, String s) {
        byte[] field = String.format("%-" + length + "." + length + "s", s).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(field, 0, buf.array(), offset, length);
    }

    static final int SIZE = 48;

    final ByteBuffer buf;
}
