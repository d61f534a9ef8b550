package app.obladex.planecontroller.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.obladex.planecontroller.common.CtrlCommand;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends each queued command as one datagram on its own thread. The plane is the WiFi access
 * point, so its address is the gateway of the DHCP lease; with no lease a command is dropped.
 */
public class UdpSendSocket {
    public static final int PLANE_PORT = 8080;

    private WifiManager wifiManager;
    private BlockingQueue<CtrlCommand> commands = new LinkedBlockingQueue<>();
    private Thread thread;

    public UdpSendSocket(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    while (true) {
                        byte[] bytes = commands.take().getBytes();
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo == null) {
                            continue;
                        }
                        // DhcpInfo holds the IPv4 address with its first byte lowest.
                        InetAddress plane = InetAddress.getByAddress(ByteBuffer.allocate(4)
                                .order(ByteOrder.LITTLE_ENDIAN).putInt(dhcpInfo.gateway).array());
                        try {
                            socket.send(new DatagramPacket(bytes, bytes.length, plane, PLANE_PORT));
                        } catch (IOException e) {
                            Log.e("udp send", "send failed", e);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d("udp send", "closed");
                } catch (IOException e) {
                    Log.e("udp send", "no socket", e);
                }
            }
        }, "udp send");
        thread.start();
    }

    /**
     * Only queues the command; the sending thread sends it.
     */
    public void submitCmd(CtrlCommand cmd) {
        commands.offer(cmd);
    }

    public void close() {
        thread.interrupt();
    }
}
