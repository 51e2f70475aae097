/*
 * Stand-in for the mail library's com.fsck.k9.mail.Message (the library is served by no
 * registry). A plain value: Store fills it from the server, the composer fills it for Transport.
 */
package com.fsck.k9.mail;

import java.util.Date;

/**
 * One mail message: envelope, flags and the readable body. The body is text, or HTML when
 * {@link #isHtml()} says so.
 */
public class Message {

    private String mUid;

    private Address[] mFrom = new Address[0];

    private Address[] mTo = new Address[0];

    private Address[] mCc = new Address[0];

    private Address[] mBcc = new Address[0];

    private String mSubject;

    private Date mSentDate;

    private boolean mSeen;

    private boolean mAttachments;

    private String mText;

    private boolean mHtml;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public Address[] getFrom() {
        return mFrom;
    }

    public void setFrom(Address[] from) {
        mFrom = from;
    }

    public Address[] getTo() {
        return mTo;
    }

    public void setTo(Address[] to) {
        mTo = to;
    }

    public Address[] getCc() {
        return mCc;
    }

    public void setCc(Address[] cc) {
        mCc = cc;
    }

    public Address[] getBcc() {
        return mBcc;
    }

    public void setBcc(Address[] bcc) {
        mBcc = bcc;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public void setSentDate(Date sentDate) {
        mSentDate = sentDate;
    }

    /** True when the message carries the \Seen flag (it has been read). */
    public boolean isSeen() {
        return mSeen;
    }

    public void setSeen(boolean seen) {
        mSeen = seen;
    }

    public boolean hasAttachments() {
        return mAttachments;
    }

    public void setAttachments(boolean attachments) {
        mAttachments = attachments;
    }

    /** The body; null when it was not fetched (message lists hold envelopes only). */
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public boolean isHtml() {
        return mHtml;
    }

    public void setHtml(boolean html) {
        mHtml = html;
    }
}
