/*
 * Models one MIME body part that holds either its own encoded content or up to 50 child parts.
 * Data holds the content as plain text, base64 or quoted-printable. setCodedData marks it
 * undecoded, so getData and getBinaryData decode it once, lazily. getHeader builds the
 * Content-Type, disposition and transfer-encoding lines from the fields. getData on a part with
 * children writes them out recursively between boundary lines.
 */
package com.norberia.business.util.mail;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class MailMessagePart {
    
    public String ContentType = "Text";
    public String ContentSubType = "Plain";
    // 0 = none, 1 = base64, 2 = quoted-printable
    public int Encoding = 0;
    public String Name="";
    public String FileName="";
    public String rawHDR = "";
    /**
     * Fixed capacity: a 51st addPart throws ArrayIndexOutOfBoundsException.
     */
    MailMessagePart[] parts = new MailMessagePart[50];
    public int partCounter=0;
    public String boundary = "";
    private boolean decoded = true;
    
    String Data="";
    byte[] bData ;
    
    char cr = 13;
    char lf = 10;
    
    /**
     * One-based: getPart(1) returns parts[0], and a num above partCounter returns null.
     */
    public MailMessagePart getPart(int num) {
        if( num <= partCounter)
            return parts[num-1];
        return null;
    }
    
    public void addPart(MailMessagePart p) {
        
        parts[partCounter] = p;
        partCounter++;
        // Adding any child turns a non-multipart part into Multipart/Mixed and drops its previous
        // subtype.
        if (ContentType.toLowerCase().compareTo("multipart") != 0) {
            ContentType = "Multipart";
            ContentSubType = "Mixed"; // the subtype was the one of the single content
        }
        if (partCounter > 1 && ContentSubType.compareTo("") == 0) {
            ContentSubType = "Mixed";
        }
        
        // The boundary is built from the seconds and milliseconds of the clock, e.g.
        // "--=RMail_07_123". Spinning until the millisecond changes gives consecutive addPart
        // calls different values, and each call replaces the boundary.
        String miliseconds = "";
        //wait for current milisecond to end
        long startTime = System.currentTimeMillis();
        while(startTime==System.currentTimeMillis());
        try {
            SimpleDateFormat formatter2 = new SimpleDateFormat("ss_SSS");
            miliseconds = formatter2.format(Calendar.getInstance().getTime());
            
        } catch (Exception exception) {
        }
        
        boundary = "--=RMail_" + miliseconds;
    }
    
    public void setBinaryData(byte[] b) {
        Encoding = 1;
        bData = b;
        // The decoded flag is left unchanged, so bData and Data stay as given.
        Data = MimeEncoder.encodeB64(b);
    }
    
    /**
     * Walks Data line by line, ending each line at CRLF or at an earlier bare LF, and doubles a
     * leading dot. A terminated line longer than 82 chars is split: a 100-char line gets CRLF
     * inserted after char 80, then its last 20 chars form the next line. A final line with no
     * terminator is never split.
     */
    private final void encodePlainText() {
        int currentp = 0;
        String line,datatmp = "";
        
        while( Data.length() > currentp) {
            int p = Data.indexOf("" + cr + lf,currentp);
            int lf_pos = Data.indexOf("" + lf,currentp);
            int skip = 2;
            if(lf_pos < p && p > -1) {
                p = lf_pos;
                skip = 1;
            }
            if( p - currentp > 82) {
                // break the long line here
                p =currentp + 80;
                Data = Data.substring(0, p) + cr + lf + Data.substring(p);
                skip = 2;
            }
            if( p == -1) {
                line = Data.substring(currentp,Data.length());
                currentp = Data.length();
            } else {
                line = Data.substring(currentp,p + skip);
                currentp = p+skip;
            }
            if (line.length() > 0 && line.charAt(0) == '.') {
                line="."+line;
            }
            datatmp += line;
        }
        Data = datatmp;
    }
    
    /**
     * Modes 0 and 2 append two CRLFs before encoding. Mode 1 casts each char to a byte, keeping
     * only its low 8 bits. Any other value leaves Data unchanged.
     */
    public void setData(String d, int encoding) {
        char cr = 0x0D;
        char lf = 0x0A;
        Encoding = encoding;
        if( Encoding == 0) {
            d += "" + cr + lf + cr + lf;
            Data = d;
            encodePlainText();
        }
        if( Encoding == 2) {
            d += "" + cr + lf + cr + lf;
            Data = MimeEncoder.encodeQuoted(d);
            encodePlainText();
        }
        if( Encoding == 1 ) {
            byte b[] = new byte[d.length()];
            for( int i=0; i < d.length();i++)
                b[i] = (byte)d.charAt(i);
            bData = b;
            Data = MimeEncoder.encodeB64(b);
        }
    }
    
    /**
     * Each child is written as CRLF, "--" plus the boundary, CRLF, its header, a blank line, its
     * data and CRLF, and the list ends with "--" boundary "--".
     */
    public String getData() {
        decodeData();
        if ( this.partCounter > 0 ) {
            String d = "";
            for( int i=0;i < partCounter ; i++) {
                d += "" + cr + lf + "--" + boundary + cr + lf;
                d += parts[i].getHeader();
                d += "" + cr + lf + cr + lf + parts[i].getData() + cr + lf;
            }
            d += "" + cr + lf + "--" + boundary + "--";
            return d;
        } else
            return Data;
    }
    
    public byte[] getBinaryData() {
        decodeData();
        return bData;
    }
    
    /**
     * Runs its decoding only once after each setCodedData; Encoding 0 leaves Data as stored.
     */
    private final void decodeData() {
        if( decoded ) return;
        if( Encoding == 1 )
            bData = MimeEncoder.decodeB64(Data);
        if( Encoding == 2)
            Data = MimeEncoder.decodeQuoted(Data);
        decoded = true;
    }
    
    public void setCodedData(String d) {
        Data = d;
        decoded = false;
    }
    
    /**
     * Base64 parts are written as decoded bytes and all others as the getData text; any error is
     * printed and yields false.
     */
    public boolean saveToFile(String psFile) {
        try (FileOutputStream fo = new FileOutputStream(psFile)) {
            if( Encoding == 1 )
                fo.write(getBinaryData());
            else
                fo.write(getData().getBytes());
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }
    
    /**
     * Each parameter goes on a continuation line indented by five spaces, and the result is also
     * cached in rawHDR.
     */
    public String getHeader() {
        char cr = 13;
        char lf = 10;
        String hdr = "Content-Type: " + ContentType + "/" + ContentSubType;
        
        if( ContentType.toLowerCase().compareTo("multipart") == 0)
            hdr += ";" + cr + lf + "     boundary=\"" + boundary + "\"";
        
        if( Name.compareTo("") != 0)
            hdr += ";" + cr + lf + "     name=\"" + Name + "\"";
        
        if(FileName.compareTo("") != 0) {
            hdr += "" + cr + lf + "Content-Disposition: attachment;";
            hdr += "" + cr + lf + "     filename=\"" + FileName + "\"";
        }
        
        if( Encoding == 1)
            hdr += "" + cr + lf + "Content-Transfer-Encoding: base64";
        if( Encoding == 2)
            hdr += "" + cr + lf + "Content-Transfer-Encoding: quoted-printable";
        
        rawHDR = hdr;
        return hdr;
    }
    
    
    /** Creates a new instance of MailMessagePart */
    public MailMessagePart() {
    }
    
}
