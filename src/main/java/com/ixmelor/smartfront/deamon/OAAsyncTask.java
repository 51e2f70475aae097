/*
 * Runs one request against the service helper on a background thread and relays the helper's
 * results to the caller's listener on the UI thread. Each static factory builds a task and starts
 * it on the shared thread pool with an integer request code followed by that request's arguments.
 * doInBackground parses the code, unpacks the arguments by position and calls the matching helper
 * method. While that call runs, the helper's listener is swapped for a proxy that turns each
 * result into a progress update, which onProgressUpdate hands to the saved listener; the saved
 * listener is put back afterwards. The task's own result is always null, so all output travels
 * through progress updates.
 */
package com.ixmelor.smartfront.deamon;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmelor.smartfront.chat.smack.Favourite;

public class OAAsyncTask extends AsyncTask<Object, OADeamonTaskResult, OADeamonTaskResult> {
    /**
     * Listener the helper held when the background work started. It is set in doInBackground and
     * read by onProgressUpdate, so it stays null until the task has begun running.
     */
    protected OADeamonTaskListener mListener;
    /**
     * Carries out the requests. Its data listener is replaced for the duration of doInBackground,
     * so a helper shared between tasks sees that swap.
     */
    protected OAServiceHelper helper;
    protected Context mContext;

    /**
     * Installed as the helper's listener during a request. It moves each result from the worker
     * thread to the UI thread through publishProgress, and drops results once the task has been
     * cancelled.
     */
    protected class OADataDaemonTaskListenerProxy implements OADeamonTaskListener {
        @Override
        public void onResult(OADeamonTaskResult result) {
            if (!isCancelled()) {
                publishProgress(result);
            }
        }
    }

    /**
     * Builds a fresh helper that carries the listener. doInBackground later reads the listener
     * back from the helper rather than keeping this argument directly.
     */
    public OAAsyncTask(OADeamonTaskListener listener, Context context) {
        this(new OAServiceHelper(context, listener),context);
    }

    /**
     * Reuses the given helper; whatever listener that helper holds when the task starts running is
     * the one that receives results.
     */
    public OAAsyncTask(OAServiceHelper helper, Context context) {
        this.helper = helper;
        mContext = context;
    }

    /**
     * Hook for subclasses. It runs on the worker thread just before the request is dispatched, and
     * is skipped when no request code was given.
     */
    protected void onInBackgroundStart() {}

    // params[0] is the request type, the remaining entries are that request's arguments
    @Override
    protected OADeamonTaskResult doInBackground(Object... params) {
        // Save the current listener first so it can be restored after the switch. If the helper
        // has no listener, no proxy is installed and no results are relayed.
        mListener = helper.getDataListener();
        if (mListener != null) {
            helper.setDataListener(new OADataDaemonTaskListenerProxy());
        }
        int type = OADeamonTaskResult.TASK_UNKNOW;
        if ((params != null) && (params.length > 0)) {
            // The code is read through toString, so both the boxed int constants the factories
            // pass and a numeric String work; any other value throws NumberFormatException.
            type = Integer.parseInt(params[0].toString());
        }
        if (OADeamonTaskResult.TASK_UNKNOW != type) {
            onInBackgroundStart();
        }
        // Slots filled by position from params. A slot whose argument was not supplied keeps its
        // default (null for strings, -1 for paraInt1), and the helper receives that default.
        String from = null, paraStr1 = null, paraStr2 = null, paraStr3 = null, paraStr4 = null;
        int paraInt1 = -1;
        switch (type) {
            // Example: PostGetWorkItemDetail passes (code, from, iWorkId), so params.length is 3,
            // paraInt1 stays -1 and the helper is called with (from, iWorkId, -1).
            case OADeamonTaskResult.TASK_GET_WORKITEM:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                // Unlike the request code, this fourth argument must be a String because it is
                // cast before parsing.
                if (params.length > 3) paraInt1 = Integer.parseInt((String) params[3]);
                helper.postGetWorkItemDetails(from,paraStr1, paraInt1);
                break;
            case OADeamonTaskResult.TASK_GET_HISTORY:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                helper.postGetHistoryRecords(from,paraStr1);
                break;
            case OADeamonTaskResult.TASK_SAVE_DATA:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                helper.postSaveData(from,paraStr1, paraStr2);
                break;
            // PostGetBranches supplies only from and iWorkId, so paraStr2 stays null when this
            // case is reached through that factory.
            case OADeamonTaskResult.TASK_GET_NEXTBRACHER:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                helper.postGetNextBranches(from,paraStr1, paraStr2);
                break;
            case OADeamonTaskResult.TASK_COMMIT_WORKITEM:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                if (params.length > 4) paraStr3 = (String) params[4];
                helper.postCommitWorkItem(from,paraStr1, paraStr2, paraStr3);
                break;
            case OADeamonTaskResult.TASK_GET_PATICIPANT:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                helper.postGetParticipants(from,paraStr1, paraStr2);
                break;
            case OADeamonTaskResult.TASK_GET_FILE:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                if (params.length > 4) paraStr3 = (String) params[4];
                helper.postGetFile(from,paraStr1, paraStr2, paraStr3);
                break;
            case OADeamonTaskResult.TASK_QUERY_CMS:
                // This request defaults its page to 0 rather than -1. The page goes through
                // toString because PostQueryCmsItem passes it as a boxed int: page 2 arrives as
                // Integer 2, becomes "2", then parses back to 2.
                paraInt1 = 0;
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraInt1 = Integer.parseInt(params[2].toString());
                if (params.length > 3) paraStr1 = (String) params[3];
                if (params.length > 4) paraStr2 = (String) params[4];
                helper.postQueryCMSItem(from,paraInt1, paraStr1, paraStr2);
                break;
            case OADeamonTaskResult.TASK_GET_SIGNATURE:
                if (params.length > 1) from = (String) params[1];
                // the style is passed as an int, so convert it instead of casting
                if (params.length > 2) paraStr1 = params[2] == null ? null : params[2].toString();
                // The helper takes the converted style first and the sender second, the reverse of
                // the params order. Example: PostGetSignature(ctx, 1, from, l) puts Integer 1 at
                // params[2], which gives postGetSignature("1", from).
                helper.postGetSignature(paraStr1,from);
                break;
            case OADeamonTaskResult.TASK_CHANGEPASSWORD:
                // This request expects a String[] in params[1] instead of separate arguments. The
                // empty default keeps the length checks valid when the array is absent, and a
                // non-array object there throws ClassCastException.
                String[] newPwdData = new String[0];
                if (params.length > 1) newPwdData = (String[]) params[1];
                if (newPwdData.length > 0) paraStr1 = newPwdData[0];
                if (newPwdData.length > 1) paraStr2 = newPwdData[1];
                helper.postChangePassword(paraStr1,paraStr2);
                break;
            case OADeamonTaskResult.TASK_UPDATE_USERINFO:
                // Same array convention as the password change, with up to four fields; any field
                // missing from the array is passed as null.
                String[] updateUserInfoData = new String[0];
                if (params.length > 1) updateUserInfoData = (String[]) params[1];
                if (updateUserInfoData.length > 0) paraStr1 = updateUserInfoData[0];
                if (updateUserInfoData.length > 1) paraStr2 = updateUserInfoData[1];
                if (updateUserInfoData.length > 2) paraStr3 = updateUserInfoData[2];
                if (updateUserInfoData.length > 3) paraStr4 = updateUserInfoData[3];
                helper.postUpdateUserInfo(paraStr1,paraStr2,paraStr3,paraStr4);
                break;
            case OADeamonTaskResult.TASK_GET_USERINFO:
                if (params.length > 1) from = (String) params[1];
                helper.postGetUserInfo(from);
                break;
            case OADeamonTaskResult.TASK_UPLOAD_EXCEPTIONLOGS:
                String errorInfo = null;
                if (params.length > 1) errorInfo = (String) params[1];
                helper.postUploadExceptionLogs(errorInfo);
                break;
            case OADeamonTaskResult.TASK_GET_DOCUMENTS:
                // The column type arrives as a String and is parsed to an int. PostGetQueryDoc
                // fills the slots as type, channel id, page index and content, in that order.
                int colType = Integer.parseInt((params.length > 1) ? (String) params[1] : null);
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                if (params.length > 3) paraStr3 = (String) params[4];
                helper.postQueryNcmsDoc(colType,paraStr1, paraStr2, paraStr3);
                break;
            case OADeamonTaskResult.TASK_TRANSCOMMAND:
                String cmd = null;
                if (params.length > 1) cmd = (String) params[1];
                helper.postTransCommand(cmd);
                break;
            case OADeamonTaskResult.TASK_COMMITFAVOURITE_INFO:
                Favourite favourite = null;
                if (params.length > 1) favourite = (Favourite) params[1];
                helper.postCommitFavouriteInfo(favourite);
                break;
            case OADeamonTaskResult.TASK_GETFAVOURITE_INFO:
                helper.postGetFavouriteInfo();
                break;
            case OADeamonTaskResult.TASK_GET_COLUMNDETAIL:
                if (params.length > 1) from = (String) params[1];
                if (params.length > 2) paraStr1 = (String) params[2];
                if (params.length > 3) paraStr2 = (String) params[3];
                helper.postGetColumndetail(from,paraStr1, paraStr2);
                break;
            case OADeamonTaskResult.TASK_SEARCH_EMPLOYEE:
                // When the argument is absent the helper receives an empty string here. An
                // explicit null argument is still cast and passed on as null.
                String key = "";
                if (params.length > 1) key = (String) params[1];
                helper.postSearchEmployee(key);
                break;
            case OADeamonTaskResult.TASK_FRIEND_REQUEST:
                String id = "";
                if (params.length > 1) id = (String) params[1];
                helper.postRequestFriend(id);
                break;
            case OADeamonTaskResult.TASK_FRIEND_REJECT:
                String id2 = "";
                if (params.length > 1) id2 = (String) params[1];
                helper.postRejectFriend(id2);
                break;
            case OADeamonTaskResult.TASK_FRIEND_AGREE:
                String id3 = "";
                if (params.length > 1) id3 = (String) params[1];
                helper.postAgreeFriend(id3);
                break;
            case OADeamonTaskResult.TASK_FRIEND_DELETED:
                String id4 = "";
                if (params.length > 1) id4 = (String) params[1];
                helper.postDeleteFriend(id4);
                break;
            case OADeamonTaskResult.TASK_GET_PROJECTTEAM:
                // Every case below that takes arguments reads them at fixed positions without
                // length checks. Callers must supply each one, or the array access throws
                // ArrayIndexOutOfBoundsException.
                String teamId = (String) params[1];
                String _uid = (String) params[2];
                helper.postGetProjectTeam(teamId,_uid);
                break;
            case OADeamonTaskResult.TASK_GET_TEAMMEMBER:
                String teamId1 = (String) params[1];
                String pageIndex = (String) params[2];
                String pageSize = (String) params[3];
                helper.postGetTeamMember(teamId1,pageIndex,pageSize);
                break;
            case OADeamonTaskResult.TASK_QUERY_TEAMMEMBER:
                String teamId2 = (String) params[1];
                String queryKey = (String) params[2];
                helper.postQueryTeamMember(teamId2,queryKey);
                break;
            case OADeamonTaskResult.TASK_GET_SUBSCRIBABLE_SERVICE_NUMBER:
                helper.postGetAllSubscribableServiceNumber();
                break;
            case OADeamonTaskResult.TASK_QUERY_SUBSCRIBABLE_SERVICE_NUMBER:
                String keyword = (String) params[1];
                helper.postSearchSubscribableServiceNumber(keyword);
                break;
            case OADeamonTaskResult.TASK_SUBSCRIBE_SERVICE_NUMBER:
                String serviceNumberId = (String) params[1];
                helper.postSubscribeServiceNumber(serviceNumberId);
                break;
            case OADeamonTaskResult.TASK_GET_SUBSCRIBED_SERVICE_NUMBER:
                helper.postGetSubscribedServiceNumber();
                break;
            case OADeamonTaskResult.TASK_UNSUBSCRIBE_SERVICE_NUMBER:
                String snId = (String) params[1];
                helper.postUnSubscribeServiceNumber(snId);
                break;
            case OADeamonTaskResult.TASK_GET_SERVICE_NUMBER_MENU:
                String snMenuId = (String) params[1];
                helper.postGetServiceNumberMenu(snMenuId);
                break;
            case OADeamonTaskResult.TASK_GET_WORKITEMS:
                // Numeric fields go through toString so the boxed ints from PostGetWorkitemList
                // parse. The order is state, page number and page size, then four strings ending
                // with the title, matching that factory's argument order.
                int state = Integer.parseInt(params[1].toString());
                int pageNumber = Integer.parseInt(params[2].toString());
                int pageSize1 = Integer.parseInt(params[3].toString());
                String from1 = (String) params[4];
                String startTime = (String) params[5];
                String endTime = (String) params[6];
                String title = (String) params[7];
                helper.postGetWorkitems(state,pageNumber,pageSize1,from1,startTime,endTime,title);
                break;
            case OADeamonTaskResult.TASK_GET_WORKITEM_COUNT:
                helper.postGetWorkitemCount();
                break;
            case OADeamonTaskResult.TASK_UPDATE_WORKITEM_STATE:
                String itemId = (String) params[1];
                String system = (String) params[2];
                helper.postUpdateWorkitemState(itemId,system);
                break;
            case OADeamonTaskResult.TASK_GET_WORKITEM_APP:
                helper.postGetWorkitemApps();
                break;
        }
        // Restore the listener saved at the start, so later use of the helper reaches it directly.
        // Results the helper delivers after this point no longer pass through the proxy or its
        // cancel check.
        helper.setDataListener(mListener);
        // Callers get their data only through the listener; this class does not override
        // onPostExecute.
        return null;
    }

    @Override
    protected void onProgressUpdate(OADeamonTaskResult... values) {
        // Runs on the UI thread. Cancellation is checked again because the task can be cancelled
        // between publishProgress and delivery. The proxy is installed only when mListener was
        // non-null, and each value is passed on in the order given.
        if (!isCancelled() && values != null) {
            for (OADeamonTaskResult value:values) {
                mListener.onResult(value);
            }
        }
    }

    /**
     * Each factory starts its task on THREAD_POOL_EXECUTOR, so requests run concurrently instead
     * of queuing on AsyncTask's default serial executor. The task is returned so the caller can
     * cancel it, and the arguments after the code must stay in the order the matching case reads
     * them.
     */
    public static OAAsyncTask PostGetWorkItemDetail(Context context, String iWorkId, String from, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_WORKITEM, from, iWorkId);
        return oaAsyncTask;
    }

    /**
     * The sender goes before the flow id, even though the method takes them the other way round,
     * so they land in params[1] and params[2] as the history case expects.
     */
    public static OAAsyncTask PostGetHistoryRecord(Context context, String iFlowId, String from, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_HISTORY, from, iFlowId);
        return oaAsyncTask;
    }

    /**
     * Only two arguments follow the code, so the branches case passes null as its third string.
     */
    public static OAAsyncTask PostGetBranches(Context context, String from, String iWorkId, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_NEXTBRACHER, from, iWorkId);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetParticipants(Context context, String from, String iWorkId, String brachId, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_PATICIPANT, from, iWorkId, brachId);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostCommitWorkItem(Context context, String from, String iWorkId, String branchId, String plist, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_COMMIT_WORKITEM, from, iWorkId, branchId, plist);
        return oaAsyncTask;
    }

    /**
     * saveXml ends up as the third string given to postSaveData, after the sender and the work id.
     */
    public static OAAsyncTask PostSaveData(Context context, String from, String iWorkId, String saveXml, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_SAVE_DATA, from, iWorkId, saveXml);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetFile(Context context, String from, String iFlowId, String attachId, String attachName, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_FILE, from, iFlowId, attachId, attachName);
        return oaAsyncTask;
    }

    /**
     * page is autoboxed to Integer here; the query case converts it with toString rather than
     * casting, so this works.
     */
    public static OAAsyncTask PostQueryCmsItem(Context context, String fid, int page, String criteria, String mincmsid, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_QUERY_CMS, fid, page, criteria, mincmsid);
        return oaAsyncTask;
    }

    /**
     * type is boxed and placed after from; the signature case converts it to a String and swaps
     * the order back.
     */
    public static OAAsyncTask PostGetSignature(Context context, int type, String from, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_SIGNATURE, from, type);
        return oaAsyncTask;
    }

    /**
     * type must be a numeric string, because the documents case parses it with Integer.parseInt.
     */
    public static OAAsyncTask PostGetQueryDoc(Context context, String type, String channelId, String pageIndex, String content, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_DOCUMENTS, type, channelId, pageIndex, content);
        return oaAsyncTask;
    }
    public static OAAsyncTask PostTransCommand(Context context, String cmd,OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_TRANSCOMMAND,cmd);
        return oaAsyncTask;
    }

    /**
     * The Favourite object is passed as it is and cast back to Favourite on the worker thread.
     */
    public static OAAsyncTask PostCommitFavourite(Context context,Favourite favourite,OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_COMMITFAVOURITE_INFO,favourite);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetFavouriteInfo(Context context,OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_GETFAVOURITE_INFO);
        return oaAsyncTask;
    }

    /**
     * key is forwarded unchanged; a null key reaches the helper as null, because the search case
     * substitutes an empty string only when the argument is absent.
     */
    public static OAAsyncTask PostSearchEmployee(Context context,OADeamonTaskListener listener, String key) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_SEARCH_EMPLOYEE, key);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostRequestFriend(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_FRIEND_REQUEST, id);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostRejectFriend(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_FRIEND_REJECT, id);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostAgreetFriend(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_FRIEND_AGREE, id);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostDeleteFriend(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_FRIEND_DELETED, id);
        return oaAsyncTask;
    }

    /**
     * Both values are required, since the project-team case reads params[1] and params[2] without
     * length checks.
     */
    public static OAAsyncTask PostGetProjectTeam(Context context,OADeamonTaskListener listener, String id, String _uid) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_GET_PROJECTTEAM, id, _uid);
        return oaAsyncTask;
    }

    /**
     * All three strings are required; the team-member case reads them at fixed positions one to
     * three.
     */
    public static OAAsyncTask PostGetTeamMember(Context context,OADeamonTaskListener listener, String id, String pageIndex, String pageSize) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_GET_TEAMMEMBER, id, pageIndex, pageSize);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostQueryTeamMember(Context context,OADeamonTaskListener listener, String id, String key) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_QUERY_TEAMMEMBER, id, key);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetAllSubscribableServiceNumber(Context context,OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_GET_SUBSCRIBABLE_SERVICE_NUMBER);
        return oaAsyncTask;
    }

    /**
     * The keyword is read without a length check, so the factory must always pass it, even when it
     * is null.
     */
    public static OAAsyncTask PostSearchSubscribableServiceNumber(Context context,OADeamonTaskListener listener, String key) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_QUERY_SUBSCRIBABLE_SERVICE_NUMBER, key);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetSubscribedServiceNumber(Context context,OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR,OADeamonTaskResult.TASK_GET_SUBSCRIBED_SERVICE_NUMBER);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostSubscribeServiceNumber(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_SUBSCRIBE_SERVICE_NUMBER, id);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostUnSubscribeServiceNumber(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_UNSUBSCRIBE_SERVICE_NUMBER, id);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetServiceNumberMenu(Context context,OADeamonTaskListener listener, String id) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_SERVICE_NUMBER_MENU, id);
        return oaAsyncTask;
    }

    /**
     * The ints are boxed and parsed back in the background. The work-items case reads all seven
     * arguments by fixed position, so none may be left out or reordered.
     */
    public static OAAsyncTask PostGetWorkitemList(Context context, OADeamonTaskListener listener, int state,int pageNumber,int pageSize,String from,String startTime,String endTime,String title) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_WORKITEMS,state,pageNumber,pageSize,from,startTime,endTime,title);
        return oaAsyncTask;
    }

    public static OAAsyncTask PostGetWorkitemCount(Context context, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_WORKITEM_COUNT);
        return oaAsyncTask;
    }

    /**
     * itemId and system map to params[1] and params[2] of the state-update case, which checks
     * neither length nor null.
     */
    public static OAAsyncTask PostUpdateWorkitemState(Context context, OADeamonTaskListener listener, String itemId,String system) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_UPDATE_WORKITEM_STATE,itemId,system);
        return oaAsyncTask;
    }

    /**
     * No arguments follow the code; the helper call takes none.
     */
    public static OAAsyncTask PostGetWorkitemApps(Context context, OADeamonTaskListener listener) {
        OAAsyncTask oaAsyncTask = new OAAsyncTask(listener, context);
        oaAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, OADeamonTaskResult.TASK_GET_WORKITEM_APP);
        return oaAsyncTask;
    }
}
