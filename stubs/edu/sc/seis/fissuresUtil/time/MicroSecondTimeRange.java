// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.fissuresUtil.time;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;

public class MicroSecondTimeRange {

    public MicroSecondTimeRange(MicroSecondDate begin, MicroSecondDate end) {
        this.begin = begin;
        this.end = end;
    }

    public MicroSecondDate getBeginTime() {
        return begin;
    }

    public MicroSecondDate getEndTime() {
        return end;
    }

    public TimeInterval getInterval() {
        return new TimeInterval((end.getMicroSecondTime() - begin.getMicroSecondTime()) / 1e6, UnitImpl.SECOND);
    }

    public String toString() {
        return begin + " to " + end;
    }

    private final MicroSecondDate begin, end;
}
