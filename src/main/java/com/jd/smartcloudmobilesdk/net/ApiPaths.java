/*
 * Builds every cloud endpoint URL once, when the class is first loaded. BASE_URL is the
 * jdsmart.cloud.url system property if it is set; otherwise defaultBaseUrl picks a host by
 * Constant.SERVER_ADDRESS. Each endpoint is BASE_URL with a fixed path appended. Callers and tests
 * use these strings as they stand, and the test stub keys its canned replies on them.
 */
package com.jd.smartcloudmobilesdk.net;

import com.jd.smartcloudmobilesdk.utils.Constant;

/**
 * 云端接口地址。基础地址按 {@link Constant#SERVER_ADDRESS} 选取，系统属性 {@value #BASE_URL_PROPERTY}
 * 可把它指向其他地址（如本机的替身服务）。
 */
public final class ApiPaths {

    /**
     * Set this property before ApiPaths is first touched. BASE_URL and every constant built from
     * it are fixed during class initialisation, so a later change has no effect.
     */
    public static final String BASE_URL_PROPERTY = "jdsmart.cloud.url";

    /**
     * The second argument is evaluated eagerly, so defaultBaseUrl runs even when the property is
     * set. The paths appended below all start with '/', so a base value ending in '/' would yield
     * "//" in every URL.
     */
    public static final String BASE_URL = System.getProperty(BASE_URL_PROPERTY, defaultBaseUrl());

    /**
     * If the property is set to B, this is B + "/open/api". The same concatenation applies to
     * every constant here.
     */
    public static final String OPEN_API_URL = BASE_URL + "/open/api";
    public static final String authorizeUrl = BASE_URL + "/oauth/authorize";
    public static final String validateUrl = BASE_URL + "/oauth/validate";
    /**
     * Each constant in this group is resolved against BASE_URL, which is declared above them; the
     * concatenations read it during static initialisation.
     */
    public static final String SYNC_CERTIFICATE = BASE_URL + "/cert/sync";

    /**
     * Device, gateway, scene, script, lock, IFTTT and product endpoints share the "/c/service/"
     * prefix. Only the final segment differs, e.g. B + "/c/service/activateDevice".
     */
    public static final String ACTIVATE_DEVICE = BASE_URL + "/c/service/activateDevice";
    public static final String ACTIVE_SUB_DEVICES = BASE_URL + "/c/service/activeSubDevices";
    public static final String ADD_SUB_DEVICES = BASE_URL + "/c/service/addSubDevices";
    public static final String BIND_DEVICE = BASE_URL + "/c/service/bindDevice";
    public static final String BIND_STATUS = BASE_URL + "/c/service/bindStatus";
    public static final String BIND_SUB_DEVICES = BASE_URL + "/c/service/bindSubDevices";
    public static final String CHECK_STATUS = BASE_URL + "/c/service/checkStatus";
    public static final String CLEAN_DEVICE_HISTORY_DATA = BASE_URL + "/c/service/cleanDeviceHistoryData";
    public static final String CLEAR_KEYS_HISTORY = BASE_URL + "/c/service/clearKeysHistory";
    public static final String CONTROL_CARD = BASE_URL + "/c/service/controlCard";
    public static final String CONTROL_DEVICE = BASE_URL + "/c/service/controlDevice";
    public static final String CREATE_SCENE = BASE_URL + "/c/service/createScene";
    public static final String CREATE_SCRIPT = BASE_URL + "/c/service/createScript";
    public static final String DELETE_SCENE = BASE_URL + "/c/service/deleteScene";
    public static final String DELETE_SMART_LOCK_RECORDS = BASE_URL + "/c/service/deleteSmartLockRecords";
    public static final String DEVICE_LIST = BASE_URL + "/c/service/deviceList";
    public static final String DEVICE_TIME_TASK = BASE_URL + "/c/service/deviceTimeTask";
    public static final String EDIT_DEVICE_NAME = BASE_URL + "/c/service/editDeviceName";
    public static final String EXECUTE_SCENE = BASE_URL + "/c/service/executeScene";
    /**
     * Used for gateway sub-device queries, next to SUB_DEVICES, ADD_SUB_DEVICES, BIND_SUB_DEVICES
     * and ACTIVE_SUB_DEVICES further down.
     */
    public static final String GATEWAY_SUB_DEVICES = BASE_URL + "/c/service/gatewaySubDevices";
    public static final String GET_DEVICE_DETAIL = BASE_URL + "/c/service/getDeviceDetail";
    public static final String GET_DEVICE_HISTORY_DATA = BASE_URL + "/c/service/getDeviceHistoryData";
    public static final String GET_IFTTT_DEVICE_LIST = BASE_URL + "/c/service/getIftttDeviceList";
    public static final String GET_IFTTT_INFO_BY_DEVICE_INFO = BASE_URL + "/c/service/getIftttInfoByDeviceInfo";
    public static final String GET_IFTTT_LIST = BASE_URL + "/c/service/getIftttList";
    public static final String GET_KEY_USERS = BASE_URL + "/c/service/getKeyUsers";
    public static final String GET_LOG = BASE_URL + "/c/service/getLog";
    public static final String GET_SCENE_DETAIL = BASE_URL + "/c/service/getSceneDetail";
    public static final String GET_SCENE_LIST = BASE_URL + "/c/service/getSceneList";
    public static final String GET_SCENE_RECORD = BASE_URL + "/c/service/getSceneRecord";
    public static final String GET_SCENE_RECORD_DETAIL = BASE_URL + "/c/service/getSceneRecordDetail";
    public static final String GET_SMART_LOCK_RECORDS = BASE_URL + "/c/service/getSmartLockRecords";
    public static final String GET_SNAPSHOT = BASE_URL + "/c/service/getSnapshot";
    public static final String GET_USER_ID = BASE_URL + "/c/service/getUserId";
    public static final String GET_USER_LOGS = BASE_URL + "/c/service/getUserLogs";
    public static final String GET_WIFI_HISTORY = BASE_URL + "/c/service/getWifiHistory";
    public static final String LIST_CARDS = BASE_URL + "/c/service/listCards";
    public static final String POPULAR_CATEGORY_LIST = BASE_URL + "/c/service/popularCategoryList";
    public static final String PRODUCT_BY_UUID = BASE_URL + "/c/service/productByUuid";
    public static final String PRODUCT_DESC = BASE_URL + "/c/service/productDesc";
    public static final String PRODUCT_INFOS = BASE_URL + "/c/service/productInfos";
    public static final String PRODUCT_MANUAL = BASE_URL + "/c/service/productManual";
    public static final String PRODUCT_OR_BRAND = BASE_URL + "/c/service/productOrBrand";
    /**
     * BIND_STATUS and QUERY_BIND_STATUS are separate endpoints with different paths.
     */
    public static final String QUERY_BIND_STATUS = BASE_URL + "/c/service/queryBindStatus";
    public static final String REMOVE_SCRIPT = BASE_URL + "/c/service/removeScript";
    public static final String SCENARIO_ACTIVE = BASE_URL + "/c/service/scenarioActive";
    public static final String SECRET_KEY_PATH = BASE_URL + "/c/service/secretKeyPath";
    public static final String SNAPSHOT = BASE_URL + "/c/service/snapshot";
    public static final String START_SCRIPT = BASE_URL + "/c/service/startScript";
    public static final String STOP_SCENE = BASE_URL + "/c/service/stopScene";
    public static final String STOP_SCRIPT = BASE_URL + "/c/service/stopScript";
    public static final String SUB_DEVICES = BASE_URL + "/c/service/subDevices";
    public static final String UNBIND_DEVICE = BASE_URL + "/c/service/unbindDevice";
    public static final String UNBIND_KEYS = BASE_URL + "/c/service/unbindKeys";
    public static final String UPDATE_SCENE = BASE_URL + "/c/service/updateScene";
    public static final String WRITE_ALIAS_OF_KEY = BASE_URL + "/c/service/writeAliasOfKey";

    /**
     * The switch compares against Constant's values as case labels. Any value other than
     * SERVER_BOX and SERVER_107, including an unknown one, falls to the default host.
     */
    private static String defaultBaseUrl() {
        switch (Constant.SERVER_ADDRESS) {
            case Constant.SERVER_BOX:
                return "https://open-api-test.example";
            case Constant.SERVER_107:
                return "http://gateway.example";
            default:
                return "https://open-api.example";
        }
    }

    /**
     * Private constructor. The class only holds constants and is never instantiated.
     */
    private ApiPaths() {
    }
}
