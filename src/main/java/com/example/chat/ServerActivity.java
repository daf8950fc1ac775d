/*
 * Runs the server end of the chat: it listens on port 8888, accepts one client and exchanges
 * newline-terminated lines with it. Pressing start launches ServerThread, which binds the
 * ServerSocket, waits in accept and then, on the UI thread, starts a CommunicationThread that
 * reads incoming lines. Shared fields connect the threads: input is created by ServerThread and
 * read by CommunicationThread, and tempClientSocket, set in the CommunicationThread constructor,
 * is where sendMessage writes. Views are changed only through runnables posted to the handler or
 * runOnUiThread.
 */
package com.example.chat;

import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int SERVER_PORT = 8888;
    /**
     * Filled by serverIpAnzeigen with this device's Wi-Fi address so it can be shown to the user.
     */
    public static String SERVER_IP = "";
    public static int ipInt = 0;

    private ServerSocket serverSocket;
    private Handler handler;
    private LinearLayout serverListe;
    private EditText serverNachricht;
    private Button bsende;
    private Socket tempClientSocket;
    private int serverColor=Color.BLUE;
    private int clientColor=Color.GREEN;

    Thread serverThread = null;
    BufferedReader input;
    PrintWriter output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        setTitle("Server");

        handler = new Handler();
        serverListe = findViewById(R.id.serverListe);
        serverNachricht = findViewById(R.id.serverNachricht);
        bsende = findViewById(R.id.bsende);
        bsende.setOnClickListener(this);
        findViewById(R.id.start_server).setOnClickListener(this);
        findViewById(R.id.server_send).setOnClickListener(this);

    }

    String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is notified, then the listening socket is closed: that ends a blocked accept()
        // and frees port 8888 for the next server.
        if(serverThread != null){
            sendMessage("Verbindung getrennt!");
            serverThread.interrupt();
            serverThread = null;
            try { serverSocket.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void serverIpAnzeigen(){
        try {
            SERVER_IP = getLocalIpAdress();
            ausgabe("ServerIP :" + SERVER_IP);
        }catch (UnknownHostException e){
            e.printStackTrace();
            ausgabe( "Fehler: "+ e.getLocalizedMessage());
        }
    }
    /**
     * Converts the little-endian int from WifiInfo as in the client: 0x0102A8C0 becomes bytes C0
     * A8 02 01, which is 192.168.2.1.
     */
    private String getLocalIpAdress() throws UnknownHostException {
        WifiManager wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo();
        ipInt=wifiInfo.getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
    }

    public TextView textView(String message, int color) {
        final TextView tv = new TextView(this);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(60, 80, 60, 60);
        if(color==clientColor)
            tv.setBackgroundResource(R.drawable.client);
        else
            tv.setBackgroundResource(R.drawable.server);
        tv.setText(message + " [" + getTime() + "]");
        tv.setTextSize(20);
        return tv;
    }
    /**
     * Here the blank check runs inside the posted runnable, so a null or whitespace line is posted
     * but adds no view.
     */
    public void showMessage(final String message, final int color) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message == null || message.trim().isEmpty()) return;
                serverListe.addView(textView(message, color));
            }
        });
    }

    public void ausgabe(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                serverListe.addView(textView(message, serverColor));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_server) {
            serverListe.removeAllViews();
            ausgabe("Server gestartet.");

            // serverIpAnzeigen already handles UnknownHostException; this outer catch reports
            // anything else and still lets the server start.
            try {
                serverIpAnzeigen();
            } catch (Exception e) {
                e.printStackTrace();
                ausgabe("Fehler: " + e.getMessage());
            }
            // Binding happens on the background thread. Once it succeeds the start button is
            // hidden, so this branch can run only once per activity.
            serverThread = new Thread(new ServerThread());
            serverThread.start();
            return;
        }
        if (v.getId() == R.id.server_send) {
            // The message is echoed locally in server blue without a blank check. It is only sent
            // once a client socket exists.
            String nachricht = serverNachricht.getText().toString().trim();
            ausgabe(nachricht);
            sendMessage(nachricht);
        }
        if (v.getId() == R.id.bsende) {
            finish();
        }
    }

    private void sendMessage(final String message) {
        try {
            // tempClientSocket stays null until a CommunicationThread is constructed, so messages
            // typed earlier are dropped.
            if (null != tempClientSocket) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PrintWriter out = null;
                        try {
                            out = new PrintWriter(new BufferedWriter(
                                    new OutputStreamWriter(tempClientSocket.getOutputStream())),
                                    true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ausgabe("Fehler! Nachricht wurde nicht gesenet!");
                        }
                        out.println(message);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ausgabe("Fehler! Nachricht wurde nicht gesenet!");
        }
    }


    class ServerThread implements Runnable {

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(SERVER_PORT);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.start_server).setVisibility(View.GONE);
                        ausgabe("Nicht verbunden!");
                    }
                });
                try {
                    // accept is called only once, so a single client is served per start. If
                    // onDestroy closes the socket during this wait, the resulting IOException
                    // lands in the inner catch.
                    final Socket socket= serverSocket.accept();
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Verbunden!", clientColor);
                            serverNachricht.setVisibility(View.VISIBLE);
                            // The CommunicationThread is constructed before sendMessage because
                            // its constructor sets tempClientSocket; in the reverse order the
                            // greeting would find no socket and be dropped.
                            CommunicationThread commThread = new CommunicationThread(socket);
                            new Thread(commThread).start();
                            // The client treats this exact line as the signal to show its message
                            // field.
                            sendMessage("Verbunden!");
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    ausgabe("Fehler!");
                }
            } catch (IOException e) {
                e.printStackTrace();
                ausgabe("Server konnte nicht gestartet werden: " + e.getMessage());
            }
        }
    }

    class CommunicationThread implements Runnable {

        private Socket clientSocket;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
            tempClientSocket = this.clientSocket;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Reads from the shared input, which ServerThread built on the same socket
                    // that was passed in here.
                    String read = input.readLine();
                    // A null read is the client closing the stream, and "beenden" is the explicit
                    // end word. Both end the loop after a notice in server color.
                    if (read == null || "beenden".contentEquals(read)) {
                        Thread.interrupted();
                        read = "Verbindung getrennt!";
                        ausgabe(read);
                        break;
                    }
                    showMessage(read, clientColor);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
