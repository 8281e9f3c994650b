package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertEquals;

import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;

import org.junit.Test;

public class MSeedDirBudLightWriterTest {

    @Test
    public void calcFilenameSendsOnlyFlagSixteenToNodata() throws Exception {
        DataHeader head = new DataHeader(1, 'D', false);
        head.setNetworkCode("IU");
        head.setStationIdentifier("ANMO");
        head.setLocationIdentifier("00");
        head.setChannelIdentifier("BHZ");
        Btime start = new Btime();
        start.year = 2010;
        start.jday = 5;
        start.hour = 3;
        head.setStartBtime(start);
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseed", MSeedDirBudLightWriter.calcFilename(head));
        head.setDataQualityFlags((byte)(16 | 2));
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseed", MSeedDirBudLightWriter.calcFilename(head));
        head.setDataQualityFlags((byte)16);
        assertEquals("IU/ANMO/2010/005/IU.ANMO.00.BHZ_2010_005_03.mseednodata", MSeedDirBudLightWriter.calcFilename(head));
    }
}
