/*
 * Mutable, serializable record of one task outcome, passed from the background task through the
 * service to the helper's listener. Each setTask method fills the fields for one status, sets
 * resultCode to one of four status constants, records the task type, and returns this for
 * chaining. Listeners read resultCode to tell progress, incremental data, completion and error
 * apart. They read taskType together with id and id2 to tell which request a result answers.
 */
package com.ixmelor.smartfront.deamon;

import java.io.Serializable;

public class OADeamonTaskResult implements Cloneable, Serializable {
  
  private static final long serialVersionUID = 2954345166448985582L;
  
  /**
   * Status codes for resultCode. The values 13 to 16 also equal TASK_QUERY_CMS through
   * TASK_UPDATE_USERINFO, so compare a resultCode only with these four and a taskType only with
   * the TASK_ constants.
   */
  public static final int TaskComplete = 13;
  public static final int TaskError = 14;
  public static final int TaskProgressing = 15;
  public static final int TaskDataIncrementalSynchronized = 16;
  
  /**
   * Task kinds, stored in taskType and in OATaskMeta. The service chooses task arguments and
   * result keys by these values.
   */
  public static final int TASK_UNKNOW = 5;
  public static final int TASK_GET_WORKITEM = 6;
  public static final int TASK_GET_HISTORY = 7;
  public static final int TASK_SAVE_DATA = 8;
  public static final int TASK_GET_NEXTBRACHER=9;
  public static final int TASK_COMMIT_WORKITEM = 10;
  public static final int TASK_GET_PATICIPANT = 11;
  public static final int TASK_GET_FILE = 12;
  public static final int TASK_QUERY_CMS = 13;
  public static final int TASK_GET_SIGNATURE = 14;
  public static final int TASK_CHANGEPASSWORD=15;
  public static final int TASK_UPDATE_USERINFO=16;
  public static final int TASK_GET_USERINFO=17;
  public static final int TASK_UPLOAD_EXCEPTIONLOGS=18;
  public static final int TASK_GET_DOCUMENTS = 19;
  public static final int TASK_TRANSCOMMAND = 20;
  public static final int TASK_COMMITFAVOURITE_INFO = 21;
  public static final int TASK_GETFAVOURITE_INFO = 22;
  public static final int TASK_GET_COLUMNDETAIL = 23;
  public static final int TASK_SEARCH_EMPLOYEE = 24;
  public static final int TASK_FRIEND_REQUEST = 25;
  public static final int TASK_FRIEND_REJECT = 26;
  public static final int TASK_FRIEND_AGREE = 27;
  public static final int TASK_FRIEND_DELETED=28;
  public static final int TASK_GET_PROJECTTEAM =29;
  public static final int TASK_GET_TEAMMEMBER =30;
  public static final int TASK_QUERY_TEAMMEMBER =31;
  public static final int TASK_GET_SUBSCRIBABLE_SERVICE_NUMBER=32;
  public static final int TASK_QUERY_SUBSCRIBABLE_SERVICE_NUMBER=33;
  public static final int TASK_SUBSCRIBE_SERVICE_NUMBER=34;
  public static final int TASK_GET_SUBSCRIBED_SERVICE_NUMBER=35;
  public static final int TASK_UNSUBSCRIBE_SERVICE_NUMBER=36;
  public static final int TASK_GET_SERVICE_NUMBER_MENU=37;
  public static final int TASK_GET_WORKITEMS=38;
  public static final int TASK_GET_WORKITEM_COUNT=39;
  public static final int TASK_UPDATE_WORKITEM_STATE=40;
  public static final int TASK_GET_WORKITEM_APP=41;

  /**
   * Holds one of the four status codes once a setTask method has run, and 0 before that.
   */
  protected int resultCode;
  /**
   * id and id2 identify the request; the service rebuilds an OATaskMeta key from them to find who
   * asked.
   */
  protected String id;
  protected String id2;
  
  protected Object result;
  
  protected Throwable e;
  protected String fileName;
  
  protected int taskType;
  
  /**
   * Progress counts for work done and total, filled by setTaskProgressing.
   */
  protected long finishedLenght,totalLength;

  /**
   * Ignores its resultCode argument, so the status is always TaskComplete. id2 and fileName keep
   * whatever values they had before.
   */
  public OADeamonTaskResult setTaskComplete(Object result, String id,
      int resultCode,int taskType) {
    this.resultCode = TaskComplete;
    this.id = id;
    this.result = result;
    this.taskType = taskType;
    return this;
  }

  /**
   * Two-id variant that also records fileName. Here too, resultCode is always TaskComplete
   * whatever is passed.
   */
  public OADeamonTaskResult setTaskComplete(Object result, String id,
      String id2,int resultCode,String fileName,int taskType) {
    this.resultCode = TaskComplete;
    this.id = id;
    this.id2 = id2;
    this.result = result;
    this.fileName = fileName;
    this.taskType = taskType;
    return this;
  }
  
  /**
   * Always stores TaskError as the status, whatever resultCode is passed. result keeps any earlier
   * value.
   */
  public OADeamonTaskResult setTaskError(String id, int resultCode,
      Throwable e,int taskType) {
    this.id = id;
    this.resultCode = TaskError;
    this.e = e;
    this.taskType = taskType;
    return this;
  }
  
  
  public OADeamonTaskResult setTaskError(String id,String id2, int resultCode,
      Throwable e,int taskType) {
    this.id = id;
    this.id2 = id2;
    this.resultCode = TaskError;
    this.e = e;
    this.taskType = taskType;
    return this;
  }
  
  /**
   * Leaves id and id2 untouched, so the service can route this report only if they were set on
   * this object earlier.
   */
  public OADeamonTaskResult setTaskProgressing(long finishedLenght, long totalLenght,int taskType) {
    this.finishedLenght = finishedLenght;
    this.totalLength = totalLenght;
    this.taskType = taskType;
    this.resultCode = TaskProgressing;
    return this;
  }
 
  /**
   * Incremental data, like progress, does not end the task, because the service removes its entry
   * only on TaskComplete or TaskError.
   */
  public OADeamonTaskResult setDataAddOrUpdate(Object data,int taskType) {
    this.result = data;
    this.taskType = taskType;
    this.resultCode = TaskDataIncrementalSynchronized;
    return this;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId2() {
    return id2;
  }

  public void setId2(String id2) {
    this.id2 = id2;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  public int getResultCode() {
    return resultCode;
  }

  public void setResultCode(int resultCode) {
    this.resultCode = resultCode;
  }

  public Throwable getE() {
    return e;
  }

  public void setE(Throwable e) {
    this.e = e;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
  
  
  public int getTaskType() {
    return taskType;
  }

  public void setTaskType(int taskType) {
    this.taskType = taskType;
  }

  public long getTotalLength() {
    return totalLength;
  }

  public void setTotalLength(long totalLength) {
    this.totalLength = totalLength;
  }

  public long getFinishedLenght() {
    return finishedLenght;
  }

  public void setFinishedLenght(long finishedLenght) {
    this.finishedLenght = finishedLenght;
  }
}
