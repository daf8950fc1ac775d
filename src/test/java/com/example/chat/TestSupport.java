/*
 * Static helpers the screen tests share. waitFor polls a condition while draining the main looper,
 * shows finds a bubble in a message list by prefix, and setWifiAddress fakes the address
 * WifiManager reports. type, click, reader and send drive views and sockets. Views are touched
 * directly from the test, while work the app's threads post to the main looper runs only when
 * waitFor idles it.
 */
package com.example.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Waiting, clicking and reading the message list, shared by the screen tests. */
final class TestSupport {

    private TestSupport() {}

    /** Runs what the app's threads post to the main looper until the condition holds, 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep, about 5 s plus idle time; the condition is checked
        // before each round, so one already true returns at once.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last check turns a timeout into a failed assertion instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** Whether a bubble in the list starts with the text (each bubble ends in its time). */
    static boolean shows(Activity activity, int listId, String text) {
        ViewGroup list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Casts every child to TextView and matches by prefix, so callers pass the text
            // without the time a bubble ends in.
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(text)) return true;
        }
        return false;
    }

    /** Gives this device the Wi-Fi address, as WifiManager reports it. */
    static void setWifiAddress(String ip) throws IOException {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        // Later getConnectionInfo calls on the app's WifiManager return this info, carrying the
        // given address.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
    }

    static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    static void click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
    }

    static BufferedReader reader(Socket socket) throws IOException {
        // A 5 s read timeout makes readLine throw SocketTimeoutException instead of hanging when
        // no line comes.
        socket.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    static void send(Socket socket, String lines) throws IOException {
        // Sends the string as given, so callers must end each line with "\n" themselves; getBytes
        // uses the platform's default charset.
        socket.getOutputStream().write(lines.getBytes());
        socket.getOutputStream().flush();
    }
}
