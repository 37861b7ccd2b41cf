/*
 * Host, port, path and HTTPS flag for one forward target.
 */
package com.zendanix.dae.anonymizer.channel.strategy.routing;

import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
@Getter
public class TargetAddress {
    String host;
    int port;
    String path;
    boolean useHttps;
}
