/*
 * Cordova plugin that lets web pages reach native features by action name: navigation bar
 * commands, current position, map display, logged-in user data, QR scanning, shake detection,
 * sending a command to the portal, "more" menu options and workitem state. execute dispatches each
 * action. Some actions answer at once; others keep their CallbackContext in a field and answer
 * later from onActivityResult, onLocationChanged, onMessage or a background task listener. A
 * stored context is replaced by the next call of the same action, so only the latest caller
 * receives the delayed answer. Requests to the host go through cordova.onMessage, and the host's
 * replies to option registration come back through onMessage.
 */
package com.ixmelor.smartfront.cordova_plguin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.DbUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.chat.activity.LocationActivity;
import com.ixmelor.smartfront.chat.activity.Option;
import com.ixmelor.smartfront.chat.activity.ShakeActivity;
import com.ixmelor.smartfront.chat.smack.Command;
import com.ixmelor.smartfront.chat.smack.Content;
import com.ixmelor.smartfront.contact.Unit;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;
import com.ixmelor.smartfront.qrcodescan.CaptureActivity;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HXPlugin extends CordovaPlugin implements TencentLocationListener {
    /**
     * Read in onLocationChanged when the fix arrives, so execute sets it before the location
     * request is made.
     */
    private int getPositionDelegate = 0;
    /**
     * Latest caller of getCurrentPosition; answered, or left unanswered when the map is opened, in
     * onLocationChanged.
     */
    private CallbackContext mPositionCallbackContext;
    private CallbackContext mQrcodeCallbackContext;
    private CallbackContext mShakeCallbackContext;
    private CallbackContext mRegistMoreOptCallbackContext;
    private CallbackContext mUnRegistMoreOptCallbackContext;
    private TencentLocationRequest request;
    /**
     * Request codes matched in onActivityResult to tell the scan result from the shake result.
     */
    private static int REQUEST_CODE_QRCODE = 3;
    private static int REQUEST_CODE_SHAKE  = 4;
    /**
     * Created on the first position request and reused afterwards, together with the request.
     */
    private TencentLocationManager locationManager;

    @Override
    public Boolean shouldAllowRequest(String url) {
        return super.shouldAllowRequest(url);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException{
        if ("hideNavigationBar".equals(action)) {
            // Navigation bar actions only forward a message to the host and reply "OK" without
            // waiting for any outcome.
            cordova.onMessage("hideNavigationBar", null);
            callbackContext.success("OK");
        } else if("showNavigationBar".equals(action)) {
            cordova.onMessage("showNavigationBar", null);
            callbackContext.success("OK");
        } else if ("getCurrentPosition".equals(action)) {
            // The context and delegate are stored before the request because the answer arrives
            // later in onLocationChanged.
            mPositionCallbackContext = callbackContext;
            getPositionDelegate = args.getInt(0);
            getCurrentPosition();
        } else if ("openLocalMap".equals(action)) {
            // Arguments come in longitude, latitude order; this action sends no reply to the
            // callback.
            double longitude = args.getDouble(0);
            double latitude = args.getDouble(1);
            openLocalMap(longitude, latitude);
        } else if ("getUserid".equals(action)) {
            User user = ContextLogonManager.get(cordova.getActivity()).getLoggedUser();
            callbackContext.success(user.getUid());
        } else if ("getUserInfo".equals(action)) {
            // Runs on Cordova's thread pool, so the unit query in getUserInfo happens off the
            // calling thread.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.sendPluginResult(getUserInfo());
                }
            });
        } else if ("getQrcode".equals(action)) {
            this.mQrcodeCallbackContext = callbackContext;
            int delegate = args.getInt(0);
            // Delegate 0 starts the scanner for a result and the answer comes in onActivityResult;
            // any other value hands the scan to CaptureActivity.handAction instead.
            if (delegate == 0) {
                Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
                intent.putExtra("result_delegate", 1);
                cordova.startActivityForResult(this, intent, REQUEST_CODE_QRCODE);
            } else {
                CaptureActivity.handAction(cordova.getActivity());
            }
        } else if ("setShakeListen".equals(action)) {
            this.mShakeCallbackContext = callbackContext;
            Intent intent = new Intent(cordova.getActivity(), ShakeActivity.class);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_SHAKE);
        } else if ("transCommandToCportal".equals(action)) {
            transCommandToCportal(args, callbackContext);
        } else if ("registerMoreOpt".equals(action)) {
            this.mRegistMoreOptCallbackContext = callbackContext;
            registerMoreOpt(args);
        } else if ("clearRegisterMoreOpt".equals(action)) {
            this.mUnRegistMoreOptCallbackContext = callbackContext;
            unRegisterMoreOpt();
        } else if ("closeCurrentWindow".equals(action)) {
            cordova.onMessage("closeCurrentWindow", null);
            callbackContext.success("OK");
        } else {
            if ("setWorkitemState".equals(action)) {
                setWorkitemState(args, callbackContext);
            } else if ("setNavigationTitle".equals(action)) {
                cordova.onMessage("setNavigationTitle", args.getString(0));
                callbackContext.success("OK");
            }else if ("updateRemoteWorkitemState".equals(action)) {
                updateWorkitemState(args, callbackContext);
            } else {
                // Unrecognised actions go to the base class, whose result tells Cordova whether
                // the action was handled.
                return super.execute(action, args, callbackContext);
            }
        }

        // True tells Cordova the action was recognised, including actions whose answer is sent
        // later.
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Replies from the host to registerMoreOpt and clearRegisterMoreOpt; error data is cast to
        // String, so the host must send a string.
        if ("registerMoreOpt_OK".equals(id)) {
            mRegistMoreOptCallbackContext.success();
        } else if ("registerMoreOpt_ERROR".equals(id)) {
            mRegistMoreOptCallbackContext.error((String)data);
        } else if ("unRegisterMoreOpt_OK".equals(id)) {
            mUnRegistMoreOptCallbackContext.success();
        } else if ("unRegisterMoreOpt_ERROR".equals(id)) {
            mUnRegistMoreOptCallbackContext.error((String)data);
        }

        // Every message is also passed to the base class, whatever its id.
        return super.onMessage(id, data);
    }

    private PluginResult getUserInfo() {
        User user = ContextLogonManager.get(cordova.getActivity()).getLoggedUser();
        Map map = new HashMap();
        map.put("userid", user.getUid());
        map.put("username", user.getName());

        QueryContact mDbHelper = QueryContact.getInstance(AgentDataDbHelper.get(cordova.getActivity()));
        // Unit name and code are added only when the user's department resolves to at least one
        // unit, and the first unit is used.
        List<Unit> units = mDbHelper.unitToList(user.getDepartmentId());
        if(units !=null && units.size() > 0){
            Unit unit = units.get(0);
            map.put("unitname", unit.getcName());
            map.put("unitcode", unit.getDpID());
        }

        JSONObject jsonObject = new JSONObject( map );
        return new PluginResult(PluginResult.Status.OK, jsonObject);
    }

    private void openLocalMap(double longitude, double latitude) {
        LocationActivity.handAction(String.valueOf(longitude), String.valueOf(latitude), this.cordova.getActivity());
    }

    private void transCommandToCportal(JSONArray args, final CallbackContext callbackContext)  throws JSONException {
        String title = args.getString(0);
        String url = args.getString(1);
        String contentType = args.getString(2);

        ContextLogonManager cManager = ContextLogonManager.get(cordova.getActivity());
        User user = cManager.getLoggedUser();
        String uid = user.getUid();

        Command command = new Command();
        command.contenttype = contentType;
        // The command is addressed to the logged-in user's own uid, e.g. uid "u1" gives "user:u1".
        command.to = "user:" + uid;

        Content content = new Content();
        content.title = title;
        content.url = url;

        Content[] contents = new Content[1];
        contents[0] = content;

        command.content = contents;

        // Serialised with fastjson and posted by OAAsyncTask, whose listener answers the stored
        // callback.
        String commandJson = JSON.toJSONString(command);
        OADeamonTaskListener listener = new OADeamonTaskListener() {
            @Override
            public void onResult(OADeamonTaskResult result) {
                switch (result.getResultCode()) {
                    case OADeamonTaskResult.TaskComplete:
                        callbackContext.success();
                        break;
                    case OADeamonTaskResult.TaskError:
                        // the error message has the form "code:message"
                        String errorMsgAndCode = result.getE().getMessage();
                        String errCode = "";
                        String errMsg = errorMsgAndCode;
                        if(StringUtils.hasText(errorMsgAndCode)) {
                            // Splits at the first colon only when it is past position 0, e.g.
                            // "404:Not found" gives code "404" and message "Not found", "a:b:c"
                            // gives "a" and "b:c", while ":x" or a text without a colon keeps the
                            // whole text as the message with an empty code.
                            int index = errorMsgAndCode.indexOf(":");
                            if(index > 0) {
                                errCode = errorMsgAndCode.substring(0, index);
                                errMsg = errorMsgAndCode.substring(index + 1);
                            }
                        }

                        Map map = new HashMap();
                        map.put("message", errMsg);
                        map.put("code", errCode);

                        JSONObject jsonObject = new JSONObject( map );
                        callbackContext.error(jsonObject);

                        break;
                }
            }
        };
        OAAsyncTask.PostTransCommand(this.cordova.getActivity(), commandJson, listener);

    }

    private void registerMoreOpt(JSONArray args) throws JSONException {
        String id = args.getString(0);
        String name = args.getString(1);
        String type = args.getString(2);
        String link = args.getString(3);
        Option option = new Option();
        option.id = id;
        option.name = name;
        option.link = link;
        option.type = type;
        // The host answers through onMessage with registerMoreOpt_OK or registerMoreOpt_ERROR,
        // which reaches the stored context.
        cordova.onMessage("registerMoreOpt", option);
    }

    private void unRegisterMoreOpt() throws JSONException {
        cordova.onMessage("unRegisterMoreOpt", null);
    }

    private void getCurrentPosition() {
        if (locationManager == null) {
            request = TencentLocationRequest.create();
            request.setRequestLevel(3);
            locationManager = TencentLocationManager.getInstance(cordova.getActivity());
        }
        // Registers this plugin as listener on each call; onLocationChanged removes it after the
        // first callback, so each request yields a single answer.
        locationManager.requestLocationUpdates(request ,this);
    }

    // 设置流程状态
    private void setWorkitemState(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String id = args.getString(0);
        SQLiteDatabase db = AgentDataDbHelper.get(cordova.getActivity()).getWritableDatabase();
        ContentValues ctVls = new ContentValues();
        // Updates the local Remind row whose identity column equals the given id, setting STATUS
        // to 1.
        ctVls.put(LocalDataMeta.Remind.getIdentityName(), id);
        ctVls.put("STATUS", Integer.valueOf(1));
        DbUtils.updateDataToTableByKeyValue(db, LocalDataMeta.Remind.getLocalName(), LocalDataMeta.Remind.getIdentityName(), ctVls);
        callbackContext.success();
    }

    // 更新远程流程状态
    private void updateWorkitemState(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String workitemId = args.getString(0);
        String system = args.getString(1);

        OADeamonTaskListener listener = new OADeamonTaskListener() {
            @Override
            public void onResult(OADeamonTaskResult result) {

            }
        };
        // The remote update runs in the background and its listener ignores the result, so the
        // page is told success before the remote outcome is known.
        OAAsyncTask.PostUpdateWorkitemState(this.cordova.getActivity(), listener, workitemId, system);

        cordova.onMessage("updateWorkitemState", null);
        callbackContext.success();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result code other than RESULT_OK is reported as an error to the matching stored
        // callback.
        if (requestCode == REQUEST_CODE_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra(CaptureActivity.SCAN_RESULT);
                mQrcodeCallbackContext.success(result);
            } else {
                mQrcodeCallbackContext.error("扫描失败");
            }
        } else if (requestCode == REQUEST_CODE_SHAKE) {
            if (resultCode == Activity.RESULT_OK) {
                mShakeCallbackContext.success();
            } else {
                mShakeCallbackContext.error("");
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        if (error == 0) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            String district = location.getDistrict();
            String street = location.getStreet();
            // Label is district followed directly by street, with no separator.
            String label = district + street;

            // delegate 0 returns the position to the caller, otherwise the map is opened
            if (getPositionDelegate == 0) {
                Map map = new HashMap();
                map.put("latitude", latitude);
                map.put("longitude", longitude);
                map.put("label", label);
                System.out.println(latitude);
                System.out.println(longitude);

                JSONObject jsonObject = new JSONObject( map );
                mPositionCallbackContext.success(jsonObject);
            } else {
                openLocalMap(longitude, latitude);
            }
        } else {
            // A non-zero error code reports the reason to the caller whatever the delegate value.
            mPositionCallbackContext.error(reason);
        }

        //停止更新位置
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }
}
