/*
 * Mutable begin and end times of one mseed file, held in the writer's cache and widened in place
 * as records are appended.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.model.MicroSecondDate;

class MSeedFileBeginEnd {

    public MSeedFileBeginEnd(String filename, MicroSecondDate begin, MicroSecondDate end) {
        this.begin = begin;
        this.end = end;
        this.filename = filename;
    }

    MicroSecondDate begin, end;

    String filename;
}
