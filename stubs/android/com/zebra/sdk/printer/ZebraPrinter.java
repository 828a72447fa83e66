// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer), not a rebuild of it. Commands are
// logged; a PNG downloaded with ~DY (as hex) is saved as zebra_<name>.png in the folder named by
// the system property mindermobile.printerOutputDir (else the working folder).
package com.zebra.sdk.printer;

import android.util.Log;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZebraPrinter {
    private final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }

    public void sendCommand(String command) throws ConnectionException {
        if (!connection.isConnected()) throw new ConnectionException("Connection is not open");
        int start = command.indexOf("~DY");
        if (start >= 0) {
            // ~DYdevice:name,format,extension,byte count,bytes per row,hex data
            String[] fields = command.substring(start + 3).split(",", 6);
            String name = fields[0].substring(fields[0].indexOf(':') + 1).toLowerCase();
            int length = Integer.parseInt(fields[3]);
            String hex = fields[5].substring(0, 2 * length);
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++)
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            File folder = new File(System.getProperty("mindermobile.printerOutputDir", "."));
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, "zebra_" + name))) {
                out.write(data);
            } catch (IOException e) {
                throw new ConnectionException("Could not store " + name + ": " + e.getMessage());
            }
            command = command.replace(hex, "<" + length + " bytes>");
        }
        Log.i("ZebraPrinter", command);
    }
}
