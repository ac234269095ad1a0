/*
 * Small static helpers: the app id from the package name, a null-or-empty test, and local key
 * deletion routed to BusinessLocalPublicUtils.
 */
package quatetix.saas.mobileshield.sdk.internal.common;

import android.content.Context;

import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

public class CommonUtils {

    /** app的应用标识（包名） */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** 删除本地保存的用户密钥，SM2的密钥长度为256 */
    public static void deleteLocalKey(Context context, String userUid, String algType, int keyLength) {
        // The record type is SM2 alone, ignoring keyLength, or otherwise the type plus the length;
        // for example, RSA with 2048 gives RSA2048.
        BusinessLocalPublicUtils.deleteKey(context, userUid, "SM2".equals(algType) ? algType : algType + keyLength);
    }
}
