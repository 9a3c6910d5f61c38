/*
 * Thin static wrappers for the scene API. Each method pairs one ApiPaths constant with the
 * caller's arguments and hands both to NetManager.post, which sends the request and reports the
 * outcome to the callback. No state is kept here, so the calls can be made in any order.
 */
package com.jd.smartcloudmobilesdk.scene;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.Map;

public class SceneManager {
    /*获取IFTTT场景设备列表*/
    public static void getIFTTTDeviceList(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.GET_IFTTT_DEVICE_LIST,params,cb);
    }

    /*获取场景列表*/
    public static void getSceneList(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.GET_SCENE_LIST,params,cb);
    }

    /*获取单个场景信息*/
    public static void getSceneDetail(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.GET_SCENE_DETAIL,params,cb);
    }

    /*新建场景*/
    public static void createScene(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.CREATE_SCENE,params,cb);
    }

    /*删除场景*/
    public static void deleteScene(String id,ResponseCallback cb) {
        // Unlike the other methods, this one sends the id string itself as the payload rather than
        // a parameter map, so the String overload of NetManager.post handles it.
        NetManager.post(ApiPaths.DELETE_SCENE,id,cb);
    }

    /*更新（编辑）场景*/
    public static void updateScene(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.UPDATE_SCENE,params,cb);
    }

    /*执行场景*/
    public static void executeScene(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.EXECUTE_SCENE,params,cb);
    }

    /*停止场景*/
    public static void stopScene(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.STOP_SCENE,params,cb);
    }

    /*获取场景记录*/
    public static void getSceneRecord(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.GET_SCENE_RECORD,params, cb);
    }

    /*获取场景记录详情*/
    public static void getSceneRecordDetail(Map<String, Object> params,ResponseCallback cb) {
        NetManager.post(ApiPaths.GET_SCENE_RECORD_DETAIL,params, cb);
    }
}
