package com.norberia.business.util.mail;

import com.norberia.business.util.SystemProperties;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * The email notification handler
 * </pre>
 */

public class EmailHandler implements Emailer {
    private String host, toName, toEmail, fromName, fromEmail;    
    private String lookedUpHost; // the mail server of the recipient's domain, when no host is set
    private int smtpPort;
    public Log log;

    public String getRecipientName() {
        return toName;
    }

    public void setRecipientName(String toName) {
        this.toName = toName;
    }

    public String getRecipientEmail() {
        return toEmail;
    }

    public void setRecipientEmail(String toEmail) {
        this.toEmail = toEmail;

        // The host is looked up again only when it is unset or still holds a host looked up for an
        // earlier recipient. The reference comparison keeps a host given through setHost or init.
        // An address without '@' makes indexOf return -1, so the whole address is used as the
        // domain.
        if (host == null || host == lookedUpHost)
            host = lookedUpHost = getMailServer(this.toEmail.substring(this.toEmail.indexOf("@") + 1));
    }

    public String getSenderName() {
        return fromName;
    }

    public void setSenderName(String fromName) {
        this.fromName = fromName;
    }

    public String getSenderEmail() {
        return fromEmail;
    }

    public void setSenderEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getHost() {
        // Same fallback as setRecipientEmail. A null recipient address throws here.
        if (host == null)
            host = lookedUpHost = getMailServer(toEmail.substring(toEmail.indexOf("@") + 1));

        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getSmtpPort() {
        // Zero, negative or unset ports fall back to 25, and that default is stored.
        if (smtpPort < 1) {
            smtpPort = 25;
        }

        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void sendEmail(String recipientName, String recipientEmail, String subject, String body, String attachmentName, byte[] attachmentContents) {
        setRecipientName(recipientName);
        setRecipientEmail(recipientEmail);
        sendEmailMessage(subject, body, attachmentName, attachmentContents);
    }

    public void sendEmail(String recipientName, String recipientEmail, String subject, String body) {
        sendEmail(recipientName, recipientEmail, subject, body, null, null);
    }

    public void sendEmailMessage(String subject, String body) {
        sendEmailMessage(subject, body, null, null);
    }

    public void sendEmailMessage(String subject, String body, String attachmentName, byte[] attachmentContents) {
        // With mailing disabled nothing is built, sent or logged.
        if (!SystemProperties.isMailingEnabled())
            return;
        try {
            MailMessage m = new MailMessage();
            m.smtpServer = getHost();
            m.smtpPort = getSmtpPort();
            m.from = getSenderEmail();
            m.addRecipient(getRecipientEmail());

            m.subject = subject;

            // plain text, quoted-printable encoded
            MailMessagePart p = new MailMessagePart();
            // Encoding 2 is quoted-printable, as numbered in MailMessagePart.
            p.setData(body, 2);
            m.addPart(p);

            // binary file
            if (attachmentName != null && attachmentContents != null && attachmentContents.length > 0)
                m.addFile(attachmentName, attachmentContents);

            // send email
            if (m.mail() != 0)
                log.info("Disconnected from SMTP Server: " + m.smtpStatus);
            else
                log.info("EmailNotification Was Sent Successfully: " + m.smtpStatus);
        }
        catch (Exception e) {
            log.error("Unknown Error Sending EmailNotification", e);
        }
    }

    private final String getMailServer(String hostName) {
        String mailHost = null;

        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

        DirContext ictx = null;
        try {
            ictx = new InitialDirContext(env);

            Attributes attrs = ictx.getAttributes(hostName, new String[] { "MX" });
            Attribute attr = attrs.get("MX");

            // A domain without MX records falls back to its A record.
            if (attr == null || attr.size() == 0) {
                attrs = ictx.getAttributes(hostName, new String[] { "A" });
                attr = attrs.get("A");
            }

            if (attr != null) {
                // Only the first value of the attribute is used, whatever its MX preference.
                mailHost = (String)attr.get();
            }
        }
        catch (NamingException e) {
            log.error("Error Retrieving Mail Host Record", e);
        }
        finally {
            try {
                if (ictx != null)
                    ictx.close();
            }
            catch (NamingException e) {
            }
        }

        // A failed lookup falls back to a guessed host, e.g. "example.org" gives
        // "mail.example.org".
        if (mailHost == null) {
            mailHost = "mail." + hostName;
        }

        // MX records are "<preference> <host>"; keep only the host
        int spaceIndex = mailHost.lastIndexOf(' ');
        if (spaceIndex > -1) {
           mailHost = mailHost.substring(spaceIndex + 1, mailHost.length()); 
        }

        log.info("Sending Email to Host: " + mailHost);
        
        return mailHost;
    }

    private final void init() {
        // The log must exist before anything else runs, because getMailServer logs through it.
        log = LogFactory.getLog(this.getClass());
        host = SystemProperties.smtpServer;
        // A non-numeric configured port throws NumberFormatException, so the constructor fails.
        if (SystemProperties.getSmtpServerPort() != null)
            smtpPort = Integer.parseInt(SystemProperties.getSmtpServerPort());
    }

    public EmailHandler() {
       this.init();
    }

}
