// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utility {

    /**
     * In a list sorted by begin time, removes each record that does not start strictly after the
     * last sample of the records of its channel kept before it.
     */
    public static void cleanDuplicatesOverlaps(List<DataRecord> sorted) {
        Map<String, Long> ends = new HashMap<String, Long>();
        for(Iterator<DataRecord> it = sorted.iterator(); it.hasNext();) {
            DataHeader head = it.next().getHeader();
            String channel = head.getNetworkCode() + "." + head.getStationIdentifier() + "."
                    + head.getLocationIdentifier() + "." + head.getChannelIdentifier();
            Long end = ends.get(channel);
            if(end == null || head.getStartBtime().getMicroSecondTime() > end) {
                ends.put(channel, head.getLastSampleBtime().getMicroSecondTime());
            } else {
                it.remove();
            }
        }
    }
}
