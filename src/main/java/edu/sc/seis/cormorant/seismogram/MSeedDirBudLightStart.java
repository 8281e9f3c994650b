/*
 * Drives MSeedDirBudLightWriter from the command line: args[0] is the output directory, and the
 * remaining arguments are handled left to right on the main thread while the writer's own thread
 * drains the queue. Records from each file are pushed one by one, so the main thread blocks
 * whenever 1000 are waiting. A -nodata needs three values after it.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Starts a writer on DATADIR and feeds it, as a data source would, the records of each FILE in
 * turn, or "-nodata NET.STA.LOC.CHAN BEGIN END" (UTC, yyyy-MM-ddTHH:mm:ss) for a range found
 * empty. The writer runs until the program is stopped.
 */
public class MSeedDirBudLightStart {

    public static void main(String[] args) throws Exception {
        MSeedDirBudLightWriter writer = new MSeedDirBudLightWriter(new File(args[0]));
        // Started before any push, since push waits once 1000 records are queued until something
        // calls getWork.
        new Thread(writer, "MSeedDirBudLightWriter").start();
        BudLightWriter budLight = writer;
        for(int i = 1; i < args.length; i++) {
            if(args[i].equals("-nodata")) {
                // The -1 limit keeps empty fields, so IU.ANMO..BHZ gives an empty location code
                // instead of a three-element array.
                String[] code = args[i + 1].split("\\.", -1);
                ChannelId channel = new ChannelId(new NetworkId(code[0]), code[1], code[2], code[3]);
                budLight.sendNoDataToCache(channel, new MicroSecondTimeRange(utc(args[i + 2]), utc(args[i + 3])));
                // Skips the code and both times, so the loop's i++ lands on the next argument.
                i += 3;
            } else {
                // Records are pushed in the order readAllFromFile returns them; nothing is sorted
                // here.
                for(DataRecord dr : writer.readAllFromFile(new File(args[i]))) {
                    budLight.getQueue().push(dr);
                }
            }
        }
    }

    private static MicroSecondDate utc(String time) {
        // LocalDateTime.parse takes no zone, so the text is read as UTC; going through Date keeps
        // only milliseconds, so 10:20:00.0005 loses its half millisecond.
        return new MicroSecondDate(Date.from(LocalDateTime.parse(time).toInstant(ZoneOffset.UTC)));
    }
}
