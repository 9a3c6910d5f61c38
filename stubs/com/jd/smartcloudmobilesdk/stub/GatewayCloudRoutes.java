/*
 * Stand-in for the cloud: the gateway endpoints (see CloudStub).
 */
package com.jd.smartcloudmobilesdk.stub;

final class GatewayCloudRoutes {

    static void install(CloudStub cloud) {
    }

    private GatewayCloudRoutes() {
    }
}
