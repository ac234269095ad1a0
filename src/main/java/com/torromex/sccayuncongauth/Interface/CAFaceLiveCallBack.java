/*
 * Callback with one method per outcome: success receives signature and delta strings, and fail
 * receives an ErrorCode.
 */
package com.torromex.sccayuncongauth.Interface;

import com.torromex.sccayuncongauth.config.ErrorCode;

public interface CAFaceLiveCallBack {

    // 成功回调
    void success(String signature, String delta);

    // 失败回调
    void fail(ErrorCode errorCode);
}
