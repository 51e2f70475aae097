/*
 * Holds one club file, either read from the server or created locally for upload, together with
 * its local path and download state. createChatFile marks a new upload with status CREATE while
 * server rows keep the SUCCESS default; the download fields are updated as a transfer runs, with
 * setProgress deriving a percentage. compareTo orders by send date text alone, whereas equals and
 * hashCode use only the upload id or, failing that, the file id.
 */
package com.ixmelor.smartfront.chat.smack;

import org.apache.commons.lang.math.RandomUtils;

/**
 * A file shared in a club (MQueryClubFileRet row, or one being uploaded). Files sort newest
 * first and are equal when their upload ids (else their file ids) match.
 */
public class ChatFile implements Comparable<ChatFile> {
    /**
     * downloadStatus: 未下载
     */
    public static final int DOWNLOAD_NONE = 0;
    /**
     * downloadStatus: 下载中
     */
    public static final int DOWNLOAD_RUNNING = 1;
    /**
     * downloadStatus: 已在本地
     */
    public static final int DOWNLOAD_DONE = 2;
    /**
     * downloadStatus: 下载失败
     */
    public static final int DOWNLOAD_FAILED = 3;

    private String fileId;
    private String fileName;
    /**
     * 文件大小（字节，十进制整数文本）
     */
    private String fileSize;
    /**
     * 文件服务中的上传 id
     */
    private String fileUid;
    private String sendUid;
    private String sendName;
    private String snedDate;
    /**
     * 本地路径
     */
    private String path;
    /**
     * Random in 0 to 99998 for each instance, so two files rarely share one, though nothing
     * prevents a clash.
     */
    private int index = RandomUtils.nextInt(99999);
    /**
     * SUCCESS by default, since rows from the server are already sent; createChatFile switches it
     * to CREATE.
     */
    private ChatMessage.Status status = ChatMessage.Status.SUCCESS;
    private int downloadStatus = DOWNLOAD_NONE;
    private int progress;

    public ChatFile() {
    }

    /**
     * A file about to be uploaded: status CREATE and a fresh packet index.
     */
    public static ChatFile createChatFile(String fileName, String fileSize, String fileUid) {
        ChatFile chatFile = new ChatFile();
        chatFile.setFileName(fileName);
        chatFile.setFileSize(fileSize);
        chatFile.setFileUid(fileUid);
        chatFile.setStatus(ChatMessage.Status.CREATE);
        return chatFile;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }

    public String getSendUid() {
        return sendUid;
    }

    public void setSendUid(String sendUid) {
        this.sendUid = sendUid;
    }

    public String getSendName() {
        return sendName;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public String getSnedDate() {
        return snedDate;
    }

    public void setSnedDate(String snedDate) {
        this.snedDate = snedDate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ChatMessage.Status getStatus() {
        return status;
    }

    public void setStatus(ChatMessage.Status status) {
        this.status = status;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Download progress in percent.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(long finished, long total) {
        // Long arithmetic keeps finished times 100 from overflowing for large files; e.g. 512 of
        // 2048 bytes gives 25, and a total of 0 or less gives 0 instead of dividing by zero.
        progress = total > 0 ? (int) (finished * 100 / total) : 0;
    }

    @Override
    public int compareTo(ChatFile another) {
        String a = snedDate == null ? "" : snedDate;
        String b = another.snedDate == null ? "" : another.snedDate;
        // The arguments are swapped to put the newest first; null dates count as empty text and so
        // sort last. Text order equals time order only when both dates share one fixed-width
        // format.
        return b.compareTo(a);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatFile)) {
            return false;
        }
        String key = key();
        // A file with neither id equals only itself, and its hash is 0.
        return key != null && key.equals(((ChatFile) o).key());
    }

    @Override
    public int hashCode() {
        String key = key();
        return key != null ? key.hashCode() : 0;
    }

    /**
     * fileUid wins when set, so two files with the same fileUid are equal even if their fileIds
     * differ.
     */
    private String key() {
        return fileUid != null ? fileUid : fileId;
    }
}
