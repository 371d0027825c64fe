package com.norberia.business.util.mail;

/**
 *  Mailer interface
 */
public interface Emailer {

    /**
     *  send an email message
     * 
     * @param recipientName recipient's name
     * @param recipientEmail recipient's email
     * @param subject email subject
     * @param body email text
     * @param attachmentName file to send as attachment.
     * @param attachmentContents contents of the attachment.
     */
    public void sendEmail(String recipientName, String recipientEmail, String subject, String body, String attachmentName, byte[] attachmentContents);
    
    /**
     *  send an email message without an attachment
     * 
     * @param recipientName recipient's name
     * @param recipientEmail recipient's email
     * @param subject email subject
     * @param body email text
     */
    public void sendEmail(String recipientName, String recipientEmail, String subject, String body);
}
