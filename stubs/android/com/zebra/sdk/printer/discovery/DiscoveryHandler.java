// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.discovery), not a rebuild of it.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
