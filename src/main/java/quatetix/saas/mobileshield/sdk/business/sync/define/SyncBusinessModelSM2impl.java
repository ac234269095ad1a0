/*
 * Implements the abstract key-management and signing operations by delegating to one
 * RequestMethodSM2 built from the given Context. It has the same shape as the RSA subclass.
 * However, no override here forwards the keyType argument, because the SM2 request calls take no
 * type. Identifier, tenant id and package name are fixed at construction and added to the calls
 * that use a password. keyExist and changePin are the only calls that pass the optional extra
 * parameter map. Base64 signature strings are decoded before verification.
 */
package quatetix.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;

public class SyncBusinessModelSM2impl extends SyncBusinessModel{

    private final RequestMethodSM2 requestMethod  ;
    private final String identifier;
    private final String tenantId;
    private final String packageName;

    /**
     * Null unless the four-argument constructor is used; it is only read by keyExist and
     * changePin.
     */
    private Map<String, String> extraParams = null;

    public SyncBusinessModelSM2impl(Context context, String id, String tenantId){
        this(context, id, tenantId, null);
    }

    public SyncBusinessModelSM2impl(Context context, String id, String tenantId, Map<String, String> extraParams){
        requestMethod = new RequestMethodSM2(context);
        this.identifier = id;
        this.tenantId = tenantId;
        // Resolved once from the Context at construction and shared by every call that sends a
        // package name.
        this.packageName = BusinessLocalPublicUtils.getPackageName(context);
        this.extraParams = extraParams;
    }

    @Override
    public String keyExist(int keyType, String name) throws SyncMobileShieldException {
        // keyType is not passed on; the lookup uses only name, identifier and tenant plus any
        // extra map.
        return requestMethod.withExtraParams(extraParams).keyExist(name,identifier,tenantId);
    }

    @Override
    public String generateKey(int keyType, String name, String pin, @Nullable String params) throws SyncMobileShieldException {
        return requestMethod.generateKey(identifier,packageName,tenantId,params,name,pin);
    }

    @Override
    public String getPublicKey(int keyType, String name) throws SyncMobileShieldException {
        // The key is found by name alone, with no identifier or tenant, just as in encData and
        // localVerify.
        return requestMethod.getPublicKey(name);
    }

    @Override
    public boolean changePin(int keyType,String name, String oldPin, String newPin) throws SyncMobileShieldException {
        // Calling withExtraParams first attaches the optional map for this PIN change, as keyExist
        // also does.
        return requestMethod.withExtraParams(extraParams).changePin(identifier,packageName,tenantId,name,oldPin,newPin);
    }

    @Override
    public boolean checkPin(int keyType,String name, String pin) throws SyncMobileShieldException {
        return requestMethod.checkPin(identifier,packageName,tenantId,name,pin);
    }

    @Override
    public byte[] decData(int keyType,String name, String pin, byte[] data) throws SyncMobileShieldException {
        return requestMethod.decryptData(identifier,packageName,tenantId,name,pin,data);
    }

    @Override
    public byte[] encData(int keyType,String name, byte[] data) throws SyncMobileShieldException {
        return requestMethod.encryptData(name, data);
    }

    @Override
    public String sign(int keyType, String name, String pin, byte[] data) throws SyncMobileShieldException {
        return requestMethod.sign(identifier,packageName,tenantId,name,pin,data);
    }

    @Override
    public boolean localVerify(int keyType,String name, byte[] data, String signature) throws SyncMobileShieldException {
        // The Base64 signature text is decoded into raw bytes before the request object checks it
        // against the key's public key.
        return requestMethod.localVerify(name,data, BusinessLocalPublicUtils.base64decode(signature));
    }

    @Override
    public boolean serverVerify(int keyType,String name, byte[] data, String signature) throws SyncMobileShieldException {
        return requestMethod.serverVerify(identifier, packageName, tenantId,name, data,BusinessLocalPublicUtils.base64decode(signature));
    }

    @Override
    public boolean certVerifySignature(byte[] cert, byte[] data, byte[] signature, int keyType) throws MobileShieldCryptoException {
        // This is a static call, so it uses neither the instance's requestMethod nor the passed
        // keyType.
        return RequestMethodSM2.verifyCertSignature(cert,data,signature);
    }

    @Override
    public String generateCSR(int keyType, String name, String pin, String subjectDN, String oidExtensions) throws SyncMobileShieldException {
        // subjectDN comes before the key name and pin in this argument order, with oidExtensions
        // last.
        return requestMethod.generateCsr(identifier,packageName,tenantId,subjectDN,name,pin,oidExtensions);
    }
}
