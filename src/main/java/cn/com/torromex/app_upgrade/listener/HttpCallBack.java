/*
 * Receives a POST result: the parsed JSON reply on success, or a text message on failure.
 */
package cn.com.torromex.app_upgrade.listener;

public interface HttpCallBack {

    void success(Object object);
    void fail(String message);

}
