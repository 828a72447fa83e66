// Stand-in for the Brother printer SDK (com.brother.ptouch.sdk), not a rebuild of it. Instead of
// sending the image to a Bluetooth printer it saves it as brother_receipt.png in the folder named
// by the system property mindermobile.printerOutputDir (else the working folder).
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Printer {
    private PrinterInfo printerInfo = new PrinterInfo();

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    // The image goes to a file, so the adapter is not used.
    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        PrinterStatus status = new PrinterStatus();
        Log.i("BrotherPrinter", "Print on " + printerInfo.printerModel + " " + printerInfo.macAddress
                + ", paper " + printerInfo.paperSize + " " + printerInfo.customPaper
                + ", density " + printerInfo.rjDensity + ", mode " + printerInfo.printMode);
        if (printerInfo.macAddress == null || printerInfo.macAddress.isEmpty()) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            return status;
        }
        File folder = new File(System.getProperty("mindermobile.printerOutputDir", "."));
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "brother_receipt.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stand-in has no battery to measure: it reports a full one.
            status.batteryLevel = 0;
        } catch (IOException e) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return status;
    }
}
