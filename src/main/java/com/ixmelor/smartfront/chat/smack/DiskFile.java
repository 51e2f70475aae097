/*
 * Describes one personal-disk entry, with its server fields kept as text. It also holds
 * client-side state for sending an add or delete (a random packet index and a send status) and for
 * downloading (a status and a percent). Lists of entries sort newest first by comparing uTime
 * text. equals and hashCode share one key, fileId or realId when fileId is null, so entries can be
 * found and removed in collections by id.
 */
package com.ixmelor.smartfront.chat.smack;

import org.apache.commons.lang.math.RandomUtils;

/**
 * A file or folder of the personal disk (MQueryPFileRet row, or one being added or deleted).
 * Entries sort by update time, newest first, and are equal when their file ids (else their real
 * ids) match.
 */
public class DiskFile implements Comparable<DiskFile> {
    private String realId;
    /**
     * 上级目录的 realId
     */
    private String upPath;
    private String fileId;
    private String fileName;
    /**
     * 文件大小（字节，十进制整数文本）
     */
    private String fileSize;
    /**
     * "Y" 目录 / "N" 文件
     */
    private String isDir;
    private String uTime;
    /**
     * "ADD" / "DEL"
     */
    private String opType;
    private String path;
    /**
     * Packet index of an add or delete, drawn once per entry.
     */
    private int index = RandomUtils.nextInt(99999);
    private ChatMessage.Status status = ChatMessage.Status.SUCCESS;
    private int downloadStatus = ChatFile.DOWNLOAD_NONE;
    private int progress;

    public DiskFile() {
    }

    public String getRealId() {
        return realId;
    }

    public void setRealId(String realId) {
        this.realId = realId;
    }

    public String getUpPath() {
        return upPath;
    }

    public void setUpPath(String upPath) {
        this.upPath = upPath;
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

    public String getIsDir() {
        return isDir;
    }

    public void setIsDir(String isDir) {
        this.isDir = isDir;
    }

    public String getuTime() {
        return uTime;
    }

    public void setuTime(String uTime) {
        this.uTime = uTime;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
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
        // Integer percent, rounded down: 512 of 2048 bytes gives 25. A total of 0 or less gives 0
        // instead of dividing by zero.
        progress = total > 0 ? (int) (finished * 100 / total) : 0;
    }

    @Override
    public int compareTo(DiskFile another) {
        // A null uTime counts as "" and so sorts after every non-empty time.
        String a = uTime == null ? "" : uTime;
        String b = another.uTime == null ? "" : another.uTime;
        // Reversed lexical order: with uTime "5" and "3", the "5" entry comes first. Texts of
        // different format or width do not sort by time.
        return b.compareTo(a);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiskFile)) {
            return false;
        }
        // An entry with neither id equals only itself.
        String key = key();
        return key != null && key.equals(((DiskFile) o).key());
    }

    @Override
    public int hashCode() {
        String key = key();
        // Hashes the same key that equals uses; entries with no key all hash to 0.
        return key != null ? key.hashCode() : 0;
    }

    private String key() {
        // fileId wins when set, so two entries with the same realId but different fileIds are not
        // equal.
        return fileId != null ? fileId : realId;
    }
}
