/*
 * Handles connectivity broadcasts and tells its listener only when the network type from
 * DeviceUtils differs from the last one seen. That last type is static, so all receiver instances
 * share it. It starts at 1, so a first broadcast reporting 1 stays silent.
 */
package im.weshine.stickers.ui.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import im.weshine.stickers.util.DeviceUtils;

/**
 * 网络状态监听
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static int lastNetworkType = 1;
    private NetworkChangeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int currNetworkType = DeviceUtils.getNetworkType();
            if (lastNetworkType != currNetworkType) {
                if (listener != null) {
                    listener.onNetworkChanged(currNetworkType);
                }
            }

            // The stored type is updated even when no listener is set, so a listener added later
            // hears only of later changes.
            lastNetworkType = currNetworkType;
        }
    }

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(int networkType);
    }
}
