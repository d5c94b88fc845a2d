/*
 * Keeps the live call connections in one static map, keyed by call ID when one is known and by a
 * normalized phone number otherwise. Lookups try the call ID first and fall back to the number.
 * Clearing, which also runs when the last entry is removed, disconnects every remaining connection
 * and clears the tracked calls in CallManager. The instance from getInstance has no state of its
 * own; it is created on the first call and only gives access to the shared map.
 */
package app.data.convert;

import java.util.HashMap;

import logging.Logger;

public class ConnectionRegistry {
    private static final HashMap<String, CallConnection> connections = new HashMap<>();
    private static ConnectionRegistry instance;

    public static ConnectionRegistry getInstance() {
        if (instance == null) {
            instance = new ConnectionRegistry();
        }
        return instance;
    }

    /**
     * Keeps digits only and prefixes 1 to a ten-digit result. For example, "(555) 123-4567"
     * becomes "15551234567". Null or empty input gives "", which then acts as a key.
     */
    private String normalizeAddress(String number) {
        if (number == null || number.equals("") || number.length() == 0) {
            return "";
        }
        number = number.replaceAll("\\D", "");
        if (number.length() == 10) {
            return "1" + number;
        }
        return number;
    }

    /**
     * A null or empty call ID stores the connection under the normalized number. A matching key
     * replaces the earlier connection.
     */
    public void addConnection(String callId, String number, CallConnection connection) {
        String address = normalizeAddress(number);
        if (callId == null || callId.equals("")) {
            connections.put(address, connection);
        } else {
            connections.put(callId, connection);
        }
        Logger.debug("MyConnectionList", "MyConnectionList addConnection: " + connection.getCallerDisplayName() + ", count: " + size() + ", for call ID " + callId + " and address " + address);
    }

    /**
     * Each connection is disconnected and destroyed; an exception from one is printed and the loop
     * goes on. Tracked calls are cleared even when the map is already empty.
     */
    public void clearConnections(Class<?> caller) {
        Logger.debug("MyConnectionList", "MyConnectionList clearConnections, Class: " + caller.getName());
        if (!connections.isEmpty()) {
            for (String key : connections.keySet()) {
                CallConnection mc = connections.get(key);
                if (mc != null) {
                    try {
                        mc.disconnectAndDestroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            connections.clear();
        }
        CallManager.getInstance().clearCalls();
    }

    public int size() {
        if (connections.isEmpty()) return 0;
        return connections.size();
    }

    /**
     * HashMap order is unspecified, so "first" is whichever entry iteration yields first.
     */
    public CallConnection getFirstConnection() {
        if (connections.isEmpty()) return null;
        return (CallConnection) connections.values().toArray()[0];
    }

    /**
     * A null call ID is allowed. addConnection never stores a null key, so the lookup falls
     * through to the number.
     */
    public CallConnection findConnection(String callId, String number) {
        String address = normalizeAddress(number);
        Logger.debug("MyConnectionList", "Finding connection for call ID " + callId + " and address " + address + ". Exists: " + (connections.containsKey(callId) || connections.containsKey(address)) + " with count of " + connections.size());
        if (connections.containsKey(callId)) {
            Logger.debug("MyConnectionList", "Found connection for call ID");
            return connections.get(callId);
        } else {
            Logger.debug("MyConnectionList", "No connection found for call ID, contains connection for address: " + connections.containsKey(address));
            return connections.get(address);
        }
    }

    /**
     * Removes both keys, since the connection may be stored under either one. Once the map is
     * empty, clearConnections also clears the tracked calls.
     */
    public void removeConnection(String callId, String number) {
        String address = normalizeAddress(number);
        Logger.debug("MyConnectionList", "Removing connection for call ID " + callId + " and address " + address);
        connections.remove(address);
        connections.remove(callId);
        if (connections.isEmpty()) {
            clearConnections(ConnectionRegistry.class);
        }
    }

    /** Ends the connection of a call cancelled before it was answered, and forgets it. */
    public void cancelConnection(String callId, String number) {
        // The connection is ended before its keys are removed, so it is still found under its call
        // ID or number.
        CallConnection connection = findConnection(callId, number);
        if (connection != null) {
            connection.disconnectAndDestroy();
        }
        removeConnection(callId, number);
    }

    /**
     * A null listener leaves the existing listeners unchanged.
     */
    public void updateRouteListener(RouteListener listener) {
        if (listener != null) {
            for (String key : connections.keySet()) {
                CallConnection mc = connections.get(key);
                if (mc != null) {
                    mc.setRouteListener(listener);
                }
            }
        }
    }
}
