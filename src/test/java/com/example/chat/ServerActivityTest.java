/*
 * Drives the server screen under Robolectric, with a plain Socket on loopback playing the client's
 * side. connect opens the screen and clicks start, then waits for "Nicht verbunden!", which means
 * it is listening. It then connects and checks both that the list shows "Verbunden!" and that the
 * greeting line arrives, returning a reader for later lines. The screen owns the listening port,
 * so close must destroy the controller before any later connect can bind it again; tests that
 * restart call close() themselves first.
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
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** The server screen, a plain socket on 127.0.0.1:8888 standing in for the client. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    /**
     * The test's side of the connection, closed in close before the screen is destroyed.
     */
    private Socket client;

    @After
    public void close() throws Exception {
        if (client != null) client.close();
        if (controller != null) controller.destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(ServerActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the server from its button and connects the test's socket to it. */
    private BufferedReader connect() throws Exception {
        open();
        click(activity, R.id.start_server);
        waitFor(() -> shows(activity, R.id.serverListe, "Nicht verbunden!"));
        client = new Socket("127.0.0.1", ServerActivity.SERVER_PORT);
        waitFor(() -> shows(activity, R.id.serverListe, "Verbunden!"));
        BufferedReader in = reader(client);
        assertEquals("Verbunden!", in.readLine());
        return in;
    }

    @Test
    public void startListensAndReportsATakenPort() throws Exception {
        setWifiAddress("127.0.0.1");
        open();
        // Holding the port first makes the start fail; try-with-resources releases it before the
        // second click.
        try (ServerSocket taken = new ServerSocket(ServerActivity.SERVER_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            click(activity, R.id.start_server);
            waitFor(() -> shows(activity, R.id.serverListe, "Server konnte nicht gestartet werden: "));
        }
        // After a failed start the button stays visible so start can be tried again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_server).getVisibility());

        click(activity, R.id.start_server);
        waitFor(() -> shows(activity, R.id.serverListe, "Nicht verbunden!"));
        // After the successful start the failure text is no longer in the list.
        assertFalse(shows(activity, R.id.serverListe, "Server konnte nicht gestartet werden: "));
        assertTrue(shows(activity, R.id.serverListe, "Server gestartet."));
        // The Wi-Fi address set at the top is what the list reports as the server's address.
        assertTrue(shows(activity, R.id.serverListe, "ServerIP :127.0.0.1"));
        assertEquals(View.GONE, activity.findViewById(R.id.start_server).getVisibility());
        // Connecting proves the port is really listening.
        client = new Socket("127.0.0.1", ServerActivity.SERVER_PORT);
    }

    @Test
    public void connectingClientIsGreeted() throws Exception {
        connect();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverNachricht).getVisibility());
    }

    @Test
    public void clientLinesShowUntilTheConnectionEnds() throws Exception {
        connect();
        send(client, "Hallo Server\n");
        waitFor(() -> shows(activity, R.id.serverListe, "Hallo Server"));
        send(client, "beenden\n");
        waitFor(() -> shows(activity, R.id.serverListe, "Verbindung getrennt!"));

        // Closing the socket and destroying the screen frees the port so connect can start a new
        // server.
        close();
        connect();
        // Second case: a plain close, read by the server as end of stream.
        client.close();
        waitFor(() -> shows(activity, R.id.serverListe, "Verbindung getrennt!"));

        // A reset connection ends the reading too, instead of failing on and on.
        close();
        // A snapshot of the threads alive now, so the predicate counts only threads started by the
        // next connect that have a $CommunicationThread frame on their stack.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Predicate<Map.Entry<Thread, StackTraceElement[]>> reading = t -> !before.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith("$CommunicationThread"));
        connect();
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(reading));
        // Linger on with a zero timeout makes close send a reset instead of a normal end of
        // stream, so the server's read fails with an exception.
        client.setSoLinger(true, 0);
        client.close();
        // The reading thread must exit after the reset rather than keep looping.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(reading));
    }

    @Test
    public void sendPutsTrimmedTextInListAndOnTheLine() throws Exception {
        BufferedReader in = connect();
        type(activity, R.id.serverNachricht, "  Hallo Client  ");
        click(activity, R.id.server_send);
        waitFor(() -> shows(activity, R.id.serverListe, "Hallo Client"));
        // The client side receives the trimmed text as one line.
        assertEquals("Hallo Client", in.readLine());
    }

    @Test
    public void endeTellsTheClientAndFreesThePort() throws Exception {
        BufferedReader in = connect();
        click(activity, R.id.bsende);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Already destroyed, so close must not destroy it again.
        controller = null;
        assertEquals("Verbindung getrennt!", in.readLine());

        client.close();
        // A second connect can only bind the port if destroying the screen closed the server's
        // socket.
        connect();
    }
}
