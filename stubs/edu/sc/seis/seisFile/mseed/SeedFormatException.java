// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.seisFile.mseed;

public class SeedFormatException extends Exception {

    public SeedFormatException(String message) {
        super(message);
    }
}
