package com.obvolor.lib.physilog;

/**
 * A sensor's Bluetooth connection state, with the string resource shown for it.
 */
public enum ConnectionState {
    Connected(R.string.connection_state_connected),
    Connecting(R.string.connection_state_connecting),
    Disconnected(R.string.connection_state_disconnected),
    Disconnecting(R.string.connection_state_disconnecting);

    public final int textId;

    ConnectionState(int textId) {
        this.textId = textId;
    }
}
