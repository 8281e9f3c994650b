// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.model;

/**
 * A unit of time or of its inverse: its size in seconds raised to its power of seconds.
 */
public class UnitImpl {

    public static final UnitImpl SECOND = new UnitImpl(1, 1), TENTHMILLISECOND = new UnitImpl(1e-4, 1),
            HERTZ = new UnitImpl(1, -1);

    UnitImpl(double size, int power) {
        this.size = size;
        this.power = power;
    }

    UnitImpl inverse() {
        return new UnitImpl(1 / size, -power);
    }

    final double size;

    final int power;
}
