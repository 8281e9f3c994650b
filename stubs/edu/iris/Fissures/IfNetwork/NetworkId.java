// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.iris.Fissures.IfNetwork;

public class NetworkId {

    public NetworkId(String network_code) {
        this.network_code = network_code;
    }

    public String network_code;
}
