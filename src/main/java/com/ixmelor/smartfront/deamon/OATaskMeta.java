/*
 * Identifies a requested task and carries its arguments. Identity rests on dataId, dataId2 and
 * taskType: equals compares those three, and hashCode reads dataId and taskType. As a result,
 * from, fileName and params never tell two metas apart. Both the helper's lazy queue and the
 * service's task map rely on this.
 */
package com.ixmelor.smartfront.deamon;

import java.io.Serializable;

public class OATaskMeta implements Serializable{
	
	private static final long serialVersionUID = -2455127985197384717L;

	private final int taskType;
	private String dataId,from,dataId2,fileName;

	private String[] params;

	
	/**
	 * For kinds whose inputs go only in params. With no params given, the array is empty rather
	 * than null.
	 */
	OATaskMeta(int taskType,String... params) {
	    this.taskType = taskType;
	    this.setParams(params);
	}
	
	OATaskMeta(String dataId, int taskType) {
		this.taskType = taskType;
		this.dataId = dataId;
	}
	
	OATaskMeta(String dataId, int taskType,String from) {
		this.taskType = taskType;
		this.dataId = dataId;
		this.from = from;
	}
	
	 OATaskMeta(String dataId,int taskType, String from,String dataId2) {
		super();
		this.taskType = taskType;
		this.dataId = dataId;
		this.from = from;
		this.dataId2 = dataId2;
	}
	 
	 OATaskMeta(String dataId,int taskType, String from,String dataId2,String fileName) {
			super();
			this.taskType = taskType;
			this.dataId = dataId;
			this.from = from;
			this.dataId2 = dataId2;
			this.fileName = fileName;
		}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getTaskType() {
		return taskType;
	}
	public String getDataId() {
		return dataId;
	}
	public String getDataId2() {
		return dataId2;
	}

	/**
	 * Changing dataId2 while the meta is a map or set key changes its equality and can hide it
	 * from lookups.
	 */
	public void setDataId2(String dataId2) {
		this.dataId2 = dataId2;
	}
	

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Equal metas share dataId and taskType, so this hash agrees with equals. Example: dataId null
	 * and taskType 15 give 31 + 0 = 31, then 31 * 31 + 15 = 976.
	 */
	@Override
	public int hashCode() {
		super.hashCode();
		final int prime = 31;
    int result = 1;
    int factor = (null == dataId) ? 0 : dataId.hashCode();
		result = prime + factor;
		result = prime * result + taskType;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OATaskMeta other = (OATaskMeta) obj;
		if (null == dataId) {
			if (null != other.dataId)
				return false;
		} else if (!dataId.equals(other.dataId))
			return false;
		if (null == dataId2) {
			if (null != other.dataId2)
				return false;
		} else if (!dataId2.equals(other.dataId2))
			return false;
		if (taskType != other.getTaskType())
			return false;
		return true;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}
}
