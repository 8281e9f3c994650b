// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.IfNetwork;

public class ChannelId {

    public ChannelId(NetworkId network_id, String station_code, String site_code, String channel_code) {
        this.network_id = network_id;
        this.station_code = station_code;
        this.site_code = site_code;
        this.channel_code = channel_code;
    }

    public NetworkId network_id;

    public String station_code, site_code, channel_code;
}
