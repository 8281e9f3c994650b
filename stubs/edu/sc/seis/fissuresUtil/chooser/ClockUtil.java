// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.fissuresUtil.chooser;

import edu.iris.Fissures.model.MicroSecondDate;

import java.time.Instant;
import java.util.Date;

public class ClockUtil {

    /**
     * The start of the year 1000, long before any data.
     */
    public static MicroSecondDate wayPast() {
        return new MicroSecondDate(Date.from(Instant.parse("1000-01-01T00:00:00Z")));
    }
}
