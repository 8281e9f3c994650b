// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.model;

public class QuantityImpl {

    QuantityImpl(double value, UnitImpl unit) {
        this.value = value;
        this.unit = unit;
    }

    public QuantityImpl inverse() {
        return new QuantityImpl(1 / value, unit.inverse());
    }

    public QuantityImpl convertTo(UnitImpl to) {
        if(to.power != unit.power) {
            throw new IllegalArgumentException("seconds to the power " + unit.power + " are not seconds to the power " + to.power);
        }
        return new QuantityImpl(value * unit.size / to.size, to);
    }

    public double getValue() {
        return value;
    }

    private final double value;

    private final UnitImpl unit;
}
