/*
 * Stand-in for Baidu's location SDK (not available here): the client's options; only the scan
 * span changes what the stand-in does.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Ignored here, whereas Baidu's client converts positions to this coordinate type.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean open) {
    }

    public void setScanSpan(int ms) {
        scanSpan = ms;
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }
}
