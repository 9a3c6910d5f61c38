/*
 * Static entry points for the IFTTT feature. Each method posts the caller's parameter map to a
 * fixed ApiPaths path through NetManager.post and passes the callback along unchanged. The class
 * keeps no state, so calls need no particular order. The map's keys and the reply format are set
 * by the caller and the server, not checked here.
 */
package com.jd.smartcloudmobilesdk.ifttt;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.Map;

public class IFTTTManager {
  public static void getIFTTTDeviceList(Map<String, Object> params, ResponseCallback callback){
    // Every method here uses the Map overload of NetManager.post. That overload passes true as
    // HttpApi's first argument, so all these requests are sent the same way.
    NetManager.post(ApiPaths.GET_IFTTT_DEVICE_LIST, params, callback);
  }

  public static void getIFTTTList(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.GET_IFTTT_LIST, params, callback);
  }

  public static void createScript(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.CREATE_SCRIPT, params, callback);
  }

  public static void removeScript(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.REMOVE_SCRIPT, params, callback);
  }

  public static void startScript(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.START_SCRIPT, params, callback);
  }

  public static void stopScript(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.STOP_SCRIPT, params, callback);
  }

  public static void checkStatus(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.CHECK_STATUS, params, callback);
  }

  public static void scenarioActive(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.SCENARIO_ACTIVE, params, callback);
  }

  public static void getLog(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.GET_LOG, params, callback);
  }

  public static void getUserLogs(Map<String, Object> params, ResponseCallback callback){
    NetManager.post(ApiPaths.GET_USER_LOGS, params, callback);
  }
}
