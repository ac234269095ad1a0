/*
 * Converts a loosely typed value to int: Numbers go through intValue, which truncates decimals;
 * null or anything else gives defVal.
 */
package cn.lansatec;

// 工具类
public class Utils
{
    // 取整数值，不是数字时返回默认值
    public static int getIntVal(Object val, int defVal)
    {
        return val instanceof Number ? ((Number) val).intValue() : defVal;
    }
}
