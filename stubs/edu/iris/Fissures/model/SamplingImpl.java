// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.model;

/**
 * numPoints samples in interval.
 */
public class SamplingImpl {

    public SamplingImpl(int numPoints, TimeInterval interval) {
        this.numPoints = numPoints;
        this.interval = interval;
    }

    public final int numPoints;

    public final TimeInterval interval;
}
