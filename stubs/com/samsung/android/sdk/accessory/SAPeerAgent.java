// Stand-in for the Samsung accessory SDK's peer: here it is the watch's end of the link. It asks an
// agent for a connection, sends it data, reads what the agent sends back per channel, and can drop
// the connection.
package com.samsung.android.sdk.accessory;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
	final SAAuthenticationToken token;
	volatile SASocket socket;
	private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();

	public SAPeerAgent(SAAuthenticationToken token) {
		this.token = token;
	}

	/** Asks the agent for a connection; true once the agent has accepted it. */
	public boolean requestServiceConnection(SAAgent agent) {
		agent.onServiceConnectionRequested(this);
		return socket != null;
	}

	/** Sends data to the agent's socket on a channel. */
	public void send(int channelId, byte[] data) {
		if (socket == null) {
			throw new IllegalStateException("not connected");
		}
		socket.onReceive(channelId, data);
	}

	/** The next data the agent sent on the channel, or null when none comes within the time. */
	public byte[] receive(int channelId, long timeoutMillis) throws InterruptedException {
		return queue(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Drops the connection; the agent's socket is told the reason. */
	public void disconnect(int reason) {
		SASocket s = socket;
		socket = null;
		if (s != null) {
			s.peer = null;
			s.onServiceConnectionLost(reason);
		}
	}

	void deliver(int channelId, byte[] data) {
		queue(channelId).add(data);
	}

	private BlockingQueue<byte[]> queue(int channelId) {
		return received.computeIfAbsent(channelId, k -> new LinkedBlockingQueue<>());
	}
}
