/*
 * Carries one progress or outcome report of a background data task: a numeric result code plus the
 * fields that code fills in. Each result code is a task-category bit ORed with a small stage
 * number, so the is...TaskResult methods can classify a code with a single bit test. Callers build
 * a result through chained set... methods. Each one overwrites resultCode and only the fields its
 * stage uses. The getters read those shared fields back under several stage-specific names, and
 * toJSONObject turns the result into a JSON object whose keys depend on the code.
 */
package com.ixmelor.android.daemon;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.utils.LogUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable: a setter leaves any field it does not touch at its earlier value, so a
 * result reused across stages can carry values from a previous stage, and clone() gives a separate
 * copy of the current state.
 */
public class DataDaemonTaskResult  implements Cloneable,Serializable{
	/**
	 * Fixed so that serialized results keep matching this class for as long as its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 4061911959548219182L;
	

	//任务标识位
	public static final int TASK_ATTS_DOWN        = 0x100;//	256	0b100000000	任务：附件下载
	public static final int TASK_META_LAST        = 0x4000;//	16384	0b100000000000000	任务：读取最后版本元信息
	public static final int TASK_DATA_EXISTED   = 0x1000;//	4096	0b1000000000000	任务：测试数据存在情况
	public static final int TASK_META_VERSION        = 0x10000;//	65536	0b10000000000000000	任务：读取某个版本的元信息
	/**
	 * Used as a task type selector; no result code in this class is built on this bit.
	 */
	public static final int TASK_DATA_IDGET = 0x400;//. 1024 任务：标识获取
	

	/**
	 * Category bit for syncing one item by identity; 0x40000 is 262144, so its stage codes start
	 * at 262145.
	 */
	public static final int TASK_DATA_SYNCWITHID    = 0x40000;

	public static final int TASK_DATA_SYNC     = 0x40;//	64	0b1000000	任务：数据同步
	/**
	 * In the sync and attachment categories the stage numbers line up: 0x6 error, 0x7 complete,
	 * 0x8 cancelled, 0x9 no task; e.g. ErrorAttachmentDownload is 0x100 | 0x6 = 262.
	 */
	public static final int DataSyncTasking=TASK_DATA_SYNC | 0x1;//65: 数据同步：同步任务开始
	public static final int DataSyncWithIdTasking=TASK_DATA_SYNCWITHID | 0x1;//262145: 数据同步：同步任务开始
	
	//数据专用结果
	public static final int DataInitiateSynchronizing=TASK_DATA_SYNC | 0x2;//66: 数据同步：初次同步获取所有的元信息开始
	public static final int DataInitiateSynchronized=TASK_DATA_SYNC | 0x3;//67: 数据同步：初次同步获取所有的元信息结束
	public static final int DataIncrementalSynchronized=TASK_DATA_SYNC | 0x4;//68: 数据同步：同步完成
	public static final int DataIncrementalSynchronizing=TASK_DATA_SYNC | 0x5;//69: 数据同步：增量同步中
	public static final int ErrorSynchronization=TASK_DATA_SYNC | 0x6;//70: 数据同步：出现错误
	public static final int CompleteSynchronization=TASK_DATA_SYNC | 0x7;//71: 数据同步：同步完成
	public static final int CancelSynchronization=TASK_DATA_SYNC | 0x8;//72: 数据同步：任务被取消
	public static final int ErrorSynchronizationWithId=TASK_DATA_SYNCWITHID | 0x2;//262146: 数据同步：出现错误
	public static final int CompleteSynchronizationWithId=TASK_DATA_SYNCWITHID | 0x3;//262147: 数据同步：同步完成
	public static final int DataSyncNoTask=TASK_DATA_SYNC | 0x9;//73: 数据同步：读取到空任务
	public static final int DataInitiateStart=TASK_DATA_SYNC | 0xb;//75: 数据同步（初始化）：开始同步
	
	//附件下载专用结果
	public static final int AttachmentTasking=TASK_ATTS_DOWN | 0x1;//0b100000001 =257: 附件下载任务开始
	public static final int AttachmentDownloading=TASK_ATTS_DOWN | 0x2;//0b100000010 =258: 附件开始下载
	public static final int AttachmentDownloaded=TASK_ATTS_DOWN | 0x3;//0b100000011 =259: 附件下载中
	public static final int ErrorAttachmentDownload=TASK_ATTS_DOWN | 0x6;//0b100000110 =262: 附件下载任务发生错误
	public static final int CompleteAttachmentDownload=TASK_ATTS_DOWN | 0x7;//0b100000111 =263: 附件下载任务完成
	public static final int CancelAttachmentDownload=TASK_ATTS_DOWN | 0x8;//0b100001000 =264: 附件下载任务被取消
	public static final int AttachmentNoTask=TASK_ATTS_DOWN | 0x9;//0b100001001=265: 附件下载任务:读取到空任务

	//元信息专用结果
	public static final int LastMetaDataReturned=TASK_META_LAST | 0x03;//0b100000000000011=16387: 返回最后版本数据的元信息
	public static final int ErrorLastMetaData=TASK_META_LAST | 0x06;//0b100000000000110=16390: 获取最后版本数据的元信息时发生了错误
	public static final int VersionMetaDataReturned=TASK_META_VERSION | 0x03;//0b100000000 0000 0011=65539: 返回某个版本数据的元信息
	public static final int ErrorVersionMetaData=TASK_META_VERSION | 0x06; //0b100000000 0000 0110=65542 获取版本元数据错误
	
	//标识获取
	public static final int DataItemExistedReturned=TASK_DATA_EXISTED | 0x3;//0b1000000000011    0x1003  =4099标识返回表示存在
	public static final int ErrorDataItemExisted=TASK_DATA_EXISTED | 0x6;//0b1000000000110  0x1006 =4102  保存不存在标识时发生错误
	
	
	/**
	 * Category bit plus stage number; it decides which other fields are meaningful and which keys
	 * toJSONObject writes.
	 */
	protected int resultCode;
	/**
	 * toJSONObject reads this meta's data code for every code, so it must be set before
	 * serializing.
	 */
	protected LocalDataMeta metaDataMeta;
	protected String attachmentName;
	protected String dataIdentity;
	/**
	 * Overloaded: the local or base version for sync stages, the from-version for version meta,
	 * and 1 or 0 for the existence test.
	 */
	protected int baseVersion;
	/**
	 * Target version for incremental sync and version meta results, and the server's last version
	 * for LastMetaDataReturned.
	 */
	protected int updateVersion;
	/**
	 * Item count for every stage that reports one, including the server's largest count and the
	 * count finished before a sync was cancelled.
	 */
	protected int baseCount;
	protected int pageSize;
	protected int from;
	/**
	 * Expected total attachment length, set by the start and progress stages.
	 */
	protected long countLength;
	/**
	 * Amount downloaded so far; together with countLength it gives progress, e.g. 512 of 2048 is
	 * 25%.
	 */
	protected long finishedLength;
	/**
	 * Starts as the creation time and is replaced only by the setters that take a Date.
	 */
	protected Date baseUpdateTime=new Date();
	/**
	 * Failure cause, set only by the error setters and read by toJSONObject for the error codes.
	 */
	protected Throwable e;
    
	/**
	 * Package-private; it leaves metaDataMeta null, so such a result needs setDataSyncTasking
	 * before toJSONObject is called.
	 */
	DataDaemonTaskResult(){
		
	}
	public DataDaemonTaskResult(LocalDataMeta dataMeta){
		this.metaDataMeta=dataMeta;
	}
	/**
	 * Marks the result as a data sync error (70) whichever task produced it, so the error message
	 * and stack reach JSON only under that code.
	 */
	public DataDaemonTaskResult setE(Throwable e) {
		this.e = e;
		this.resultCode=DataDaemonTaskResult.ErrorSynchronization;
		return this;
	}
	public int getResultCode() {
		return resultCode;
	}
	public Throwable getErrorThrowable() {
		return e;
	}

	/**
	 * The getters below give the same few fields stage-specific names; e.g. getInitiatedVersion,
	 * getIncrementalLocalVersion, getSynchronizationVersion and getBaseVersion all return
	 * baseVersion.
	 */
	public int getInitiatedVersion(){
		return baseVersion;
	}
	public int getInitiatedCount(){
		return baseCount;
	}
	/**
	 * Same field as getInitiatedCount; for the error, complete and cancel sync codes this is what
	 * toJSONObject writes as count.
	 */
	public int getCompleteCount(){
		return baseCount;
	}
	public int getInitiatedPageSize() {
		return pageSize;
	}

	public int getInitiatedFrom() {
		return from;
	}

	public Date getInitiatedUpdateTime() {
		return baseUpdateTime;
	}
	
	public int getIncrementalLocalVersion(){
		return baseVersion;
	}
	public int getIncrementalUpdateVersion(){
		return updateVersion;
	}
	public int getIncrementalUpdateFrom(){
		return from;
	}
	public int getIncrementalUpdateCount(){
		return baseCount;
	}
	public int getIncrementalPageSize(){
		return pageSize;
	}
	public Date IncrementalUpdateTime(){
		return baseUpdateTime;
	}

	public int IncrementalUpdatePageSize() {
		return pageSize;
	}
	
	public int getSynchronizationVersion(){
		return baseVersion;
	}
	public int getSynchronizationCount(){
		return baseCount;
	}
	public LocalDataMeta getMetaData() {
		return metaDataMeta;
	}
	/**
	 * A bit test, not an equality check: any code that carries the 0x100 bit, e.g. 262 = 0x106,
	 * counts as an attachment result.
	 */
	public boolean isAttachDownloadTaskResult(){
		return  (resultCode & DataDaemonTaskResult.TASK_ATTS_DOWN)!=0;
	}
	public boolean isDataSyncTaskResult(){
		return  (resultCode & DataDaemonTaskResult.TASK_DATA_SYNC)!=0;
	}
	/**
	 * WithId codes such as 262147 = 0x40003 lack the 0x40 bit, so only this test matches them, not
	 * isDataSyncTaskResult.
	 */
	public boolean isDataSyncWithIdTaskResult(){
		return  (resultCode & DataDaemonTaskResult.TASK_DATA_SYNCWITHID)!=0;
	}
	

	public String getAttachmentName() {
		return attachmentName;
	}
	public String getDataIdentity() {
		return dataIdentity;
	}
	public long getFinishedLength() {
		return finishedLength;
	}
	public long getCountLength() {
		return countLength;
	}
	/**
	 * Stores the count finished before cancellation in baseCount, which getCompleteCount and
	 * toJSONObject later read.
	 */
	public DataDaemonTaskResult setCancelCompleteCount(int updatecount) {
		this.baseCount=updatecount;
		this.resultCode=CancelSynchronization;
		return this;
	}
	public DataDaemonTaskResult setDataInitiateSynchronized(int baseVersion, int baseCount, int pageSize, int from, Date baseUpdateTime) {
		this.baseVersion=baseVersion;
		this.baseCount = baseCount;
		this.pageSize = pageSize;
		this.from = from;
		this.baseUpdateTime=baseUpdateTime;
		this.resultCode=DataInitiateSynchronized;
		return this;
	}
	public DataDaemonTaskResult setDataInitiateSynchronizing(int baseVersion, int baseCount, int pageSize, int from, Date baseUpdateTime) {
		this.baseVersion=baseVersion;
		this.baseCount = baseCount;
		this.pageSize = pageSize;
		this.from = from;
		this.baseUpdateTime=baseUpdateTime;
		this.resultCode=DataInitiateSynchronizing;
		return this;
	}
	/**
	 * Unlike the other initial-sync setters it leaves baseUpdateTime untouched, so that field
	 * keeps its creation time or an earlier value.
	 */
	public DataDaemonTaskResult setDataInitiateStart(int baseVersion, int baseCount, int pageSize, int from) {
		this.baseVersion=baseVersion;
		this.baseCount = baseCount;
		this.pageSize = pageSize;
		this.from = from;
		this.resultCode=DataInitiateStart;
		return this;
	}
	/**
	 * oldVersion goes to baseVersion and updateCount to baseCount, which toJSONObject writes as
	 * oldversion and count.
	 */
	public DataDaemonTaskResult setDataIncrementalSynchronized(int oldVersion, int updateVersion, int updateCount, int pageSize, int from, Date updateTime) {
		this.baseVersion = oldVersion;
		this.updateVersion = updateVersion;
		this.baseCount = updateCount;
		this.pageSize = pageSize;
		this.from = from;
		this.baseUpdateTime=updateTime;
		this.resultCode=DataIncrementalSynchronized;
		return this;
	}

	public DataDaemonTaskResult setDataIncrementalSynchronizing(int oldVersion, int updateVersion, int updateCount, int pageSize, int from, Date updateTime) {
		this.baseVersion = oldVersion;
		this.updateVersion = updateVersion;
		this.baseCount = updateCount;
		this.pageSize = pageSize;
		this.from = from;
		this.baseUpdateTime=updateTime;
		this.resultCode=DataIncrementalSynchronizing;
		return this;
	}
	public DataDaemonTaskResult setCompleteSynchronization(int baseVersion, int baseCount) {
		this.baseVersion=baseVersion;
		this.baseCount = baseCount;
		this.resultCode=CompleteSynchronization;
		return this;
	}

	public DataDaemonTaskResult setDataSyncTasking(LocalDataMeta metaDataMeta) {
		this.metaDataMeta = metaDataMeta;
		this.resultCode=DataSyncTasking;
		return this;
	}

	public DataDaemonTaskResult setCompleteSynchronizationWithId(int baseCount,String dataIdentity) {
		this.baseCount = baseCount;
		this.resultCode=CompleteSynchronizationWithId;
		this.dataIdentity=dataIdentity;
		return this;
	}
	public DataDaemonTaskResult setErrorSyncDataWithId(String dataIdentity, Throwable e) {
		this.e = e;
		this.dataIdentity=dataIdentity;
		this.resultCode=ErrorSynchronizationWithId;
		return this;
	}

	public DataDaemonTaskResult setDataSyncWithIdTasking(String dataIdentity) {
		this.dataIdentity = dataIdentity;
		this.resultCode=DataSyncWithIdTasking;
		return this;
	}
	
	public DataDaemonTaskResult setAttachDownloadTasking(String dataIdentity,String attName) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attName;
		this.resultCode=AttachmentTasking;
		return this;
	}
	/**
	 * targetLength goes to countLength; finishedLength keeps whatever value it held before.
	 */
	public DataDaemonTaskResult setStartDownloadAttachment(String dataIdentity, String attName, long targetLength) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attName;
		this.countLength = targetLength;
		this.resultCode=AttachmentDownloading;
		return this;
	}
	
	public DataDaemonTaskResult setAttachmentDownloadProgress(String dataIdentity, String attachmentName, long targetLength, long finishedLength) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attachmentName;
		this.countLength = targetLength;
		this.finishedLength = finishedLength;
		this.resultCode=AttachmentDownloaded;
		return this;
	}
	
	/**
	 * Sets finishedLength but not countLength, while toJSONObject writes countLength as count for
	 * this code, so that total comes from an earlier start or progress stage on the same object.
	 */
	public DataDaemonTaskResult setCompleteAttachmentDownload(String dataIdentity, String attachmentName, long finishedLength) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attachmentName;
		this.finishedLength = finishedLength;
		this.resultCode=CompleteAttachmentDownload;
		return this;
	}
	public DataDaemonTaskResult setCancelAttachmentDownload(String dataIdentity, String attachmentName, long finishedLength) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attachmentName;
		this.finishedLength = finishedLength;
		this.resultCode=CancelAttachmentDownload;
		return this;
	}
	/**
	 * Only the code changes; every other field keeps its value.
	 */
	public DataDaemonTaskResult setNoDataSyncTask() {
		this.resultCode=DataSyncNoTask;
		return this;
	}
	public DataDaemonTaskResult setNoAttachDownTask(String dataIdentity,String attName) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attName;
		this.resultCode=AttachmentNoTask;
		return this;
	}
	public DataDaemonTaskResult setErrorAttachmentDownload(String dataIdentity,String attName,Throwable e) {
		this.dataIdentity = dataIdentity;
		this.attachmentName = attName;
		this.e = e;
		this.resultCode=ErrorAttachmentDownload;
		return this;
	}
	/**
	 * Encodes the boolean in baseVersion as 1 or 0, which isDataItemExisted reads back.
	 */
	public DataDaemonTaskResult setDataItemExisted(String dataIdentity, boolean existed) {
		this.dataIdentity = dataIdentity;
		this.baseVersion=existed?1:0;
		this.resultCode=DataItemExistedReturned;
		return this;
	}
	/**
	 * True only for exactly 1, and meaningful only after setDataItemExisted, because other codes
	 * keep versions in baseVersion.
	 */
	public boolean isDataItemExisted(){
		return baseVersion==1;
	}
	public DataDaemonTaskResult setErrorDataItemExisted(String dataIdentity,Throwable e) {
		this.e = e;
		this.dataIdentity = dataIdentity;
		this.resultCode=ErrorDataItemExisted;
		return this;
	}
	
	/**
	 * The server's last version goes into updateVersion and its largest count into baseCount;
	 * getServerLastVersion and getServerLastCount read them back.
	 */
	public DataDaemonTaskResult setLastMetaDataReturned(int lastVersion, int largestCount) {
		this.updateVersion = lastVersion;
		this.baseCount = largestCount;
		this.resultCode=LastMetaDataReturned;
		return this;
	}
	
	public int getServerLastVersion() {
		return updateVersion;
	}
	public int getServerLastCount() {
		return baseCount;
	}

	public DataDaemonTaskResult setErrorLastMetaData(Throwable e) {
		this.e = e;
		this.resultCode=ErrorLastMetaData;
		return this;
	}
	
	//返回某个版本数据的元信息
	public DataDaemonTaskResult setVersionMetaDataReturned(int fromVersion, int lastVersion, int updateCount) {
		this.baseVersion = fromVersion;
		this.updateVersion = lastVersion;
		this.baseCount = updateCount;
		this.resultCode=VersionMetaDataReturned;
		return this;
	}
	/**
	 * Keeps the requested from-version next to the error.
	 */
	public DataDaemonTaskResult setErrorVersionMetaData(int fromVersion, Throwable e) {
		this.baseVersion = fromVersion;
		this.e = e;
		this.resultCode=ErrorVersionMetaData;
		return this;
	}

	public int getUpdateVersion() {
		return updateVersion;
	}

	public int getBaseVersion() {
		return baseVersion;
	}

	public int getUpdateCount() {
		return baseCount;
	}
	
	public Date getUpdateTime(){
		return baseUpdateTime;
	}
	@Override
	public DataDaemonTaskResult clone(){
		DataDaemonTaskResult daemonTaskResult=null;
		try {
			daemonTaskResult=(DataDaemonTaskResult)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return daemonTaskResult;
	}

	/**
	 * Writes status and datacode first, then keys chosen by the code; codes without a case, such
	 * as 65 or 16387, get only those two. The error cases call getMessage on the stored Throwable,
	 * so one must be set for them.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject result=new JSONObject();
		result.put("status", this.getResultCode());
		result.put("datacode", this.getMetaData().getDataCode());
		switch (this.getResultCode()) {
		case DataInitiateSynchronizing:
		case DataInitiateSynchronized:
			// An initial sync has no prior local version, so oldversion is written as 0.
			result.put("oldversion", 0);
			result.put("version", this.getInitiatedVersion());
			result.put("count", this.getInitiatedCount());
			result.put("from", this.getInitiatedFrom());
			result.put("pagesize", this.getInitiatedPageSize());
			break;
		case DataIncrementalSynchronized:
		case DataIncrementalSynchronizing:
			result.put("oldversion", this.getIncrementalLocalVersion());
			result.put("version", this.getIncrementalUpdateVersion());
			result.put("count", this.getIncrementalUpdateCount());
			result.put("from", this.getIncrementalUpdateFrom());
			result.put("pagesize", this.getIncrementalPageSize());
			break;
		// A null message leaves out the error key, because JSONObject.put with a null value
		// removes the mapping.
		case ErrorSynchronization:
			result.put("error", this.getErrorThrowable().getMessage());
			result.put("stack", LogUtils.getStackTraceString(this.getErrorThrowable()));
			// 错误结果同样带上已完成数量
		case CompleteSynchronization:
       case CancelSynchronization:
                result.put("count", this.getCompleteCount());
			break;
		// The start and begin-download stages report only which item and which attachment.
		case AttachmentTasking:
			//0b100000001 =257: 附件下载任务开始
		case AttachmentDownloading:
			//0b100000010 =258: 附件开始下载
			result.put("dataid", this.getDataIdentity());
			result.put("attachment", this.getAttachmentName());
			break;
		case AttachmentDownloaded:
			//0b100000011 =259: 附件下载中
			result.put("dataid", this.getDataIdentity());
			result.put("attachment", this.getAttachmentName());
			
			// count is the expected total and length the finished amount, e.g. 2048 and 512.
			result.put("count", this.getCountLength());
			result.put("length", this.getFinishedLength());
			break;
		case ErrorAttachmentDownload:
			// 0b100000110 =262: 附件下载任务发生错误
			result.put("dataid", this.getDataIdentity());
			result.put("attachment", this.getAttachmentName());
			result.put("error", this.getErrorThrowable().getMessage());
			result.put("stack", LogUtils.getStackTraceString(this.getErrorThrowable()));
			break;
		case CompleteAttachmentDownload:
			// 0b100000111 =263: 附件下载任务完成
			result.put("dataid", this.getDataIdentity());
			result.put("attachment", this.getAttachmentName());
			result.put("count", this.getCountLength());
			break;
		case CancelAttachmentDownload:
			//0b100001000 =264: 附件下载任务被取消
			result.put("dataid", this.getDataIdentity());
			result.put("attachment", this.getAttachmentName());
			break;
		// The existence flag itself is not written; only the item identity is.
		case DataItemExistedReturned:
		case ErrorDataItemExisted:
			result.put("dataid", this.getDataIdentity());
			break;
		default:
			break;
		}
		
		return result;
	}

	@Override
	public String toString() {
		return "DataDeamonTaskResult [resultCode=" + resultCode + ", metaDataMeta=" + metaDataMeta + ", attachmentName="
				+ attachmentName + ", dataIdentity=" + dataIdentity + ", baseVersion=" + baseVersion
				+ ", baseCount=" + baseCount + ", pageSize=" + pageSize + ", from=" + from + ", countLength="
				+ countLength + ", finishedLength=" + finishedLength + ", baseUpdateTime=" + baseUpdateTime + ", e=" + e
				+ "]";
	}

}
