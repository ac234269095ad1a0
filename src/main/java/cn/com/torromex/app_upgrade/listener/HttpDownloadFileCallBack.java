/*
 * Reports a download's total size, percent progress, saved file path, or an error message.
 */
package cn.com.torromex.app_upgrade.listener;

public interface HttpDownloadFileCallBack {

    void maxFileSize(int maxFileSize);
    void downloading(int progress);
    void finish(String filePath);
    void error(String errorMsg);

}
