/*
 * Stand-in for the mail library's com.fsck.k9.mail.Transport (the library is served by no
 * registry). Sending is handed on to the jakarta.mail SMTP provider (angus-mail).
 */
package com.fsck.k9.mail;

import com.fsck.k9.Account;

import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

/**
 * An account's outgoing (SMTP) server. Not for the UI thread.
 */
public class Transport {

    private static final int SMTP_DEFAULT_PORT = 25;

    private static final int TIMEOUT_MILLIS = 30000;

    private final ServerSettings mServer;

    private final Address mFrom;

    private Transport(ServerSettings server, Address from) {
        mServer = server;
        mFrom = from;
    }

    /**
     * The outgoing server of the account; messages go out from the account's address and name.
     */
    public static Transport getInstance(Account account) throws MessagingException {
        ServerSettings server = ServerSettings.fromUri(account.getTransportUri(), false,
                SMTP_DEFAULT_PORT);
        if (!"SMTP".equals(server.type)) {
            throw new MessagingException("Unsupported transport type " + server.type);
        }
        return new Transport(server, new Address(account.getEmail(), account.getName()));
    }

    /**
     * Sends the message to its To, Cc and Bcc recipients (the Bcc ones are not written into the
     * message). Logs in with the account's user name and password when it has them.
     */
    public void sendMessage(Message message) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.smtp.auth", String.valueOf(mServer.username != null));
        Session session = Session.getInstance(props);
        try {
            MimeMessage mime = new MimeMessage(session);
            mime.setFrom(mFrom.toInternetAddress());
            mime.setRecipients(jakarta.mail.Message.RecipientType.TO,
                    toInternetAddresses(message.getTo()));
            mime.setRecipients(jakarta.mail.Message.RecipientType.CC,
                    toInternetAddresses(message.getCc()));
            mime.setRecipients(jakarta.mail.Message.RecipientType.BCC,
                    toInternetAddresses(message.getBcc()));
            mime.setSubject(message.getSubject(), "UTF-8");
            mime.setText(message.getText() == null ? "" : message.getText(), "UTF-8");
            mime.setSentDate(message.getSentDate() != null ? message.getSentDate() : new Date());
            mime.saveChanges();

            jakarta.mail.Transport transport = session.getTransport("smtp");
            transport.connect(mServer.host, mServer.port, mServer.username, mServer.password);
            try {
                transport.sendMessage(mime, mime.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    private static InternetAddress[] toInternetAddresses(Address[] addresses)
            throws AddressException {
        if (addresses == null) {
            return null;
        }
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = addresses[i].toInternetAddress();
        }
        return result;
    }
}
