/*
 * Runs three demonstrations in sequence from main. First it creates a notes table, inserts two
 * rows and reads them back, using queries looked up by name. Then it starts an SMTP server on a
 * free loopback port in a daemon thread, waits until that port accepts connections, and sends one
 * mail with an attachment to it through the static mail settings. Finally it turns an image into a
 * thumbnail and writes it under target. The database connection is closed before mailing starts,
 * and the server's kill is called once the send returns.
 */
import com.norberia.business.db.DBConnection;
import com.norberia.business.db.DBConnectionManager;
import com.norberia.business.db.DataFactory;
import com.norberia.business.util.SystemProperties;
import com.norberia.business.util.image.ImageUtils;
import com.norberia.business.util.mail.EmailHandler;
import com.norberia.business.util.mail.EmailObject;
import com.norberia.business.util.mail.EmailObjectProcessor;
import com.norberia.business.util.mail.Emailer;
import com.norberia.business.util.mail.JanthusSmtpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Back end in use: named queries on MariaDB, an email through its own SMTP server, a thumbnail. */
public class Example {
    public static void main(String[] args) throws Exception {
        // 1. Named queries from example/queries.xml
        String url = System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/test?user=root");
        DBConnection db = new DBConnectionManager("org.mariadb.jdbc.Driver", url, "example/queries.xml", "mysql").getConnection();
        db.execute(db.getQuery("createNotes"));
        // Zero means no id has been captured yet, so only the first row's id is kept; this depends
        // on a generated id never being zero.
        int firstId = 0;
        for (String text : new String[] {"first note", "second note"}) {
            // Each row gets a fresh list holding the text and then the current timestamp, passed
            // to insertNote in that order.
            ArrayList arguments = new ArrayList();
            arguments.add(DataFactory.getArg(text));
            arguments.add(DataFactory.getArg(new Timestamp(System.currentTimeMillis())));
            int id = db.executeUpdateAndGetSequenceId(db.getQuery("insertNote"), arguments, null);
            if (firstId == 0)
                firstId = id;
            System.out.println("inserted '" + text + "' with id " + id);
        }
        // Passes the first row's id, so if the inserts returned 7 and 8, notesSince receives 7.
        ResultSet notes = db.getResults(db.getQuery("notesSince"), DataFactory.getArg(firstId));
        while (notes.next())
            System.out.println("selected " + notes.getInt("id") + ": " + notes.getString("text") + " at " + notes.getTimestamp("created"));
        db.close();

        // 2. An email with an attachment, received by JanthusSmtpServer on a loopback port
        int port;
        // Binding port 0 lets the operating system pick a free port; the try block closes the
        // socket so the SMTP server can then bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JanthusSmtpServer server = new JanthusSmtpServer();
        // Accepts every sender and recipient and prints the size and content of each message
        // received.
        server.setProcessor(new EmailObjectProcessor() {
            public boolean userIsValidSender(String address) {
                return true;
            }

            public boolean userIsValidReceipient(String address) {
                return true;
            }

            public void processEmail(EmailObject email) {
                System.out.println("received mail from " + email.getSender() + " to " + email.getReceivers()
                        + ", " + email.getMailmessage().size() + " bytes:");
                System.out.println(email.getMailmessage());
            }
        });
        final int smtpPort = port;
        Thread serverThread = new Thread(() -> server.startServer(smtpPort, "localhost"));
        // As a daemon, the server thread does not keep the JVM running after main ends.
        serverThread.setDaemon(true);
        serverThread.start();
        // Tries to connect every 100 ms until the server listens, so the mail is not sent too
        // early; if the server never starts, this loop never ends.
        while (true) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        // These settings are static and must be set before the handler sends; the port is passed
        // as text.
        SystemProperties.setMailingEnabled(true);
        SystemProperties.setSmtpServer("localhost");
        SystemProperties.setSmtpServerPort(String.valueOf(port));
        EmailHandler handler = new EmailHandler();
        handler.setSenderEmail("backend@example.com");
        Emailer emailer = handler;
        emailer.sendEmail("Ann", "ann@example.org", "Your notes", "Two notes were saved.\nSee the attachment.",
                "notes.txt", "first note\nsecond note\n".getBytes());
        System.out.println("sent mail to ann@example.org through localhost:" + port);
        server.kill();

        // 3. A JPEG thumbnail of the image named on the command line, or of one drawn here
        byte[] photo;
        // A path argument means its bytes are used unchanged; otherwise a 640x480 orange image
        // with a blue circle is drawn and encoded as PNG.
        if (args.length > 0) {
            photo = Files.readAllBytes(Path.of(args[0]));
        } else {
            BufferedImage drawn = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = drawn.createGraphics();
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, 640, 480);
            g.setColor(Color.BLUE);
            g.fillOval(160, 80, 320, 320);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(drawn, "png", png);
            photo = png.toByteArray();
        }
        byte[] thumbnail = ImageUtils.getScaledImageBytes2(photo, 120);
        Path out = Path.of("target", "example-thumbnail.jpg");
        Files.createDirectories(out.getParent());
        Files.write(out, thumbnail);
        // Reads the thumbnail bytes back with ImageIO so the printed width and height are those
        // actually written.
        BufferedImage written = ImageIO.read(new ByteArrayInputStream(thumbnail));
        System.out.println("wrote " + out + ": " + written.getWidth() + "x" + written.getHeight() + ", " + thumbnail.length + " bytes");
    }
}
