/*
 * Drives the client screen under Robolectric against a real loopback ServerSocket, so the app's
 * own thread connects over TCP while the test plays the server's side. Each test gets a fresh
 * listening socket in listen, and close tears down whatever the test left open. connect opens the
 * screen, types an address, clicks connect, accepts the socket, sends the greeting and waits for
 * the message field, returning a reader for lines the client writes. Every wait goes through
 * waitFor, which drains the main looper so work the app's threads post reaches the views. A test
 * that reopens the screen closes the old connection and destroys the old controller first.
 */
package com.example.chat;

import static com.example.chat.TestSupport.click;
import static com.example.chat.TestSupport.reader;
import static com.example.chat.TestSupport.send;
import static com.example.chat.TestSupport.setWifiAddress;
import static com.example.chat.TestSupport.shows;
import static com.example.chat.TestSupport.type;
import static com.example.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The client screen against a server socket on 127.0.0.1:8888, and a server screen
 * and a client screen chatting together.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    private ActivityController<ClientActivity> controller;
    private ClientActivity activity;
    private ServerSocket server;
    /**
     * The socket accepted from the client; left null by tests that never get that far.
     */
    private Socket connection;

    @Before
    public void listen() throws Exception {
        // Binds the port the client dials, on loopback only, with a backlog of one pending
        // connection.
        server = new ServerSocket(ClientActivity.SERVERPORT, 1, InetAddress.getByName("127.0.0.1"));
        // Makes accept throw after 5 s instead of blocking the test forever when the client never
        // connects.
        server.setSoTimeout(5000);
    }

    /**
     * Each null check covers a test that never connected or that nulled the controller or the
     * server itself, so nothing is closed or destroyed twice.
     */
    @After
    public void close() throws Exception {
        if (connection != null) connection.close();
        if (controller != null) controller.destroy();
        if (server != null) server.close();
    }

    private void open() {
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        activity = controller.get();
    }

    /** Connects with what serverip holds, accepts and greets the client as the server screen does. */
    private BufferedReader connect(String ip) throws Exception {
        open();
        type(activity, R.id.serverip, ip);
        click(activity, R.id.connect_server);
        // Waiting for this line first shows the client accepted the address before the test blocks
        // in accept.
        waitFor(() -> shows(activity, R.id.clientListe, "Warte auf Verbindung!"));
        connection = server.accept();
        // The greeting the server screen sends; the message field only turns visible once the
        // client has read it.
        send(connection, "Verbunden!\n");
        waitFor(() -> activity.findViewById(R.id.clientNachricht).getVisibility() == View.VISIBLE);
        return reader(connection);
    }

    @Test
    public void connectUsesTypedIpOrKeepsTheLastOne() throws Exception {
        // Clearing the static makes the first connection depend on the typed address alone.
        ClientActivity.SERVER_IP = "";
        connect("127.0.0.1");
        assertEquals("127.0.0.1", ClientActivity.SERVER_IP);
        assertEquals(View.GONE, activity.findViewById(R.id.serverip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connect_server).getVisibility());

        // Second case: a fresh screen with an empty field must still connect, using the address
        // kept in SERVER_IP from the first connect; accept returning proves it did.
        connection.close();
        controller.destroy();
        open();
        EditText field = activity.findViewById(R.id.serverip);
        field.setText("");
        click(activity, R.id.connect_server);
        connection = server.accept();
        // The client's thread is past the field; it is written back on the UI thread alone.
        assertEquals("", field.getText().toString());
        waitFor(() -> "127.0.0.1".equals(field.getText().toString()));
    }

    @Test
    public void ownWifiAddressIsRefused() throws Exception {
        // The typed address equals the device's own Wi-Fi address, which the client must reject.
        setWifiAddress("127.0.0.1");
        open();
        type(activity, R.id.serverip, "127.0.0.1");
        click(activity, R.id.connect_server);
        waitFor(() -> shows(activity, R.id.clientListe, "Falsche IP !"));
        // A short timeout is enough to show no connection came, without waiting the full 5 s.
        server.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, server::accept);
        assertFalse(shows(activity, R.id.clientListe, "Warte auf Verbindung!"));
    }

    @Test
    public void serverLinesShowUntilTheConnectionEnds() throws Exception {
        connect("127.0.0.1");
        // Both lines go out in one write; the client shows the first with its "Server: " prefix
        // and ends the connection on "beenden".
        send(connection, "Hallo\nbeenden\n");
        waitFor(() -> shows(activity, R.id.clientListe, "Verbindung getrennt!"));
        assertTrue(shows(activity, R.id.clientListe, "Server: Hallo"));

        connection.close();
        controller.destroy();
        // Second case: the server side closing the socket, with no "beenden", must also end the
        // connection.
        connect("127.0.0.1");
        connection.close();
        waitFor(() -> shows(activity, R.id.clientListe, "Verbindung getrennt!"));
    }

    @Test
    public void sendPutsTrimmedTextInListAndOnTheLineButDropsBlankText() throws Exception {
        BufferedReader in = connect("127.0.0.1");
        ViewGroup list = activity.findViewById(R.id.clientListe);
        int bubbles = list.getChildCount();
        // Whitespace only, which trims to empty, so no bubble and no line may come of it.
        type(activity, R.id.clientNachricht, "   ");
        click(activity, R.id.client_send);
        type(activity, R.id.clientNachricht, "  Hallo Server  ");
        click(activity, R.id.client_send);
        waitFor(() -> shows(activity, R.id.clientListe, "Hallo Server"));
        // Exactly one new bubble, so the blank text added none.
        assertEquals(bubbles + 1, list.getChildCount());
        // Had the blank text been sent, readLine would first return an empty line, so this also
        // proves nothing went out for it.
        assertEquals("Hallo Server", in.readLine());
    }

    @Test
    public void endeTellsTheServer() throws Exception {
        BufferedReader in = connect("127.0.0.1");
        // The client must send its goodbye line to the server when ended.
        click(activity, R.id.bcende);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Already destroyed here, so close must not destroy it again.
        controller = null;
        assertEquals("Verbindung getrennt!", in.readLine());
    }

    @Test
    public void serverScreenAndClientScreenChat() throws Exception {
        // The server screen must bind the port this test's socket holds, so the socket is closed
        // and nulled so that close skips it.
        server.close();
        server = null;
        ActivityController<ServerActivity> serverController = Robolectric.buildActivity(ServerActivity.class).setup();
        ServerActivity serverActivity = serverController.get();
        try {
            click(serverActivity, R.id.start_server);
            // This list entry marks the server screen as listening, so the client can connect.
            waitFor(() -> shows(serverActivity, R.id.serverListe, "Nicht verbunden!"));
            open();
            type(activity, R.id.serverip, "127.0.0.1");
            click(activity, R.id.connect_server);
            waitFor(() -> activity.findViewById(R.id.clientNachricht).getVisibility() == View.VISIBLE);

            type(serverActivity, R.id.serverNachricht, "Hallo Client");
            click(serverActivity, R.id.server_send);
            waitFor(() -> shows(activity, R.id.clientListe, "Server: Hallo Client"));
            type(activity, R.id.clientNachricht, "Hallo Server");
            click(activity, R.id.client_send);
            waitFor(() -> shows(serverActivity, R.id.serverListe, "Hallo Server"));
        } finally {
            // Destroying in finally frees the server screen's port even when a wait fails.
            serverController.destroy();
        }
    }
}
