package com.norberia.business.util.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberia.business.util.SystemProperties;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EmailHandlerTest {
    private static final String BODY = "Dear Ann,\r\n"
            + "this line is longer than seventy-six characters, so it is folded with soft line breaks = fine.\r\n"
            + ".a line that starts with a dot\r\n"
            + "caf\u00e9 and tab\tend";

    /** A part's encoded data: from the blank line after its header to the blank line before the next boundary. */
    private static String partAfter(String message, String header) {
        int start = message.indexOf("\r\n\r\n", message.indexOf(header)) + 4;
        return message.substring(start, message.indexOf("\r\n\r\n--", start));
    }

    @Test
    void sendsThroughTheServerInSystemProperties() throws Exception {
        JanthusSmtpServerTest.RecordingProcessor processor = new JanthusSmtpServerTest.RecordingProcessor();
        int[] port = new int[1];
        JanthusSmtpServer server = JanthusSmtpServerTest.start(processor, port);
        SystemProperties.setMailingEnabled(true);
        SystemProperties.setSmtpServer("localhost");
        SystemProperties.setSmtpServerPort(String.valueOf(port[0]));

        byte[] attachment = new byte[3000];
        for (int i = 0; i < attachment.length; i++)
            attachment[i] = (byte) i;
        EmailHandler handler = new EmailHandler();
        handler.setSenderEmail("bob@example.com");
        Emailer emailer = handler;
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                emailer.sendEmail("Ann", "ann@example.org", "Report", BODY, "report.bin", attachment));
        server.kill();

        EmailObject email = processor.received.poll(5, TimeUnit.SECONDS);
        assertEquals("bob@example.com", email.getSender());
        assertEquals(List.of("ann@example.org"), email.getReceivers());
        String message = email.getMailmessage().toString("UTF-8");
        for (String line : message.split("\r\n"))
            assertTrue(line.length() <= 76, line);
        assertEquals(BODY + "\r\n\r\n",
                MimeEncoder.decodeQuoted(partAfter(message, "quoted-printable")));
        assertArrayEquals(attachment, MimeEncoder.decodeB64(partAfter(message, "filename=\"report.bin\"")));
    }

    @Test
    void sendsNothingWhenMailingIsOff() throws Exception {
        try (ServerSocket smtp = new ServerSocket(0)) {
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
