/*
 * Runs a small SMTP listener. startServer binds a socket and then loops, accepting clients and
 * giving each one its own EmailSessionHandler thread. Each handler greets its client and reads
 * lines. It treats each line as a command (MAIL FROM, RCPT TO, DATA, RSET, HELO/EHLO, QUIT) or,
 * after an accepted DATA, as message body up to a lone dot. The shared EmailObjectProcessor checks
 * senders and recipients and takes each finished message, so setProcessor must be called before
 * clients connect. kill clears the alive flag and closes the socket, which ends the accept loop.
 */
package com.norberia.business.util.mail;

import com.norberia.business.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JanthusSmtpServer{
    
    public Log log;
    private ServerSocket serversocket;
    /**
     * Incremented for each accepted socket and decremented when that handler's run finishes.
     */
    private int numconnections;
    /**
     * Volatile because kill normally runs on a different thread from the accept loop that reads
     * this flag.
     */
    private volatile boolean serverIsAlive;
    private EmailObjectProcessor processor;
    /**
     * hostname of this server, announced in the greeting and HELO/EHLO replies
     */
    private String hostName;
    
    /**
     * Blocks the calling thread until kill is called, with a backlog of 100 pending connections; a
     * bind failure is rethrown unchecked.
     */
    public void startServer(int port, String _hostName){
        hostName = _hostName;
        
        log.info("Welcome to the SMTP server.");
        try{
            serversocket = new ServerSocket(port, 100);
        } catch (Exception io) {
            throw new RuntimeException(io);
        }
        while( serverIsAlive) {
            Socket connection;
            try{
                // Once kill closes the socket, accept throws; the error is logged, and the loop
                // then sees the cleared flag and exits.
                connection = serversocket.accept();
                numconnections++;
                
                log.info("SMTP heard a client" );
                EmailSessionHandler sh = new EmailSessionHandler(connection);
                sh.start();
            }catch( IOException io){
                log.error("Failed to accept connection from client");
            } catch (Exception e) {
                log.error("An uncaught exception was trapped!");
            }
            
        }
    }
    
    public void kill() {
        serverIsAlive = false;
        try {
            serversocket.close();
        } catch (IOException io) {
            log.error("Failed to close server socket");
        }
    }
    
    public EmailObjectProcessor getProcessor() {
        return processor;
    }
    
    public void setProcessor(EmailObjectProcessor processor) {
        this.processor = processor;
    }

    /**
     * serverIsAlive starts true so startServer's loop runs; processor stays null until
     * setProcessor is called.
     */
    private final void init() {
        log = LogFactory.getLog(this.getClass());

        serverIsAlive = true;
        processor = null;
    }

    public JanthusSmtpServer() {
        this.init();
    }
    
    
    /**
     *     Handles the sessions to the clients
     */
    private class EmailSessionHandler implements Runnable{
        private Socket connection;
        /**
         * True between an accepted DATA and the terminating dot; run uses it to decide whether a
         * line is a command or body text.
         */
        private boolean readdata;
        private BufferedInputStream input;
        private BufferedOutputStream output;
        /**
         * The envelope being built for the current message; it is replaced after each delivered
         * message and on RSET.
         */
        private EmailObject sessionemail;
        private Thread thisthread;
        /**
         * Cleared by stop; run checks it only between lines, so the current line finishes first.
         */
        private boolean go;
        
        /**
         * Any exception from the processor is logged and turned into false, which run reports to
         * the client as a 553 reply.
         */
        private final boolean processMail(EmailObject sessionEmail) {
            boolean processed;
            try {
                processor.processEmail( sessionEmail);
                processed = true;
            } catch (Exception e) {
                log.error(e);
                processed = false;
            }
            
            return processed;
        }
        
        /**
         * Appends CRLF and writes each char as one byte, since write(int) keeps only the low 8
         * bits, then flushes; write failures are only logged and the session goes on.
         */
        public void replytoclient(String reply){
            reply = reply + "\r\n";
            try{
                for(int i = 0; i<= reply.length()-1; i++){
                    output.write(reply.charAt(i));
                }
                output.flush();
                log.debug(reply);
            }catch(java.lang.NullPointerException npt){
                log.error("Null pointer exception writing to client!");
            }catch( IOException io){
                log.warn("IO Exception writing to client!");
            }
	}
        
        /**
         * Returns false to end the session on an empty line, on QUIT, on a malformed or rejected
         * MAIL FROM, on a malformed RCPT TO, or on a null pointer during the recipient check; 550,
         * 503, 504 and 500 replies keep it open. Other commands are matched case-insensitively by
         * prefix, but QUIT and RSET must match the whole line.
         */
        public boolean processcmd(String cmd){
            log.debug("--> \'" + cmd + '\'');
            
            if (StringUtils.isEmpty(cmd)) {
                // empty line ends the session
                return false;
            } else {
                if(cmd.equalsIgnoreCase("QUIT") || cmd.equalsIgnoreCase(".\r\nQUIT")){
                    replytoclient("221 " + JanthusSmtpServer.this.hostName + " Service closing transmission channel");
                    return false;
                } else {
                    if(cmd.equalsIgnoreCase("RSET") || cmd.equalsIgnoreCase(".\r\nRSET")){
                        readdata = false;
                        sessionemail = new EmailObject("", null);
                        replytoclient("250 OK");
                    } else {
                        if( cmd.toUpperCase().indexOf("MAIL FROM:") == 0){
                            if( cmd.indexOf("<") == -1 || cmd.indexOf(">") == -1){
                                replytoclient("553 Requested action not taken: mailbox name not allowed");
                                return false;
                            }
                            String sender = cmd.substring( cmd.indexOf("<") + 1 , cmd.indexOf(">") );
                            if (processor.userIsValidSender(sender)) { // check sender
                                sessionemail.setSender(sender);
                                String senderdomain = sender.substring( sender.indexOf('@') + 1 , sender.length() );
                                sessionemail.setSenderDomain(senderdomain);
                                replytoclient("250 OK");
                                
                            } else {
                                replytoclient("553 Requested action not taken: invalid sender");
                                return false;
                            }
                        } else {
                            if( cmd.toUpperCase().indexOf("RCPT TO:") == 0){
                                if( cmd.indexOf("@") == -1 || cmd.indexOf("<") == -1 || cmd.indexOf(">") == -1){
                                    replytoclient("501 Syntax error in parameters or arguments");
                                    return false;
                                }
                                // Unlike MAIL FROM, this uses the last '>' as the end of the
                                // address.
                                String recipient = cmd.substring( cmd.indexOf('<') + 1 , cmd.lastIndexOf('>') );
                                try {
                                    // A recipient is only accepted after a sender has been set;
                                    // otherwise the reply is 503 and the session continues.
                                    if (!StringUtils.isEmpty(sessionemail.getSender())) {
                                        if (processor.userIsValidReceipient(recipient)) {
                                            sessionemail.addReceiver(recipient);
                                            replytoclient("250 OK");
                                        } else {
                                            replytoclient("550 No such user here");
                                        }
                                    } else {
                                        replytoclient("503 Bad sequence of commands");
                                    }
                                } catch (java.lang.NullPointerException npt) {
                                    log.error("Null pointer exception!");
                                    return false;
                                }
                            } else {
                                if( cmd.toUpperCase().indexOf("DATA") == 0){
                                    // DATA switches to body mode only when a sender and at least
                                    // one recipient exist; otherwise a 504 reply leaves the
                                    // session in command mode.
                                    if(sessionemail.getSender().equalsIgnoreCase("")){
                                        replytoclient("504 A single MAIL command is required");
                                        return true;
                                    }
                                    if(sessionemail.getReceivers().size() < 1){
                                        replytoclient("504 A single RCPT command is required");
                                        return true;
                                    }
                                    readdata = true;
                                    replytoclient("354 Start mail input; end with <CRLF>.<CRLF>");
                                } else {
                                    // HELO and EHLO get the same one-line reply, so no extensions
                                    // are advertised.
                                    if( cmd.toUpperCase().indexOf("HELO") == 0 || cmd.toUpperCase().indexOf("EHLO") == 0){
                                        replytoclient("250 " + JanthusSmtpServer.this.hostName);
                                    } else {
                                        replytoclient("500 Syntax error, command unrecognized");
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }
        
        /**
         * Each session runs on its own new thread; every one of them is named "thisthread".
         */
        public void start(){
            thisthread = new Thread(this, "thisthread");
            try {
                thisthread.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }                
        }
        
        /**
         * Lines are read through a DataInputStream opened directly on the socket stream. Body
         * lines collect in baos until a lone "." ends the message.
         */
        public void run(){
            String lineinput = "";
            try{
                output = new BufferedOutputStream(connection.getOutputStream());
                output.flush();
                input = new BufferedInputStream(connection.getInputStream());
                DataInputStream dis = new DataInputStream (connection.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                
                replytoclient("220 " + JanthusSmtpServer.this.hostName + " Simple Mail Transfer Service Ready");
                while(go){
                    try{
                        lineinput = dis.readLine();
                        if(readdata == false){
                            boolean success = processcmd(lineinput);
                            if (!success) {
                                stop();
                            }
                            lineinput = "";
                        } else {
                            // At a lone dot, the body and date are stored and the processor is
                            // called. The state is then reset, so the same connection can send
                            // another MAIL FROM.
                            if(lineinput.equals(".")){
                                log.debug("writing");
                                sessionemail.setMailmessage(baos);
                                sessionemail.setDatesent(new Date());
                                if (processMail( this.sessionemail)) {
                                    replytoclient("250 OK");
                                }else{
                                    replytoclient("553 Requested action not taken: error processing mail");
                                }
                                
                                readdata = false;
                                sessionemail = new EmailObject("", null);
                                baos = new ByteArrayOutputStream(1024);
                            } else {
                                // undo dot-stuffing
                                if(lineinput.startsWith(".")){
                                    lineinput = lineinput.substring(1 , lineinput.length());
                                }
                                // readLine drops the line terminator, so CRLF is added back; with
                                // the dot-stuffing undone, "..abc" is stored as ".abc\r\n".
                                // getBytes uses the platform default charset.
                                baos.write((lineinput + "\r\n").getBytes());
                                lineinput= "";
                            }
                        }
                    }catch(Exception e){
                        log.error(e);
                        log.error("Stopping session");
                        stop();
                    }
                }
            }catch(EOFException eof){
                log.info("Client closed connection");
            }catch(IOException io){
                io.printStackTrace();
            }
            // Reached after the loop ends or stream setup fails, so the count and socket close
            // happen once per session.
            numconnections--;
            try{
                connection.close();
                log.info("221 Localhost Service closing transmission channel");
            }catch(IOException io){
                log.error("Failure to close session connection");
                log.error(io);
            }
        }
        
        /**
         * Only clears the flag; run closes the socket after the current iteration.
         */
        public void stop(){
            this.go = false;
        }

        private final void init() {
            this.readdata = false;
            this.sessionemail = new EmailObject();
            this.go = true;
        }

	public EmailSessionHandler(Socket connection){
            this.init();
            this.connection = connection;
	}
    }
}
