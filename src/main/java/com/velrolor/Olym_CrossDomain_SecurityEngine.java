/*
 * Hands callers one lazily created shared object whose methods each delegate to the engine object
 * returned by SecurityEngine.getInstance(). That engine object is fetched again on every call, so
 * this class keeps no engine state between calls, and any required order of calls is whatever
 * SecurityEngine itself enforces. Arguments, output arrays and return values pass through
 * untouched. A SecurityEngineException becomes a SecEngineException built from the engine's status
 * code.
 */
package com.velrolor;

import android.util.Log;

import com.velrolor.api.SecEngineException;

/**
 * Thin facade over SecurityEngine. Every method logs its own name, forwards its arguments in the
 * same order to the matching SecurityEngine method, and hands back any return value as is. A
 * SecurityEngineException is rethrown as SecEngineException from com.velrolor.api, so callers only
 * ever see that type.
 */
public class Olym_CrossDomain_SecurityEngine {
    
    /**
     * Tag for the info line each method writes to the Android log before delegating, including the
     * static forceExchangeParameters.
     */
    public static String TAG = "Olym_CrossDomain_SecurityEngine";
    
    /**
     * The field is volatile so that a thread reading it without the lock in getInstance sees
     * either null or a fully constructed object, never a partly initialised one.
     */
    private static volatile Olym_CrossDomain_SecurityEngine olymCrossDomainSecurityEngine;
    
    /**
     * Uses double-checked locking: most calls return after one unsynchronised read, and the lock
     * is taken only while the field is still null.
     */
    public static Olym_CrossDomain_SecurityEngine getInstance(){
        // This unlocked check is the fast path once the instance exists. A null result here is not
        // final, because another thread may be constructing the instance at the same moment.
        if(null == olymCrossDomainSecurityEngine){
            synchronized (Olym_CrossDomain_SecurityEngine.class) {
                // Two threads can both pass the outer check before either takes the lock. This
                // second check inside the lock stops the later thread from replacing the instance
                // the first one just stored.
                if(null == olymCrossDomainSecurityEngine){
                    olymCrossDomainSecurityEngine = new Olym_CrossDomain_SecurityEngine();
                }
            }
        }
        return olymCrossDomainSecurityEngine;
    }
    
    public void downloadMailKeyEx(String memberID, String memberPassword, String
            domain, int version) throws SecEngineException{
        // Only SecurityEngineException is caught. Runtime exceptions thrown by the log call or the
        // engine leave this method unchanged.
        try {
            Log.i(TAG,"downloadMailKeyEx Method");
            SecurityEngine.getInstance().DownloadMailKeyEx(memberID, memberPassword, domain, version);
        } catch (SecurityEngineException e) {
            // Only getStatus() carries over to the new exception. The caught exception's message
            // and stack trace are not attached, so a failure can be traced only through that
            // status and the log line written just before the call.
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The port is forwarded as a plain int without any range check here. Whatever validation
     * exists happens inside SecurityEngine.
     */
    public void setParameterExChangeServer(String parameterExChangeServer, int SSLPort) throws SecEngineException
    {
        try {
            Log.i(TAG,"setParameterExChangeServer Method");
            SecurityEngine.getInstance().SetParameterExChangeServer(parameterExChangeServer, SSLPort);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The path is forwarded without a null or existence check at this layer.
     */
    public void setExchangeCAPath(String CAPath) throws SecEngineException {
        try {
            Log.i(TAG,"setExchangeCAPath Method");
            SecurityEngine.getInstance().SetExchangeCAPath(CAPath);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Like setExchangeCAPath, this passes the value straight through. The two setters reach
     * different engine methods, SetExchangeCAFile and SetExchangeCAPath.
     */
    public void setExchangeCAFile(String CAFile) throws SecEngineException {
        try {
            Log.i(TAG,"setExchangeCAFile Method");
            SecurityEngine.getInstance().SetExchangeCAFile(CAFile);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * This method is static, unlike the others, so callers can use it without getInstance(). The
     * engine's int result is returned exactly as produced.
     */
    public static int forceExchangeParameters(int force) throws SecEngineException {
        try {
            Log.i(TAG,"forceExchangeParameters Method");
            return SecurityEngine.getInstance().ForceExchangeParameters(force);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The guid is forwarded as given. The same engine method also backs registerMobileIdEx.
     */
    public void registerMailIdEx(String memberID, String memberPassword, String guid) throws SecEngineException {
        try {
            Log.i(TAG,"registerMailIdEx Method");
            SecurityEngine.getInstance().RegisterMailIdEx(memberID, memberPassword, guid);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * There is no separate engine call behind this method: it reuses RegisterMailIdEx, so any
     * change to that engine method affects both registerMailIdEx and this one.
     */
    public void registerMobileIdEx(String memberID, String memberPassword) throws SecEngineException
    {
        try {
            Log.i(TAG,"registerMobileIdEx Method");
            // The guid argument is fixed to an empty string. The caller supplies only the ID and
            // password.
            SecurityEngine.getInstance().RegisterMailIdEx(memberID, memberPassword, "");
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }    
    }

    
    /**
     * Forwards deviceSlot and version unchanged. No slot range is checked here.
     */
    public void loginLocalDeviceMultiEx(int deviceSlot, String userID, String password, 
        String domain, int version) throws SecEngineException {
        try {
            Log.i(TAG,"loginLocalDeviceMultiEx Method");
            SecurityEngine.getInstance().LoginLocalDeviceMultiEx(deviceSlot, userID, password, domain, version);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Unlike activeIdentityAndDownloadEx, this variant takes a server address and no download
     * flag, and it calls ActiveIdentityAndDownloadEx2.
     */
    public void activeIdentityAndDownloadEx2(String serverIP, String memberID, String memberPassword, 
            String verifyCode) throws SecEngineException {
        try {
            Log.i(TAG,"activeIdentityAndDownloadEx2 Method");
            SecurityEngine.getInstance().ActiveIdentityAndDownloadEx2(serverIP, memberID, memberPassword, verifyCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The download int reaches the engine untouched. Any meaning given to particular values is
     * defined inside SecurityEngine.
     */
    public void activeIdentityAndDownloadEx(String memberID, String memberPassword, String verifyCode,
                    int download) throws SecEngineException
    {
        try {
            Log.i(TAG,"activeIdentityAndDownloadEx Method");
            SecurityEngine.getInstance().ActiveIdentityAndDownloadEx(memberID, memberPassword, verifyCode, download);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * outputData, outputLen and status are caller-allocated arrays. Java passes their references,
     * not copies, so whatever the engine writes into them is visible to the caller after return.
     */
    public String decryptSignMailStringEx(String inputString, byte []outputData,
            int[] outputLen,int[] status) throws SecEngineException{
        try {
            Log.i(TAG,"decryptSignMailStringEx Method");
            // The returned String and the filled arrays are separate results. Callers needing both
            // must read the arrays after this call returns.
            return SecurityEngine.getInstance().DecryptSignMailStringEx(inputString, outputData, outputLen, status);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
        
    }
    
    /**
     * Both flag and configFileName go to the engine unchanged. This layer neither opens the config
     * file nor checks that it exists.
     */
    public String encryptSignMailStringEx(String sender, 
            String inputString, int flag, String configFileName) throws SecEngineException{
        try {
            Log.i(TAG,"encryptSignMailStringEx Method");
            return SecurityEngine.getInstance().EncryptSignMailStringEx(sender, inputString, flag, configFileName);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
        
    }
    
    /**
     * The engine reports its results through the three int[] arguments. The caller must allocate
     * them, since this method neither creates them nor checks their lengths.
     */
    public void getMemberStatusEx2(String serverIP, String memberID, 
            String memberPassword, int []memberStatus,int[] keyProtectLevel,int[] keyDownloadLevel) 
        throws SecEngineException {
        try {
            Log.i(TAG,"getMemberStatusEx2 Method");
            SecurityEngine.getInstance().GetMemberStatusEx2(serverIP, memberID, memberPassword, memberStatus, keyProtectLevel, keyDownloadLevel);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Every argument, including opType, factorType and extractInfo, is forwarded in the same order
     * to StartTwoFactorAuthEx2.
     */
    public void startTwoFactorAuthEx2(String serverIP, String memberID,
            String memberPassword, int opType, int factorType, String factorString, String extractInfo) throws SecEngineException {
        try {
            Log.i(TAG,"startTwoFactorAuthEx2 Method");
            SecurityEngine.getInstance().StartTwoFactorAuthEx2(serverIP, memberID, memberPassword, opType, factorType, factorString, extractInfo);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Unlike startTwoFactorAuthEx2, this call takes a factorCode and returns the engine's String
     * result unchanged.
     */
    public String setKeyProtectionEx2(String serverIP, String memberID,
            String memberPassword, int opType, int factorType, String factorString, String factorCode) throws SecEngineException {
        try {
            Log.i(TAG,"setKeyProtectionEx2 Method");
            return SecurityEngine.getInstance().SetKeyProtectionEx2(serverIP, memberID, memberPassword, opType, factorType, factorString, factorCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * level is an output array supplied by the caller. Anything the engine stores there is visible
     * after the call because the reference is shared.
     */
    public void forgetPasswordEx2(String serverIP, String memberID, 
            String extractInfo, int []level) throws SecEngineException  {
        try {
            Log.i(TAG,"forgetPasswordEx2 Method");
            SecurityEngine.getInstance().ForgetPasswordEx2(serverIP, memberID, extractInfo, level);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    
    /**
     * Two sets of factor type, string and code are forwarded in their declared order. Swapping the
     * pairs at a call site would reach the engine swapped as well.
     */
    public void resetMemberPwdByAuthCodeEx2(String serverIP, String memberID, String newPassword,
            int factorType1, String factorString1, String factorCode1, int factorType2,
            String factorString2, String factorCode2)  throws SecEngineException  {
        try {
            Log.i(TAG,"resetMemberPwdByAuthCodeEx2 Method");
            SecurityEngine.getInstance().ResetMemberPwdByAuthCodeEx2(serverIP, memberID, newPassword, factorType1, factorString1, factorCode1, factorType2, factorString2, factorCode2);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    
    /**
     * The String returned by GetMemberFactorEx2 goes back to the caller unmodified.
     */
    public String getMemberFactorEx2(String serverIP, String memberID, 
            String memberPassword) throws SecEngineException {
        try {
            Log.i(TAG,"getMemberFactorEx2 Method");
            return SecurityEngine.getInstance().GetMemberFactorEx2(serverIP, memberID, memberPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }

    }
    
    /**
     * Both the old and new passwords plus one factor triple are passed through, and no comparison
     * between the passwords is made here.
     */
    public void changeMemberPwdEx2(String serverIP, String memberID, 
            String oldPassword, String newPassword, int factorType, String factorString, String factorCode) 
        throws SecEngineException {
        try {
            Log.i(TAG,"changeMemberPwdEx2 Method");
            SecurityEngine.getInstance().ChangeMemberPwdEx2(serverIP, memberID, oldPassword, newPassword, factorType, factorString, factorCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Nothing is returned here. Any outcome other than success surfaces only as a
     * SecEngineException.
     */
    public void getVerifyCodeEx2(String serverIP, String memberID, 
            String memberPassword) throws SecEngineException {
        try {
            Log.i(TAG,"getVerifyCodeEx2 Method");
            SecurityEngine.getInstance().GetVerifyCodeEx2(serverIP, memberID, memberPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The int from IsUserExists is returned as is, so this layer adds no boolean mapping.
     */
    public int isUserExists(String userID, String domain, int version) throws SecEngineException {
        try {
            Log.i(TAG,"isUserExists Method");
            return SecurityEngine.getInstance().IsUserExists(userID, domain, version);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * The order is serverIP, userID, then old and new password, matching ModifyServerPasswordEx.
     */
    public void modifyServerPasswordEx(String serverIP, String userID, 
            String oldPassword, String newPassword) throws SecEngineException {
        try {
            Log.i(TAG,"modifyServerPasswordEx Method");
            SecurityEngine.getInstance().ModifyServerPasswordEx(serverIP, userID, oldPassword, newPassword);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * This variant adds serverIP and calls RegisterMailIdEx2, not the RegisterMailIdEx used by
     * registerMailIdEx and registerMobileIdEx.
     */
    public void registerMailIdEx2(String serverIP, String memberID,
            String memberPassword, String guid) throws SecEngineException {
        try {
            Log.i(TAG,"registerMailIdEx2 Method");
            SecurityEngine.getInstance().RegisterMailIdEx2(serverIP, memberID, memberPassword, guid);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Forwards the email, kgcDomain and version to GetIBCAddressEx and returns its String.
     */
    public String getIBCAddressEx(String email, String kgcDomain, int version) 
        throws SecEngineException {
        try {
            Log.i(TAG,"getIBCAddressEx Method");
            return SecurityEngine.getInstance().GetIBCAddressEx(email, kgcDomain, version);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Takes only a domain and calls GetIBCAddress, the single-argument engine method, instead of
     * GetIBCAddressEx.
     */
    public String getIBCAddress(String domain) throws SecEngineException {
        try {
            Log.i(TAG,"getIBCAddress Method");
            return SecurityEngine.getInstance().GetIBCAddress(domain);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
    
    /**
     * Like the other activation calls, this wraps one engine method,
     * ActiveMobileIdAndDownloadKeyEx2, and returns nothing.
     */
    public void activeMobileIdAndDownloadKeyEx2(String serverIP, String memberID,
            String memberPassword, String verifyCode) throws SecEngineException
    {
        try {
            Log.i(TAG,"activeMobileIdAndDownloadKeyEx2 Method");
            SecurityEngine.getInstance().ActiveMobileIdAndDownloadKeyEx2(serverIP, memberID, memberPassword, verifyCode);
        } catch (SecurityEngineException e) {
            SecEngineException mSecEngineException=new SecEngineException(e.getStatus()); 
            throw mSecEngineException;
        }
    }
}
