package com.huawei.ahdp.printer.res;

/**
 * PDF document bytes as received from the desktop.
 */
public class PDFResource {
    private final int size;

    private final byte[] data;

    public PDFResource(int size, byte[] data) {
        this.size = size;
        this.data = data;
    }

    public int getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }
}
