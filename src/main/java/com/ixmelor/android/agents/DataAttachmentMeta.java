package com.ixmelor.android.agents;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of one attachment of one data item of a catalog. "__any_data_id__" and
 * "__any_data_atts__" are plain values here; the service reads them as wildcards.
 */
public class DataAttachmentMeta implements Serializable {

	private static final long serialVersionUID = -6024419786652718263L;

	private final LocalDataMeta metaData;
	private final String dataId;
	private final String attachment;

	DataAttachmentMeta(LocalDataMeta metaData, String dataId, String attachment) {
		this.metaData = metaData;
		this.dataId = dataId;
		this.attachment = attachment;
	}

	public LocalDataMeta getMetaData() {
		return metaData;
	}

	public String getDataId() {
		return dataId;
	}

	public String getAttachment() {
		return attachment;
	}

	@Override
	public int hashCode() {
		return Objects.hash(metaData, dataId, attachment);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DataAttachmentMeta))
			return false;
		DataAttachmentMeta other = (DataAttachmentMeta) obj;
		return Objects.equals(metaData, other.metaData) && Objects.equals(dataId, other.dataId)
				&& Objects.equals(attachment, other.attachment);
	}

}
