// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.util.Iterator;
import java.util.List;

public class Utility {

    /**
     * In a list sorted by begin time, removes each record that does not start strictly after the
     * last sample of the records kept before it.
     */
    public static void cleanDuplicatesOverlaps(List<DataRecord> sorted) {
        long end = Long.MIN_VALUE;
        for(Iterator<DataRecord> it = sorted.iterator(); it.hasNext();) {
            DataHeader head = it.next().getHeader();
            if(head.getStartBtime().getMicroSecondTime() > end) {
                end = Math.max(end, head.getLastSampleBtime().getMicroSecondTime());
            } else {
                it.remove();
            }
        }
    }
}
