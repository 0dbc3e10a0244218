// Stand-in for the Samsung accessory SDK's socket: the agent's end of one connection. What it sends
// goes to the connected peer (the watch's end).
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	SAPeerAgent peer;

	protected SASocket(String name) {
	}

	public abstract void onError(int channelId, String errorString, int error);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);

	public void send(int channelId, byte[] data) throws IOException {
		SAPeerAgent p = peer;
		if (p == null) {
			throw new IOException("not connected");
		}
		p.deliver(channelId, data);
	}
}
