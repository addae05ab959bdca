/*
 * Stand-in for the Kwai monitor SDK's OAID source (an ad SDK, not rebuilt here).
 */
package com.kwai.monitor.log;

public interface OAIDProxy {

    String getOAID();
}
