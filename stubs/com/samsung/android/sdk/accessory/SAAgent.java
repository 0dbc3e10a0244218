// Stand-in for the Samsung accessory SDK's agent: the phone's end of the watch link, as a service.
// Accepting a peer's request creates the agent's socket class and reports it through
// onServiceConnectionResponse(peer, socket, 0); the peer and the socket then talk in-process.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public abstract class SAAgent extends Service {
	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

	protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);

	protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
		// Calls back at once with the peer's own token and no error; the real SDK authenticates
		// through its framework.
		onAuthenticationResponse(peerAgent, peerAgent.token, 0);
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			// an inner socket class takes its agent as the outer instance
			if (socketClass.getEnclosingClass() != null && !Modifier.isStatic(socketClass.getModifiers())) {
				Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass());
				c.setAccessible(true);
				socket = c.newInstance(this);
			} else {
				Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor();
				c.setAccessible(true);
				socket = c.newInstance();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + socketClass.getName(), e);
		}
		socket.peer = peerAgent;
		peerAgent.socket = socket;
		onServiceConnectionResponse(peerAgent, socket, 0);
	}
}
