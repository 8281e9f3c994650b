// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.model;

public class TimeInterval extends QuantityImpl {

    public TimeInterval(double value, UnitImpl unit) {
        super(value, unit);
    }
}
