package com.jd.smart.jdlink;

public class JDLink {

    static {
        // If the library is absent, loading throws UnsatisfiedLinkError. The class then fails on
        // every later access.
        System.loadLibrary("JDLinklib");
    }

    private JDLink() {
    }

    /**
     * Built once, on the first getInstance call. The private constructor prevents other instances.
     */
    private static final class JDLinkHolder {
        private static final JDLink INSTANCE = new JDLink();
    }

    public static JDLink getInstance() {
        return JDLinkHolder.INSTANCE;
    }


    /*
       *get version
    */
    public native String joylink2_get_version();                                            //获取SDK版本信息字符串


    /*
      process one step config,input:udp msg; output: msg rsp
   */
    public native int joylink2_onestep_config(byte[] msgBuffer, int buffLen);                     //一次性发送消息


    /*
     * history log
     * 0:off
     * 1：on
     * return void
    */
    public native void joylink2_log_switch(int onOff);                                   //日志开关

    /*
    * exec cmd ,return magic string
    * 可以通过此命令实现读取SDK内数据参数，参数设置等目的
    */
    public native String joylink2_cmd_exec(String cmd);             //获取SDK当前信息

}
