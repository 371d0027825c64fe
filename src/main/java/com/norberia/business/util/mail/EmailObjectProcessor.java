package com.norberia.business.util.mail;

public interface EmailObjectProcessor {
    
    /**
     * determine whether or not to accept emails from a sender.
     * @param senderadress string email adress of sender.
     * @return true if mail from this sender is accepted
     */
    public boolean userIsValidSender(String senderadress);
    
    /**
     * determine whether or not to accept emails for a user.
     * @param recipientadress string email adress of recipient
     * @return true if mail for this recipient is accepted
     */
    public boolean userIsValidReceipient(String recipientadress);
    
    /**
     * process the email object
     * @param receivedEmail the email object that was sent
     */
    public void processEmail(EmailObject receivedEmail) throws java.lang.Exception;
}
