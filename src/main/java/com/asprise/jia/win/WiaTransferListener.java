package com.asprise.jia.win;

import com.asprise.jia.ScanProgressListener;

/**
 * WIA transfer listener class that forwards transfer updates to a scan progress listener.
 */
public class WiaTransferListener {

    /**
     * Only the STATUS and END_OF_STREAM message types are acted on below.
     */
    static final long WIA_TRANSFER_MSG_STATUS = 0x1;
    static final long WIA_TRANSFER_MSG_END_OF_STREAM = 0x2;
    static final long WIA_TRANSFER_MSG_END_OF_TRANSFER = 0x3;
    static final long WIA_TRANSFER_MSG_DEVICE_STATUS = 0x5;
    static final long WIA_TRANSFER_MSG_NEW_PAGE = 0x6;

    ScanProgressListener scanProgressListener;
    public WiaTransferListener(ScanProgressListener scanProgressListener) {
        this.scanProgressListener = scanProgressListener;
    }

    boolean started = false;

    /**
     * Callback called by the native library to notify status updates.
     *
     * @param error error details if failed.
     */
    void wiaTransferUpdate(long mesgType, long percentComplete, long bytesTransferred, String error) {
        if (scanProgressListener != null) {
            if (mesgType == WIA_TRANSFER_MSG_STATUS) {
            	// started() fires once, before the first progress report, and is never sent again
            	// for this instance.
            	if (!started) {
            		scanProgressListener.started();
            		started = true;
            	}
                scanProgressListener.progress((int) percentComplete);
            } else if (mesgType == WIA_TRANSFER_MSG_END_OF_STREAM) {
                // finished gets the error text, which may be null.
                scanProgressListener.finished(error);
            }
        }
    }

}
