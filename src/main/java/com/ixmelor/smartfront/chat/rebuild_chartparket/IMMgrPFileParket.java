/*
 * Builds a personal-disk file management request from a DiskFile. It writes seven single-line
 * fields in fixed order: REALID, FILENAME, FILESIZE, FILEID, UPPATH, ISDIR, OPETYPE. The operation
 * is carried inside the DiskFile as its op type. The caller supplies the packet id, and the
 * business code is MMgrPFile.
 */
package com.ixmelor.smartfront.chat.rebuild_chartparket;

import com.ixmelor.smartfront.chat.smack.DiskFile;

import org.xmlpull.v1.XmlSerializer;

public class IMMgrPFileParket extends IMParket {

	private DiskFile diskFile;

	public IMMgrPFileParket(int messageId, String version, String user,
			String business) {
		super(messageId, version, user, business);
	}

	public IMMgrPFileParket(String business, String version, DiskFile file,
			int packetId) {
		// packetId becomes the message id, and business fills the user slot.
		this(packetId, version, business, "MMgrPFile");
		diskFile = file;
	}

	@Override
	public void buildMuiltiline(XmlSerializer serializer) throws Exception {
		
		
	}

	@Override
	public void buildSingleline(XmlSerializer serializer) throws Exception {
		serializer.startTag("", "F");
		serializer.attribute("", "n", "REALID");
		// diskFile must be non-null, and each getter's string goes to serializer.text unchanged.
		serializer.text(diskFile.getRealId());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILENAME");
		serializer.text(diskFile.getFileName());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILESIZE");
		serializer.text(diskFile.getFileSize());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "FILEID");
		serializer.text(diskFile.getFileId());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "UPPATH");
		serializer.text(diskFile.getUpPath());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "ISDIR");
		// ISDIR and OPETYPE are passed to text(String), so both getters return strings, sent
		// exactly as DiskFile holds them.
		serializer.text(diskFile.getIsDir());
		serializer.endTag("", "F");

		serializer.startTag("", "F");
		serializer.attribute("", "n", "OPETYPE");
		serializer.text(diskFile.getOpType());
		serializer.endTag("", "F");
	}

}
