/*
 * A single process-wide instance caches Connection objects in a HashMap keyed "server:port", so
 * every caller that asks for the same endpoint shares one socket. A miss creates and stores a new
 * Connection; addConnection never replaces an entry that already exists.
 */
package br.com.fenlevex.curio;

import java.io.IOException;
import java.util.HashMap;

/**
 * Gerenciador de conexão com o Curio
 *
 */
public class ConnectionManager {

    private static ConnectionManager ourInstance = new ConnectionManager();
    private HashMap<String, Connection> mapConnections = new HashMap<>(5);

    public static ConnectionManager getInstance() {
        return ourInstance;
    }

    private ConnectionManager() {
    }

    public Connection getConnection(String piServer, String piPort) throws IOException {
        String id = piServer + ':' + piPort;
        Connection conn = mapConnections.get(id);
        // A connection whose status is false is discarded, and the put below under the same id
        // overwrites its map entry with a fresh Connection.
        if (conn != null && !conn.getStatus()) {
            mapConnections.remove(conn);
            conn = null;
        }
        if (conn == null) {
            conn = new Connection(piServer, piPort);
            mapConnections.put(id, conn);
        }
        return conn;
    }

    /**
     * Splits piId at the first ':': for example, "host:8080" gives "host" and "8080". An id
     * without ':' throws StringIndexOutOfBoundsException. Unlike the other overload, this one
     * reuses a cached connection whatever its status.
     */
    public Connection getConnection(String piId) throws IOException {
        Connection conn = mapConnections.get(piId);
        String server = piId.substring(0,piId.indexOf(':'));
        String port = piId.substring(piId.indexOf(':') + 1);
        if (conn == null) {
            conn = new Connection(server, port);
            mapConnections.put(piId, conn);
        }
        return conn;
    }

    public void addConnection(Connection conn) {
        String id = conn.getServer() + ':' + conn.getPort();
        if(!mapConnections.containsKey(id)) {
            mapConnections.put(id, conn);
        }
    }
    public Connection removeSession(String piId) {
        return mapConnections.remove(piId);
    }

    public Connection findSession(String piId) {
        return mapConnections.get(piId);
    }



}
