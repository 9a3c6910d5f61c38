/*
 * Stand-in for the cloud: the device endpoints (see CloudStub).
 */
package com.jd.smartcloudmobilesdk.stub;

final class DeviceCloudRoutes {

    static void install(CloudStub cloud) {
    }

    private DeviceCloudRoutes() {
    }
}
