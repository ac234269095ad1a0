/*
 * Implements the abstract key-management and signing operations by delegating each call to one
 * RequestMethodRSA built from the given Context. The constructor fixes the caller identifier,
 * tenant id and app package name. Most calls add these to the key name and password, while
 * getPublicKey, encData and localVerify pass only the key type and name. Only keyExist and
 * changePin pass the optional extra parameter map, through withExtraParams. Signatures that arrive
 * as Base64 strings are decoded to bytes here before being handed on.
 */
package quatetix.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;

public class SyncBusinessModelRSAimpl extends SyncBusinessModel {

    private final RequestMethodRSA requestMethod  ;
    private final String identifier;
    private final String tenantId;
    private final String packageName;

    /**
     * Optional map that is null when the three-argument constructor is used; it is read only by
     * keyExist and changePin.
     */
    private Map<String, String> extraParams = null;

    /**
     * Same as the four-argument form with no extra parameters, so extraParams stays null.
     */
    public SyncBusinessModelRSAimpl(Context context,String id,String tenantId){
        this(context, id, tenantId, null);
    }

    public SyncBusinessModelRSAimpl(Context context,String id,String tenantId,Map<String, String> extraParams){
        requestMethod = new RequestMethodRSA(context);
        this.identifier = id;
        this.tenantId = tenantId;
        // The package name is read once from the Context here and reused for every later call.
        this.packageName = BusinessLocalPublicUtils.getPackageName(context);
        this.extraParams = extraParams;
    }

    @Override
    public String keyExist(int keyType, String name) throws SyncMobileShieldException {
        // Unlike the other calls, this passes the key name first and the key type last, and it
        // takes no package name.
        return requestMethod.withExtraParams(extraParams).keyExist(name,identifier,tenantId,keyType);
    }

    @Override
    public String generateKey(int keyType, String name, String password, @Nullable String params) throws SyncMobileShieldException {
        // The optional params string is passed on unchanged even when null, placed before the key
        // name and password.
        return requestMethod.generateKey(identifier,packageName,tenantId,keyType,params,name,password);
    }

    @Override
    public String getPublicKey(int keyType, String name) throws SyncMobileShieldException {
        // Only the key type and name identify the key here; identifier, tenant and package are not
        // sent.
        return requestMethod.getPublicKey(keyType,name);
    }

    @Override
    public boolean changePin(int keyType, String name, String oldPassword, String newPassword) throws SyncMobileShieldException {

        // The request object returned by withExtraParams performs the PIN change, so the extra map
        // travels with this call too.
        return requestMethod.withExtraParams(extraParams).changePin(keyType,identifier,packageName,tenantId,name,oldPassword,newPassword);
    }

    @Override
    public boolean checkPin(int keyType, String name, String password) throws SyncMobileShieldException {

        return requestMethod.checkPin(identifier,packageName,tenantId,keyType,name,password);
    }

    @Override
    public byte[] decData(int keyType, String name, String password, byte[] data) throws SyncMobileShieldException {

        return requestMethod.decryptData(keyType,identifier,packageName,tenantId,name, password, data);
    }

    @Override
    public byte[] encData(int keyType, String name, byte[] data) throws SyncMobileShieldException {

        return requestMethod.encryptData(keyType, name, data);
    }

    @Override
    public String sign(int keyType, String name, String password, byte[] data) throws SyncMobileShieldException {

        return requestMethod.sign(identifier,packageName,tenantId,keyType,name,password,data);
    }

    @Override
    public boolean localVerify(int keyType, String name, byte[] data, String signData) throws SyncMobileShieldException {

        // signData is expected as Base64 text; it is decoded here so the request object receives
        // raw signature bytes.
        return requestMethod.localVerify(keyType, name, data, BusinessLocalPublicUtils.base64decode(signData));
    }

    @Override
    public boolean serverVerify(int keyType, String name, byte[] data, String signature) throws SyncMobileShieldException {

        return requestMethod. serverVerify(identifier, packageName, tenantId, keyType, name, data, BusinessLocalPublicUtils.base64decode(signature));
    }

    @Override
    public boolean certVerifySignature(byte[] cert, byte[] data, byte[] signature, int keyType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, MobileShieldCryptoException {
        // Unlike the SM2 subclass, keyType is forwarded so the request object can pick the
        // verification algorithm.
        return requestMethod.verifyCertSignature(cert,data,signature,keyType);
    }

    @Override
    public String generateCSR(int keyType, String name, String pin, String subjectDN, String oidExtensions) throws SyncMobileShieldException {
        // subjectDN comes before the key name and pin in this argument order, with oidExtensions
        // last.
        return requestMethod.generateCsr(identifier,packageName,tenantId,keyType,subjectDN,name,pin,oidExtensions);
    }
}
