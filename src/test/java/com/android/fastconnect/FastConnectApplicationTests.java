/*
 * Starts the whole application on a random port and connects a real STOMP client before every
 * test. Each test sends to /app/connect.settings or /app/connect.add and reads what is broadcast
 * on /topic/public from a shared queue. Clipboard broadcasts can arrive at any moment, so every
 * test except the clipboard one skips them. Some tests also inspect captured console output or the
 * child processes of the test JVM.
 */
package com.android.fastconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.fastconnect.model.ConnectMessage;
import com.android.fastconnect.model.ConnectMessage.MessageType;
import com.android.fastconnect.utils.NetworkInterfaceUtil;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * ALWAYS boots through the application's main method, so any setup done there also runs for these
 * tests.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class FastConnectApplicationTests {

    @LocalServerPort
    private int port;

    /**
     * The client's frame handler fills this on its own thread and the test thread drains it, so a
     * blocking queue lets the test wait with a timeout.
     */
    private final BlockingQueue<ConnectMessage> received = new LinkedBlockingQueue<>();

    private StompSession session;

    @BeforeEach
    void subscribe() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // Decodes JSON frames into ConnectMessage, the type getPayloadType returns below.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Blocks up to 10 seconds for the handshake, and a timeout fails the test during setup.
        session = client.connectAsync("ws://localhost:" + port + "/ws",
                new StompSessionHandlerAdapter() {
                }).get(10, TimeUnit.SECONDS);
        session.subscribe("/topic/public",
                new StompFrameHandler() {
                    @Override
                    public Type getPayloadType(StompHeaders headers) {
                        return ConnectMessage.class;
                    }

                    @Override
                    public void handleFrame(StompHeaders headers, Object payload) {
                        received.add((ConnectMessage) payload);
                    }
                });
        // 收到转发即订阅已生效
        session.send("/app/connect.settings", message("ready", null));
        // The echo is also taken off the queue here, so each test starts from an empty queue apart
        // from clipboard messages.
        assertEquals("ready", next(10).getSender());
    }

    @AfterEach
    void disconnect() {
        session.disconnect();
    }

    private static ConnectMessage message(String sender, String content) {
        ConnectMessage message = new ConnectMessage();
        message.setSender(sender);
        message.setContent(content);
        return message;
    }

    // 剪切板消息与本测试无关，跳过
    private ConnectMessage next(int seconds) throws InterruptedException {
        ConnectMessage message;
        // Gives null if nothing but clipboard messages arrives within the timeout; each skipped
        // message restarts the full wait, so the total wait can be longer than seconds.
        do {
            message = received.poll(seconds, TimeUnit.SECONDS);
        } while (message != null && message.getType() == MessageType.CLIPBOARD);
        return message;
    }

    private List<String> connectInfo(int count) throws InterruptedException {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Reads the next count messages in arrival order, and each must be CONNECT_INFO sent
            // under this host's address.
            ConnectMessage message = next(10);
            assertEquals(MessageType.CONNECT_INFO, message.getType());
            assertEquals(NetworkInterfaceUtil.getAddress(), message.getSender());
            contents.add(message.getContent());
        }
        return contents;
    }

    @Test
    void settingsAreRelayedUnchanged() throws Exception {
        // Settings are expected back unchanged, with the sender kept and no type set.
        session.send("/app/connect.settings", message("emulator-5554", "{\"fullscreen\":true}"));
        ConnectMessage relayed = next(10);
        assertEquals("emulator-5554", relayed.getSender());
        assertEquals("{\"fullscreen\":true}", relayed.getContent());
        assertNull(relayed.getType());
    }

    @Test
    void connectBroadcastsRecognisedOutput() throws Exception {
        session.send("/app/connect.add", message("127.0.0.1:5555", "{\"showTouches\":true}"));
        // The three lines must arrive in exactly this order, which relies on the broker preserving
        // publish order, and then nothing more may come within one second.
        assertEquals(List.of("正在断开链接", "链接成功", "已打开触摸点"), connectInfo(3));
        assertNull(next(1));
    }

    @Test
    void scrcpyOptionsFollowTheSettings(CapturedOutput output) throws Exception {
        // Given these settings, the printed command must end with --no-control --max-fps 30, so
        // neither maxSize "0" nor the bitRate value containing ';' appears on it.
        session.send("/app/connect.add", message("emulator-5556", "{\"screenOff\":true,"
                + "\"readonly\":true,\"maxSize\":\"0\",\"bitRate\":\"8M;x\",\"maxFps\":\"30\"}"));
        assertEquals(List.of("正在断开链接", "链接成功"), connectInfo(2));
        // Reads the standard output captured by OutputCaptureExtension, and orElseThrow fails the
        // test if no such line was printed.
        String line = output.getOut().lines().filter(l -> l.contains("scrcpy -s emulator-5556"))
                .findFirst().orElseThrow();
        assertTrue(line.endsWith("scrcpy -s emulator-5556 --no-control --max-fps 30"), line);
    }

    @Test
    void missingSettingsReportFailureAndEndTheShell() throws Exception {
        // A null settings string must produce only the failure message.
        session.send("/app/connect.add", message("emulator-5558", null));
        assertEquals(List.of("链接失败"), connectInfo(1));
        // 失败后 cmd 不再留在后台
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to 5 seconds until the test JVM has no child processes at all.
        while (ProcessHandle.current().children().findAny().isPresent()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.current().children().findAny().isPresent());
    }

    @Test
    void unsafeSenderRunsNothing() throws Exception {
        // A sender containing ';' must produce no broadcast within 2 seconds, and no file named x
        // may appear in the working directory.
        session.send("/app/connect.add", message("1.2.3.4;touch x", "{}"));
        assertNull(next(2));
        assertFalse(new File("x").exists());
    }

    @Test
    void clipboardTextIsBroadcast() throws Exception {
        // The random suffix makes the text unique, so older clipboard broadcasts are skipped by
        // content.
        String text = "clipboard-" + UUID.randomUUID();
        // Writing the system clipboard needs an AWT environment that is not headless.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        ConnectMessage message;
        do {
            // If no matching message comes within 10 seconds, message is null and the check below
            // throws.
            message = received.poll(10, TimeUnit.SECONDS);
        } while (message != null && !text.equals(message.getContent()));
        assertEquals(MessageType.CLIPBOARD, message.getType());
        assertEquals(NetworkInterfaceUtil.getAddress(), message.getSender());
    }
}
