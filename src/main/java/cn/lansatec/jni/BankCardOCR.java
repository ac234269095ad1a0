/*
 * Keeps a record of every recognition handle it creates through the native engine, so that
 * releasing a handle only succeeds for one this object handed out.
 */
package cn.lansatec.jni;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// 银行卡识别句柄的创建与释放
public class BankCardOCR
{
    private final NativeBankCard engine = new NativeBankCard();
    private final Set<Long> handles = ConcurrentHashMap.newKeySet();

    // 用模型创建识别句柄
    public long createCardHandle(Context context, String modelPath)
    {
        long handle = engine.initBankCard(modelPath);
        handles.add(handle);
        return handle;
    }

    // 释放识别句柄：0 成功，-1 不是本对象创建的句柄；调用方给出的是句柄的低32位
    public int destroyCardHandle(int handle)
    {
        // Matches on the low 32 bits of each stored handle and removes every match. For example, a
        // stored handle 0x1_0000_0005 is released by passing 5.
        return handles.removeIf(created -> created.intValue() == handle) ? 0 : -1;
    }
}
