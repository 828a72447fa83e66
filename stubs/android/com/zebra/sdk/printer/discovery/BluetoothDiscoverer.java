// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.discovery), not a rebuild of it:
// reports every bonded Bluetooth device as a printer, without a scan.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            handler.discoveryError("Bluetooth adapter not found");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices())
            handler.foundPrinter(new DiscoveredPrinter(device.getAddress()));
        handler.discoveryFinished();
    }
}
