package com.jd.smartcloudmobilesdk.business;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

import java.util.Map;

/**
 * 业务管理器
 */
public class BusinessManager {
    /**
     * 获取卡片列表。
     *
     * @param callback 回调
     */
    public static void getListCards(ResponseCallback callback) {
        // Sends no request parameters. The other methods pass the caller's map to NetManager
        // unchanged, so supplying the required keys is the caller's job.
        NetManager.post(ApiPaths.LIST_CARDS, callback);
    }

    /**
     * 控制卡片。
     *
     * @param map      必要参数
     * @param callback 回调
     */
    public static void controlCard(Map<String, Object> map, ResponseCallback callback) {
        NetManager.post(ApiPaths.CONTROL_CARD, map, callback);
    }

    /**
     * 获取推荐列表。
     *
     * @param map      必要参数
     * @param callback 回调
     */
    public static void getPopularCategoryList(Map<String, Object> map, ResponseCallback callback) {
        NetManager.post(ApiPaths.POPULAR_CATEGORY_LIST, map, callback);
    }

    /**
     * 搜索商品或品牌
     *
     * @param map      必要参数
     * @param callback 回调
     */
    public static void getProductOrBrand(Map<String, Object> map, ResponseCallback callback) {
        NetManager.post(ApiPaths.PRODUCT_OR_BRAND, map, callback);
    }

    /**
     * 获取品牌或品类下商品列表
     *
     * @param map      必要参数
     * @param callback 回调
     */
    public static void getProductInfos(Map<String, Object> map, ResponseCallback callback) {
        NetManager.post(ApiPaths.PRODUCT_INFOS, map, callback);
    }

}
