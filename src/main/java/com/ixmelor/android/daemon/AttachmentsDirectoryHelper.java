package com.ixmelor.android.daemon;

import android.content.Context;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.FileUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local files of the attachments of one catalog: one directory per catalog under the commons
 * data directory, one sub directory per data item.
 */
public class AttachmentsDirectoryHelper {

	private static final String ATTACHMENTS_DIRECTORY = "attachments";

	private static final ConcurrentHashMap<LocalDataMeta, AttachmentsDirectoryHelper> __INSTANCES__ = new ConcurrentHashMap<LocalDataMeta, AttachmentsDirectoryHelper>();

	private final File directory;

	private AttachmentsDirectoryHelper(LocalDataMeta meta) {
		File attachments = new File(FileUtils.getCommonsDataDirectory(), ATTACHMENTS_DIRECTORY);
		this.directory = new File(attachments, String.valueOf(meta.getDataCode()).toLowerCase());
	}

	/**
	 * The helper of the catalog, one per meta.
	 */
	public static AttachmentsDirectoryHelper get(Context context, LocalDataMeta meta) {
		Assert.notNull(meta);
		AttachmentsDirectoryHelper helper = __INSTANCES__.get(meta);
		if (helper == null) {
			helper = new AttachmentsDirectoryHelper(meta);
			AttachmentsDirectoryHelper oldHelper = __INSTANCES__.putIfAbsent(meta, helper);
			if (oldHelper != null) {
				helper = oldHelper;
			}
		}
		return helper;
	}

	/**
	 * The file of the attachment; its directory is created when missing.
	 */
	public File getAttachmentFile(String id, String name) {
		File dataDirectory = new File(this.directory, id);
		if (!dataDirectory.isDirectory()) {
			dataDirectory.mkdirs();
		}
		return new File(dataDirectory, name);
	}

	/**
	 * Absolute path of the attachment file; its directory is created when missing.
	 */
	public String getAttachmentFileName(String id, String name) {
		return getAttachmentFile(id, name).getAbsolutePath();
	}

	public boolean attachmentFileExisted(String id, String name) {
		return new File(new File(this.directory, id), name).isFile();
	}

	/**
	 * Deletes every attachment file of the catalog.
	 */
	public void deleteDirectiry() {
		FileUtils.deleteQuietly(this.directory);
	}

}
