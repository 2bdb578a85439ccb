/*
 * Puts the native SecurityEngine and the device engine behind one lazily created singleton for
 * configuration, key download, local login, signing, verification and a challenge-response login
 * check. Most methods call SecurityEngine directly and turn its SecurityEngineException into a
 * SecEngineException that carries the same status. Setup goes through initSecurityEngine and
 * initUnionSignData. Keys are fetched with downloadUnionPrvKey and opened with loginLocalDevice.
 * doUnionAuth then signs a server challenge on a worker thread as the user the engine reports as
 * logged in. Global integer attribute 52 is state shared between the SM9 download and login paths,
 * and each of them writes it just before calling the engine.
 */
package com.velrolor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velrolor.api.SecEngineException;

import org.json.JSONException;
import org.json.JSONObject;

public class Olym_UnionSign_SecurityEngine {
    /**
     * Held in a volatile field so that the unlocked null check in getInstance sees a fully built
     * engine once another thread has published it.
     */
    private static volatile Olym_UnionSign_SecurityEngine olym_unionSign_securityEngine;
    /**
     * Format pattern whose %s takes the caller's base address, so a base of "base" becomes
     * "base/appQrcode.php", the challenge endpoint that doUnionAuth fetches.
     */
    private static final String authChallengeUrl = "%s/appQrcode.php";

    /**
     * Fetched once when the singleton is built. Initialization, user enumeration, the IBC server
     * setting and the verify-code request all go through it rather than through SecurityEngine.
     */
    private Olym_Device_SecurityEngine olym_device_securityEngine = Olym_Device_SecurityEngine.getInstance();
    public static String TAG = "Olym_UnionSign_SecurityEngine";
    /**
     * Values written to global integer attribute 52 to pick the SM9 variant: 0 for a lite key and
     * 1 for a PCS key.
     */
    private static final int SM9_LITE_ATTRIBUTE = 0;
    private static final int SM9_PCS_ATTRIBUTE = 1;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each building one.
     */
    public static Olym_UnionSign_SecurityEngine getInstance() {
        if (null == olym_unionSign_securityEngine) {
            synchronized (Olym_UnionSign_SecurityEngine.class) {
                if (null == olym_unionSign_securityEngine) {
                    olym_unionSign_securityEngine = new Olym_UnionSign_SecurityEngine();
                }
            }
        }
        return olym_unionSign_securityEngine;
    }

    /**
     * Private, so getInstance is the only way to get the engine.
     */
    private Olym_UnionSign_SecurityEngine() {
    }

    /**
     * Uses the static global-attribute call, not the per-instance one used by the device setters.
     * As in most methods here, a SecurityEngineException is rethrown as SecEngineException,
     * keeping only its status.
     */
    public void setVerifyServer(String serverIp) throws SecEngineException {
        try {
            Log.i(TAG, "setVerifyServer Method");
            SecurityEngine.SetGlobalStringAttribute(51, serverIp);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Writes the serial as a string attribute on the shared SecurityEngine instance. Nothing here
     * checks it, so a null or empty value is passed through unchanged.
     */
    public void setDeviceSerial(String IMEI) throws SecEngineException {
        try {
            Log.i(TAG, "setDeviceSerial Method");
            SecurityEngine.getInstance().SetEngineStringAttribute(23, IMEI);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    public void setDeviceName(String name) throws SecEngineException {
        try {
            Log.i(TAG, "setDeviceName Method");
            SecurityEngine.getInstance().SetEngineStringAttribute(49, name);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * doAuthAction sends this value as "cert" only when the logged-in key is SM2_PCS_KEY, which is
     * the type for which downloadSM2Private requests a certificate.
     */
    public String getCertContent() throws SecEngineException {
        try {
            Log.i(TAG, "getCertContent Method");
            return SecurityEngine.getInstance().GetEngineStringAttribute(25);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Global attribute 52 is set to SM9_PCS_ATTRIBUTE. Login uses the same value for
     * SM9_PCS_KEY, so it must be set before the download.
     */
    public void downloadSM9Private(String userId, String password, String code) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM9Private Method");
            SecurityEngine.SetGlobalIntegerAttribute(52, SM9_PCS_ATTRIBUTE);
            SecurityEngine.getInstance().DownloadPrivateKey(userId, password, "SM9_THRESHOLD", -9, 1, "", code);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Global attribute 52 is set to SM9_LITE_ATTRIBUTE. It is the only difference
     * from downloadSM9Private.
     */
    public void downloadSM9LitePrivate(String userId, String password, String code) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM9LitePrivate Method");
            SecurityEngine.SetGlobalIntegerAttribute(52, SM9_LITE_ATTRIBUTE);
            SecurityEngine.getInstance().DownloadPrivateKey(userId, password, "SM9_THRESHOLD", -9, 1, "", code);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Runs three engine steps in order: fetch the SM2 threshold key, build a CSR for the subject,
     * then submit that CSR. The request needs the CSR from the step before it, and a failure at
     * any step throws before the later steps run.
     */
    public void downloadSM2Private(String userId, String password, String code, String subject) throws SecEngineException {
        try {
            Log.i(TAG, "downloadSM2Private Method");
            SecurityEngine.getInstance().DownloadPrivateKey(userId, password, "SM2_THRESHOLD", -2, 1, "", code);
            String strCSR = SecurityEngine.getInstance().GenerateCSR(userId, subject);
            SecurityEngine.getInstance().RequestCertificate(userId, subject, strCSR);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Logs the named user out through the engine only. It does not change attribute 52 or the
     * device engine.
     */
    public void logoutLocalDevice(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "logoutLocalDevice Method");
            SecurityEngine.getInstance().LogoutWithUser(userId);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Signs a hash as signerID. The caller owns both buffers and the one-element outputLen array,
     * and they are passed on without any size check here.
     */
    public void cryptSignHashData(String signerID, byte[] inputData, int inputLen, byte[] outputData, int[] outputLen, int hashType) throws SecEngineException {
        try {
            Log.i(TAG, "cryptSignHashData Method");
            SecurityEngine.getInstance().CryptSignHashData(signerID, inputData, inputLen, outputData, outputLen, hashType);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Returns nothing, so any result the engine reports as an error reaches the caller only as a
     * SecEngineException.
     */
    public void cryptVerifySignHashData(String currentUser, byte[] inputData, int inputLen, byte[] signerData, int signerLen, String signer, int algType) throws SecEngineException {
        try {
            Log.i(TAG, "cryptVerifySignHashData Method");
            SecurityEngine.getInstance().CryptVerifySignHashData(currentUser, inputData, inputLen, signerData, signerLen, signer, algType);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    public byte[] getThresholdSyncInfo(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "getThresholdSyncInfo Method");
            return SecurityEngine.getInstance().GetThresholdSyncInfo(userId);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * smpub and smpub_len are passed as given, and nothing here checks that the length fits the
     * array.
     */
    public void exportPrivateKeyData(String userId, byte[] smpub, int smpub_len, String password, String destMachine) throws SecEngineException {
        try {
            Log.i(TAG, "exportPrivateKeyData Method");
            SecurityEngine.getInstance().ExportPrivateKeyData(userId, smpub, smpub_len, password, destMachine);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    public String getThresholdSyncPrivate(String userPassword) throws SecEngineException {
        try {
            Log.i(TAG, "getThresholdSyncPrivate Method");
            return SecurityEngine.getInstance().GetThresholdSyncPrivate(userPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Reads private string attribute 7 of the user's key. doAuthAction sends this value as
     * "assist" when it is not empty.
     */
    public String getPrivateStringAttribute(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "getPrivateStringAttribute Method");
            return SecurityEngine.getInstance().GetPrivateStringAttribute(userId, 7);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Reads private string attribute 5. getPrvKeyType turns the values "1", "2" and "4" into key
     * types.
     */
    public String getPrivateTypeStringAttribute(String userId) throws SecEngineException {
        try {
            Log.i(TAG, "getPrivateTypeStringAttribute Method");
            return SecurityEngine.getInstance().GetPrivateStringAttribute(userId, 5);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Passes straight to the device engine with no handler of its own, so its errors reach the
     * caller as that engine throws them.
     */
    public void initSecurityEngine(Context context) throws SecEngineException {
        this.olym_device_securityEngine.initSecurityEngine(context);
    }

    /**
     * Applies settings in a fixed order: verify server, serial, optional name, then IBC server. An
     * exception stops the sequence and leaves the earlier settings in place. A null name is
     * skipped, but an empty name is still written.
     */
    public void initUnionSignData(String ibcServer, String verifyServer, String deviceSerial, String deviceName) throws SecEngineException {
        setVerifyServer(verifyServer);
        setDeviceSerial(deviceSerial);
        if (deviceName != null) {
            setDeviceName(deviceName);
        }
        this.olym_device_securityEngine.setIBCServer(ibcServer);
    }

    public String[] enumUsers() throws SecEngineException {
        return this.olym_device_securityEngine.enumUsers();
    }

    /**
     * Starts two-factor authentication on the device engine with the fixed arguments 1 and 1 and
     * two empty strings.
     */
    public void getVerifyCode(String userId, String password) throws SecEngineException {
        this.olym_device_securityEngine.startTwoFactorAuth(userId, password, 1, 1, "", "");
    }

    /**
     * For the SM9 types, writes attribute 52 before logging in, so login uses the same variant
     * value the matching download wrote. SM2 logs in without touching it. UNKOWN_KEY matches no
     * case and does nothing.
     */
    public void loginLocalDevice(UnionKeyType keyType, String userId, String password) throws SecEngineException {
        try {
            switch (keyType) {
                case SM9_LITE_KEY:
                    SecurityEngine.SetGlobalIntegerAttribute(52, SM9_LITE_ATTRIBUTE);
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, userId, password, "SM9_THRESHOLD", -9);
                    break;
                case SM9_PCS_KEY:
                    SecurityEngine.SetGlobalIntegerAttribute(52, SM9_PCS_ATTRIBUTE);
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, userId, password, "SM9_THRESHOLD", -9);
                    break;
                case SM2_PCS_KEY:
                    SecurityEngine.getInstance().LoginLocalDeviceMultiEx(0, userId, password, "SM2_THRESHOLD", -2);
                    break;
            }
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * First calls LoginLocalDevice with an empty user and password. It then downloads by key type
     * through the singleton field, which is this same object. UNKOWN_KEY performs only that first
     * login.
     */
    public void downloadUnionPrvKey(UnionKeyType keyType, String userId, String password, String code, String extraInfo) throws SecEngineException {
        try {
            SecurityEngine.getInstance().LoginLocalDevice(0, "", "");
            switch (keyType) {
                case SM9_LITE_KEY:
                    olym_unionSign_securityEngine.downloadSM9LitePrivate(userId, password, code);
                    break;
                case SM9_PCS_KEY:
                    olym_unionSign_securityEngine.downloadSM9Private(userId, password, code);
                    break;
                case SM2_PCS_KEY:
                    // The SM2 path needs a CSR subject, so a null or empty extraInfo is replaced
                    // by a fixed default subject. Any other value is used unchanged.
                    if (extraInfo == null || extraInfo.equals("")) {
                        extraInfo = "/C=CN/ST=GuangDong/O=Example Org/CN=13800000000/CN=user0001";
                    }
                    olym_unionSign_securityEngine.downloadSM2Private(userId, password, code, extraInfo);
                    break;
            }
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * signatureLength is a one-element array so the caller can read the signature size after the
     * call, as doAuthAction does.
     */
    public void signData(byte[] message, int messageLength, byte[] signature, int[] signatureLength) throws SecEngineException {
        try {
            Log.i(TAG, "signData Method");
            SecurityEngine.getInstance().CryptSignData(message, messageLength, signature, signatureLength);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Returns nothing, so an error the engine reports reaches the caller only as the thrown
     * exception.
     */
    public void verifySignData(byte[] message, int messageLength, byte[] signature, int signatureLength, String userId) throws SecEngineException {
        try {
            Log.i(TAG, "verifySignData Method");
            SecurityEngine.getInstance().CryptVerifySignData(message, messageLength, signature, signatureLength, userId);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * Fetches, signs and submits on a new thread and returns at once. The callback, if there is
     * one, runs on that thread: success when doAuthAction returns null, failure for any message,
     * including one from a parse or engine error. With no callback the outcome is dropped.
     */
    public void doUnionAuth(String requestUrl, UnionAuthCallBack unionAuthCallBack) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String authUrl = String.format(Olym_UnionSign_SecurityEngine.authChallengeUrl, requestUrl);
                String authChallengeResponse = UnionRequest.doGET(authUrl);
                // A missing response becomes an empty string, which JSONObject rejects with a
                // JSONException. doAuthAction turns that into a message, so the caller gets
                // doUnionAuthFaile instead of an uncaught error.
                if (authChallengeResponse == null) {
                    authChallengeResponse = "";
                }
                String result = Olym_UnionSign_SecurityEngine.this.doAuthAction(authChallengeResponse);
                if (unionAuthCallBack != null) {
                    if (result == null) {
                        unionAuthCallBack.doUnionAuthSuccess();
                    } else {
                        unionAuthCallBack.doUnionAuthFaile();
                    }
                }
            }
        }.start();
    }

    /**
     * Maps private attribute 5: "1" gives SM9_LITE_KEY, "2" gives SM9_PCS_KEY and "4" gives
     * SM2_PCS_KEY. Any other value, such as "3", stays UNKOWN_KEY.
     */
    public UnionKeyType getPrvKeyType(String userId) throws SecEngineException {
        UnionKeyType currentUnionKeyType = UnionKeyType.UNKOWN_KEY;
        String keyType = olym_unionSign_securityEngine.getPrivateTypeStringAttribute(userId);
        if (keyType.equals("1")) {
            currentUnionKeyType = UnionKeyType.SM9_LITE_KEY;
        } else if (keyType.equals("2")) {
            currentUnionKeyType = UnionKeyType.SM9_PCS_KEY;
        } else if (keyType.equals("4")) {
            currentUnionKeyType = UnionKeyType.SM2_PCS_KEY;
        }
        return currentUnionKeyType;
    }

    /**
     * Reads engine string attribute 7 as the logged-in user id. doAuthAction sends it as "sid" and
     * uses it for the assist and key-type lookups.
     */
    public String getCurrentLoginUserId() throws SecEngineException {
        try {
            return SecurityEngine.getInstance().GetEngineStringAttribute(7);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /** Answers the server challenge; returns null on success, otherwise an error message. */
    private String doAuthAction(String jsonResponse) {
        // Stays null unless a step sets a message, and doUnionAuth treats null as success.
        String result = null;
        try {
            JSONObject jsonResponseObject = new JSONObject(jsonResponse);
            int qrCode = jsonResponseObject.getInt("code");
            // Only code 1 carries a challenge. Any other code ends here with the server's msg, or
            // with an empty string if msg is absent, which still counts as failure.
            if (qrCode == 1) {
                String dataStr = jsonResponseObject.getString("data");
                // The challenge is nested: "data" holds a JSON string that is parsed a second
                // time.
                JSONObject jsonObject = new JSONObject(dataStr);
                int ver = jsonObject.getInt("ver");
                String submitUrl = jsonObject.getString("url");
                String rand = jsonObject.getString("rand");
                // These three values are not used, but getInt and getString throw JSONException
                // for a missing key, so the challenge fails unless all three keys are present.
                jsonObject.getInt("ibcversion");
                jsonObject.getString("domain");
                jsonObject.getString("ibcurl");
                String hashtype = jsonObject.getString("hashtype");
                int didsync = jsonObject.getInt("didsync");
                String deviceId = UnionTools.getDeviceId();
                String plainString = null;
                String assist = null;
                String sha256 = UnionTools.getSHA256StrJava(deviceId);
                // The signed text is rand, then the submit URL, then a device suffix. With didsync
                // 0, hashtype "none" adds nothing, "sha256" adds the digest string and any other
                // value adds the raw device id. Any nonzero didsync adds the raw id. Example: rand
                // "r7", url "u" and hashtype "none" give "r7u".
                if (didsync == 0) {
                    if (hashtype.equals("none")) {
                        plainString = rand + submitUrl;
                    } else if (hashtype.equals("sha256")) {
                        plainString = rand + submitUrl + sha256;
                    } else {
                        plainString = rand + submitUrl + deviceId;
                    }
                } else {
                    plainString = rand + submitUrl + deviceId;
                }
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] plain = plainString.getBytes();
                // signatureLength[0] starts as the 256-byte capacity. Base64 encoding then reads
                // signatureLength[0] after the call, so only that many bytes are sent.
                byte[] signature = new byte[256];
                int[] signatureLength = {signature.length};
                signData(plain, plain.length, signature, signatureLength);
                String responseSignature = UnionBase64.encode(signature, signatureLength[0]);
                // sid, assist and the key type all come from the id the engine reports as logged
                // in.
                String currentUserId = getCurrentLoginUserId();
                assist = getPrivateStringAttribute(currentUserId);
                JSONObject submitJsonObject = new JSONObject();
                // Sets how the device appears in the submission. didsync 1 sends the digest as
                // didhash. With any other didsync, "full" sends the raw id as did, "sha256" sends
                // the digest as didhash, and any other hashtype sends neither.
                if (didsync == 1) {
                    submitJsonObject.put("didhash", sha256);
                } else if (hashtype.equals("full")) {
                    submitJsonObject.put("did", deviceId);
                } else if (hashtype.equals("sha256")) {
                    submitJsonObject.put("didhash", sha256);
                }
                submitJsonObject.put("alg", "CHAP");
                submitJsonObject.put("rand", rand);
                submitJsonObject.put("resp", responseSignature);
                submitJsonObject.put("sid", currentUserId);
                submitJsonObject.put("ver", ver);
                submitJsonObject.put("hashtype", hashtype);
                // The key type read from attribute 5 decides both whether the certificate is
                // attached and which keytype label is sent.
                UnionKeyType mUnionKeyType = getPrvKeyType(currentUserId);
                if (mUnionKeyType == UnionKeyType.SM2_PCS_KEY) {
                    String certContent = getCertContent();
                    submitJsonObject.put("cert", certContent);
                }
                if (!TextUtils.isEmpty(assist)) {
                    submitJsonObject.put("assist", assist);
                }
                String prvKeyType = null;
                // SM2_PCS_KEY is labelled SM2_LITE and SM9_PCS_KEY is labelled SM9_PCS.
                // SM9_LITE_KEY and UNKOWN_KEY both get SM9_LITE.
                if (mUnionKeyType == UnionKeyType.SM2_PCS_KEY) {
                    prvKeyType = "SM2_LITE";
                } else if (mUnionKeyType == UnionKeyType.SM9_PCS_KEY) {
                    prvKeyType = "SM9_PCS";
                } else {
                    prvKeyType = "SM9_LITE";
                }
                submitJsonObject.put("keytype", prvKeyType);
                String doAuthJson = submitJsonObject.toString();
                // The reply must contain both code and msg. A missing msg raises JSONException
                // even when code is 1, and any code other than 1 returns msg as the failure.
                String doAuthResponse = UnionRequest.doPOST(submitUrl, doAuthJson);
                JSONObject doAuthObject = new JSONObject(doAuthResponse);
                int code = doAuthObject.getInt("code");
                String msg = doAuthObject.getString("msg");
                if (code != 1) {
                    result = msg;
                }
            } else {
                result = jsonResponseObject.optString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = e.getMessage();
        } catch (SecEngineException e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Key types used by the download, login and authentication methods. UNKOWN_KEY is what
     * getPrvKeyType returns for an unrecognised attribute value, and it matches no case in the
     * switch statements.
     */
    public enum UnionKeyType {
        SM2_PCS_KEY,
        SM9_PCS_KEY,
        SM9_LITE_KEY,
        UNKOWN_KEY
    }

    /**
     * Both methods are called on the worker thread that doUnionAuth starts, not on the thread that
     * called it.
     */
    public interface UnionAuthCallBack {
        void doUnionAuthSuccess();

        void doUnionAuthFaile();
    }
}
