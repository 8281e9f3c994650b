// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.fissuresUtil.comparator;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.Comparator;

public class DataRecordBeginComparator implements Comparator<DataRecord> {

    public int compare(DataRecord a, DataRecord b) {
        return Long.compare(a.getHeader().getStartBtime().getMicroSecondTime(),
                            b.getHeader().getStartBtime().getMicroSecondTime());
    }
}
