// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.model;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * A Date that keeps microseconds.
 */
public class MicroSecondDate extends Date {

    public MicroSecondDate(Date date) {
        this(date instanceof MicroSecondDate ? ((MicroSecondDate)date).microSecondTime : date.getTime() * 1000);
    }

    /**
     * From microseconds since 1970.
     */
    public MicroSecondDate(long microSecondTime) {
        super(Math.floorDiv(microSecondTime, 1000));
        this.microSecondTime = microSecondTime;
    }

    public long getMicroSecondTime() {
        return microSecondTime;
    }

    public boolean after(Date date) {
        return microSecondTime > new MicroSecondDate(date).microSecondTime;
    }

    public boolean before(Date date) {
        return microSecondTime < new MicroSecondDate(date).microSecondTime;
    }

    public MicroSecondDate add(TimeInterval interval) {
        return new MicroSecondDate(microSecondTime + Math.round(interval.convertTo(UnitImpl.SECOND).getValue() * 1e6));
    }

    /**
     * In UTC, for example 2010-01-05T11:00:00.000100Z.
     */
    public String toString() {
        return Instant.EPOCH.plus(microSecondTime, ChronoUnit.MICROS).toString();
    }

    private final long microSecondTime;
}
