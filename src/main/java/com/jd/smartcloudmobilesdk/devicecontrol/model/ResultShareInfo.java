package com.jd.smartcloudmobilesdk.devicecontrol.model;

import java.io.Serializable;

/**
 * Share information of the device detail. The SDK reads none of its fields.
 */
public class ResultShareInfo implements Serializable {
}
