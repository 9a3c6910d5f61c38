/*
 * Sends the encoded config bytes in a tight loop through the native OneStepConfig call until its
 * owner signals stop or cancel.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

/**
 * Desperate：入网规则发送线程
 */
final class RuleSendThread extends Thread {

    final RuleSendTask owner;

    RuleSendThread(RuleSendTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        //线程阻塞发送配网信息
        while (!owner.stopped && !owner.cancelled) {
            JDSmartConfig.getInstance().OneStepConfig(
                    owner.configBytes, owner.configBytes.length);
        }
    }

}
