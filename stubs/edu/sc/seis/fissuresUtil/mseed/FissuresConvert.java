// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.fissuresUtil.mseed;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.SamplingImpl;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.seisFile.mseed.Btime;

public class FissuresConvert {

    public static MicroSecondDate getMicroSecondTime(Btime btime) {
        return new MicroSecondDate(btime.getMicroSecondTime());
    }

    public static Btime getBtime(MicroSecondDate date) {
        return new Btime(date.getMicroSecondTime());
    }

    /**
     * {factor, multiplier} whose rate comes nearest the sampling's: samples per second as factor
     * over the multiplier's divisor, or seconds per sample as the factor's over the multiplier.
     */
    public static short[] calcSeedMultipilerFactor(SamplingImpl sampling) {
        double rate = sampling.numPoints / sampling.interval.convertTo(UnitImpl.SECOND).getValue();
        double x = rate >= 1 ? rate : 1 / rate;
        long bestFactor = Math.min(Math.round(x), Short.MAX_VALUE), bestDivisor = 1;
        for(long divisor = 2; Math.round(x * divisor) <= Short.MAX_VALUE; divisor++) {
            long factor = Math.round(x * divisor);
            if(Math.abs((double)factor / divisor - x) < Math.abs((double)bestFactor / bestDivisor - x)) {
                bestFactor = factor;
                bestDivisor = divisor;
            }
        }
        if(rate >= 1) {
            return new short[] {(short)bestFactor, (short)-bestDivisor};
        }
        return new short[] {(short)-bestFactor, (short)bestDivisor};
    }
}
