/*
 * Stand-in for the mail library's com.fsck.k9.mail.Store (the library is served by no
 * registry). Only the members the app calls. The IMAP work is handed on to the jakarta.mail
 * IMAP provider (angus-mail).
 */
package com.fsck.k9.mail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fsck.k9.Account;

import jakarta.mail.BodyPart;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An account's incoming (IMAP) server. Each call opens a connection, does its work and closes
 * it again, so a Store can be used from any worker thread. Not for the UI thread.
 */
public class Store {

    private static final int IMAP_DEFAULT_PORT = 143;

    private static final int TIMEOUT_MILLIS = 30000;

    private final ServerSettings mServer;

    private final boolean mCompression;

    private Store(ServerSettings server, boolean compression) {
        mServer = server;
        mCompression = compression;
    }

    /**
     * Builds the store URI kept in an account, e.g.
     * {@code imap://PLAIN:user:password@127.0.0.1:18143} (user and password URL-encoded).
     */
    public static String createStoreUri(ServerSettings server) {
        return server.toUri(true);
    }

    /**
     * The incoming server of the account. Compression is asked for when the account wants it on
     * the current kind of network.
     */
    public static Store getRemoteInstance(Context context, Account account)
            throws MessagingException {
        ServerSettings server = ServerSettings.fromUri(account.getStoreUri(), true,
                IMAP_DEFAULT_PORT);
        if (!"IMAP".equals(server.type)) {
            throw new MessagingException("Unsupported store type " + server.type);
        }
        return new Store(server, account.useCompression(getNetworkType(context)));
    }

    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE";
        } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return "OTHER";
    }

    /**
     * The newest {@code count} messages of the folder, newest first, with envelope and flags
     * but no body.
     */
    public List<Message> getMessages(String folderName, int count) throws MessagingException {
        jakarta.mail.Store store = connect();
        try {
            Folder folder = store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            try {
                int total = folder.getMessageCount();
                List<Message> messages = new ArrayList<Message>();
                if (total == 0 || count <= 0) {
                    return messages;
                }
                int start = Math.max(1, total - count + 1);
                jakarta.mail.Message[] found = folder.getMessages(start, total);
                FetchProfile profile = new FetchProfile();
                profile.add(FetchProfile.Item.ENVELOPE);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.CONTENT_INFO);
                profile.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(found, profile);
                for (int i = found.length - 1; i >= 0; i--) {
                    Message message = toMessage((UIDFolder) folder, found[i]);
                    message.setAttachments(found[i].isMimeType("multipart/mixed"));
                    messages.add(message);
                }
                return messages;
            } finally {
                folder.close(false);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            close(store);
        }
    }

    /**
     * One message of the folder with its body, or null when the folder holds no message with
     * that UID. Reading it marks it as seen on the server.
     */
    public Message getMessage(String folderName, String uid) throws MessagingException {
        long uidValue;
        try {
            uidValue = Long.parseLong(uid);
        } catch (NumberFormatException e) {
            return null;
        }
        jakarta.mail.Store store = connect();
        try {
            Folder folder = store.getFolder(folderName);
            folder.open(Folder.READ_WRITE);
            try {
                jakarta.mail.Message found = ((UIDFolder) folder).getMessageByUID(uidValue);
                if (found == null) {
                    return null;
                }
                Message message = toMessage((UIDFolder) folder, found);
                BodyText body = new BodyText();
                body.read(found);
                message.setText(body.text);
                message.setHtml(body.html);
                message.setAttachments(body.attachments);
                found.setFlag(Flags.Flag.SEEN, true);
                message.setSeen(true);
                return message;
            } finally {
                folder.close(false);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } catch (IOException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            close(store);
        }
    }

    private jakarta.mail.Store connect() throws MessagingException {
        Properties props = new Properties();
        props.put("mail.imap.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.imap.timeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.imap.compress.enable", String.valueOf(mCompression));
        if (mServer.authenticationType != null) {
            props.put("mail.imap.auth.mechanisms", mServer.authenticationType);
        }
        try {
            jakarta.mail.Store store = Session.getInstance(props).getStore("imap");
            store.connect(mServer.host, mServer.port, mServer.username, mServer.password);
            return store;
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    private static void close(jakarta.mail.Store store) {
        try {
            store.close();
        } catch (jakarta.mail.MessagingException e) {
            // Nothing more to do with a connection that is going away.
        }
    }

    private static Message toMessage(UIDFolder folder, jakarta.mail.Message found)
            throws jakarta.mail.MessagingException {
        Message message = new Message();
        message.setUid(String.valueOf(folder.getUID(found)));
        message.setFrom(toAddresses(found.getFrom()));
        message.setTo(toAddresses(found.getRecipients(jakarta.mail.Message.RecipientType.TO)));
        message.setCc(toAddresses(found.getRecipients(jakarta.mail.Message.RecipientType.CC)));
        message.setSubject(found.getSubject());
        message.setSentDate(found.getSentDate() != null ? found.getSentDate()
                : found.getReceivedDate());
        message.setSeen(found.isSet(Flags.Flag.SEEN));
        return message;
    }

    private static Address[] toAddresses(jakarta.mail.Address[] addresses) {
        if (addresses == null) {
            return new Address[0];
        }
        List<Address> result = new ArrayList<Address>();
        for (jakarta.mail.Address address : addresses) {
            if (address instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) address;
                result.add(new Address(ia.getAddress(), ia.getPersonal()));
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    /**
     * Finds the readable body: the first text/plain part, else the first text/html part. Any
     * other part with a file name or an attachment disposition counts as an attachment.
     */
    private static class BodyText {

        String text;

        boolean html;

        boolean attachments;

        void read(Part part) throws jakarta.mail.MessagingException, IOException {
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                    || part.getFileName() != null) {
                attachments = true;
            } else if (part.isMimeType("text/plain")) {
                if (text == null || html) {
                    text = (String) part.getContent();
                    html = false;
                }
            } else if (part.isMimeType("text/html")) {
                if (text == null) {
                    text = (String) part.getContent();
                    html = true;
                }
            } else if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart bodyPart = multipart.getBodyPart(i);
                    read(bodyPart);
                }
            } else if (part.isMimeType("message/rfc822")) {
                attachments = true;
            }
        }
    }
}
