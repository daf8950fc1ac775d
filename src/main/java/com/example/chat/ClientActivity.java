/*
 * Runs the client end of a line-based TCP chat on port 8888, showing sent and received lines as
 * timestamped bubbles. The connect button starts a ClientThread that opens the socket and reads
 * server lines in a loop. That thread hands each line to showMessage or ausgabe, which post the
 * new view to the UI thread through the shared handler. Outgoing text goes through
 * ClientThread.sendMessage, which writes one line on a fresh background thread and drops it while
 * the socket is still null. The server's "Verbunden!" line switches the UI from the connect form
 * to the message field.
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
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Has the same value as ServerActivity.SERVER_PORT, so both ends meet on 8888.
     */
    public static final int SERVERPORT = 8888;
    public static String eigene_ip = "";
    public static int ipInt = 0;
    public static boolean verbunden = false;
    /**
     * Being static, the last address used outlives this activity and is prefilled into the IP
     * field by onCreate.
     */
    public static String SERVER_IP = "192.168.2.103";

    private Thread thread;
    private ClientThread clientThread;
    private Handler handler;
    private LinearLayout clientListe;
    private EditText clientNachricht;
    private Button bcende, connectserver;
    private EditText eserverip;

    private int clientColor = Color.GREEN;
    private int serverColor = Color.BLUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        setTitle("Client");

        // The no-argument Handler binds to the looper of the thread that runs onCreate, the main
        // thread, so runnables posted to it may touch views.
        handler = new Handler();
        clientListe = findViewById(R.id.clientListe);
        clientNachricht = findViewById(R.id.clientNachricht);
        bcende = findViewById(R.id.bcende);
        bcende.setOnClickListener(this);

        connectserver = findViewById(R.id.connect_server);
        connectserver.setOnClickListener(this);
        findViewById(R.id.client_send).setOnClickListener(this);
        eserverip = findViewById(R.id.serverip);
        eserverip.setText(SERVER_IP);
    }

    public static void setze(boolean b){verbunden = b;}

    String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clientThread != null) {
            clientThread.sendMessage("Verbindung getrennt!");
            clientThread = null;
        }
    }

    /**
     * The bubble background depends only on whether color equals clientColor (green); any other
     * value, including the red disconnect notice, gets the server drawable. For example "Hi"
     * becomes "Hi [14:03:22]".
     */
    public TextView textView(final String message, int color) {
        final TextView tv = new TextView(this);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(60, 80, 60, 60);
        if (color==clientColor)
            tv.setBackgroundResource(R.drawable.client);
        else
            tv.setBackgroundResource(R.drawable.server);
        tv.setText(message + " [" + getTime() + "]");
        tv.setTextSize(20);
        return tv;
    }

    public void showMessage(final String message, final int color) {
        // Blank or null lines are dropped here, before anything is posted, so empty reads never
        // add a bubble.
        if (message == null || message.trim().isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                clientListe.addView(textView(message, color));
            }
        });
    }
    /**
     * Unlike showMessage, this does not filter blank text and always uses the client bubble.
     */
    public void ausgabe(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                clientListe.addView(textView(message, clientColor));
            }
        });
    }

    private void serverIpAnzeigen(){
        try {
            eigene_ip = getLocalIpAdress();
            ausgabe("ServerIP :" + SERVER_IP);
        }catch (UnknownHostException e){
            e.printStackTrace();
            ausgabe( "Fehler: "+ e.getLocalizedMessage());
        }
    }

    /**
     * WifiInfo returns the IPv4 address with the first octet in the lowest byte. Writing the int
     * in little-endian order restores the dotted order: 0x0102A8C0 gives bytes C0 A8 02 01, that
     * is 192.168.2.1.
     */
    private String getLocalIpAdress() throws UnknownHostException {
        WifiManager wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo();
        ipInt=wifiInfo.getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.connect_server){
            // Each connect press clears the list and starts a new reader thread with its own
            // socket.
            clientListe.removeAllViews();
            clientThread = new ClientThread();
            thread = new Thread(clientThread);
            thread.start();
            return;
        }
        if (view.getId() == R.id.client_send) {
            String nachricht = clientNachricht.getText().toString().trim();
            if (nachricht != null && !nachricht.trim().isEmpty()) {
                // The trimmed text is shown locally in green, which matches clientColor, before it
                // is sent; with no ClientThread yet it is only displayed.
                showMessage(nachricht, Color.GREEN);
                if (null != clientThread) {
                    clientThread.sendMessage(nachricht);
                }
            }
        }
        if (view.getId() == R.id.bcende) {
            finish();
        }
    }

    class ClientThread implements Runnable {
        private BufferedReader input;
        private Socket socket;
        @Override
        public void run() {

            try {
                // An empty field keeps the previous SERVER_IP and writes it back into the field, on the
                // UI thread.
                String neue_ip=eserverip.getText().toString();
                if (neue_ip.length()!=0){
                    SERVER_IP=neue_ip;
                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            eserverip.setText(SERVER_IP);
                        }
                    });
                }
                eigene_ip = getLocalIpAdress();
                // Connecting to the device's own Wi-Fi address is refused, and the thread ends
                // before any socket is opened.
                if(eigene_ip.equals(SERVER_IP)) {
                    ausgabe("Falsche IP !");
                    return;
                }
                ausgabe("Warte auf Verbindung!");
                InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

                // This blocks until the server accepts. An IOException here or while reading is
                // shown in the list and ends this thread.
                socket = new Socket(serverAddr, SERVERPORT);

                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                    String nachricht = input.readLine();
                    // The "Verbunden!" greeting hides the connect form and reveals the message
                    // field. The line also falls through and is shown as "Server: Verbunden!".
                    if("Verbunden!".equals(nachricht)){
                        handler.post(new Runnable(){
                            @Override
                            public void run() {

                                connectserver.setVisibility(View.GONE);
                                eserverip.setVisibility(View.GONE);
                                clientNachricht.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // A null read means the server closed the stream, and "beenden" is the
                    // explicit end word. Both show a red notice and leave the loop.
                    if (nachricht == null || "beenden".contentEquals(nachricht)) {
                        // Clears the interrupt flag; the break below is what actually ends the
                        // loop.
                        Thread.interrupted();
                        nachricht = "Verbindung getrennt!";
                        showMessage(nachricht, Color.RED);
                        break;
                    }
                    showMessage("Server: " + nachricht, serverColor);
                }

            } catch (IOException e) {
                e.printStackTrace();
                ausgabe("Fehler: " + e.getLocalizedMessage());
            }
        }

        /**
         * Each call starts its own thread because Android forbids network I/O on the main thread.
         * The PrintWriter is created with autoflush, so println pushes the line out at once.
         */
        void sendMessage(final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (null != socket) {
                            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                            out.println(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
