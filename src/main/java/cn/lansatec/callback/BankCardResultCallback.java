package cn.lansatec.callback;

import cn.lansatec.jni.BankCardInfo;

// 结果返回接口类
public interface  BankCardResultCallback
{
    // 银行卡识别图片后返回数据结果
    void  bankCardData(BankCardInfo bankCardInfo);
}
