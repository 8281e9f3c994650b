/*
 * Writes miniSEED data records into a directory tree of hourly files, one file per channel, taking
 * batches from a DataRecordQueue. run loops forever: it drains the queue through outputToFile,
 * otherwise merges one pending .ooo side file through fixOutOfOrder, otherwise sleeps.
 * outputToFile appends a record only when it starts after the file's cached end time
 * (fileBeginEnd, filled by loadBeginEnd). A late record either triggers a sorted rewrite through
 * fixOutOfOrder, which calls outputToFile again, or is parked in a .ooo file when the queue is
 * nearly full. One open stream for the last file written is shared by outputToFile and
 * fixOutOfOrder, and writes to one path are serialized by locking the interned filename.
 * sendNoDataToCache writes marker records with quality flag 16 to separate "nodata" files, split
 * at hour boundaries.
 */
package edu.sc.seis.cormorant.seismogram;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.QuantityImpl;
import edu.iris.Fissures.model.SamplingImpl;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.iris.Fissures.network.ChannelIdUtil;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.fissuresUtil.chooser.ThreadSafeDecimalFormat;
import edu.sc.seis.fissuresUtil.comparator.DataRecordBeginComparator;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.Blockette100;
import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Blockette2000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import edu.sc.seis.seisFile.mseed.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSeedDirBudLightWriter implements Runnable, BudLightWriter {
    /**
     * Starts with a new, empty queue; callers reach it through getQueue to add work.
     */
    public MSeedDirBudLightWriter(File dataDir) {
        this(dataDir, new DataRecordQueue());
    }

    public MSeedDirBudLightWriter(File dataDir, DataRecordQueue inQueue) {
        this.inQueue = inQueue;
        this.dataDir = dataDir;
        // Creates the data directory and any missing parents up front, so later writes only need
        // to create the per-day subdirectories.
        dataDir.mkdirs();
    }

    public void run() {
        // Never returns; an exception from one batch is logged and the loop goes on. Queued
        // records always come before .ooo merges, so merges happen only while the queue is empty.
        while(true) {
            try {
                if(inQueue.getSize() != 0) {
                    List<DataRecord> drList = inQueue.getWork();
                    outputToFile(drList);
                    continue;
                } else {
                    // Takes any one pending name; fixOutOfOrder removes it from oooFilenames, so
                    // each merge pass shrinks the set.
                    Iterator<String> it = oooFilenames.iterator();
                    if(it.hasNext()) {
                        String filename = it.next();
                        fixOutOfOrder(filename, EMPTY_LIST);
                        continue;
                    } else {
                        try {
                            // Idle poll interval, used when there is neither queued work nor a
                            // pending .ooo file.
                            Thread.sleep(100);
                        } catch(InterruptedException e) {}
                    }
                }
            } catch(Exception e) {
                logger.error("exception", e);
            }
        }
    }

    public DataRecordQueue getQueue() {
        return inQueue;
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * The file is chosen by channel and by the start hour alone, so a record that runs past the
     * hour stays in the file of its start hour. Flag value 16 appends "nodata", which keeps the
     * gap markers from sendOneNoDataToCache apart from the real data file and its begin/end check.
     */
    public static String calcFilename(DataHeader head) {
        Btime start = head.getStartBtime();
        String net = head.getNetworkCode().trim();
        String sta = head.getStationIdentifier().trim();
        String loc = head.getLocationIdentifier().trim();
        String chan = head.getChannelIdentifier().trim();
        if(head.getDataQualityFlags() != MISSING_PADDED_DATA) {
            return formatFile(net,
                              sta,
                              loc,
                              chan,
                              start.year,
                              start.jday,
                              start.hour);
        } else {
            return formatFile(net,
                              sta,
                              loc,
                              chan,
                              start.year,
                              start.jday,
                              start.hour)
                    + "nodata";
        }
    }

    /**
     * Routes each record to its hourly file and keeps that file in time order by comparing the
     * record with the file's cached end. The shared lastDOS/lastFilename stream is reused across
     * records and across calls.
     */
    protected void outputToFile(List<DataRecord> drList) throws IOException,
            SeedFormatException, ExecutionException {
        for(Iterator<DataRecord> it = drList.iterator(); it.hasNext();) {
            count++;
            DataRecord dr = it.next();
            DataHeader head = dr.getHeader();
            // Interning gives one shared String instance per name, so locking on it serializes
            // writes to the same path across threads, sendOneNoDataToCache included.
            final String filename = calcFilename(head).intern();
            synchronized(filename) {
                File f = new File(dataDir, filename);
                MicroSecondDate drStart = FissuresConvert.getMicroSecondTime(head.getStartBtime());
                MicroSecondDate drEnd = FissuresConvert.getMicroSecondTime(head.getLastSampleBtime());
                // On a cache miss, loadBeginEnd scans the file; a missing file yields
                // ClockUtil.wayPast() for both begin and end.
                MSeedFileBeginEnd beginEnd = fileBeginEnd.get(filename);
                // Only a record for a file that does not exist yet is written without checking it
                // against the cached end.
                if(lastFilename != null && lastFilename.equals(filename) || f.exists()) {
                    // The test is strictly after, so a record that starts exactly at the file's
                    // last-sample time counts as out of order.
                    if(drStart.after(beginEnd.end)) {
                        DataOutputStream dos;
                        // Reuses the stream left open by the previous record when it targets the
                        // same file; otherwise the old stream is closed first, so at most one
                        // stays open.
                        if(filename.equals(lastFilename) && lastDOS != null) {
                            dos = lastDOS;
                        } else {
                            if(lastDOS != null) {
                                lastDOS.close();
                            }
                            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f,
                                                                                                     true)));
                        }
                        dr.write(dos);
                        lastDOS = dos;
                        lastFilename = filename;
                    } else {
                        logger.warn(count
                                + " "
                                + inQueue.getSize()
                                + " DataRecord not at end of mseed file, reprocess file   "
                                + filename + "  dr=" + drStart + " to "
                                + head.getEndTime() + " < fileBegin="
                                + beginEnd.begin + " fileend=" + beginEnd.end);
                        // When the queue is over 80% full, say 800 of 1000, the record goes to a
                        // .ooo side file instead of a rewrite, and the rest of drList goes on.
                        if(inQueue.getSize() > inQueue.maxQueueSize * .8f) {
                            outOfOrderDataRecord(dr, filename, drStart);
                            continue;
                        }
                        // This record and every record still left in drList go to the rewrite,
                        // which routes each one by its own filename. The iterator is then
                        // exhausted, so the for loop ends after this pass.
                        List<DataRecord> extras = new ArrayList<DataRecord>();
                        extras.add(dr);
                        while(it.hasNext()) {
                            extras.add(it.next());
                        }
                        fixOutOfOrder(filename, extras);
                    }
                } else {
                    // New-file branch: the previous stream is closed, the day directory is
                    // created, and the record is written and flushed at once.
                    if(lastDOS != null) {
                        lastDOS.close();
                    }
                    f.getParentFile().mkdirs();
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f,
                                                                                                              true)));
                    dr.write(dos);
                    dos.flush();
                    lastDOS = dos;
                    lastFilename = filename;
                }
                // Widens the cached range in place, so the next record for this file is checked
                // against the new end without reading the file again. Example: a cached end of
                // 10:15:00 and a record ending at 10:15:30 make the end 10:15:30.
                if(beginEnd.begin.after(drStart)) {
                    beginEnd.begin = drStart;
                }
                if(beginEnd.end.before(drEnd)) {
                    beginEnd.end = drEnd;
                }
                // Flushing after each record puts the record's bytes on disk before the filename
                // lock is released.
                if(lastDOS != null) {
                    lastDOS.flush();
                }
                // Every 100th record logs the queue size, the target file and the start as
                // minute:second.tenth-millisecond; a tenthMilli of 500 prints as "0500".
                if(count % 100 == 0) {
                    Btime start = dr.getHeader().getStartBtime();
                    logger.debug(count
                            + " "
                            + inQueue.getSize()
                            + "  "
                            + calcFilename(dr.getHeader())
                            + "  "
                            + twoDigit.format(start.min)
                            + ":"
                            + twoDigit.format(start.sec)
                            + "."
                            + fourDigit.format(start.tenthMilli));
                }
            }
        }
    }

    /**
     * Non-data records are dropped. The stream is closed at end of file or when a read fails.
     */
    List<DataRecord> readAllFromFile(File f) throws SeedFormatException,
            IOException {
        List<DataRecord> out = new ArrayList<DataRecord>();
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        while(true) {
            SeedRecord sr;
            try {
                // Only an EOFException ends this loop normally; each record is read at its own
                // size.
                sr = SeedRecord.read(dis);
            } catch(EOFException ee) {
                dis.close();
                return out;
            } catch(IOException | SeedFormatException e) {
                dis.close();
                throw e;
            }
            if(sr instanceof DataRecord) {
                out.add((DataRecord)sr);
            }
        }
    }

    /**
     * Appends the record to the side file filename + ".ooo" without touching the main file, and
     * registers the name so that run merges it through fixOutOfOrder once the queue is empty. The
     * stream is opened and closed for each record.
     */
    void outOfOrderDataRecord(DataRecord dr, String filename, MicroSecondDate drStart) throws IOException,
            ExecutionException {
        logger.warn(count
                + " DataRecord not at end of mseed file, skipping   "
                + filename
                + "  dr="
                + drStart
                + " < fileend="
                + fileBeginEnd.get(filename).end);
        File oooFile = new File(dataDir, filename + ".ooo");
        DataOutputStream outOfOrder = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(oooFile,
                                                                                                         true)));
        dr.write(outOfOrder);
        outOfOrder.close();
        oooFilenames.add(filename);
    }

    /**
     * Begin is the first record's start time and end is the last record's last-sample time. This
     * relies on the records being in time order on disk, the order outputToFile writes them in. A
     * zero-length file fails on the first read, and that EOFException is rethrown.
     */
    public MSeedFileBeginEnd loadBeginEnd(String mseed) throws IOException,
            SeedFormatException {
        File f = new File(dataDir, mseed);
        if(!f.exists()) {
            return new MSeedFileBeginEnd(mseed,
                                         ClockUtil.wayPast(),
                                         ClockUtil.wayPast());
        }
        DataInputStream dataInStream = new DataInputStream(new BufferedInputStream(new FileInputStream(f),
                                                                                   1024));
        DataRecord first;
        try {
            // The first record may be up to 4096 bytes; its size then sets the read size for every
            // later record.
            first = (DataRecord)SeedRecord.read(dataInStream, 4096);
        } catch(IOException | SeedFormatException e) {
            dataInStream.close();
            throw e;
        }
        DataRecord last = first;
        try {
            // This loop exits only through an EOFException at end of file or through a read error.
            while(true) {
                last = (DataRecord)SeedRecord.read(dataInStream,
                                                   first.getRecordSize());
            }
        } catch(EOFException e) {
            MicroSecondDate firstStart = FissuresConvert.getMicroSecondTime(first.getHeader()
                    .getStartBtime());
            MicroSecondDate lastEnd = FissuresConvert.getMicroSecondTime(last.getHeader()
                    .getLastSampleBtime());
            dataInStream.close();
            return new MSeedFileBeginEnd(mseed, firstStart, lastEnd);
        } catch(IOException | SeedFormatException e) {
            dataInStream.close();
            throw e;
        }
    }

    /**
     * Splits the range at GMT hour boundaries so that each piece falls into one hourly file.
     * Example: 10:20 to 12:05 gives 10:20–11:00, 11:00:00.0001–12:00 and 12:00:00.0001–12:05. A
     * range that does not pass the next hour boundary gives a single piece.
     */
    public void sendNoDataToCache(ChannelId channel_id,
                                  MicroSecondTimeRange range) {
        logger.debug("no data: " + ChannelIdUtil.toStringNoDates(channel_id)
                + " " + range);
        MicroSecondDate begin = range.getBeginTime();
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTime(range.getBeginTime());
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
        // After truncating to the hour, this gives the next top of the hour, even when begin
        // already sits exactly on the hour.
        cal.add(GregorianCalendar.HOUR, 1);
        MicroSecondDate end = new MicroSecondDate(cal.getTime());
        while(end.before(range.getEndTime())) {
            sendOneNoDataToCache(channel_id,
                                 new MicroSecondTimeRange(begin, end));
            // Starting the next piece one tenth-millisecond after the boundary means adjacent
            // pieces never share an instant, and the new start hour selects the next file.
            begin = end.add(TINIEST_GAP);
            // do next hour
            cal.add(GregorianCalendar.HOUR, 1);
            end = new MicroSecondDate(cal.getTime());
        }
        // now get rest of the range
        sendOneNoDataToCache(channel_id, new MicroSecondTimeRange(begin,
                                                                  range.getEndTime()));
    }

    /**
     * Builds one marker record whose single zero sample spans the whole range. The sampling is one
     * sample per range length, so a 40-minute piece gives about 0.000417 Hz. This method does not
     * touch fileBeginEnd, lastDOS or lastFilename, and any checked exception is rethrown
     * unchecked.
     */
    protected void sendOneNoDataToCache(ChannelId channel_id,
                                        MicroSecondTimeRange range) {
        try {
            logger.debug("no data (hour break): "
                    + ChannelIdUtil.toStringNoDates(channel_id) + " " + range);
            DataHeader header = new DataHeader(0, 'D', false);
            header.setDataQualityFlags(MISSING_PADDED_DATA);
            header.setStationIdentifier(channel_id.station_code);
            header.setLocationIdentifier(channel_id.site_code);
            header.setChannelIdentifier(channel_id.channel_code);
            header.setNetworkCode(channel_id.network_id.network_code);
            header.setStartBtime(FissuresConvert.getBtime(range.getBeginTime()));
            TimeInterval sampPeriod = range.getInterval();
            short[] factorAndMultiplier = FissuresConvert.calcSeedMultipilerFactor(new SamplingImpl(1, sampPeriod));
            header.setSampleRateFactor(factorAndMultiplier[0]);
            header.setSampleRateMultiplier(factorAndMultiplier[1]);
            Blockette1000 b1000 = new Blockette1000();
            // In SEED, encoding 3 means 32-bit integers, word order 1 means big-endian, and a
            // record length of 8 means 2^8 = 256 bytes.
            b1000.setEncodingFormat((byte)3);
            b1000.setWordOrder((byte)1);
            b1000.setDataRecordLength((byte)8);
            DataRecord dr = new DataRecord(header);
            dr.addBlockette(b1000);
            // actual sample rate
            QuantityImpl hertz = sampPeriod.inverse().convertTo(UnitImpl.HERTZ);
            Blockette100 b100 = new Blockette100();
            b100.setActualSampleRate((float)hertz.getValue());
            dr.addBlockette(b100);
            // Carries the readable range text and no opaque bytes.
            Blockette2000 b2000 = new Blockette2000(new String[] {"no data exists: "
                                                            + range},
                                                    new byte[] {});
            dr.addBlockette(b2000);
            // One sample of four zero bytes, which matches the 32-bit encoding set above.
            header.setNumSamples((short)1);
            dr.setData(new byte[] {0, 0, 0, 0});
            final String filename = calcFilename(dr.getHeader()).intern();
            // Uses the same interned-name lock as outputToFile, so a marker is not interleaved
            // with another write to that path.
            synchronized(filename) {
                logger.debug("no data to " + filename);
                File f = new File(getDataDir(), filename);
                f.getParentFile().mkdirs();
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f,
                                                                                                          true)));
                dr.write(dos);
                dos.close();
            }
        } catch(SeedFormatException e) {
            throw new RuntimeException("Should never happen.", e);
        } catch(FileNotFoundException e) {
            throw new RuntimeException("Should never happen.", e);
        } catch(IOException e) {
            throw new RuntimeException("Should never happen.", e);
        }
    }

    /**
     * Rebuilds a file from its current records, the extras and any .ooo records, sorted by start
     * time with duplicates and overlaps removed, then writes them back through outputToFile.
     * Deleting the file and invalidating its cache entry first makes the first rewritten record
     * take the new-file branch and the rest append in order. Called from run with an empty list
     * and from outputToFile with the remaining batch.
     */
    void fixOutOfOrder(String filename, List<DataRecord> extras)
            throws SeedFormatException, IOException, ExecutionException {
        // Close the open stream before this file is deleted and rewritten. The empty name makes
        // the next write reopen it.
        if(filename.equals(lastFilename) && lastDOS != null) {
            lastDOS.close();
            lastDOS = null;
            lastFilename = "";
        }
        File f = new File(dataDir, filename);
        List<DataRecord> drList = new ArrayList<DataRecord>();
        drList.addAll(readAllFromFile(f));
        drList.addAll(extras);
        f.delete();
        fileBeginEnd.invalidate(filename);
        File oooFile = new File(dataDir, filename + ".ooo");
        if(oooFile.exists()) {
            drList.addAll(readAllFromFile(oooFile));
            oooFile.delete();
        }
        // The name is removed even when no .ooo file existed, so run does not pick it again.
        oooFilenames.remove(filename);
        Collections.sort(drList, new DataRecordBeginComparator());
        Utility.cleanDuplicatesOverlaps(drList);
        logger.debug(drList.size() + " recursion on " + filename);
        outputToFile(drList);
    }

    /**
     * Counts records processed; it is used only in log lines and for the every-100 debug output.
     */
    private int count = 0;

    /**
     * Append stream kept open for lastFilename between records. outputToFile closes it before
     * opening another stream, and fixOutOfOrder closes it before deleting that file.
     */
    private DataOutputStream lastDOS = null;

    private String lastFilename = null;

    /**
     * Builds net/sta/year/jjj/net.sta.loc.chan_year_jjj_hh.mseed, with the day padded to three
     * digits and the hour to two. Example: net XX, sta ABC, empty loc, chan BHZ, day 5, hour 7
     * give XX/ABC/<year>/005/XX.ABC..BHZ_<year>_005_07.mseed.
     */
    public static String formatFile(String net,
                                    String sta,
                                    String loc,
                                    String chan,
                                    int year,
                                    int jday,
                                    int hour) {
        net = net.trim();
        sta = sta.trim();
        loc = loc.trim();
        chan = chan.trim();
        return net + "/" + sta + "/" + year + "/" + threeDigit.format(jday)
                + "/" + net + "." + sta + "." + loc + "." + chan + "_" + year
                + "_" + threeDigit.format(jday) + "_" + twoDigit.format(hour)
                + ".mseed";
    }

    public static final ThreadSafeDecimalFormat twoDigit = new ThreadSafeDecimalFormat("00");

    public static final ThreadSafeDecimalFormat threeDigit = new ThreadSafeDecimalFormat("000");

    public static final ThreadSafeDecimalFormat fourDigit = new ThreadSafeDecimalFormat("0000");

    /**
     * Passed by run to fixOutOfOrder when only a .ooo merge is needed.
     */
    static final List<DataRecord> EMPTY_LIST = Collections.emptyList();

    File dataDir;

    DataRecordQueue inQueue;

    LinkedList<String> filenames = new LinkedList<String>();

    /**
     * Names whose .ooo side files are waiting to be merged; outOfOrderDataRecord adds them and
     * fixOutOfOrder removes them.
     */
    Set<String> oooFilenames = new HashSet<String>();

    /**
     * Per-file begin/end times, capped at 10000 entries. Values are soft, so entries can be
     * dropped under memory pressure and later rebuilt from disk by loadBeginEnd.
     */
    Cache<String, MSeedFileBeginEnd> fileBeginEnd = CacheBuilder.newBuilder()
            .softValues()
            .maximumSize(10000)
            .build(new CacheLoader<String, MSeedFileBeginEnd>() {

                public MSeedFileBeginEnd load(String key) throws IOException,
                        SeedFormatException {
                    return loadBeginEnd(key);
                }
            });

    /**
     * Value 16 sets bit 4 of the SEED data quality flags, the missing/padded data bit; it marks
     * gap records and selects their filename.
     */
    public static final byte MISSING_PADDED_DATA = 16;

    /**
     * One tenth-millisecond, the finest step a SEED Btime can express.
     */
    public static final TimeInterval TINIEST_GAP = new TimeInterval(1,
                                                                    UnitImpl.TENTHMILLISECOND);

    private static final Logger logger = LoggerFactory.getLogger(MSeedDirBudLightWriter.class);
}
