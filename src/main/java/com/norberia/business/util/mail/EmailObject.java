/*
 * Holds one mail message's data: sender, sender domain, a list of receivers, the message bytes and
 * a sent date. Both constructors run init first, so the receiver list exists before addReceiver
 * appends to it.
 */
package com.norberia.business.util.mail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailObject {
    private String sender, senderDomain;
    private List receivers;
    private ByteArrayOutputStream mailmessage;
    private Date datesent;
    
    public String getSender() {
        return sender;
    }
    
    public void setSender(String sender) {
        this.sender = sender;
    }
    
    public List getReceivers() {
        return receivers;
    }
    
    /**
     * Stores the caller's list itself, not a copy, so later addReceiver calls change that list;
     * passing null makes addReceiver throw NullPointerException.
     */
    public void setReceivers(List receivers) {
        this.receivers = receivers;
    }
    
    public void addReceiver(String receiver) {
        this.getReceivers().add(receiver);
    }
    
    /**
     * Returns the live stream, so caller writes change this message's bytes.
     */
    public ByteArrayOutputStream getMailmessage() {
        return mailmessage;
    }
    
    public void setMailmessage(ByteArrayOutputStream mailmessage) {
        this.mailmessage = mailmessage;
    }
    
    public Date getDatesent() {
        return datesent;
    }
    
    public void setDatesent(Date datesent) {
        this.datesent = datesent;
    }


    public String getSenderDomain() {
        return senderDomain;
    }


    public void setSenderDomain(String senderDomain) {
        this.senderDomain = senderDomain;
    }

    private final void init() {
        receivers = new ArrayList();

    }
    public EmailObject() {
        init();
        // Sender starts as an empty string, not null, while datesent stays null.
        this.sender = "";
        this.datesent = null;
    }
    
    public EmailObject(String sender, Date datesent) {
        init();
        this.sender = sender;
        this.datesent = datesent;
    }
}
