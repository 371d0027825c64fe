/*
 * Exercises the SMTP server end to end over a loopback socket. Before each test a fresh server
 * starts on a free port, and after the test it is killed. Each test connects as a client, sends
 * commands one line at a time and checks the three-digit reply codes. A recording processor
 * decides which addresses are accepted and collects each delivered message in a queue, so a test
 * can inspect what the server handed over. The port array is shared by the start and connect
 * helpers, and connect must run before say, because say uses the reader and writer that connect
 * sets.
 */
package com.norberia.business.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JanthusSmtpServerTest {

    /** A caller's processor: refuses addresses that start with "refused", fails on mail to "fail@". */
    static class RecordingProcessor implements EmailObjectProcessor {
        /**
         * A blocking queue lets the test thread take a message delivered by the server thread,
         * waiting if the delivery has not happened yet.
         */
        final BlockingQueue<EmailObject> received = new LinkedBlockingQueue<>();

        public boolean userIsValidSender(String address) {
            return !address.startsWith("refused");
        }

        public boolean userIsValidReceipient(String address) {
            return !address.startsWith("refused");
        }

        public void processEmail(EmailObject email) throws Exception {
            // Throwing here lets a test check the reply sent when processing fails; the message is
            // then never added to the queue.
            if (email.getReceivers().contains("fail@example.org"))
                throw new Exception("cannot store the mail");
            received.add(email);
        }
    }

    /** Starts a server on a free loopback port and waits until it listens. */
    static JanthusSmtpServer start(EmailObjectProcessor processor, int[] port) throws Exception {
        // Binding port 0 makes the operating system choose a free port, and closing the socket at
        // once leaves that port for the server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port[0] = free.getLocalPort();
        }
        JanthusSmtpServer server = new JanthusSmtpServer();
        server.setProcessor(processor);
        // The server runs on a daemon thread so the test thread carries on, and a still-running
        // server thread does not keep the JVM alive.
        Thread thread = new Thread(() -> server.startServer(port[0], "mail.example.org"));
        thread.setDaemon(true);
        thread.start();
        // Polls by connecting until the server accepts: at most 51 attempts 100 ms apart, about
        // five seconds, after which the last ConnectException is rethrown.
        for (int tries = 0; ; tries++) {
            // The probe closes at once, so the server sees one session that ends without any
            // command.
            try (Socket probe = new Socket("localhost", port[0])) {
                return server;
            } catch (ConnectException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private final RecordingProcessor processor = new RecordingProcessor();
    /**
     * A one-element array lets the static start helper hand the chosen port back to the test
     * instance.
     */
    private final int[] port = new int[1];
    private JanthusSmtpServer server;
    private BufferedReader in;
    private PrintWriter out;

    @BeforeEach
    void startServer() throws Exception {
        server = start(processor, port);
    }

    @AfterEach
    void killServer() {
        server.kill();
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket("localhost", port[0]);
        // The five-second read timeout turns a missing reply into a failing exception instead of a
        // hung test.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream(), true);
        // Every session must open with the 220 greeting carrying the host name given to
        // startServer.
        assertEquals("220 mail.example.org Simple Mail Transfer Service Ready", in.readLine());
        return socket;
    }

    private String say(String command) throws IOException {
        // Commands end in CRLF as SMTP requires, rather than the platform separator that println
        // would add.
        out.print(command + "\r\n");
        out.flush();
        String reply = in.readLine();
        // Only the reply code is kept, and null means the server closed the connection.
        return reply == null ? null : reply.substring(0, 3);
    }

    @Test
    void answersEachCommandInTurn() throws Exception {
        try (Socket socket = connect()) {
            assertEquals("250", say("HELO client"));
            // RCPT before MAIL is out of order and gets 503, DATA with a sender but no recipient
            // gets 504, and a refused recipient gets 550 while the session goes on.
            assertEquals("503", say("RCPT TO:<ann@example.org>"));
            assertEquals("250", say("MAIL FROM:<bob@example.com>"));
            assertEquals("504", say("DATA"));
            assertEquals("550", say("RCPT TO:<refused@example.org>"));
            assertEquals("250", say("RSET"));
            assertEquals("500", say("TURN"));
            assertEquals("221", say("QUIT"));
            // After the 221 reply to QUIT the server closes the connection, so the next read sees
            // end of stream.
            assertNull(in.readLine());
        }
    }

    @Test
    void refusedOrMalformedAddressesEndTheSession() throws Exception {
        try (Socket socket = connect()) {
            // A refused sender, a sender without angle brackets and a recipient without a domain
            // each get an error reply and then the server closes the connection, so each case
            // needs its own session.
            assertEquals("553", say("MAIL FROM:<refused@example.com>"));
            assertNull(in.readLine());
        }
        try (Socket socket = connect()) {
            assertEquals("553", say("MAIL FROM:bob@example.com"));
            assertNull(in.readLine());
        }
        try (Socket socket = connect()) {
            say("MAIL FROM:<bob@example.com>");
            assertEquals("501", say("RCPT TO:<ann>"));
            assertNull(in.readLine());
        }
    }

    @Test
    void deliversTheDataToTheProcessor() throws Exception {
        try (Socket socket = connect()) {
            // a transaction that RSET drops
            assertEquals("250", say("MAIL FROM:<eve@example.com>"));
            assertEquals("250", say("RCPT TO:<dan@example.org>"));
            assertEquals("250", say("RSET"));
            assertEquals("250", say("MAIL FROM:<bob@example.com>"));
            assertEquals("250", say("RCPT TO:<ann@example.org>"));
            assertEquals("354", say("DATA"));
            // The body line is sent dot-stuffed as "..dot", and the check below expects the server
            // to strip one dot to give ".dot"; the lone "." that follows ends the data.
            out.print("Subject: hi\r\n\r\n..dot\r\n");
            assertEquals("250", say("."));
            assertEquals("221", say("QUIT"));
        }
        // take waits for the delivery; the first message taken is bob's, because RSET dropped the
        // transaction from eve to dan.
        EmailObject email = processor.received.take();
        assertEquals("bob@example.com", email.getSender());
        // The sender domain is the part of the sender address after the @.
        assertEquals("example.com", email.getSenderDomain());
        assertEquals(java.util.List.of("ann@example.org"), email.getReceivers());
        assertEquals("Subject: hi\r\n\r\n.dot\r\n", email.getMailmessage().toString());
    }

    @Test
    void aProcessorThatFailsGives553() throws Exception {
        try (Socket socket = connect()) {
            say("MAIL FROM:<bob@example.com>");
            say("RCPT TO:<fail@example.org>");
            assertEquals("354", say("DATA"));
            // The processor's exception turns into a 553 reply to the closing dot, and nothing is
            // queued.
            assertEquals("553", say("."));
        }
        assertTrue(processor.received.isEmpty());
    }

    @Test
    void killStopsListening() throws Exception {
        server.kill();
        // The pause gives the server time to stop listening after kill before the connection
        // attempt.
        Thread.sleep(200);
        assertThrows(ConnectException.class, () -> new Socket("localhost", port[0]).close());
    }
}
