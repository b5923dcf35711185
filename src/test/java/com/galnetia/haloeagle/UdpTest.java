/*
 * Exercises the app's UDP layer over real loopback sockets under Robolectric: the
 * customNetUDPPlugin bridge methods sendData, receive and close as JS would call them, the
 * SLUdpManager singleton's server start and stop with a listener, the UdpMsg builder's checks, and
 * UdpClient's buffer, timeout and close behaviour. Ports come from freePort, and peers are plain
 * DatagramSockets that send through sendFrom, so every datagram crosses the loopback interface.
 * Bridge results are read back from AppHarness.Result objects, and each test begins with
 * AppHarness.reset.
 */
package com.galnetia.haloeagle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.galnetia.haloeagle.UDPModules.SLUdpManager;
import com.galnetia.haloeagle.UDPModules.customNetUDPPlugin;
import com.galnetia.haloeagle.UDPModules.client.IUdp;
import com.galnetia.haloeagle.UDPModules.client.UdpClient;
import com.galnetia.haloeagle.UDPModules.client.UdpConfig;
import com.galnetia.haloeagle.UDPModules.client.UdpMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UdpTest {

    @Before
    public void setUp() {
        AppHarness.reset();
    }

    /**
     * Binding port 0 lets the system pick an unused port; closing the socket on return frees that
     * number so the code under test can bind it itself.
     */
    private static int freePort() throws SocketException {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * The receiver sees the peer socket's own local port as the source of the datagram.
     */
    private static void sendFrom(DatagramSocket peer, int port, byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", port)));
    }

    @Test
    public void sendReceiveAndCloseGoOverARealSocket() throws Exception {
        customNetUDPPlugin plugin = AppHarness.module("customNetUDPPlugin");
        AppHarness.Result nothing = new AppHarness.Result();
        // No send has happened yet, so receive answers with an error message at once instead of
        // waiting for data.
        plugin.receive(nothing);
        assertEquals("receiveData error", nothing.message);

        int port = freePort();
        AppHarness.Result sent = new AppHarness.Result();
        // The payload comes in as a JS array of byte values (104, 105) and the port as a string,
        // the forms the bridge passes.
        plugin.sendData(JavaOnlyArray.from(Arrays.asList(104, 105)), "127.0.0.1", String.valueOf(port), "udp", sent);
        assertEquals("success", sent.value);
        // the first send binds the destination port, so the datagram comes back to this socket
        AppHarness.Result echo = new AppHarness.Result();
        plugin.receive(echo);
        // The data field is Base64: bytes 0x68 0x69 split into the 6-bit groups 26, 6 and 36 plus
        // padding, which gives aGk=.
        assertEquals("{\"sourceIp\":\"127.0.0.1\",\"sourcePort\":" + port + ",\"data\":\"aGk=\"}", echo.value.toString());

        try (DatagramSocket peer = new DatagramSocket()) {
            // Arbitrary bytes check that data is encoded as raw bytes: 11111111 00001010 splits
            // into 63, 48 and 40, giving /wo= with padding.
            sendFrom(peer, port, new byte[]{(byte) 0xff, 0x0a});
            AppHarness.Result reply = new AppHarness.Result();
            plugin.receive(reply);
            // The reported source is the peer socket's port, which differs from the port the
            // plugin bound.
            assertEquals(peer.getLocalPort(), ((ReadableMap) reply.value).getInt("sourcePort"));
            assertEquals("/wo=", ((ReadableMap) reply.value).getString("data"));
        }

        AppHarness.Result closed = new AppHarness.Result();
        plugin.close(closed);
        assertEquals("success", closed.value);
        AppHarness.Result afterClose = new AppHarness.Result();
        plugin.receive(afterClose);
        // After close, receive rejects again, as it did before the first send.
        assertTrue(afterClose.rejected());
    }

    @Test
    public void udpServerDeliversEachDatagramToItsListenerUntilStopped() throws Exception {
        final List<String> events = new ArrayList<>();
        int port = freePort();
        SLUdpManager manager = SLUdpManager.getInstance();
        // The listener appends each callback to events in order, so the assertions check both
        // which callbacks came and their sequence.
        manager.start_udp_server(port, new IUdp.IUdpServerListener() {
            @Override
            public void onUdpServerStart(IUdp impl) {
                events.add("start");
            }

            @Override
            public void onUdpServerStop(IUdp impl) {
                events.add("stop");
            }

            @Override
            public void onUdpServerReceive(IUdp impl, IUdp.IUdpMsg msg) {
                events.add(new String(msg.getReceiveData()) + " from " + msg.getPort());
            }

            @Override
            public void onError(IUdp impl, Exception e) {
                events.add("error");
            }
        });
        assertTrue(manager.is_udp_server_running(port));
        try (DatagramSocket peer = new DatagramSocket()) {
            sendFrom(peer, port, "scene".getBytes());
            // The server reads on its own thread, so the test waits before it inspects events.
            AppHarness.settle(500);
            // start comes first, and the payload is reported together with the sender's port.
            assertEquals(Arrays.asList("start", "scene from " + peer.getLocalPort()), events);
        }
        manager.stop_udp_server(port);
        AppHarness.settle(500);
        assertFalse(manager.is_udp_server_running(port));
        // Only the last entry is checked, because stop must arrive after the start and message
        // entries checked above.
        assertEquals("stop", events.get(events.size() - 1));
    }

    @Test
    public void udpMsgBuilderRefusesAMessageWithoutTypeAddressPortOrPayload() {
        // There is one builder per bad case: no type, no target, port 0, no payload, and type
        // RECEIVE with every other field set.
        UdpMsg.Builder[] builders = {
                new UdpMsg.Builder().setTargetInfo("127.0.0.1", 1).setSendData(new byte[1]),
                new UdpMsg.Builder().setMsgType(IUdp.IUdpMsg.MsgType.SEND).setSendData(new byte[1]),
                new UdpMsg.Builder().setMsgType(IUdp.IUdpMsg.MsgType.SEND).setTargetInfo("127.0.0.1", 0).setSendData(new byte[1]),
                new UdpMsg.Builder().setMsgType(IUdp.IUdpMsg.MsgType.SEND).setTargetInfo("127.0.0.1", 1),
                new UdpMsg.Builder().setMsgType(IUdp.IUdpMsg.MsgType.RECEIVE).setTargetInfo("127.0.0.1", 1).setSendData(new byte[1]),
        };
        for (UdpMsg.Builder builder : builders) {
            try {
                builder.build();
                // fail throws AssertionError, which is an Error rather than a RuntimeException, so
                // the catch below cannot swallow a build that wrongly succeeds.
                fail();
            } catch (RuntimeException expected) {
                // The message prefix ties each failure to build's own checks rather than to some
                // other runtime error.
                assertTrue(expected.getMessage().startsWith("UdpMsg.build"));
            }
        }
    }

    @Test
    public void udpClientCutsADatagramToItsBufferAndTimesOutWithNothing() throws Exception {
        int port = freePort();
        // A 200 ms receive timeout and a 4-byte receive buffer make the timeout and the truncation
        // visible with small inputs.
        UdpClient client = new UdpClient.Builder().setConfig(new UdpConfig.Builder()
                .setLocalPort(port).setReceiveTimeout(200).setReceiveBufferSize(4).build()).build();
        // send is refused before init.
        assertFalse(client.send(new UdpMsg.Builder().setMsgType(IUdp.IUdpMsg.MsgType.SEND)
                .setTargetInfo("127.0.0.1", port).setSendData(new byte[1]).build()));
        assertTrue(client.init());
        // With nothing queued, receive gives null once the 200 ms timeout passes.
        assertNull(client.receive());
        try (DatagramSocket peer = new DatagramSocket()) {
            sendFrom(peer, port, "0123456789".getBytes());
            // A 10-byte datagram read into a 4-byte buffer keeps only its first 4 bytes.
            // DatagramSocket drops the rest of an oversize datagram.
            assertArrayEquals("0123".getBytes(), client.receive().getReceiveData());
        }
        client.startUdpServer();
        assertTrue(client.isUdpServerRunning());
        // closed without stopUdpServer: the server thread ends, and a receive past the inited check gets null
        assertTrue(client.close());
        // The wait gives the server thread time to notice the closed socket and end.
        AppHarness.settle(500);
        assertFalse(client.isUdpServerRunning());
        assertNull(ReflectionHelpers.callInstanceMethod(client, "onReceive"));
    }
}
