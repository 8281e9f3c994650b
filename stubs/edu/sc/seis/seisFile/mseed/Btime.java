// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * SEED's 10-byte BTIME, in UTC.
 */
public class Btime {

    public int year, jday, hour, min, sec, tenthMilli;

    public Btime() {}

    /**
     * From microseconds since 1970, cut to the tenth of a millisecond.
     */
    public Btime(long microSecondTime) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(microSecondTime, 1000000L), 0, ZoneOffset.UTC);
        year = t.getYear();
        jday = t.getDayOfYear();
        hour = t.getHour();
        min = t.getMinute();
        sec = t.getSecond();
        tenthMilli = (int)(Math.floorMod(microSecondTime, 1000000L) / 100);
    }

    public long getMicroSecondTime() {
        long seconds = LocalDate.ofYearDay(year, jday).toEpochDay() * 86400 + hour * 3600 + min * 60 + sec;
        return seconds * 1000000L + tenthMilli * 100L;
    }

    public String toString() {
        return String.format("%04d,%03d,%02d:%02d:%02d.%04d", year, jday, hour, min, sec, tenthMilli);
    }
}
