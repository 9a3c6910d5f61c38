/*
 * Declares three callbacks, each taking an integer code plus a string or a second integer.
 */
package com.jd.smart.jdlink;

interface CallbackHandler {
    void onConfigLogCallBack(int logFlag, String logStr);

    void onConfigProcessCallBack(int percent, int resultCode);

    void onConfigNotifyCallBack(int reason, String JSONString);
}
