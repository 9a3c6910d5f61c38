/*
 * Stand-in for the cloud: the config endpoints (see CloudStub).
 */
package com.jd.smartcloudmobilesdk.stub;

final class ConfigCloudRoutes {

    static void install(CloudStub cloud) {
    }

    private ConfigCloudRoutes() {
    }
}
