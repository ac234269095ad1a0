/*
 * Fixed set of failure reasons handed to CAFaceLiveCallBack.fail. Each constant pairs a hex-style
 * code string with a Chinese message, and the constructor assigns both fields once per constant.
 */
package com.torromex.sccayuncongauth.config;

/**
 * 管理所有错误码的类
 */

public enum ErrorCode {


    // 文件存储失败
    LIVE_FACE_FILE_SAVE_FAIL("0x1001", "文件存储失败"),

    // 获取权限失败
    PERMISSION_FAIL("0x1002", "获取权限失败"),

    // 用户取消了
    USER_CANCEL_FAIL("0x1003", "用户取消了"),

    // 活体检测失败
    LIVE_FACE_FAIL("0x1004", "活体检测失败"),

    // 没有initSDK,获取license失败
    NOT_INIT_SDK("0x1005", "没有initSDK,获取license失败");

    // 成员变量
    public String code;
    public String msg;

    ErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
