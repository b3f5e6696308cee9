/*
 * Passes each result DownloadService sends straight to the one Receiver registered through
 * setReceiver, on the thread of the Handler given to the constructor.
 */
package alvavo.shahid.Download;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands DownloadService's results, on the given Handler's thread, to the receiver set.
 */
public class DownloadResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setReceiver is called, or after it is given null, are
        // dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
