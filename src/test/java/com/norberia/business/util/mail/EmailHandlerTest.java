/*
 * Tests the mail code end to end: EmailHandler and MailMessage talk either to the in-process SMTP
 * server from JanthusSmtpServerTest or to a scripted socket session, and the test inspects what
 * arrived. Mailing on or off, the SMTP host and the port live in SystemProperties, so each test
 * sets the ones it needs before creating a handler. The scripted server in serve answers each
 * client line through a function, which lets tests model authentication, silence and a dropped
 * connection, while MimeEncoder decodes the received parts for comparison with what was sent.
 */
package com.norberia.business.util.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberia.business.util.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.naming.Context;

import org.junit.jupiter.api.Test;

class EmailHandlerTest {
    /**
     * Holds a line over 76 characters with a literal '=', a line starting with a dot, a non-ASCII
     * character and a tab, all of which must survive encoding and decoding unchanged.
     */
    private static final String BODY = "Dear Ann,\r\n"
            + "this line is longer than seventy-six characters, so it is folded with soft line breaks = fine.\r\n"
            + ".a line that starts with a dot\r\n"
            + "caf\u00e9 and tab\tend";

    /** A part's encoded data: from the blank line after its header to the blank line before the next boundary. */
    private static String partAfter(String message, String header) {
        // Skips the four characters of the blank line after the header; the part ends at the blank
        // line that precedes a "--" boundary.
        int start = message.indexOf("\r\n\r\n", message.indexOf(header)) + 4;
        return message.substring(start, message.indexOf("\r\n\r\n--", start));
    }

    @Test
    void sendsThroughTheServerInSystemProperties() throws Exception {
        JanthusSmtpServerTest.RecordingProcessor processor = new JanthusSmtpServerTest.RecordingProcessor();
        // A one-element array carries the server's port back out of start.
        int[] port = new int[1];
        JanthusSmtpServer server = JanthusSmtpServerTest.start(processor, port);
        SystemProperties.setMailingEnabled(true);
        SystemProperties.setSmtpServer("localhost");
        SystemProperties.setSmtpServerPort(String.valueOf(port[0]));

        // 3000 bytes of i cast to byte run through all 256 byte values several times, so the
        // base64 round trip covers every value.
        byte[] attachment = new byte[3000];
        for (int i = 0; i < attachment.length; i++)
            attachment[i] = (byte) i;
        EmailHandler handler = new EmailHandler();
        handler.setSenderEmail("bob@example.com");
        Emailer emailer = handler;
        // The timeout fails the test instead of hanging if the send blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                emailer.sendEmail("Ann", "ann@example.org", "Report", BODY, "report.bin", attachment));
        server.kill();

        // poll waits up to five seconds for the processor to hand over the mail.
        EmailObject email = processor.received.poll(5, TimeUnit.SECONDS);
        assertEquals("bob@example.com", email.getSender());
        assertEquals(List.of("ann@example.org"), email.getReceivers());
        String message = email.getMailmessage().toString("UTF-8");
        for (String line : message.split("\r\n"))
            assertTrue(line.length() <= 76, line);
        // The text part decodes to the body plus the two line breaks a part adds after its data.
        assertEquals(BODY + "\r\n\r\n",
                MimeEncoder.decodeQuoted(partAfter(message, "quoted-printable")));
        assertArrayEquals(attachment, MimeEncoder.decodeB64(partAfter(message, "filename=\"report.bin\"")));
    }

    @Test
    void looksUpTheMailServerOfEachRecipient() throws Exception {
        try (DatagramSocket nameServer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // a name server on this machine that answers nothing: every domain falls back to mail.<domain>
            System.setProperty(Context.PROVIDER_URL, "dns://127.0.0.1:" + nameServer.getLocalPort());
            // Closing the socket leaves the port with nothing listening, so lookups sent there get
            // no reply.
            nameServer.close();
            // With no SMTP server set, getHost has to derive the host from the recipient's domain,
            // and it follows each new recipient.
            SystemProperties.setSmtpServer(null);
            EmailHandler handler = new EmailHandler();
            handler.setRecipientEmail("ann@one.invalid");
            assertEquals("mail.one.invalid", handler.getHost());
            handler.setRecipientEmail("bob@two.invalid");
            assertEquals("mail.two.invalid", handler.getHost());
        } finally {
            System.clearProperty(Context.PROVIDER_URL);
        }
    }

    @Test
    void partsKeepTheirStructureAndData() {
        MailMessagePart multi = new MailMessagePart();
        multi.addPart(new MailMessagePart());
        assertTrue(multi.getHeader().startsWith("Content-Type: Multipart/Mixed;"), multi.getHeader());

        MailMessagePart binary = new MailMessagePart();
        binary.setData("abc", 1);
        assertArrayEquals("abc".getBytes(), binary.getBinaryData());

        // a long line is broken, and only a dot that starts a line is doubled
        MailMessagePart text = new MailMessagePart();
        text.setData("x".repeat(82) + ".yy", 0);
        assertEquals("x".repeat(80) + "\r\nxx.yy\r\n\r\n", text.getData());
    }

    /** A plain SMTP server's reply to a line, none ("") to the lines of the mail data. */
    private static String smtp(String line) {
        if (line.equals("DATA"))
            return "354 go on\r\n";
        if (line.equals("QUIT"))
            return "221 bye\r\n";
        // A lone "." ends the mail data and is acknowledged like the commands; other data lines
        // get no reply.
        return line.matches("(HELO|EHLO|MAIL|RCPT) .*|\\.") ? "250 ok\r\n" : "";
    }

    /**
     * One SMTP session on a free loopback port: greets, then writes what the script answers to each line it
     * hears, a line at a time; a null answer resets the connection. Returns the port.
     */
    private static int serve(Function<String, String> script, List<String> heard) throws IOException {
        // Port 0 picks a free port; a backlog of one is enough for the single session.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread session = new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                for (String reply = "220 test\r\n"; reply != null; ) {
                    // Splitting after each newline writes a multi-line reply one line at a time
                    // with a pause between, so the client must cope with a reply arriving in
                    // pieces.
                    for (String line : reply.split("(?<=\n)")) {
                        out.write(line.getBytes());
                        out.flush();
                        Thread.sleep(50);
                    }
                    String line = in.readLine();
                    if (line == null)
                        return;
                    heard.add(line);
                    // A null answer ends the loop; an empty one writes nothing and waits for the
                    // next line.
                    reply = script.apply(line);
                }
                // A linger of zero makes the close send a reset instead of an orderly shutdown.
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon the thread cannot keep the JVM alive if the client never connects or stalls.
        session.setDaemon(true);
        session.start();
        return server.getLocalPort();
    }

    private static MailMessage message(int port) {
        MailMessage message = new MailMessage();
        message.smtpServer = "localhost";
        message.smtpPort = port;
        message.from = "bob@example.com";
        message.addRecipient("ann@example.org");
        MailMessagePart text = new MailMessagePart();
        text.setData("Hello", 0);
        message.addPart(text);
        return message;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    void logsInAndNamesNoBlindCopy() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // The script accepts both login styles: user and password sent as two base64 steps, or
            // one base64 value with NUL-separated user and password; either ends with 235.
            Function<String, String> script = line -> line.startsWith("EHLO") ? "250-test\r\n250 AUTH LOGIN PLAIN\r\n"
                    : line.startsWith("AUTH") || line.equals(b64("ann")) ? "334 \r\n"
                    : line.equals(b64("secret")) || line.equals(b64("\0ann\0secret")) ? "235 ok\r\n" : smtp(line);
            for (int method : new int[] {1, 0}) {
                List<String> heard = new CopyOnWriteArrayList<>();
                MailMessage message = message(serve(script, heard));
                // The loop runs both values of autMethod against the same script.
                message.autMethod = method;
                message.authUser = "ann";
                message.authPwd = "secret";
                message.addBCC("eve@example.net");
                assertEquals(0, message.mail(), message.smtpStatus);
                assertTrue(heard.contains("RCPT TO:<eve@example.net>"));
                // The blind copy appears exactly once, as its RCPT command, so no header line
                // names it.
                assertEquals(1, heard.stream().filter(line -> line.contains("eve@")).count(), heard.toString());
                // the Date header is in GMT, as it says
                String date = heard.stream().filter(line -> line.startsWith("Date: ")).findFirst().get().substring(6);
                // The default zone above is five and a half hours off GMT, so a local time
                // labelled GMT would miss the two-minute window.
                long sent = new SimpleDateFormat("dd MMM yy HH:mm z", Locale.ENGLISH).parse(date).getTime();
                assertTrue(Math.abs(System.currentTimeMillis() - sent) < 120_000, date);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void aServerThatFallsSilentOrDropsTheConnectionIsAFailure() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Answering HELO with nothing leaves the client waiting for a reply that never comes, and
        // mail reports -1.
        assertEquals(-1, message(serve(line -> line.startsWith("HELO") ? "" : smtp(line), heard)).mail());

        // reset while the mail data is still being sent
        MailMessage large = message(serve(line -> line.startsWith("From:") ? null : smtp(line), heard));
        // 16 << 20 is 16 MiB, so the client is still writing data when the reset comes after the
        // From: header line.
        large.addFile("large.bin", new byte[16 << 20]);
        assertEquals(-1, large.mail());
    }

    @Test
    void sendsNothingWhenMailingIsOff() throws Exception {
        try (ServerSocket smtp = new ServerSocket(0)) {
            // accept waits at most one second, so a timeout there shows no connection was
            // attempted.
            smtp.setSoTimeout(1000);
            SystemProperties.setMailingEnabled(false);
            SystemProperties.setSmtpServer("localhost");
            SystemProperties.setSmtpServerPort(String.valueOf(smtp.getLocalPort()));
            Emailer emailer = new EmailHandler();
            emailer.sendEmail("Ann", "ann@example.org", "Report", BODY);
            assertThrows(SocketTimeoutException.class, smtp::accept);
        }
    }
}
