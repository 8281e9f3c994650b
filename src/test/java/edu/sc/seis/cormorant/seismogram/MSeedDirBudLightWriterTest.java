/*
 * Exercises MSeedDirBudLightWriter against a temporary directory: records built in memory are
 * pushed through its queue or passed straight to outputToFile, and the resulting hour files are
 * compared byte for byte with the same records written back to back. Files sit under
 * NET/STA/year/day, named NET.STA.LOC.CHAN_year_day_hour, with .mseed for data, .mseednodata for
 * no-data records and an added .ooo for late records set aside. Tests with the writer's thread
 * running poll with awaitContent, since that thread writes on its own schedule.
 */
package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSeedDirBudLightWriterTest {

    /**
     * Each test gets a fresh empty directory, so no file carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MSeedDirBudLightWriter writer;

    @Before
    public void setUp() {
        // Built but not started: tests that need the run loop call startWriter, the others call
        // outputToFile, loadBeginEnd or sendNoDataToCache on the test thread.
        writer = new MSeedDirBudLightWriter(tmp.getRoot());
    }

    /** 2010 day 5, 03:59:40 UTC. */
    static final long T0 = 1262663980000000L;

    /** The i-th 5 s record of 100 samples at 20 Hz from T0. */
    static DataRecord record(String chan, int i) throws Exception {
        DataHeader h = new DataHeader(i + 1, 'D', false);
        h.setNetworkCode("IU");
        h.setStationIdentifier("ANMO");
        h.setLocationIdentifier("00");
        h.setChannelIdentifier(chan);
        // 100 samples at 20 samples/s (factor 20, multiplier 1) last 5 s, so record i starts at T0
        // + i*5 s and its last sample is 4.95 s later. Records 0 to 3 start 03:59:40 to 03:59:55
        // and record 4 at 04:00:00, which is what splits the hour files.
        h.setStartBtime(new Btime(T0 + i * 5000000L));
        h.setSampleRateFactor((short)20);
        h.setSampleRateMultiplier((short)1);
        h.setNumSamples((short)100);
        DataRecord dr = new DataRecord(h);
        Blockette1000 b1000 = new Blockette1000();
        b1000.setEncodingFormat((byte)3);
        b1000.setWordOrder((byte)1);
        // 2^9 = 512 bytes, so every record written is 512 bytes long.
        b1000.setDataRecordLength((byte)9);
        dr.addBlockette(b1000);
        // 100 four-byte big-endian ints fill 400 bytes; the values i*1000 + k differ between
        // records, so a record written in the wrong place fails the byte comparison.
        ByteBuffer data = ByteBuffer.allocate(400);
        for(int k = 0; k < 100; k++) {
            data.putInt(i * 1000 + k);
        }
        dr.setData(data.array());
        return dr;
    }

    /**
     * Gives exactly what a file holding these records in this order should contain.
     */
    static byte[] bytes(DataRecord... drs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(DataRecord dr : drs) {
            dr.write(new DataOutputStream(out));
        }
        return out.toByteArray();
    }

    /**
     * Works only for hours 0 to 9, since the 0 is fixed in front of hour.
     */
    File file(String chan, int hour) {
        return new File(tmp.getRoot(), "IU/ANMO/2010/005/IU.ANMO.00." + chan + "_2010_005_0" + hour + ".mseed");
    }

    void startWriter() {
        Thread t = new Thread(writer);
        // A daemon, so the writer's endless run loop doesn't keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    static void awaitContent(File f, byte[] expected) throws Exception {
        // Polls every 100 ms for up to 100 tries, about 10 s, until the file exists with exactly
        // the expected bytes; a single read could catch a file still being written.
        for(int i = 0; i < 100 && !(f.exists() && Arrays.equals(expected, Files.readAllBytes(f.toPath()))); i++) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails the test instead of passing silently.
        assertTrue(f.exists());
        assertArrayEquals(expected, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void recordsInOrderGoToOneFilePerChannelAndHour() throws Exception {
        startWriter();
        for(int i = 0; i < 6; i++) {
            writer.getQueue().push(record("BHZ", i));
        }
        writer.getQueue().push(record("BHN", 0));
        // BHZ 0 to 3 begin in hour 03 and BHZ 4 and 5 in hour 04, so six records make two files,
        // and the BHN record gets a file of its own although pushed last.
        awaitContent(file("BHZ", 3), bytes(record("BHZ", 0), record("BHZ", 1), record("BHZ", 2), record("BHZ", 3)));
        awaitContent(file("BHZ", 4), bytes(record("BHZ", 4), record("BHZ", 5)));
        awaitContent(file("BHN", 3), bytes(record("BHN", 0)));
        // Reading the first record back and writing it again must give the same 512 bytes, so the
        // file holds a readable record.
        DataRecord read = (DataRecord)SeedRecord.read(new DataInputStream(new FileInputStream(file("BHN", 3))));
        assertArrayEquals(bytes(record("BHN", 0)), bytes(read));
    }

    @Test
    public void outOfOrderAndRepeatedRecordsRewriteTheFileSorted() throws Exception {
        // BHZ 1 follows a BHN record and is older than its file's end; the rewrite keeps BHN 1.
        writer.outputToFile(Arrays.asList(record("BHZ", 0), record("BHZ", 2), record("BHN", 0), record("BHZ", 1), record("BHN", 1)));
        assertArrayEquals(bytes(record("BHZ", 0), record("BHZ", 1), record("BHZ", 2)), Files.readAllBytes(file("BHZ", 3).toPath()));
        assertArrayEquals(bytes(record("BHN", 0), record("BHN", 1)), Files.readAllBytes(file("BHN", 3).toPath()));
        // All of BHZ 0, 2, 3, 1, 2, 0 but 3 are already in the file, so the repeats and the late 1
        // must leave each record there once, in time order.
        startWriter();
        for(int i : new int[] {0, 2, 3, 1, 2, 0}) {
            writer.getQueue().push(record("BHZ", i));
        }
        awaitContent(file("BHZ", 3), bytes(record("BHZ", 0), record("BHZ", 1), record("BHZ", 2), record("BHZ", 3)));
    }

    @Test
    public void outOfOrderRecordOnAFullQueueIsMergedFromTheOooFileLater() throws Exception {
        writer.outputToFile(Arrays.asList(record("BHZ", 0), record("BHZ", 2)));
        // Runs i = 0 to 800 (maxQueueSize * .8f = 800), leaving 801 records queued, just over 80%
        // of the 1000 limit.
        for(int i = 0; i <= writer.getQueue().maxQueueSize * .8f; i++) {
            writer.getQueue().push(record("BHN", 0));
        }
        // With the queue that full, BHZ 1, older than the file's last record, goes to the hour
        // file's name plus .ooo, and that side file holds it alone.
        writer.outputToFile(Arrays.asList(record("BHZ", 1), record("BHZ", 3)));
        File ooo = new File(file("BHZ", 3).getPath() + ".ooo");
        assertArrayEquals(bytes(record("BHZ", 1)), Files.readAllBytes(ooo.toPath()));
        // Empties the queue before the writer starts, so its run loop sees no backlog, merges the
        // .ooo record into the hour file and deletes the side file.
        writer.getQueue().getWork();
        startWriter();
        awaitContent(file("BHZ", 3), bytes(record("BHZ", 0), record("BHZ", 1), record("BHZ", 2), record("BHZ", 3)));
        assertFalse(ooo.exists());
    }

    static MicroSecondDate utc(String time) {
        // Exact to the microsecond, unlike the starter's parse through Date, so the .0001 s starts
        // below compare exactly.
        return new MicroSecondDate(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.parse(time)));
    }

    @Test
    public void noDataRangeWritesOnePaddedRecordPerHour() throws Exception {
        BudLightWriter budLight = writer;
        // No writer thread runs and the files are read right after, so the no-data files exist by
        // the time sendNoDataToCache returns.
        budLight.sendNoDataToCache(new ChannelId(new NetworkId("IU"), "ANMO", "00", "BHZ"),
                                   new MicroSecondTimeRange(utc("2010-01-05T10:20:00Z"), utc("2010-01-05T12:05:00Z")));
        // 10:20 to 12:05 crosses two hour boundaries, so three pieces; each later piece starts
        // 0.0001 s after the hour, one Btime tick, so it never shares the instant the piece before
        // it ends on.
        String[][] pieces = { {"10", "2010-01-05T10:20:00Z", "2010-01-05T11:00:00Z"},
                              {"11", "2010-01-05T11:00:00.0001Z", "2010-01-05T12:00:00Z"},
                              {"12", "2010-01-05T12:00:00.0001Z", "2010-01-05T12:05:00Z"} };
        for(String[] piece : pieces) {
            File f = new File(tmp.getRoot(), "IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_" + piece[0] + ".mseednodata");
            byte[] content = Files.readAllBytes(f.toPath());
            // One 256-byte record per hour, carrying its range as text.
            assertEquals(256, content.length);
            DataHeader head = ((DataRecord)SeedRecord.read(new DataInputStream(new FileInputStream(f)))).getHeader();
            assertEquals(MSeedDirBudLightWriter.MISSING_PADDED_DATA, head.getDataQualityFlags());
            assertEquals(utc(piece[1]).getMicroSecondTime(), head.getStartBtime().getMicroSecondTime());
            // The text names this piece's own range, not the whole 10:20 to 12:05.
            String text = "no data exists: " + new MicroSecondTimeRange(utc(piece[1]), utc(piece[2]));
            assertTrue(new String(content, StandardCharsets.US_ASCII).contains(text));
        }
    }

    @Test
    public void loadBeginEndSpansFirstStartToLastSample() throws Exception {
        String name = MSeedDirBudLightWriter.calcFilename(record("BHZ", 0).getHeader());
        MSeedFileBeginEnd missing = writer.loadBeginEnd(name);
        // With no file yet, begin and end are both ClockUtil.wayPast(), so any record counts as
        // later than the file.
        assertEquals(ClockUtil.wayPast(), missing.begin);
        assertEquals(ClockUtil.wayPast(), missing.end);
        file("BHZ", 3).getParentFile().mkdirs();
        Files.write(file("BHZ", 3).toPath(), bytes(record("BHZ", 0), record("BHZ", 1)));
        MSeedFileBeginEnd span = writer.loadBeginEnd(name);
        assertEquals(T0, span.begin.getMicroSecondTime());
        // The end is record 1's last sample: T0 + 5 s + 99 * 50,000 µs = T0 + 9.95 s, not the time
        // one sample after it.
        assertEquals(T0 + 5000000L + 99 * 50000L, span.end.getMicroSecondTime());
    }

    @Test
    public void calcFilenameSendsOnlyTheExactPaddedFlagToNodata() throws Exception {
        DataHeader head = record("BHZ", 0).getHeader();
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseed", MSeedDirBudLightWriter.calcFilename(head));
        // MISSING_PADDED_DATA with bit 2 also set still names a .mseed file; only a flags byte
        // equal to it exactly goes to .mseednodata.
        head.setDataQualityFlags((byte)(MSeedDirBudLightWriter.MISSING_PADDED_DATA | 2));
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseed", MSeedDirBudLightWriter.calcFilename(head));
        head.setDataQualityFlags(MSeedDirBudLightWriter.MISSING_PADDED_DATA);
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseednodata", MSeedDirBudLightWriter.calcFilename(head));
    }

    @Test
    public void recordStartingAtTheFilesLastSampleIsDropped() throws Exception {
        DataRecord touching = record("BHZ", 1);
        // Starts at T0 + 4.95 s, record 0's last sample, so it overlaps the file by one sample and
        // is not written at all.
        touching.getHeader().setStartBtime(FissuresConvert.getBtime(new MicroSecondDate(T0 + 99 * 50000L)));
        writer.outputToFile(Arrays.asList(record("BHZ", 0), touching));
        assertArrayEquals(bytes(record("BHZ", 0)), Files.readAllBytes(file("BHZ", 3).toPath()));
    }
}
