/*
 * Plain mutable pair; both fields stay null until set.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean;

/**
 * 批量解密的一条密文：encKey 为用公钥加密的SM4密钥（SM2 C1C3C2），encData 为该密钥SM4-ECB加密的数据（PKCS#7填充），均为Base64
 */
public class BxCipherDecObj {
    public String encKey;
    public String encData;
}
