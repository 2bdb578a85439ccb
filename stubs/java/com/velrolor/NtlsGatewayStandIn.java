/*
 * Stand-in for an NTLS VPN gateway, for the tests and the example: it listens on 127.0.0.1 on a free
 * port, reads each client's hello line, answers with the tunnel address and the route lines it was
 * started with (CRLF after each line, then an empty line), and keeps the connection open until stop()
 * drops every connection.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtlsGatewayStandIn {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /**
     * @param tunnelAddress the client's tunnel address, "a.b.c.d/prefix"
     * @param routes        route lines of seven space-separated fields: index, ip, mask, start
     *                      port, end port, protocol, type
     */
    public NtlsGatewayStandIn(String tunnelAddress, String... routes) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StringBuilder answer = new StringBuilder(tunnelAddress).append("\r\n");
        for (String route : routes) {
            answer.append(route).append("\r\n");
        }
        byte[] reply = answer.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    readLine(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    out.write(reply);
                    out.flush();
                } catch (IOException e) {
                    // closed by stop(), or a client that went away
                }
            }
        }, "ntls-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void readLine(InputStream in) throws IOException {
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("no hello");
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
