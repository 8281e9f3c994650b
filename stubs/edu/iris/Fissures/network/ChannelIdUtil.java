// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.network;

import edu.iris.Fissures.IfNetwork.ChannelId;

public class ChannelIdUtil {

    public static String toStringNoDates(ChannelId id) {
        return id.network_id.network_code + "." + id.station_code + "." + id.site_code + "." + id.channel_code;
    }
}
