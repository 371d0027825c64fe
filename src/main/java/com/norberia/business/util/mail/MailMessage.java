/*
 * Builds a MIME email from sender fields, recipient lists and attachment parts, then delivers it
 * in a plain socket SMTP dialogue. Callers set the public fields, add recipients and parts, and
 * call mail(), which fills in a Message-ID, date and boundary, assembles headers and parts into
 * mailContent, and hands off to an inner SMTP object. That object reads the outer message's fields
 * directly: it waits for the greeting, says HELO, optionally authenticates, issues MAIL FROM and
 * RCPT TO per address, streams mailContent after DATA and quits. Progress goes to smtpStatus, and
 * mail() returns 0 on success, -1 on local failure or timeout, or the failing server reply code.
 */
package com.norberia.business.util.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class MailMessage {
	public String from;
	public String nameFrom;
	public String subject;
	public String smtpServer;
	public String[] cc;
	public String[] bcc;
	public String timeZoneStr;
	public String replyTo;
	/**
	 * Left empty, mail() replaces it with a generated identifier before building headers.
	 */
	public String msgId;
	public String charSet;
	public String ContentType;
	public String ContentSubType;
	public String[] otherFields;
	/**
	 * Overwritten at every step of the dialogue, so after mail() returns it holds the last status
	 * written.
	 */
	public String smtpStatus;
	public String smtpMyAddress;
	public int smtpPort;
	/**
	 * Set by mail() to the header block up to, but not including, the blank line that starts the
	 * body.
	 */
	public String rawHDR;
	public String rawMsg;
	public String FileName;
	/**
	 * Left empty, initFields builds a GMT date string here.
	 */
	public String smtpDate;
	public String authUser;
	public String authPwd;

	public void setStatusText(String inp) {
		smtpStatus = inp;
	}

	/**
	 * num is 1-based: 1 returns the first added part, and any value above partCounter returns
	 * null.
	 */
	public MailMessagePart getPart(int num) {
		if (num <= partCounter) {
			return parts[num - 1];
		}

		return null;
	}

	/**
	 * Fills msgId, smtpDate and boundary only where they are still empty, so values preset by the
	 * caller are kept.
	 */
	private final void initFields() {
		String miliseconds = "";
		String zone = "";
		timeZoneStr = "";
		try {
			if (msgId.compareTo("") == 0) {
				SimpleDateFormat formatter2 = new SimpleDateFormat(
						"yy_MM_dd_mm_ss_SSS");
				msgId = "RMail" + formatter2.format(Calendar.getInstance().getTime()) + "@" + smtpMyAddress;
			}

			if (smtpDate.compareTo("") == 0) {
				SimpleDateFormat formatter2;

				// Seconds and milliseconds of the current time, used only as the boundary suffix
				// below.
				formatter2 = new SimpleDateFormat("ss_SSS");
				miliseconds = formatter2.format(Calendar.getInstance().getTime());

				// The double space leaves room for the month name, which is spliced in at index 3
				// further down.
				SimpleDateFormat formatter1 = new SimpleDateFormat(
						"dd  yy HH:mm ");
				formatter1.setTimeZone(TimeZone.getTimeZone("GMT"));
				smtpDate = formatter1.format(Calendar.getInstance().getTime());

				// Calendar.MONTH counts from zero, so 0 maps to Jan and 11 to Dec; the initial
				// "Jan" covers nothing else.
				int month = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MONTH);
				String monthStr = "Jan";

				if (month == 0)
					monthStr = "Jan";
				if (month == 1)
					monthStr = "Feb";
				if (month == 2)
					monthStr = "Mar";
				if (month == 3)
					monthStr = "Apr";
				if (month == 4)
					monthStr = "May";
				if (month == 5)
					monthStr = "Jun";
				if (month == 6)
					monthStr = "Jul";
				if (month == 7)
					monthStr = "Aug";
				if (month == 8)
					monthStr = "Sep";
				if (month == 9)
					monthStr = "Oct";
				if (month == 10)
					monthStr = "Nov";
				if (month == 11)
					monthStr = "Dec";

				if (timeZoneStr.length() == 0)
					timeZoneStr = "GMT";

				if (zone.compareTo("Pacific Standard Time") == 0)
					timeZoneStr = "PST";

				// Inserts the month after "dd ", giving the shape "dd Mon yy HH:mm " followed by
				// the zone, here "GMT".
				smtpDate = smtpDate.substring(0, 3) + monthStr
						+ smtpDate.substring(3, smtpDate.length());
				smtpDate += timeZoneStr;
			}
		} catch (Exception e) {
		}

		// When smtpDate was preset, miliseconds stays empty and the boundary is just "--=RMail_".
		if (boundary.compareTo("") == 0) {
			boundary = "--=RMail_" + miliseconds;
		}
	}

	/**
	 * Reads the whole file into one array sized from its length; on any read or encoding failure
	 * it returns false and adds no part.
	 */
	public boolean addFile(File f) {
		MailMessagePart p = new MailMessagePart();
		p.ContentType = "Application";
		p.ContentSubType = "Octet-Stream";
		p.Encoding = 1;
		p.FileName = f.getName();
		try {
			long fillen = f.length();
			byte b[] = new byte[(int) fillen];
			try (FileInputStream in = new FileInputStream(f)) {
				// readNBytes keeps reading until the array is full or the stream ends.
				in.readNBytes(b, 0, b.length);
			}
			p.setBinaryData(b);
		} catch (Exception e) {
			return false;
		}
		addPart(p);
		return true;
	}

	/**
	 * Same as the File variant but takes the bytes already in memory; false means setBinaryData
	 * threw and nothing was added.
	 */
	public boolean addFile(String filename, byte[] bytes) {
		MailMessagePart p = new MailMessagePart();
		p.ContentType = "Application";
		p.ContentSubType = "Octet-Stream";
		p.Encoding = 1;
		p.FileName = filename;
		try {
			p.setBinaryData(bytes);
		} catch (Exception e) {
			return false;
		}
		addPart(p);
		return true;
	}

	/**
	 * parts has 50 slots and partCounter is the next free one. The Multipart/Mixed defaults apply
	 * only once a second part arrives and only where the caller left the type empty, so an
	 * explicit type is kept.
	 */
	public void addPart(MailMessagePart p) {
		parts[partCounter] = p;
		partCounter++;
		if ((partCounter > 1) && (ContentType.compareTo("") == 0)) {
			ContentType = "Multipart";
		}
		if ((partCounter > 1) && (ContentSubType.compareTo("") == 0)) {
			ContentSubType = "Mixed";
		}
	}

	/**
	 * mailto has 100 slots and recipients is the next free index; the count bounds the To header
	 * and the RCPT loop.
	 */
	public void addRecipient(String dest) {
		mailto[recipients] = dest;
		recipients++;
	}

	public void addCC(String dest) {
		cc[ccs] = dest;
		ccs++;
	}

	public void addBCC(String dest) {
		bcc[bccs] = dest;
		bccs++;
	}

	/**
	 * Runs initFields first because the Date, Message-ID and boundary headers read its results.
	 * Headers go into mailContent, then each part, then the SMTP dialogue sends it.
	 */
	public int mail() {
		char cr = 13;
		char lf = 10;

		initFields();
		if (nameFrom.length() > 0) {
			mailContent = "From: \"" + nameFrom + "\" <" + from + ">";
		} else {
			mailContent = "From: " + from;
		}
		// Header lines are separated by CR LF, built from the two chars above.
		mailContent += "" + cr + lf + "To: ";
		for (int j = 0; j < recipients; j++) {
			if (j > 0) {
				// Further addresses are joined with ";" and continue on a new line starting with
				// spaces, so the header stays one folded field.
				mailContent += ";" + cr + lf + "     ";
			}
			mailContent += mailto[j];
		}
		mailContent += "" + cr + lf + "Subject: " + subject;
		mailContent += "" + cr + lf + "Date: " + smtpDate;
		mailContent += "" + cr + lf + "Message-ID: " + msgId;
		if (ccs > 0) {
			mailContent += "" + cr + lf + "cc: ";
			for (int j = 0; j < ccs; j++) {
				if (j > 0) {
					mailContent += ";" + cr + lf + "     ";
				}
				mailContent += cc[j];
			}
		}
		// blind copies get the mail through RCPT TO alone: no header names them
		if (replyTo.compareTo("") != 0) {
			mailContent += "" + cr + lf + "Reply-To: " + replyTo;
		}
		if (otherFields != null) {
			for (int j = 0; j < otherFields.length; j++) {
				mailContent += "" + cr + lf + otherFields[j];
			}
		}

		mailContent += "" + cr + lf + mimeVersion;

		// Only two or more parts get a multipart Content-Type; a single part carries its own
		// header.
		if (partCounter > 1) {
			mailContent += "" + cr + lf + "Content-Type: " + ContentType + "/"
					+ ContentSubType + ";";
			mailContent += "" + cr + lf + "     boundary=\"" + boundary + "\"";
			// With several parts the message header ends here, so rawHDR is taken before the blank
			// line is added.
			rawHDR = mailContent;
			mailContent += "" + cr + lf;
		}

		// Each part is its header lines, an empty line, then its body; in multipart each is
		// preceded by a "--" boundary line.
		for (int i = 0; i < partCounter; i++) {
			if (partCounter > 1) {
				mailContent += "" + cr + lf + "--" + boundary;
			}
			String partHdr = parts[i].getHeader();
			if (partHdr.compareTo("") != 0) {
				mailContent += "" + cr + lf + partHdr;
			}
			// With one part its header lines merge into the message header, so rawHDR is taken
			// after them.
			if (partCounter == 1) {
				rawHDR = mailContent;
			}
			mailContent += "" + cr + lf;
			String partBody = parts[i].getData();
			mailContent += "" + cr + lf + partBody;
			mailContent += "" + cr + lf;
		}

		if (partCounter > 1) {
			// The boundary with a trailing "--" closes the multipart body.
			mailContent += "" + cr + lf + "--" + boundary + "--";
		}
		rawMsg = mailContent;
		// The inner SMTP object reads mailContent, the recipient arrays and the auth settings of
		// this message.
		SMTP smtp = new SMTP();
		return smtp.SendMail();
	}

	public class SMTP {
		String[] Commands;

		/**
		 * Codes not listed, including 334 and 235 used during authentication, give "", so the
		 * status can be empty.
		 */
		public String getErrorDesc(int n) {
			if (n == SMTP_ERR_UNREC_COMMAND) {
				return "Syntax error, command unrecognized"; // 500
			}
			if (n == SMTP_ERR_PARAM_ERROR) {
				return "Syntax error in parameters or arguments"; // 501
			}
			if (n == SMTP_ERR_IMPLEMENT_COMMAND) {
				return "Command not implemented"; // 502
			}
			if (n == SMTP_ERR_SEQUENCE_COMMAND) {
				return "Bad sequence of commands"; // 503
			}
			if (n == SMTP_ERR_PARAM_COMMAND) {
				return "Command parameter not implemented"; // 504
			}
			if (n == SMTP_ERR_SYSTEM_REPLY) {
				return "System status, or system help reply"; // 211
			}
			if (n == SMTP_ERR_HELP) {
				return "Help message"; // 214
			}
			if (n == SMTP_ERR_READY) {
				return "<domain> Service ready"; // 220
			}
			if (n == SMTP_ERR_CLOSING) {
				return "<domain> Service closing transmission channel"; // 221
			}
			if (n == SMTP_ERR_UNAVAILABLE) {
				return "<domain> Service not available, closing transmission channel"; // 421
			}
			if (n == SMTP_ERR_COMPLETED) {
				return "Requested mail action okay, completed"; // 250
			}
			if (n == SMTP_ERR_FORWARD) {
				return "ImageDBUser not local; will forward to <forward-path>"; // 251
			}
			if (n == SMTP_ERR_MAIL_ACTION_NOT_TAKEN) {
				return "Requested mail action not taken: mailbox unavailable"; // 450
			}
			if (n == SMTP_ERR_ACTION_NOT_TAKEN) {
				return "Requested action not taken: mailbox unavailable"; // 550
			}
			if (n == SMTP_ERR_ACTION_ABORTED) {
				return "Requested action aborted: error in processing"; // 451
			}
			if (n == SMTP_ERR_USER_NOT_LOCAL) {
				return "ImageDBUser not local; please try <forward-path>"; // 551
			}
			if (n == SMTP_ERR_SYSTEM_STORAGE) {
				return "Requested action not taken: insufficient system storage"; // 452
			}
			if (n == SMTP_ERR_MAIL_STORAGE) {
				return "Requested mail action aborted: exceeded storage allocation"; // 552
			}
			if (n == SMTP_ERR_NAME_NOT_ALLOWED) {
				return "Requested action not taken: mailbox name not allowed"; // 553
			}
			if (n == SMTP_ERR_MAIL_START) {
				return "Start mail input; end with <CRLF>.<CRLF>"; // 354
			}
			if (n == SMTP_ERR_TRANS_FAILED) {
				return "Transaction failed"; // 554
			}
			return "";
		}

		final int SMTP_HELO = 0;
		final int SMTP_MAIL_FROM = 1;
		final int SMTP_RCPT_TO = 2;
		final int SMTP_DATA = 3;
		final int SMTP_QUIT = 4;
		final int SMTP_NOOP = 5;
		final int SMTP_TURN = 6;
		final int SMTP_RSET = 7;
		final int SMTP_VRFY = 8;
		final int SMTP_EXPN = 9;
		final int SMTP_SEND_FROM = 10;
		final int SMTP_SOML_FROM = 11;
		final int SMTP_SAML_FROM = 12;
		final int SMTP_CRLF_CRLF = 13;
		final int SMTP_CRLF = 14;
		final int SMTP_SPC = 15;
		final int SMTP_AUTH = 16;
		final int SMTP_EHLO = 17;

		final int SMTP_ERR_UNREC_COMMAND = 500;
		final int SMTP_ERR_PARAM_ERROR = 501;
		final int SMTP_ERR_IMPLEMENT_COMMAND = 502;
		final int SMTP_ERR_SEQUENCE_COMMAND = 503;
		final int SMTP_ERR_PARAM_COMMAND = 504;
		final int SMTP_ERR_SYSTEM_REPLY = 211;
		final int SMTP_ERR_HELP = 214;
		final int SMTP_ERR_READY = 220;
		final int SMTP_ERR_CLOSING = 221;
		final int SMTP_ERR_UNAVAILABLE = 421;
		final int SMTP_ERR_COMPLETED = 250;
		final int SMTP_ERR_FORWARD = 251;
		final int SMTP_ERR_MAIL_ACTION_NOT_TAKEN = 450;
		final int SMTP_ERR_ACTION_NOT_TAKEN = 550;
		final int SMTP_ERR_ACTION_ABORTED = 451;
		final int SMTP_ERR_USER_NOT_LOCAL = 551;
		final int SMTP_ERR_SYSTEM_STORAGE = 452;
		final int SMTP_ERR_MAIL_STORAGE = 552;
		final int SMTP_ERR_NAME_NOT_ALLOWED = 553;
		final int SMTP_ERR_MAIL_START = 354;
		final int SMTP_ERR_TRANS_FAILED = 554;
		final int SMTP_CHALENGE = 334;
		final int SMTP_LOGGED = 235;

		/**
		 * Milliseconds allowed for each whole reply, 50 seconds.
		 */
		final int WAIT_TIMEOUT = 50000;

		String buffer = "";

		/**
		 * Appends whatever the server has sent until a complete reply has arrived or WAIT_TIMEOUT
		 * passes; ReadFromStream does not block, so the loop keeps polling.
		 */
		private final int waitForResponse(SMTPIn in) throws IOException {

			if (debug == true) {

				System.out.println("");
				System.out.print("Response: ");
			}

			long startTime = System.currentTimeMillis();
			buffer = "";

			while (true) {
				if (System.currentTimeMillis() - startTime >= WAIT_TIMEOUT) {
					setStatusText("No response");
					return -1;
				}

				buffer += in.ReadFromStream();
				// a reply ends with a whole line whose code is followed by a space, not by a dash
				int lastLine = buffer.lastIndexOf('\n', buffer.length() - 2) + 1;
				if (buffer.endsWith("\n") && (buffer.length() - lastLine < 4 || buffer.charAt(lastLine + 3) != '-')) {
					if (debug == true) {
						System.out.println(buffer);
					}

					try {
						// The code comes from the first three characters of the buffer, the first
						// line of a multi-line reply.
						int result = Integer.parseInt(buffer.substring(0, 3));

						setStatusText("SRV: " + result + " "
								+ getErrorDesc(result));
						return (result);
					} catch (NumberFormatException e) {
						setStatusText("Unknown response");
						return (-1); // No valid smtp response
					}
				}
			}
		}

		/**
		 * Runs the dialogue in order and returns at the first step whose reply code is not the one
		 * expected; 0 means QUIT was acknowledged.
		 */
		private final int send(SMTPIn in, SMTPOut out) throws IOException {
			char cr = 13;
			char lf = 10;

			// The server speaks first; anything but 220 ends the attempt.
			int result = waitForResponse(in);
			if (result != SMTP_ERR_READY) {
				setStatusText("Connection failed");
				return (result);
			}

			setStatusText("Connected to server");
			setStatusText("HELO...");

			out.WriteToStream(Commands[SMTP_HELO]);
			out.WriteToStream(Commands[SMTP_SPC]);
			out.WriteToStream(smtpMyAddress);
			out.WriteToStream(Commands[SMTP_CRLF]);

			if (debug == true) {
				System.out.println("Connecting");
			}

			result = waitForResponse(in);
			if (result != SMTP_ERR_COMPLETED) {
				setStatusText(getErrorDesc(result));
				return (result);
			} else {
				setStatusText("OK");
			}

			// EHLO follows the HELO only when authentication is requested.
			if (autMethod != AUTH_NONE) {
				out
						.WriteToStream("EHLO " + smtpMyAddress
								+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_ERR_COMPLETED) {
					setStatusText(getErrorDesc(result));
					return (result);
				}
			}

			if (autMethod == AUTH_LOGIN) {
				out.WriteToStream(Commands[SMTP_AUTH] + " LOGIN"
						+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				// 334 is the server's prompt for the next credential.
				if (result != SMTP_CHALENGE) {
					setStatusText(getErrorDesc(result));
					return (result);
				} else {
					setStatusText("OK");
				}

				// LOGIN sends user name and password as separate base64 answers to two prompts,
				// expecting 235 after the second.
				out.WriteToStream(MimeEncoder.encodeB64(authUser.getBytes())
						+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_CHALENGE) {
					setStatusText(getErrorDesc(result));
					return (result);
				}

				out.WriteToStream(MimeEncoder.encodeB64(authPwd.getBytes())
						+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_LOGGED) {
					setStatusText(getErrorDesc(result));
					return (result);
				} else {
					setStatusText("OK");
				}
			}

			if (autMethod == AUTH_PLAIN) {
				out.WriteToStream(Commands[SMTP_AUTH] + " PLAIN"
						+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_CHALENGE) {
					setStatusText(getErrorDesc(result));
					return (result);
				} else {
					setStatusText("OK");
				}

				// PLAIN sends one base64 answer: an empty authorization identity, NUL, the user,
				// NUL, the password.
				String cred = "\000" + authUser + "\000" + authPwd;
				out.WriteToStream(MimeEncoder.encodeB64(cred.getBytes())
						+ Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_LOGGED) {
					setStatusText(getErrorDesc(result));
					return (result);
				} else {
					setStatusText("OK");
				}
			}

			out.WriteToStream(Commands[SMTP_MAIL_FROM] + "<" + from + ">"
					+ Commands[SMTP_CRLF]);

			if (debug == true) {
				System.out.println("EmailNotification from " + from);
			}

			result = waitForResponse(in);
			if (result != SMTP_ERR_COMPLETED) {
				setStatusText(getErrorDesc(result));
				return (result);
			}

			setStatusText("OK");

			// A To address the server rejects ends sending with its code; 251 counts as accepted
			// like 250.
			for (int h = 0; h < recipients; h++) {
				setStatusText("RCPT...");

				if (debug == true) {
					System.out.println("Recipient " + mailto[h]);
				}

				out.WriteToStream(Commands[SMTP_RCPT_TO] + "<" + mailto[h]
						+ ">" + Commands[SMTP_CRLF]);
				result = waitForResponse(in);
				if (result != SMTP_ERR_COMPLETED
						&& result != SMTP_ERR_FORWARD) {
					setStatusText(getErrorDesc(result));
					return (result);
				}
				setStatusText("OK");
			}

			// A rejected cc address does not stop sending: its description is set, then replaced
			// by "OK", and the loop continues.
			if (ccs > 0) {
				for (int h = 0; h < ccs; h++) {
					setStatusText("CC...");
					out.WriteToStream(Commands[SMTP_RCPT_TO] + "<" + cc[h]
							+ ">" + Commands[SMTP_CRLF]);
					result = waitForResponse(in);
					if (result == -1) {
						return (result);
					}
					if (result == 0) {
						return (result);
					}
					if (result != SMTP_ERR_COMPLETED
							&& result != SMTP_ERR_FORWARD) {
						setStatusText(getErrorDesc(result));
					}
					setStatusText("OK");
				}
			}

			// Bcc addresses only ever appear here as RCPT TO, with the same continue-on-reject
			// rule as cc.
			if (bccs > 0) {
				for (int h = 0; h < bccs; h++) {
					out.WriteToStream(Commands[SMTP_RCPT_TO] + "<" + bcc[h]
							+ ">" + Commands[SMTP_CRLF]);
					result = waitForResponse(in);
					if (result == -1) {
						return (result);
					}
					if (result == 0) {
						return (result);
					}

					if (result != SMTP_ERR_COMPLETED
							&& result != SMTP_ERR_FORWARD) {
						setStatusText(getErrorDesc(result));
					}
					setStatusText("OK");
				}
			}

			setStatusText("DATA...");

			if (debug == true) {
				System.out.println("Data ");
			}

			out.WriteToStream(Commands[SMTP_DATA]);
			out.WriteToStream(Commands[SMTP_CRLF]);
			result = waitForResponse(in);
			// Content may only be sent after 354.
			if (result != SMTP_ERR_MAIL_START) {
				setStatusText(getErrorDesc(result));
				return (result);
			}

			setStatusText("OK");

			setStatusText("DATA...");

			if (debug == true) {
				System.out.println("Mail ");
			}

			int currentp = 0;
			int skip = 0;

			// Send the content in chunks of at least 800 characters, cut at line breaks
			while (mailContent.length() > currentp) {
				// Finds the next line break after currentp; a bare LF that comes before the next
				// CR LF wins and is one char long, hence skip.
				int p = mailContent.indexOf("" + cr + lf, currentp);
				int lf_pos = mailContent.indexOf("" + lf, currentp);
				skip = 2;
				if (lf_pos < p && p > -1) {
					p = lf_pos;
					skip = 1;
				}

				// Extends the chunk over further breaks until it is at least 800 characters or no
				// break remains. For "ab\r\ncd" the first break is at 2, the next search finds
				// none, and the whole text goes in one write.
				while (p != -1 && p - currentp < 800) {
					p = mailContent.indexOf("" + cr + lf, p + skip);
					lf_pos = mailContent.indexOf("" + lf, p + skip);
					skip = 2;
					if (lf_pos < p && p > -1) {
						p = lf_pos;
						skip = 1;
					}
				}

				String line;
				if (p == -1) {
					line = mailContent.substring(currentp, mailContent.length());
					currentp = mailContent.length();
				} else {
					line = mailContent.substring(currentp, p);
					// The break that ended the chunk is dropped because CR LF is written after
					// every chunk below.
					currentp = p + skip;
				}

				out.WriteToStream(line);
				out.WriteToStream(Commands[SMTP_CRLF]);
			}

			// A line holding only "." ends the DATA section; the server answers 250 once it
			// accepts the message.
			out.WriteToStream("." + Commands[SMTP_CRLF]);

			if (debug == true) {
				System.out.println("END ");
			}

			result = waitForResponse(in);
			if (result != SMTP_ERR_COMPLETED) {
				setStatusText(getErrorDesc(result));
				return (result);
			}
			setStatusText("OK");

			if (debug == true) {
				System.out.println("QUIT ");
			}

			setStatusText("QUIT...");
			out.WriteToStream(Commands[SMTP_QUIT]);
			out.WriteToStream(Commands[SMTP_CRLF]);
			result = waitForResponse(in);
			// QUIT must get 221; any other code is returned as the failure.
			if (result != SMTP_ERR_CLOSING) {
				setStatusText(getErrorDesc(result));
				return (result);
			}

			setStatusText("BYE");
			return 0;
		}

		/**
		 * Opens the socket, wraps its streams, and runs send. Returns 0 when the full dialogue and
		 * teardown succeed, -1 on connect, stream, IO or socket-close failure, or the reply code
		 * where send stopped.
		 */
		public int SendMail() {
			int r;
			int intPort = smtpPort;

			setStatusText("Connecting " + smtpServer + " at port " + intPort);

			Socket sock = null;
			try {
				sock = new Socket(smtpServer, intPort);
			} catch (Exception e) {
				setStatusText("unable to connect " + e.getMessage());
				return (-1);
			}

			SMTPIn fromServer;
			try {
				fromServer = new SMTPIn(sock);
			} catch (Exception e) {
				setStatusText("unable to connect (IS)" + e.getMessage());
				return (-1);
			}

			SMTPOut toServer = null;
			try {
				toServer = new SMTPOut(sock);
			} catch (Exception e) {
				setStatusText("unable to connect (OS)" + e.getMessage());
				return (-1);
			}

			setStatusText("connected");
			try {
				r = send(fromServer, toServer);
			} catch (IOException e) {
				setStatusText("error");
				r = -1;
			}
			// After a failed dialogue only the socket is closed and send's code is returned.
			if (r != 0) {
				try {
					sock.close(); // its streams close with it
				} catch (IOException e) {
				}
				return (r);
			}

			setStatusText("disconnecting ...");
			try {
				toServer.Close();
			} catch (Exception e) {
				setStatusText("error closing OUTPUT" + e.getMessage());
			}
			try {
				fromServer.Close();
			} catch (Exception e) {
				setStatusText("error closing INPUT" + e.getMessage());
			}

			try {
				sock.close();
			} catch (Exception e) {
				setStatusText("error closing SOCKET" + e.getMessage());
				return (-1);
			}

			setStatusText("OK");

			return 0;
		}

		/**
		 * Commands is indexed by the SMTP_* constants 0 to 17, hence 18 slots.
		 */
		private final void initDefaults() {

			Commands = new String[18];
			Commands[SMTP_HELO] = "HELO";
			Commands[SMTP_MAIL_FROM] = "MAIL FROM:";
			Commands[SMTP_RCPT_TO] = "RCPT TO:";
			Commands[SMTP_DATA] = "DATA";
			Commands[SMTP_QUIT] = "QUIT";
			Commands[SMTP_NOOP] = "NOOP";
			Commands[SMTP_TURN] = "TURN";
			Commands[SMTP_RSET] = "RSET";
			Commands[SMTP_VRFY] = "VRFY";
			Commands[SMTP_EXPN] = "EXPN";
			Commands[SMTP_SEND_FROM] = "SEND FROM:";
			Commands[SMTP_SOML_FROM] = "SOML FROM:";
			Commands[SMTP_SAML_FROM] = "SAML FROM:";
			Commands[SMTP_CRLF_CRLF] = "\r\n.\r\n";
			Commands[SMTP_CRLF] = "\r\n";
			Commands[SMTP_SPC] = " ";
			Commands[SMTP_AUTH] = "AUTH";
			Commands[SMTP_EHLO] = "EHLO";

		}

		/**
		 * Commands must be filled before send uses it, which is why the constructor does it first.
		 */
		SMTP() {
			initDefaults();
			setStatusText("Disconnected");
		}
	}

	class SMTPOut {
		private OutputStream out = null;

		/**
		 * Empty strings write nothing; others are encoded with the platform default charset.
		 */
		void WriteToStream(String o) throws IOException {
			if (o.length() > 0) {
				out.write(o.getBytes());
			}
		}

		void Close() throws IOException {
			out.close();
			out = null;
		}

		SMTPOut(Socket s) throws IOException {
			out = s.getOutputStream();
		}
	}

	class SMTPIn {
		private InputStream in = null;

		/**
		 * Takes only bytes already waiting, at most 255 per call, so it returns "" when nothing
		 * has arrived yet. Each byte becomes one char from 0 to 255.
		 */
		String ReadFromStream() throws IOException {
			String r = "";
			while (in.available() > 0) {
				r += ("" + (char) in.read());
				if (r.length() >= 255)
					break;
			}
			return r;
		}

		void Close() throws IOException {
			in.close();
			in = null;
		}

		SMTPIn(Socket s) throws IOException {
			in = s.getInputStream();
		}
	}

	/**
	 * Gives the text fields empty values so the compareTo and length checks in mail() and
	 * initFields have strings to work on.
	 */
	private final void initDefaults() {
		nameFrom = "";
		subject = "";
		smtpServer = "";
		replyTo = "";
		boundary = "";
	}

	/**
	 * AUTH_PLAIN is 0, so an autMethod of zero selects PLAIN authentication.
	 */
	public final int AUTH_LOGIN = 1;
	public final int AUTH_PLAIN = 0;
	public final int AUTH_NONE = 2;
	public int autMethod;

	public MailMessage() {
		initDefaults();
		from = "";
		nameFrom = "";
		subject = "";
		smtpServer = "";
		cc = new String[100];
		bcc = new String[100];
		timeZoneStr = "";
		replyTo = "";
		msgId = "";
		charSet = "us-ascii";
		ContentType = "";
		ContentSubType = "";
		smtpMyAddress = "127.0.0.1";
		smtpPort = 25;
		smtpDate = "";
		authUser = "";
		authPwd = "";
		autMethod = AUTH_NONE;
		boundary = "";
		mimeVersion = "MIME-Version: 1.0";
		mailto = new String[100];
		recipients = 0;
		ccs = 0;
		bccs = 0;
		parts = new MailMessagePart[50];
		partCounter = 0;
		debug = false;
	}

	private String boundary;
	private String mimeVersion;
	/**
	 * Filled by addRecipient; only the first recipients entries are read.
	 */
	String[] mailto;
	int recipients;
	int ccs;
	int bccs;
	MailMessagePart[] parts;
	public int partCounter;
	/**
	 * Built by mail() and read by the inner SMTP object while sending.
	 */
	String mailContent;
	public boolean debug;
}
