/*
 * Wraps the SecurityEngine singleton in a second singleton that Android callers use for engine
 * setup, listing local keys, device and server login, mail-key and mobile-ID activation, password
 * changes and engine attributes. Call initSecurityEngine or initSecurityEngineWithNtls with a
 * Context before the other methods. The NTLS variant also starts the proxy one time and stores its
 * handle and two ports. Most public methods log their name, forward to SecurityEngine, and turn a
 * caught SecurityEngineException into a SecEngineException with the same status code. The two
 * login methods chain enumUsers, an engine login and checkPrivatePeriod, and fall back to a
 * mail-key download or a verification-code request.
 */
package com.velrolor;

import android.content.Context;
import android.util.Log;

import com.velrolor.api.SecEngineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Holds no key material itself; its only state is the NTLS-loaded flag and the proxy ports. All
 * engine work goes to SecurityEngine, through its singleton or its static methods.
 */
public class Olym_Device_SecurityEngine {
    /**
     * Public and not final, so any caller can change the log tag that every Log.i call in this
     * class uses.
     */
    public static String TAG = "Olym_Device_SecurityEngine";
    /**
     * Volatile, so the double-checked lock in getInstance never hands another thread a reference
     * to a half-built object.
     */
    private static volatile Olym_Device_SecurityEngine olymDeviceSecurityEngine;
    /**
     * Becomes true only after ProxyInit and all three attribute reads succeed. A repeated NTLS
     * init therefore does not start the proxy again. Only exitInstance clears it.
     */
    private boolean isLoadNTLS = false;
    /**
     * Static proxy ports read from engine integer attributes during NTLS init. They stay 0 until
     * that init runs, and exitInstance does not reset them.
     */
    private static int m_HttpProxyPort;
    private static int m_SocksProxyPort;

    /**
     * The first null check skips locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static Olym_Device_SecurityEngine getInstance() {
        if (null == olymDeviceSecurityEngine) {
            synchronized (Olym_Device_SecurityEngine.class) {
                if (null == olymDeviceSecurityEngine) {
                    olymDeviceSecurityEngine = new Olym_Device_SecurityEngine();
                }
            }
        }
        return olymDeviceSecurityEngine;
    }

    /**
     * 初始化SE全锁
     *
     * @throws SecEngineException
     */
    public void initSecurityEngine(Context context) throws SecEngineException {
        // Runs the shared init with proxy setup off, so WITHNTLS is left as it is and no proxy is
        // started.
        initSecurityEngine(context, false);
    }

    /**
     * 初始化SE全锁及NTLS
     *
     * @throws SecEngineException
     */
    public void initSecurityEngineWithNtls(Context context) throws SecEngineException {
        // Runs the shared init with initProxy true, which sets SecurityEngine.WITHNTLS and runs
        // proxy setup the first time.
        initSecurityEngine(context, true);
    }

    /**
     * 初始化SE
     *
     * @param context
     * @throws SecEngineException
     */
    private void initSecurityEngine(Context context, boolean initProxy) throws SecEngineException {
        // The outer try covers Init, ProxyInit and the attribute reads. Any
        // SecurityEngineException from them is rethrown as SecEngineException with the same
        // status.
        try {
            // try-with-resources closes the asset stream. An IOException, such as a missing
            // ErrorMsg.xml, is swallowed, so init goes on without loading the message table.
            try (InputStream errorXmlInputStream = context.getAssets().open("ErrorMsg.xml")) {
                SecurityEngineExceptionData.getInstance().init(errorXmlInputStream);
            } catch (IOException e) {
            }

            // Takes the app's files directory and cuts it at its last slash, so the engine gets
            // the parent app data directory. For example, "/data/user/0/pkg/files" becomes
            // "/data/user/0/pkg".
            String keyPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
            if (keyPath != null) {
                keyPath = keyPath.substring(0, keyPath.lastIndexOf("/"));
            }
            // The static flag is set before getInstance and Init are called. Nothing here sets it
            // back to false, so a plain init after an NTLS init leaves it true until exitInstance.
            if (initProxy) {
                SecurityEngine.WITHNTLS = true;
            }
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            // Init is static and runs on every call to this method, including repeated ones. Only
            // the proxy block below is guarded.
            SecurityEngine.Init(keyPath);

            // The proxy block runs only when NTLS is requested and has not yet loaded in this
            // instance.
            if (initProxy && !isLoadNTLS) {
                //初始化NTLS
                securityEngine.ProxyInit();
                // The handle is stored directly on the engine's m_proxyHandle field. The two ports
                // go into this class's static fields.
                securityEngine.m_proxyHandle = securityEngine.GetEngineIntegerAttribute(16);
                m_HttpProxyPort = securityEngine.GetEngineIntegerAttribute(17);
                m_SocksProxyPort = securityEngine.GetEngineIntegerAttribute(18);
                isLoadNTLS = true;
            }
        } catch (SecurityEngineException e) {
            // Only the status code moves to the new exception. The original cause and message are
            // not passed on.
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 枚举本地全部的用户证书
     *
     * @return 返回经过分割处理后的全部的用户证书
     * @throws SecEngineException
     */
    public String[] enumUsers() throws SecEngineException {
        // Builds the list of local user IDs by parsing the semicolon-separated string from
        // getDevicePrivateInfo.
        String[] mPrivKeyArray = null;

        String devicePrivateInfo = getDevicePrivateInfo();
        // When the engine returns null, the method returns null rather than an empty array, so
        // callers must null-check.
        if (devicePrivateInfo == null) {
            return null;
        }
        Log.i(TAG, "enumUsers Method");
        // For example, "2;x;2;Alice;Bob" splits into five fields. Field 1 is never read.
        String[] devicePrivateInfoArray = devicePrivateInfo.split(";");
        // When the first field is below 1, the method throws status -2013 without reading the
        // rest. A non-numeric field throws NumberFormatException.
        if (Integer.parseInt(devicePrivateInfoArray[0]) < 1) {
            //没有私钥
            int ret = -2013;

            SecEngineException mSecEngineException = new SecEngineException(ret);

            throw mSecEngineException;
        }

        // The third field is the count of IDs that follow. In "2;x;2;Alice;Bob" it is 2, so fields
        // 3 and 4 are read. A count larger than the number of fields present throws
        // ArrayIndexOutOfBoundsException.
        int keyNum = Integer.parseInt(devicePrivateInfoArray[2]);
        if (keyNum >= 1) {
            mPrivKeyArray = new String[keyNum];
            for (int i = 0; i < keyNum; i++) {
                // IDs are lowercased, so loginLocalDevice compares them without regard to case.
                // "Alice" is stored as "alice".
                mPrivKeyArray[i] = devicePrivateInfoArray[i + 3].toLowerCase();
            }
        } else {
            // A count below 1 yields a one-element array holding "", not an empty array. It never
            // equals a non-empty user ID.
            mPrivKeyArray = new String[]{""};
        }

        return mPrivKeyArray;
    }

    /**
     * 获取私钥信息
     *
     * @param userID 用户id
     * @return 返回私钥信息
     * @throws SecEngineException
     */
    public String getPrivateInfo(String userID) throws SecEngineException {
        // The "" default is never returned on failure, because the catch rethrows. Callers get
        // exactly what GetPrivateInfo returns.
        String privateInfo = "";
        try {
            Log.i(TAG, "getPrivateInfo Method");
            privateInfo = SecurityEngine.getInstance().GetPrivateInfo(userID);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return privateInfo;
    }

    /**
     * 获取设备私钥信息
     *
     * @return 返回设备私钥信息
     * @throws SecEngineException
     */
    public String getDevicePrivateInfo() throws SecEngineException {
        // Supplies the raw string that enumUsers parses. A null result passes straight through.
        String devicePrivateInfo = null;
        try {
            Log.i(TAG, "getDevicePrivateInfo Method");
            devicePrivateInfo = SecurityEngine.getInstance().GetDevicePrivateInfo();
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return devicePrivateInfo;
    }

    /**
     * 设置后台服务器地址
     *
     * @param ibcServerAddr
     * @throws SecEngineException
     */
    public void setIBCServer(String ibcServerAddr) throws SecEngineException {
        try {
            Log.i(TAG, "setIBCServer Method");
            // Forwards the server address unchanged. Nothing is validated here.
            SecurityEngine.getInstance().SetIBCServer(ibcServerAddr);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 判断当前是否登陆
     *
     * @param userID 用户id
     * @return 已登陆, 返回true; 否则, 返回false
     * @throws SecEngineException
     */
    public boolean isUserLogined(String userID) throws SecEngineException {
        try {
            Log.i(TAG, "isUserLogined Method");
            // Returns the engine's answer directly. A SecurityEngineException becomes
            // SecEngineException with the same status.
            return SecurityEngine.getInstance().IsUserLogined(userID);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 登录本地设备多用户, 登录失败时, 邮箱用户下载邮箱密钥, 否则获取验证码
     *
     * @param userID
     * @param password
     * @param domain
     * @param version
     * @return 返回用户状态 1：登录成功，2：验证邮箱
     * @throws SecEngineException
     */
    public int loginLocalDeviceMultiEx(String userID, String password, String domain, int version) throws SecEngineException {
        SecurityEngine securityEngine = null;
        try {
            securityEngine = SecurityEngine.getInstance();
            try {
                Log.i(TAG, "loginLocalDeviceMultiEx Method");
                // Tries a real multi-user login first. On success, the key's period check below
                // decides whether the call still succeeds.
                securityEngine.LoginLocalDeviceMultiEx(1, userID, password, domain, version);
                int[] leaveDay = new int[1];
                leaveDay[0] = 0;
                // The period check runs with an empty user ID, and the remaining-days value is
                // thrown away. A failure surfaces as SecEngineException instead of returning 1.
                checkPrivatePeriod("", leaveDay);
            } catch (SecurityEngineException e) {
                // Only these three statuses trigger the fallback. Any other status is rethrown
                // unchanged.
                if (-2002 == e.getStatus() || -93 == e.getStatus() || -45 == e.getStatus()) {
                    try {
                        // A login with empty credentials runs before the download or code request.
                        // Any exception from it is printed and ignored, so the fallback always
                        // goes on.
                        securityEngine.LoginLocalDevice(1, "", "");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    // The email regex picks the branch. A mail ID downloads its key and reports 1,
                    // the same value as a successful login. Any other ID gets a verification code
                    // and reports 2.
                    if (isEmail(userID)) {
                        securityEngine.DownloadMailKeyEx(userID, password, domain, version);
                        return 1;
                    } else {
                        getVerifyCode(userID, password);
                        return 2;
                    }
                } else {
                    SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

                    throw mSecEngineException;
                }
            }

            return 1;
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 登录本地设备多用户, 设备没有该用户私钥或登录失败时, 邮箱用户下载邮箱密钥, 否则获取验证码
     *
     * @param userID
     * @param password
     * @return 返回用户状态 1：登录成功，2：验证邮箱
     * @throws SecEngineException
     */
    public int loginLocalDevice(String userID, String password) throws SecEngineException {
        SecurityEngine securityEngine = null;
        boolean deviceHasLoginId = false;
        try {
            //是否存在私钥
            String[] mPrivKeyArray = enumUsers();
            if (mPrivKeyArray != null) {
                for (int i = 0; i < mPrivKeyArray.length; i++) {
                    // userID is lowercased to match the lowercased list. "Alice" matches "alice".
                    // A null userID throws NullPointerException here.
                    if (mPrivKeyArray[i].equals(userID.toLowerCase())) {
                        deviceHasLoginId = true;
                        break;
                    }
                }
            }

            securityEngine = SecurityEngine.getInstance();
            // When the device has no key for this user, no login is tried. The method goes
            // straight to the empty-credential login and then the mail-key or verification-code
            // branch.
            if (!deviceHasLoginId) {
                try {
                    securityEngine.LoginLocalDevice(1, "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isEmail(userID)) {
                    securityEngine.DownloadMailKey(userID, password);
                    return 1;
                } else {
                    getVerifyCode(userID, password);
                    return 2;
                }
            } else {
                try {
                    Log.i(TAG, "loginLocalDevice Method");
                    // The user's key is on the device, so the multi-user login is tried and then
                    // the key period is checked, as in loginLocalDeviceMultiEx.
                    securityEngine.LoginLocalDeviceMulti(1, userID, password);
                    int[] leaveDay = new int[1];
                    leaveDay[0] = 0;
                    checkPrivatePeriod("", leaveDay);
                } catch (SecurityEngineException e) {
                    // The status set differs from loginLocalDeviceMultiEx: -49 is used here where
                    // that method uses -45.
                    if (-2002 == e.getStatus() || -93 == e.getStatus() || -49 == e.getStatus()) {
                        try {
                            securityEngine.LoginLocalDevice(1, "", "");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        if (isEmail(userID)) {
                            // Uses DownloadMailKey without domain and version, unlike the Ex
                            // login.
                            securityEngine.DownloadMailKey(userID, password);
                            return 1;
                        } else {
                            getVerifyCode(userID, password);
                            return 2;
                        }
                    } else {
                        SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

                        throw mSecEngineException;
                    }
                }
            }

            return 1;
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 使用Chap方式登入SE
     *
     * @param challengeData
     * @throws SecurityEngineException
     */
    public String loginSystemWithChap(String challengeData) throws SecurityEngineException {
        String userID = "";
        try {
            Log.i(TAG, "loginSystemWithChap Method");
            // Returns the user ID that the engine reports for the challenge. Errors keep their
            // status.
            userID = SecurityEngine.getInstance().LoginSystemWithChap(challengeData);
        } catch (SecurityEngineException e) {
            int ret = e.getStatus();
            SecEngineException mSecEngineException = new SecEngineException(ret);

            throw mSecEngineException;
        }
        return userID;
    }

    /**
     * 使用PKI方式登入SE
     *
     * @param userID
     * @param password
     * @throws SecEngineException
     */
    public void loginLocalDevicePKI(String userID, String password) throws SecEngineException {
        try {
            Log.i(TAG, "loginLocalDevicePKI Method");
            // Passes -1 as the first argument, where the other logins pass 1. It has no fallback;
            // any failure is rethrown.
            SecurityEngine.getInstance().LoginLocalDevice(-1, userID, password);
        } catch (SecurityEngineException e) {
            int ret = e.getStatus();
            SecEngineException mSecEngineException = new SecEngineException(ret);

            throw mSecEngineException;
        }
    }

    /**
     * 退出登陆
     *
     * @throws SecEngineException
     */
    public void logoutDevice() throws SecEngineException {
        try {
            Log.i(TAG, "logoutDevice Method");
            // The NTLS flag and proxy state are left as they are; only exitInstance resets them.
            SecurityEngine.getInstance().Logout();
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 删除本地密钥
     *
     * @param identity
     * @return 删除结果
     * @throws SecEngineException
     */
    public int deletePrivate(String identity) throws SecEngineException {
        int ret = 0;
        try {
            Log.i(TAG, "deletePrivate Method");
            // Returns the engine's integer result as is. Only an exception marks failure.
            ret = SecurityEngine.getInstance().DeletePrivate(identity);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
        return ret;
    }

    /**
     * 获取登录验证码
     *
     * @param userID   用户id
     * @param password 密码
     * @throws SecEngineException
     */
    public void getVerifyCode(String userID, String password) throws SecEngineException {
        try {
            Log.i(TAG, "getVerifyCode Method");
            // Also used as the non-email fallback of both login methods. Its failure ends those
            // logins with the same status.
            SecurityEngine.getInstance().GetVerifyCode(userID, password);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 发送双因子
     *
     * @param memberID       用户id
     * @param memberPassword 用户密码
     * @param opType         操作类型
     * @param factorType     双因子类型
     * @param factorString   双因子带出的内容
     * @param extractInfo
     * @throws SecEngineException
     */
    public void startTwoFactorAuth(String memberID, String memberPassword, int opType, int factorType, String factorString, String extractInfo) throws SecEngineException {
        try {
            Log.i(TAG, "startTwoFactorAuth Method");
            // Passes all six arguments through unchanged.
            SecurityEngine.getInstance().StartTwoFactorAuth(memberID, memberPassword, opType, factorType, factorString, extractInfo);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 激活票据并下载密钥
     *
     * @param memberID
     * @param memberPassword
     * @param verifyCode
     * @throws SecEngineException
     */
    public void activeMobileIdAndDownloadKey(String memberID, String memberPassword, String verifyCode) throws SecEngineException {
        SecurityEngine securityEngine = null;
        try {
            // Logs out first and only prints a failure, so a device that is not logged in can
            // still activate.
            logoutDevice();
        } catch (SecurityEngineException e2) {
            e2.printStackTrace();
        }
        try {
            Log.i(TAG, "activeMobileIdAndDownloadKey Method");
            securityEngine = SecurityEngine.getInstance();
            // The empty-credential login must come before activation. The same order is used in
            // the login fallbacks and in downloadMailKey.
            securityEngine.LoginLocalDevice(1, "", "");
            securityEngine.ActiveMobileIdAndDownloadKey(memberID, memberPassword, verifyCode);
        } catch (SecurityEngineException e) {
            //异常处理
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 邮箱业务1，发送注册邮箱内容
     *
     * @param memberID
     * @throws SecurityEngineException
     */
    public void inviteRegisterMailId(String memberID) throws SecurityEngineException {
        try {
            Log.i(TAG, "inviteRegisterMailId Method");
            // Declares SecurityEngineException but rethrows SecEngineException with the caught
            // status, like the other wrappers.
            SecurityEngine.getInstance().InviteRegisterMailId(memberID);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 邮箱业务2，注册邮箱并激活
     *
     * @param memberID
     * @param memberPassword
     * @throws SecEngineException
     */
    public void registerMailId(String memberID, String memberPassword) throws SecEngineException {
        try {
            Log.i(TAG, "registerMailId Method");
            // Passes the mail ID and password through to the engine for registration and
            // activation.
            SecurityEngine.getInstance().RegisterMailId(memberID, memberPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 下载邮箱密钥
     *
     * @param memberID
     * @param memberPassword
     * @throws SecEngineException
     */
    public void downloadMailKey(String memberID, String memberPassword) throws SecEngineException {
        try {
            // Same sequence as activeMobileIdAndDownloadKey: a best-effort logout, then an
            // empty-credential login, then the download.
            logoutDevice();
        } catch (SecurityEngineException e2) {
            e2.printStackTrace();
        }

        try {
            Log.i(TAG, "downloadMailKey Method");
            SecurityEngine.getInstance().LoginLocalDevice(1, "", "");
            SecurityEngine.getInstance().DownloadMailKey(memberID, memberPassword);
        } catch (SecurityEngineException e) {
            //异常处理
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 获取用户信息
     *
     * @param param1
     * @param param2
     * @param infoType
     * @throws SecEngineException
     */
    public String getInformation(String param1, String param2, int infoType) throws SecEngineException {
        String information = "";
        try {
            Log.i(TAG, "getInformation Method");
            // The meaning of param1 and param2 depends on infoType, which is passed through
            // unchanged.
            information = SecurityEngine.getInstance().GetInformation(param1, param2, infoType);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return information;
    }

    /**
     * 导入私钥
     *
     * @param content  证书文件内容
     * @param password 证书密码
     * @throws SecEngineException
     */
    public void privateContentToDevice(String content, String password) throws SecEngineException {
        try {
            Log.i(TAG, "privateContentToDevice Method");
            // The content and password go to the engine as given; any parse or password failure
            // comes back as a status.
            SecurityEngine.getInstance().PrivateContentToDevice(content, password);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 检查私钥过期时间
     *
     * @param userID   用户id
     * @param leaveDay 返回剩余有效天数
     * @throws SecEngineException
     */
    public void checkPrivatePeriod(String userID, int leaveDay[]) throws SecEngineException {
        try {
            Log.i(TAG, "checkPrivatePeriod Method");
            // leaveDay is passed straight to the engine. The login methods pass a one-element
            // array set to 0 and ignore what comes back.
            SecurityEngine.getInstance().CheckPrivatePeriod(userID, leaveDay);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 修改密码(修改后台密码及设备密码)
     *
     * @param oldPassword
     * @param newPassword
     * @throws SecEngineException
     */
    public void changePassword(String oldPassword, String newPassword) throws SecEngineException {
        try {
            Log.i(TAG, "changePassword Method");
            // The current user ID comes from string attribute 7. The server password changes
            // first, then the device password.
            String currentUser = SecurityEngine.getInstance().GetEngineStringAttribute(7);
            // When the server change fails, the device password is left alone. When the device
            // change then fails, the server already holds the new password.
            changeServerPassword(currentUser, oldPassword, newPassword);
            changeDevicePassword(oldPassword, newPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 修改登录密码
     *
     * @param oldPassword
     * @param newPassword
     * @throws SecEngineException
     */
    public void changeDevicePassword(String oldPassword, String newPassword) throws SecEngineException {
        try {
            Log.i(TAG, "changeDevicePassword Method");
            SecurityEngine.getInstance().ChangePassword(oldPassword, newPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    public void changeServerPassword(String userID, String oldPassword, String newPassword) throws SecEngineException {
        try {
            Log.i(TAG, "changeServerPassword Method");
            // Needs the user ID explicitly, unlike changeDevicePassword, which works on the
            // engine's current session.
            SecurityEngine.getInstance().ModifyServerPassword(userID, oldPassword, newPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 忘记密码
     *
     * @param memberID    用户id
     * @param extractInfo
     * @param level
     * @throws SecEngineException
     */
    public void forgetPassword(String memberID, String extractInfo, int[] level) throws SecEngineException {
        try {
            Log.i(TAG, "forgetPassword Method");
            // level is an int array handed to the engine unchanged.
            SecurityEngine.getInstance().ForgetPassword(memberID, extractInfo, level);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 凭证重置密码
     *
     * @param memberID       用户id
     * @param newPassword   用户新密码
     * @param factorType    找回方式
     * @param factorString  用户手机号或邮箱
     * @param factorCode    短信验证码
     * @throws SecEngineException
     */
    public void resetMemberPwdByAuthCode(String memberID, String newPassword, int factorType, String factorString, String factorCode) throws SecEngineException {
        try {
            Log.i(TAG, "resetMemberPwdByAuthCode Method");
            // Passes the new password and the factor values through; the engine checks the code.
            SecurityEngine.getInstance().ResetMemberPwdByAuthCode(memberID, newPassword, factorType, factorString, factorCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 启动UKey密码共享
     *
     * @throws SecEngineException
     */
    public void startPasswordShared() throws SecEngineException
    {
        try {
            Log.i(TAG, "startPasswordShared Method");
            // Takes no arguments; sharing state lives in the engine.
            SecurityEngine.getInstance().StartPasswordShared();
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 停止UKey密码共享
     *
     * @throws SecEngineException
     */
    public void stopPasswordShared() throws SecEngineException
    {
        try {
            Log.i(TAG, "stopPasswordShared Method");
            // Counterpart to startPasswordShared, with the same error conversion.
            SecurityEngine.getInstance().StopPasswordShared();
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 重置设备PIN码
     * @param deviceSlot
     * @param managerPinCode 管理员PIN码
     * @param userPinCode 用户PIN码
     * @throws SecEngineException
     */
    public void resetDevicePin(int deviceSlot, String managerPinCode, String userPinCode) throws SecEngineException {
        try {
            Log.i(TAG, "resetDevicePin Method");
            // deviceSlot and both PINs pass through unchanged.
            SecurityEngine.getInstance().ResetDevicePin(deviceSlot, managerPinCode, userPinCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 释放SE对象
     *
     * @throws SecEngineException
     */
    public void exitInstance() throws SecEngineException {
        try {
            Log.i(TAG, "exitInstance Method");
            // The flags are reset only after the engine's exitInstance succeeds. If it throws,
            // isLoadNTLS and WITHNTLS keep their values. The wrapper singleton itself is not
            // cleared.
            SecurityEngine.getInstance().exitInstance();
            isLoadNTLS = false;
            SecurityEngine.WITHNTLS = false;

        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());

            throw mSecEngineException;
        }
    }

    /**
     * 获取int类型属性
     *
     * @param attributeType
     * @return attributeValue,返回结果
     * @throws SecEngineException
     */
    public int getEngineIntegerAttribute(int attributeType) throws SecEngineException {
        int attributeValue = 0;
        try {
            Log.i(TAG, "getEngineIntegerAttribute Method");
            // The 0 default is overwritten on success and never returned on failure.
            attributeValue = SecurityEngine.getInstance().GetEngineIntegerAttribute(attributeType);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return attributeValue;
    }

    /**
     * 获取string类型属性
     *
     * @param attributeType
     * @return 返回属性值
     * @throws SecEngineException
     */
    public String getEngineStringAttribute(int attributeType) throws SecEngineException {
        String attributeValue = "";
        try {
            Log.i(TAG, "getEngineStringAttribute Method");
            // Attribute codes pass through uninterpreted. changePassword uses code 7 the same way.
            attributeValue = SecurityEngine.getInstance().GetEngineStringAttribute(attributeType);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return attributeValue;
    }

    /**
     * 设置int类型属性
     *
     * @param attributeType
     * @param attributeValue
     * @throws SecEngineException
     */
    public void setGlobalIntegerAttribute(int attributeType, int attributeValue) throws SecEngineException {
        try {
            Log.i(TAG, "setGlobalIntegerAttribute Method");
            // Calls the static setter on SecurityEngine, so it does not go through getInstance the
            // way setEngineIntegerAttribute does.
            SecurityEngine.SetGlobalIntegerAttribute(attributeType, attributeValue);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 设置string类型属性
     *
     * @param attributeType
     * @param attributeValue
     * @throws SecEngineException
     */
    public static void setGlobalStringAttribute(int attributeType, String attributeValue) throws SecEngineException {
        try {
            Log.i(TAG, "SetGlobalStringAttribute Method");
            // Static like its integer counterpart, so it can run without this wrapper's singleton.
            SecurityEngine.SetGlobalStringAttribute(attributeType, attributeValue);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 设置int类型属性
     *
     * @param attributeType
     * @param attributeValue
     * @throws SecEngineException
     */
    public void setEngineIntegerAttribute(int attributeType, int attributeValue) throws SecEngineException {
        try {
            Log.i(TAG, "setEngineIntegerAttribute Method");
            // Goes through the engine instance, unlike setGlobalIntegerAttribute.
            SecurityEngine.getInstance().SetEngineIntegerAttribute(attributeType, attributeValue);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 设置string类型属性
     *
     * @param attributeType
     * @param attributeValue
     * @throws SecEngineException
     */
    public void setEngineStringAttribute(int attributeType, String attributeValue) throws SecEngineException {
        try {
            Log.i(TAG, "setEngineStringAttribute Method");
            // The string value is passed as given, and the engine instance applies it.
            SecurityEngine.getInstance().SetEngineStringAttribute(attributeType, attributeValue);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 设置DebugMode
     *
     * @param debugMode
     * @param debugLevel
     * @param debugFile
     * @throws SecEngineException
     */
    public static void setDebugMode(int debugMode, int debugLevel, String debugFile) throws SecEngineException {
        try {
            Log.i(TAG, "setDebugMode Method");
            // The getInstance call is made only so the engine instance exists before the static
            // SetDebugMode runs. Its result is discarded.
            SecurityEngine.getInstance();
            SecurityEngine.SetDebugMode(debugMode, debugLevel, debugFile);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
    }

    /**
     * 获取邮箱密钥状态
     *
     * @param memberID MailId
     * @return 用户状态
     * @throws SecurityEngineException
     */
    public int getMemberStatus(String memberID) throws SecurityEngineException {
        int memberStatus = 0;
        try {
            Log.i(TAG, "getMemberStatus Method");
            // Returns the engine's status value unchanged.
            memberStatus = SecurityEngine.getInstance().GetMemberStatus(memberID);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return memberStatus;
    }

    /**
     * 生成扫码登陆的应答消息
     * @param userID 用户标识
     * @param domain 业务域
     * @param version
     * @param rand 对方扫码或者扫码服务器下发的随机数
     * @return 应答消息
     * @throws SecurityEngineException
     */
    public String genScanResponseEx(String userID, String domain, int version, String rand) throws SecurityEngineException {
        String response = "";
        try {
            Log.i(TAG, "genScanResponseEx Method");
            // The rand value and the user, domain and version details go to the engine, which
            // builds the response string.
            response = SecurityEngine.getInstance().GenScanResponseEx(userID, domain, version, rand);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return response;
    }

    /**
     * 生成扫码登陆的应答消息
     * @param rand 对方扫码或者扫码服务器下发的随机数
     * @param deviceID 设备标识
     * @return 应答消息
     * @throws SecurityEngineException
     */
    public String genScanResponse(String rand, String deviceID) throws SecurityEngineException {
        String response = "";
        try {
            Log.i(TAG, "genScanResponse Method");
            // This variant takes a device ID instead of user, domain and version.
            response = SecurityEngine.getInstance().GenScanResponse(rand, deviceID);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException = new SecEngineException(e.getStatus());
            throw mSecEngineException;
        }
        return response;
    }

    /**
     * 判断邮箱类型
     *
     * @param email 邮箱名称
     * @return true:邮箱格式正确。
     * false:邮箱格式错误
     */
    private static boolean isEmail(String email) {
        String REGEX_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        // Pattern.matches compiles the regex on every call and needs the whole string to match. A
        // null email throws NullPointerException.
        return Pattern.matches(REGEX_EMAIL, email);
    }
}
