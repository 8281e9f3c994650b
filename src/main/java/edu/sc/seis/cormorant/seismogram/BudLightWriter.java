/*
 * MSeedDirBudLightWriter implements this; records pushed on getQueue() are written by the writer's
 * own thread, while sendNoDataToCache writes before returning.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;

/**
 * What a data source calls on a writer: records go onto its queue, and time ranges found empty
 * are reported here.
 */
public interface BudLightWriter {

    public DataRecordQueue getQueue();

    public void sendNoDataToCache(ChannelId channel_id, MicroSecondTimeRange range);
}
