/*
 * Stand-in for the maker's native security engine (com.velrolor.SecurityEngine), which can't be had
 * here. A small pure-Java engine with just the members the facades call, on in-memory state: a device
 * key store, a key server (KGC) with its member records, and an NTLS client. Crypto is real
 * (BouncyCastle's SM2, SM3, SM4); the formats of envelopes, signed data and mail are its own.
 * shared/ENGINE.md and the README describe it.
 */
package com.velrolor;

import android.util.Log;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityEngine {
    public static boolean WITHNTLS = false;
    public long m_proxyHandle;

    // The stand-in's own statuses; ErrorMsg.xml has their texts.
    private static final int BAD_ARGUMENT = -1, BUFFER_TOO_SMALL = -2, NOT_INITIALISED = -3,
            NOT_LOGGED_IN = -4, UNSUPPORTED_ALG = -5, BAD_FORMAT = -6, BAD_SIGNATURE = -7,
            NOT_RECIPIENT = -8, FILE_ERROR = -9, WRONG_CODE = -10, UNKNOWN_MEMBER = -11,
            MEMBER_EXISTS = -12, CONNECT_FAILED = -13, UNKNOWN_HANDLE = -14, NO_PROXY = -15,
            NOTHING_WAITING = -16, UNKNOWN_DOMAIN = -17, BAD_CSR = -18, WRONG_STATE = -19,
            KEY_EXPIRED = -45, WRONG_PASSWORD = -93, NO_KEY = -2002;
    // algType and hashType values of this stand-in.
    private static final int ALG_SM4 = 1, HASH_SM3 = 1, HASH_SHA256 = 2;
    private static final int INVITED = 1, REGISTERED = 2, ACTIVATED = 3;
    private static final long YEAR = 365L * 24 * 3600 * 1000, DAY = 24L * 3600 * 1000;
    private static final String TAG = "SecurityEngine";

    private static final ECDomainParameters CURVE = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] MASTER = random(32);
    private static final int SM2_KEY_BLOCK = 65 + 32 + 16;

    private static SecurityEngine instance;
    private static boolean initialised;
    private static String debugFile;
    private static final Map<Integer, Integer> globalInts = new ConcurrentHashMap<>();
    private static final Map<Integer, String> globalStrings = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> engineInts = new HashMap<>();
    private final Map<Integer, String> engineStrings = new HashMap<>();

    // The device key store.
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Set<String> loggedIn = new LinkedHashSet<>();
    private String currentUser;
    private String sharingUser;
    private final Map<String, BigInteger> syncKeys = new HashMap<>();

    // The key server.
    private final Map<String, Member> members = new HashMap<>();
    private final Set<String> domains = new LinkedHashSet<>();
    private final Map<String, String> exchanged = new HashMap<>();
    private final Map<String, byte[]> mailbox = new HashMap<>();
    private String ibcServer, exchangeServer, exchangeCA;

    // NTLS.
    private int httpPort, socksPort, tunFd = -1;
    private long nextConnection = 1;
    private final Map<Long, Connection> connections = new HashMap<>();

    private static final class Key {
        String id, password, domain = "", type = "", assist = "", cert = "";
        int version;
        long expiry;
        BigInteger d;
    }

    private static final class Member {
        String password;
        int state, factorType, protectLevel, downloads;
        String factorString = "";
        final Map<String, String> codes = new HashMap<>();
    }

    private static final class Connection {
        Socket socket;
        String address, routes;
        boolean live = true;
        final List<String> policies = new ArrayList<>();
    }

    public static synchronized SecurityEngine getInstance() {
        if (instance == null) {
            instance = new SecurityEngine();
        }
        return instance;
    }

    public static void Init(String keyPath) throws SecurityEngineException {
        synchronized (getInstance()) {
            check(keyPath != null && !keyPath.isEmpty(), BAD_ARGUMENT);
            initialised = true;
        }
    }

    /** Closes the engine: connections and proxy go, every user is logged out; the keys stay. */
    public synchronized void exitInstance() throws SecurityEngineException {
        for (Connection connection : connections.values()) {
            close(connection);
        }
        connections.clear();
        m_proxyHandle = 0;
        tunFd = -1;
        loggedIn.clear();
        currentUser = null;
        sharingUser = null;
        initialised = false;
    }

    // ---- failures, debug mode, attributes ----

    private static SecurityEngineException fail(int status) {
        String file = debugFile;
        if (file != null) {
            String call = StackWalker.getInstance().walk(frames -> frames
                    .filter(f -> f.getClassName().equals(SecurityEngine.class.getName()))
                    .reduce((first, last) -> last).map(StackWalker.StackFrame::getMethodName).orElse("?"));
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(call + " " + status + "\n");
            } catch (IOException e) {
                Log.w(TAG, "debug file " + file, e);
            }
        }
        return new SecurityEngineException(status);
    }

    private static void check(boolean condition, int status) throws SecurityEngineException {
        if (!condition) {
            throw fail(status);
        }
    }

    public static synchronized void SetDebugMode(int debugMode, int debugLevel, String debugFileName) throws SecurityEngineException {
        check(debugMode == 0 || (debugFileName != null && !debugFileName.isEmpty()), BAD_ARGUMENT);
        debugFile = debugMode == 0 ? null : debugFileName;
    }

    public static void SetGlobalIntegerAttribute(int attributeType, int attributeValue) throws SecurityEngineException {
        globalInts.put(attributeType, attributeValue);
    }

    public static void SetGlobalStringAttribute(int attributeType, String attributeValue) throws SecurityEngineException {
        check(attributeValue != null, BAD_ARGUMENT);
        globalStrings.put(attributeType, attributeValue);
    }

    public synchronized int GetEngineIntegerAttribute(int attributeType) throws SecurityEngineException {
        if (attributeType >= 16 && attributeType <= 18) {
            check(m_proxyHandle != 0, NO_PROXY);
            return attributeType == 16 ? (int) m_proxyHandle : attributeType == 17 ? httpPort : socksPort;
        }
        Integer value = engineInts.get(attributeType);
        check(value != null, BAD_ARGUMENT);
        return value;
    }

    public synchronized void SetEngineIntegerAttribute(int attributeType, int attributeValue) throws SecurityEngineException {
        engineInts.put(attributeType, attributeValue);
    }

    public synchronized String GetEngineStringAttribute(int attributeType) throws SecurityEngineException {
        if (attributeType == 7) {
            return currentUser == null ? "" : currentUser;
        }
        if (attributeType == 25) {
            return key(currentUser).cert;
        }
        String value = engineStrings.get(attributeType);
        check(value != null || attributeType == 23 || attributeType == 49, BAD_ARGUMENT);
        return value == null ? "" : value;
    }

    public synchronized void SetEngineStringAttribute(int attributeType, String attributeValue) throws SecurityEngineException {
        check(attributeValue != null, BAD_ARGUMENT);
        engineStrings.put(attributeType, attributeValue);
    }

    // ---- the device key store ----

    private static String lower(String id) {
        return id == null ? "" : id.toLowerCase(Locale.ROOT);
    }

    private Key key(String userID) throws SecurityEngineException {
        Key key = keys.get(lower(userID));
        check(key != null, NO_KEY);
        return key;
    }

    private Key openKey(String userID, String password) throws SecurityEngineException {
        Key key = key(userID);
        check(key.password.equals(password), WRONG_PASSWORD);
        return key;
    }

    /** The key of a user who is logged in; an empty id means the current user. */
    private Key loggedInKey(String userID) throws SecurityEngineException {
        String id = userID == null || userID.isEmpty() ? currentUser : lower(userID);
        check(id != null && loggedIn.contains(id), NOT_LOGGED_IN);
        return key(id);
    }

    private void login(String userID) {
        loggedIn.add(lower(userID));
        currentUser = lower(userID);
    }

    private Key install(String userID, String password, String domain, int version, String type, String assist) {
        Key key = new Key();
        key.id = lower(userID);
        key.password = password;
        key.domain = domain;
        key.version = version;
        key.type = type;
        key.assist = assist;
        key.expiry = System.currentTimeMillis() + YEAR;
        key.d = derive(key.id);
        keys.put(key.id, key);
        if (!domain.isEmpty()) {
            domains.add(lower(domain));
        }
        login(userID);
        return key;
    }

    public synchronized String GetDevicePrivateInfo() throws SecurityEngineException {
        if (!initialised) {
            return "0;0;0";
        }
        StringBuilder info = new StringBuilder("1;1;").append(keys.size());
        for (String id : keys.keySet()) {
            info.append(';').append(id);
        }
        return info.toString();
    }

    public synchronized String GetPrivateInfo(String userID) throws SecurityEngineException {
        Key key = key(userID);
        return key.id + ";" + key.domain + ";" + key.version + ";" + key.type + ";" + key.expiry;
    }

    public synchronized String GetPrivateStringAttribute(String userID, int attributeType) throws SecurityEngineException {
        Key key = key(userID);
        check(attributeType == 5 || attributeType == 7, BAD_ARGUMENT);
        return attributeType == 5 ? key.type : key.assist;
    }

    public synchronized int DeletePrivate(String identity) throws SecurityEngineException {
        keys.remove(key(identity).id);
        LogoutWithUser(identity);
        return keys.size();
    }

    /** Logs in that user alone; an empty user opens the device with no one logged in. */
    public synchronized void LoginLocalDevice(int deviceSlot, String userID, String password) throws SecurityEngineException {
        if (userID != null && !userID.isEmpty()) {
            openKey(userID, password);
        }
        Logout();
        if (userID != null && !userID.isEmpty()) {
            login(userID);
        }
    }

    public synchronized void LoginLocalDeviceMulti(int deviceSlot, String userID, String password) throws SecurityEngineException {
        openKey(userID, password);
        login(userID);
    }

    public synchronized void LoginLocalDeviceMultiEx(int deviceSlot, String userID, String password, String domain, int version) throws SecurityEngineException {
        Key key = key(userID);
        Integer variant = globalInts.get(52);
        int sm9 = variant == null ? 0 : variant;
        check(key.domain.equals(domain) && key.version == version
                && !(key.type.equals("1") && sm9 != 0) && !(key.type.equals("2") && sm9 != 1), NO_KEY);
        LoginLocalDeviceMulti(deviceSlot, userID, password);
    }

    public synchronized void Logout() throws SecurityEngineException {
        loggedIn.clear();
        currentUser = null;
    }

    public synchronized void LogoutWithUser(String userID) throws SecurityEngineException {
        loggedIn.remove(lower(userID));
        if (lower(userID).equals(currentUser)) {
            currentUser = loggedIn.isEmpty() ? null : loggedIn.iterator().next();
        }
    }

    public synchronized boolean IsUserLogined(String userID) throws SecurityEngineException {
        return loggedIn.contains(lower(userID));
    }

    public synchronized int IsUserExists(String userID, String domain, int version) throws SecurityEngineException {
        Key key = keys.get(lower(userID));
        return key != null && key.domain.equals(domain) && key.version == version ? 1 : 0;
    }

    /** Days left of the key (or, for "", of every logged-in key); an expired key fails. */
    public synchronized void CheckPrivatePeriod(String userID, int[] leaveDay) throws SecurityEngineException {
        List<Key> checked = new ArrayList<>();
        if (userID == null || userID.isEmpty()) {
            for (String id : loggedIn) {
                checked.add(key(id));
            }
        } else {
            checked.add(key(userID));
        }
        for (Key key : checked) {
            long left = key.expiry - System.currentTimeMillis();
            check(left > 0, KEY_EXPIRED);
            if (key == checked.get(0) || left / DAY < leaveDay[0]) {
                leaveDay[0] = (int) (left / DAY);
            }
        }
    }

    public synchronized void ChangePassword(String oldPassword, String newPassword) throws SecurityEngineException {
        Key key = loggedInKey("");
        check(key.password.equals(oldPassword), WRONG_PASSWORD);
        check(newPassword != null && !newPassword.isEmpty(), BAD_ARGUMENT);
        key.password = newPassword;
    }

    /** Sets the current user's device password; the manager PIN is that user's server password. */
    public synchronized void ResetDevicePin(int deviceSlot, String managerPinCode, String userPinCode) throws SecurityEngineException {
        Key key = loggedInKey("");
        member(key.id, managerPinCode);
        check(userPinCode != null && !userPinCode.isEmpty(), BAD_ARGUMENT);
        key.password = userPinCode;
    }

    public synchronized void StartPasswordShared() throws SecurityEngineException {
        check(sharingUser == null, WRONG_STATE);
        sharingUser = loggedInKey("").id;
    }

    public synchronized void StopPasswordShared() throws SecurityEngineException {
        check(sharingUser != null, WRONG_STATE);
        sharingUser = null;
    }

    /** Installs content that GetThresholdSyncPrivate gave, opened with its password. */
    public synchronized void PrivateContentToDevice(String content, String password) throws SecurityEngineException {
        byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw fail(BAD_FORMAT);
        }
        check(sealed.length > 16 + 32, BAD_FORMAT);
        byte[] plain;
        try {
            plain = sm4(false, ALG_SM4, passwordKey(password, Arrays.copyOf(sealed, 16)), null,
                    Arrays.copyOfRange(sealed, 16, sealed.length));
        } catch (SecurityEngineException e) {
            throw fail(WRONG_PASSWORD);
        }
        byte[] record = Arrays.copyOf(plain, plain.length - 32);
        check(plain.length > 32 && Arrays.equals(digest(HASH_SM3, record), Arrays.copyOfRange(plain, record.length, plain.length)), WRONG_PASSWORD);
        Key key = readKey(record);
        key.password = password;
        keys.put(key.id, key);
    }

    private static byte[] writeKey(Key key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key.id);
            out.writeUTF(key.password);
            out.writeUTF(key.domain);
            out.writeInt(key.version);
            out.writeUTF(key.type);
            out.writeUTF(key.assist);
            out.writeUTF(key.cert);
            out.writeLong(key.expiry);
            out.writeUTF(key.d.toString(16));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Key readKey(byte[] record) throws SecurityEngineException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Key key = new Key();
            key.id = in.readUTF();
            key.password = in.readUTF();
            key.domain = in.readUTF();
            key.version = in.readInt();
            key.type = in.readUTF();
            key.assist = in.readUTF();
            key.cert = in.readUTF();
            key.expiry = in.readLong();
            key.d = new BigInteger(in.readUTF(), 16);
            check(key.d.equals(derive(key.id)), BAD_FORMAT);
            return key;
        } catch (IOException | NumberFormatException e) {
            throw fail(BAD_FORMAT);
        }
    }

    // ---- the key server ----

    private static boolean isMail(String id) {
        return id != null && id.indexOf('@') > 0;
    }

    private Member member(String memberID) throws SecurityEngineException {
        Member member = members.get(lower(memberID));
        check(member != null, UNKNOWN_MEMBER);
        return member;
    }

    private Member member(String memberID, String password) throws SecurityEngineException {
        Member member = member(memberID);
        check(member.password != null && member.password.equals(password), WRONG_PASSWORD);
        return member;
    }

    /** The member record of an identity not yet registered, made if it is new. */
    private Member unregistered(String memberID) throws SecurityEngineException {
        Member member = members.get(lower(memberID));
        check(member == null || member.state < REGISTERED, MEMBER_EXISTS);
        if (member == null) {
            member = new Member();
            members.put(lower(memberID), member);
        }
        return member;
    }

    private void register(String memberID, String password, int state) throws SecurityEngineException {
        check(memberID != null && !memberID.isEmpty() && password != null && !password.isEmpty(), BAD_ARGUMENT);
        Member member = unregistered(memberID);
        member.password = password;
        member.state = state;
        if (isMail(memberID)) {
            domains.add(lower(memberID.substring(memberID.indexOf('@') + 1)));
        }
    }

    /** A member who asks for a code: an unknown non-mail identity is registered with the password. */
    private Member requester(String memberID, String password) throws SecurityEngineException {
        if (!members.containsKey(lower(memberID)) && !isMail(memberID)) {
            register(memberID, password, REGISTERED);
        }
        return member(memberID, password);
    }

    /** "Sends" a fresh six-digit code to dest; the log stands in for the SMS or mail. */
    private static void sendCode(Member member, String dest) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        member.codes.put(lower(dest), code);
        Log.i(TAG, "code for " + dest + ": " + code);
    }

    private static void useCode(Member member, String dest, String code) throws SecurityEngineException {
        String sent = member.codes.get(lower(dest));
        check(sent != null && sent.equals(code), WRONG_CODE);
        member.codes.remove(lower(dest));
    }

    private static String orId(String factorString, String memberID) {
        return factorString == null || factorString.isEmpty() ? memberID : factorString;
    }

    /** A member with a password is registered; its download activates it. */
    private void download(String memberID, String password, String domain, int version, String type, String assist) throws SecurityEngineException {
        Member member = member(memberID, password);
        member.state = ACTIVATED;
        member.downloads++;
        install(memberID, password, domain, version, type, assist);
    }

    private void activate(String memberID, String password, String verifyCode, int download) throws SecurityEngineException {
        Member member = member(memberID, password);
        useCode(member, memberID, verifyCode);
        if (download != 0) {
            download(memberID, password, "", 0, "", "");
        } else {
            member.state = ACTIVATED;
        }
    }

    public synchronized void SetIBCServer(String ibcServerAddr) throws SecurityEngineException {
        check(ibcServerAddr != null && !ibcServerAddr.isEmpty(), BAD_ARGUMENT);
        ibcServer = ibcServerAddr;
    }

    public synchronized void SetParameterExChangeServer(String parameterExChangeServer, int SSLPort) throws SecurityEngineException {
        check(parameterExChangeServer != null && !parameterExChangeServer.isEmpty() && SSLPort > 0 && SSLPort < 65536, BAD_ARGUMENT);
        exchangeServer = parameterExChangeServer + ":" + SSLPort;
    }

    public synchronized void SetExchangeCAPath(String CAPath) throws SecurityEngineException {
        check(CAPath != null && new File(CAPath).isDirectory(), FILE_ERROR);
        exchangeCA = CAPath;
    }

    public synchronized void SetExchangeCAFile(String CAFile) throws SecurityEngineException {
        check(CAFile != null && new File(CAFile).isFile(), FILE_ERROR);
        exchangeCA = CAFile;
    }

    /** Takes the IBC address of each domain the key server knows; returns how many were taken. */
    public synchronized int ForceExchangeParameters(int force) throws SecurityEngineException {
        check(exchangeServer != null && exchangeCA != null && ibcServer != null, WRONG_STATE);
        int taken = 0;
        for (String domain : domains) {
            if (force != 0 || !exchanged.containsKey(domain)) {
                exchanged.put(domain, ibcServer);
                taken++;
            }
        }
        return taken;
    }

    public synchronized String GetIBCAddress(String domain) throws SecurityEngineException {
        String address = exchanged.get(lower(domain));
        check(address != null, UNKNOWN_DOMAIN);
        return address;
    }

    public synchronized String GetIBCAddressEx(String email, String kgcDomain, int version) throws SecurityEngineException {
        return GetIBCAddress(kgcDomain == null || kgcDomain.isEmpty() ? email.substring(email.indexOf('@') + 1) : kgcDomain);
    }

    public synchronized void InviteRegisterMailId(String memberID) throws SecurityEngineException {
        check(isMail(memberID), BAD_ARGUMENT);
        Member member = unregistered(memberID);
        member.state = INVITED;
        sendCode(member, memberID);
    }

    /** Registers and activates a mail identity. */
    public synchronized void RegisterMailId(String memberID, String memberPassword) throws SecurityEngineException {
        check(isMail(memberID), BAD_ARGUMENT);
        register(memberID, memberPassword, ACTIVATED);
    }

    public synchronized void RegisterMailIdEx(String memberID, String memberPassword, String guid) throws SecurityEngineException {
        register(memberID, memberPassword, REGISTERED);
    }

    public synchronized void RegisterMailIdEx2(String serverIP, String memberID, String memberPassword, String guid) throws SecurityEngineException {
        register(memberID, memberPassword, REGISTERED);
    }

    public synchronized void DownloadMailKey(String memberID, String memberPassword) throws SecurityEngineException {
        download(memberID, memberPassword, "", 0, "", "");
    }

    public synchronized void DownloadMailKeyEx(String memberID, String memberPassword, String domain, int version) throws SecurityEngineException {
        download(memberID, memberPassword, domain, version, "", "");
    }

    public synchronized void GetVerifyCode(String userID, String password) throws SecurityEngineException {
        sendCode(requester(userID, password), userID);
    }

    public synchronized void GetVerifyCodeEx2(String serverIP, String memberID, String memberPassword) throws SecurityEngineException {
        GetVerifyCode(memberID, memberPassword);
    }

    public synchronized void StartTwoFactorAuth(String memberID, String memberPassword, int opType, int factorType, String factorString, String extractInfo) throws SecurityEngineException {
        sendCode(requester(memberID, memberPassword), orId(factorString, memberID));
    }

    public synchronized void StartTwoFactorAuthEx2(String serverIP, String memberID, String memberPassword, int opType, int factorType, String factorString, String extractInfo) throws SecurityEngineException {
        StartTwoFactorAuth(memberID, memberPassword, opType, factorType, factorString, extractInfo);
    }

    public synchronized void ActiveMobileIdAndDownloadKey(String memberID, String memberPassword, String verifyCode) throws SecurityEngineException {
        activate(memberID, memberPassword, verifyCode, 1);
    }

    public synchronized void ActiveMobileIdAndDownloadKeyEx2(String serverIP, String memberID, String memberPassword, String verifyCode) throws SecurityEngineException {
        activate(memberID, memberPassword, verifyCode, 1);
    }

    public synchronized void ActiveIdentityAndDownloadEx(String memberID, String memberPassword, String verifyCode, int download) throws SecurityEngineException {
        activate(memberID, memberPassword, verifyCode, download);
    }

    public synchronized void ActiveIdentityAndDownloadEx2(String serverIP, String memberID, String memberPassword, String verifyCode) throws SecurityEngineException {
        activate(memberID, memberPassword, verifyCode, 1);
    }

    /** The member's state: 0 unknown, 1 invited, 2 registered, 3 activated. */
    public synchronized int GetMemberStatus(String memberID) throws SecurityEngineException {
        Member member = members.get(lower(memberID));
        return member == null ? 0 : member.state;
    }

    public synchronized void GetMemberStatusEx2(String serverIP, String memberID, String memberPassword, int[] memberStatus, int[] keyProtectLevel, int[] keyDownloadLevel) throws SecurityEngineException {
        Member member = member(memberID, memberPassword);
        memberStatus[0] = member.state;
        keyProtectLevel[0] = member.protectLevel;
        keyDownloadLevel[0] = member.downloads;
    }

    /** infoType 1: member state, 2: bound factor, 3: key protection level. */
    public synchronized String GetInformation(String param1, String param2, int infoType) throws SecurityEngineException {
        Member member = member(param1, param2);
        check(infoType >= 1 && infoType <= 3, BAD_ARGUMENT);
        return infoType == 1 ? String.valueOf(member.state) : infoType == 2 ? factor(member) : String.valueOf(member.protectLevel);
    }

    private static String factor(Member member) {
        return member.factorType + ";" + member.factorString;
    }

    public synchronized String GetMemberFactorEx2(String serverIP, String memberID, String memberPassword) throws SecurityEngineException {
        return factor(member(memberID, memberPassword));
    }

    /** Binds the factor that the code was sent to and sets the protection level to opType. */
    public synchronized String SetKeyProtectionEx2(String serverIP, String memberID, String memberPassword, int opType, int factorType, String factorString, String factorCode) throws SecurityEngineException {
        Member member = member(memberID, memberPassword);
        useCode(member, orId(factorString, memberID), factorCode);
        member.protectLevel = opType;
        member.factorType = factorType;
        member.factorString = orId(factorString, memberID);
        return factor(member);
    }

    /** Sends a reset code to the member and to its bound factor; level gets the protection level. */
    public synchronized void ForgetPassword(String memberID, String extractInfo, int[] level) throws SecurityEngineException {
        Member member = member(memberID);
        sendCode(member, memberID);
        if (!member.factorString.isEmpty() && !lower(member.factorString).equals(lower(memberID))) {
            sendCode(member, member.factorString);
        }
        level[0] = member.protectLevel;
    }

    public synchronized void ForgetPasswordEx2(String serverIP, String memberID, String extractInfo, int[] level) throws SecurityEngineException {
        ForgetPassword(memberID, extractInfo, level);
    }

    public synchronized void ResetMemberPwdByAuthCode(String memberID, String newPassword, int factorType, String factorString, String factorCode) throws SecurityEngineException {
        Member member = member(memberID);
        check(newPassword != null && !newPassword.isEmpty(), BAD_ARGUMENT);
        useCode(member, orId(factorString, memberID), factorCode);
        member.password = newPassword;
    }

    /** The second factor is checked when the protection level asks for two. */
    public synchronized void ResetMemberPwdByAuthCodeEx2(String serverIP, String memberID, String newPassword, int factorType1, String factorString1, String factorCode1, int factorType2, String factorString2, String factorCode2) throws SecurityEngineException {
        Member member = member(memberID);
        if (member.protectLevel >= 2) {
            useCode(member, orId(factorString2, memberID), factorCode2);
        }
        ResetMemberPwdByAuthCode(memberID, newPassword, factorType1, factorString1, factorCode1);
    }

    public synchronized void ModifyServerPassword(String userID, String oldPassword, String newPassword) throws SecurityEngineException {
        Member member = member(userID, oldPassword);
        check(newPassword != null && !newPassword.isEmpty(), BAD_ARGUMENT);
        member.password = newPassword;
    }

    public synchronized void ModifyServerPasswordEx(String serverIP, String userID, String oldPassword, String newPassword) throws SecurityEngineException {
        ModifyServerPassword(userID, oldPassword, newPassword);
    }

    /** A member with key protection also gives the code sent to its factor. */
    public synchronized void ChangeMemberPwdEx2(String serverIP, String memberID, String oldPassword, String newPassword, int factorType, String factorString, String factorCode) throws SecurityEngineException {
        Member member = member(memberID, oldPassword);
        if (member.protectLevel > 0) {
            useCode(member, orId(factorString, memberID), factorCode);
        }
        ModifyServerPassword(memberID, oldPassword, newPassword);
    }

    // ---- scan login ----

    private String scanResponse(Key key, String extra, String rand) throws SecurityEngineException {
        check(rand != null && !rand.isEmpty(), BAD_ARGUMENT);
        String signed = key.id + ";" + extra + ";" + rand;
        return signed + ";" + Base64.getEncoder().encodeToString(sign(key.d, signed.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized String GenScanResponseEx(String userID, String domain, int version, String rand) throws SecurityEngineException {
        Key key = loggedInKey(userID);
        check(key.domain.equals(domain) && key.version == version, NO_KEY);
        return scanResponse(key, domain + ":" + version, rand);
    }

    public synchronized String GenScanResponse(String rand, String deviceID) throws SecurityEngineException {
        return scanResponse(loggedInKey(""), deviceID, rand);
    }

    /** Checks a scan response's signature and returns its user. */
    public synchronized String LoginSystemWithChap(String challengeData) throws SecurityEngineException {
        int cut = challengeData == null ? -1 : challengeData.lastIndexOf(';');
        check(cut > 0 && challengeData.indexOf(';') < cut, BAD_FORMAT);
        String signed = challengeData.substring(0, cut);
        String user = signed.substring(0, signed.indexOf(';'));
        verify(user, signed.getBytes(StandardCharsets.UTF_8), decode64(challengeData.substring(cut + 1)));
        return user;
    }

    // ---- identity keys and crypto primitives ----

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** The KGC: an identity's private key from the master secret and the lower-cased identity. */
    private static BigInteger derive(String identity) {
        byte[] hash = digest(HASH_SM3, concat(MASTER, lower(identity).getBytes(StandardCharsets.UTF_8)));
        return scalar(hash);
    }

    /** A private key in [1, n-1] from the bytes. */
    private static BigInteger scalar(byte[] bytes) {
        return new BigInteger(1, bytes).mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    private static ECPublicKeyParameters publicKey(String identity) {
        return new ECPublicKeyParameters(CURVE.getG().multiply(derive(identity)).normalize(), CURVE);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] digest(int hashType, byte[] data) {
        Digest digest = hashType == HASH_SHA256 ? new SHA256Digest() : new SM3Digest();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] hash(int hashType, byte[] data) throws SecurityEngineException {
        check(hashType == HASH_SM3 || hashType == HASH_SHA256, UNSUPPORTED_ALG);
        return digest(hashType, data);
    }

    /** A 64-byte SM2 signature (r || s). */
    private static byte[] sign(BigInteger d, byte[] data) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, CURVE), RANDOM));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void verify(String signer, byte[] data, byte[] signature) throws SecurityEngineException {
        verify(publicKey(signer), data, signature);
    }

    private static void verify(ECPublicKeyParameters key, byte[] data, byte[] signature) throws SecurityEngineException {
        boolean valid;
        try {
            SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
            verifier.init(false, key);
            verifier.update(data, 0, data.length);
            valid = verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            valid = false;
        }
        check(valid, BAD_SIGNATURE);
    }

    private static byte[] sm2(boolean encrypt, CipherParameters key, byte[] data) throws SecurityEngineException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
            return engine.processBlock(data, 0, data.length);
        } catch (Exception e) {
            throw fail(BAD_FORMAT);
        }
    }

    /** SM4-CBC with PKCS7 padding; without an iv a random one goes in front of the output. */
    private static byte[] sm4(boolean encrypt, int algType, byte[] key, byte[] iv, byte[] data) throws SecurityEngineException {
        check(algType == ALG_SM4, UNSUPPORTED_ALG);
        check(key != null && key.length == 16 && (iv == null || iv.length == 16), BAD_ARGUMENT);
        byte[] prefix = new byte[0];
        if (iv == null) {
            check(encrypt || data.length >= 16, BAD_FORMAT);
            iv = encrypt ? random(16) : Arrays.copyOf(data, 16);
            prefix = encrypt ? iv : prefix;
            data = encrypt ? data : Arrays.copyOfRange(data, 16, data.length);
        }
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            return concat(prefix, Arrays.copyOf(out, n));
        } catch (Exception e) {
            throw fail(BAD_FORMAT);
        }
    }

    private static byte[] passwordKey(String password, byte[] salt) throws SecurityEngineException {
        check(password != null, BAD_ARGUMENT);
        return pbkdf(password.getBytes(StandardCharsets.UTF_8), salt, 1000);
    }

    private static byte[] pbkdf(byte[] password, byte[] salt, int iterations) throws SecurityEngineException {
        check(iterations > 0, BAD_ARGUMENT);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SM3Digest());
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedParameters(128)).getKey();
    }

    private static byte[] decode64(String text) throws SecurityEngineException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw fail(BAD_FORMAT);
        }
    }

    /** The first len bytes of data. */
    private static byte[] take(byte[] data, int len) throws SecurityEngineException {
        check(data != null && len >= 0 && len <= data.length, BAD_ARGUMENT);
        return Arrays.copyOf(data, len);
    }

    /** The output convention: null only sizes; too small fails and sizes; else copies and sizes. */
    private static void output(byte[] result, byte[] out, int[] outLen) throws SecurityEngineException {
        check(outLen != null, BAD_ARGUMENT);
        outLen[0] = result.length;
        if (out != null) {
            check(out.length >= result.length, BUFFER_TOO_SMALL);
            System.arraycopy(result, 0, out, 0, result.length);
        }
    }

    private static byte[] readFile(String name) throws SecurityEngineException {
        try {
            return Files.readAllBytes(Paths.get(name));
        } catch (Exception e) {
            throw fail(FILE_ERROR);
        }
    }

    private static void writeFile(String name, byte[] data) throws SecurityEngineException {
        try {
            Files.write(Paths.get(name), data);
        } catch (Exception e) {
            throw fail(FILE_ERROR);
        }
    }

    // ---- the stand-in's data formats ----

    /** Signed data: kind "SIG", signer, attached flag, signature, and the data when attached. */
    private byte[] signed(Key signer, byte[] data, boolean attached) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("SIG");
            out.writeUTF(signer.id);
            out.writeBoolean(attached);
            out.write(sign(signer.d, data));
            if (attached) {
                out.write(data);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks signed data; detached data comes in as data. Returns the signer and the data. */
    private static String[] verified(byte[] blob, byte[] data, ByteArrayOutputStream content) throws SecurityEngineException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            check(in.readUTF().equals("SIG"), BAD_FORMAT);
            String signer = in.readUTF();
            boolean attached = in.readBoolean();
            byte[] signature = new byte[64];
            in.readFully(signature);
            if (attached) {
                data = in.readAllBytes();
            }
            check(data != null, BAD_ARGUMENT);
            verify(signer, data, signature);
            content.write(data);
            return new String[]{signer, attached ? "1" : "0"};
        } catch (IOException e) {
            throw fail(BAD_FORMAT);
        }
    }

    private static String[] recipientList(String recpList) throws SecurityEngineException {
        List<String> recipients = new ArrayList<>();
        for (String recipient : (recpList == null ? "" : recpList).split(";")) {
            if (!recipient.trim().isEmpty() && !recipients.contains(lower(recipient.trim()))) {
                recipients.add(lower(recipient.trim()));
            }
        }
        check(!recipients.isEmpty(), BAD_ARGUMENT);
        return recipients.toArray(new String[0]);
    }

    /** An envelope: kind, recipients, the SM4 key encrypted by SM2 to each, the SM4 ciphertext. */
    private static byte[] sealed(String kind, String recpList, byte[] payload) throws SecurityEngineException {
        String[] recipients = recipientList(recpList);
        byte[] sessionKey = random(16);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(kind);
            out.writeUTF(String.join(";", recipients));
            for (String recipient : recipients) {
                out.write(sm2(true, publicKey(recipient), sessionKey));
            }
            out.write(sm4(true, ALG_SM4, sessionKey, null, payload));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String recipientsOf(byte[] envelope) throws SecurityEngineException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
            in.readUTF();
            return in.readUTF();
        } catch (IOException e) {
            throw fail(BAD_FORMAT);
        }
    }

    /** Opens an envelope of that kind with the key of a logged-in recipient. */
    private byte[] opened(String kind, byte[] envelope) throws SecurityEngineException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
            check(in.readUTF().equals(kind), BAD_FORMAT);
            String[] recipients = in.readUTF().split(";");
            byte[] sessionKey = null;
            for (String recipient : recipients) {
                byte[] block = new byte[SM2_KEY_BLOCK];
                in.readFully(block);
                if (sessionKey == null && loggedIn.contains(recipient) && keys.containsKey(recipient)) {
                    sessionKey = sm2(false, new ECPrivateKeyParameters(keys.get(recipient).d, CURVE), block);
                }
            }
            check(!loggedIn.isEmpty(), NOT_LOGGED_IN);
            check(sessionKey != null, NOT_RECIPIENT);
            return sm4(false, ALG_SM4, sessionKey, null, in.readAllBytes());
        } catch (IOException e) {
            throw fail(BAD_FORMAT);
        }
    }

    /** Symmetric data that carries its algType: kind "P7C", algType, SM4 output. */
    private static byte[] p7Crypt(boolean encrypt, int algType, byte[] key, byte[] data) throws SecurityEngineException {
        if (encrypt) {
            byte[] body = sm4(true, algType, key, null, data);
            return concat(new byte[]{'P', '7', 'C', (byte) algType}, body);
        }
        check(data.length > 4 && data[0] == 'P' && data[1] == '7' && data[2] == 'C', BAD_FORMAT);
        return sm4(false, data[3], key, null, Arrays.copyOfRange(data, 4, data.length));
    }

    // ---- crypto calls ----

    public synchronized void CryptSignData(byte[] message, int messageLength, byte[] signature, int[] signatureLength) throws SecurityEngineException {
        output(sign(loggedInKey("").d, take(message, messageLength)), signature, signatureLength);
    }

    public synchronized void CryptVerifySignData(byte[] message, int messageLength, byte[] signature, int signatureLength, String signer) throws SecurityEngineException {
        verify(signer, take(message, messageLength), take(signature, signatureLength));
    }

    public synchronized void CryptSignHashData(String signerID, byte[] inputData, int inputLen, byte[] outputData, int[] outputLen, int hashType) throws SecurityEngineException {
        Key key = loggedInKey(signerID);
        output(sign(key.d, hash(hashType, take(inputData, inputLen))), outputData, outputLen);
    }

    public synchronized void CryptVerifySignHashData(String currentUser, byte[] inputData, int inputLen, byte[] signerData, int signerLen, String signer, int hashType) throws SecurityEngineException {
        verify(signer, hash(hashType, take(inputData, inputLen)), take(signerData, signerLen));
    }

    public synchronized byte[] GenHashData(byte[] inputData, int hashType) throws SecurityEngineException {
        return hash(hashType, take(inputData, inputData == null ? 0 : inputData.length));
    }

    public synchronized void SMRand(byte[] randBuf, int randSize) throws SecurityEngineException {
        byte[] bytes = random(take(randBuf, randSize).length);
        System.arraycopy(bytes, 0, randBuf, 0, randSize);
    }

    public synchronized void EncryptP7Data(String recpList, byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        output(sealed("P7", recpList, take(inputData, inputLen)), outputData, outputLen);
    }

    public synchronized void DecryptP7Data(byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        output(opened("P7", take(inputData, inputLen)), outputData, outputLen);
    }

    public synchronized String GetStringRecpList(byte[] inputData, int inputLen) throws SecurityEngineException {
        return recipientsOf(take(inputData, inputLen));
    }

    public synchronized void CryptExportData(String recpList, byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        output(sealed("PACK", recpList, take(inputData, inputLen)), outputData, outputLen);
    }

    public synchronized void CryptImportData(byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        output(opened("PACK", take(inputData, inputLen)), outputData, outputLen);
    }

    public synchronized void EncryptSignData(String recpList, byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        output(sealed("SP7", recpList, signed(loggedInKey(""), take(inputData, inputLen), true)), outputData, outputLen);
    }

    /** Fills the output and returns the signer. */
    public synchronized String DecryptVerifyData(byte[] inputData, int inputLen, byte[] outputData, int[] outputLen) throws SecurityEngineException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String signer = verified(opened("SP7", take(inputData, inputLen)), null, content)[0];
        output(content.toByteArray(), outputData, outputLen);
        return signer;
    }

    public synchronized void CryptEncrypt(int algType, byte[] keyBuf, int keyLen, byte[] outBuf, int[] outLen, byte[] inBuf, int inLen) throws SecurityEngineException {
        output(sm4(true, algType, take(keyBuf, keyLen), null, take(inBuf, inLen)), outBuf, outLen);
    }

    public synchronized void CryptDecrypt(int algType, byte[] keyBuf, int keyLen, byte[] outBuf, int[] outLen, byte[] inBuf, int inLen) throws SecurityEngineException {
        output(sm4(false, algType, take(keyBuf, keyLen), null, take(inBuf, inLen)), outBuf, outLen);
    }

    public synchronized void P7CryptEncrypt(int algType, byte[] keyBuf, int keyLen, byte[] outBuf, int[] outLen, byte[] inBuf, int inLen) throws SecurityEngineException {
        output(p7Crypt(true, algType, take(keyBuf, keyLen), take(inBuf, inLen)), outBuf, outLen);
    }

    public synchronized void P7CryptDecrypt(byte[] keyBuf, int keyLen, byte[] outBuf, int[] outLen, byte[] inBuf, int inLen) throws SecurityEngineException {
        output(p7Crypt(false, 0, take(keyBuf, keyLen), take(inBuf, inLen)), outBuf, outLen);
    }

    /** SM4 under a key made from the password by PBKDF2 with SM3. */
    public synchronized void CryptPBEncrypt(byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter, int algType, byte[] iv, int ivLen, byte[] outData, int[] outLen, byte[] inData, int inLen) throws SecurityEngineException {
        byte[] key = pbkdf(take(passwd, passwdLen), take(salt, saltLen), iter);
        output(sm4(true, algType, key, take(iv, ivLen), take(inData, inLen)), outData, outLen);
    }

    public synchronized void CryptPBDecrypt(byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter, int algType, byte[] iv, int ivLen, byte[] outData, int[] outLen, byte[] inData, int inLen) throws SecurityEngineException {
        byte[] key = pbkdf(take(passwd, passwdLen), take(salt, saltLen), iter);
        output(sm4(false, algType, key, take(iv, ivLen), take(inData, inLen)), outData, outLen);
    }

    public synchronized void EncryptP7File(String recpList, String inputFileName, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, sealed("P7", recpList, readFile(inputFileName)));
    }

    public synchronized void DecryptP7File(String inputFileName, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, opened("P7", readFile(inputFileName)));
    }

    public synchronized String GetFileRecpList(String fileName) throws SecurityEngineException {
        return recipientsOf(readFile(fileName));
    }

    /** operationFlag 0 signs attached (the data inside), any other value detached. */
    public synchronized void SignFile(String inputFileName, int operationFlag, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, signed(loggedInKey(""), readFile(inputFileName), operationFlag == 0));
    }

    /** Detached: the data is read from dataFileName; attached: it is written to outputFileName. */
    public synchronized String VerifySignFile(String signedFileName, String dataFileName, String outputFileName) throws SecurityEngineException {
        byte[] blob = readFile(signedFileName);
        byte[] data = dataFileName == null || dataFileName.isEmpty() ? null : readFile(dataFileName);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String[] result = verified(blob, data, content);
        if (result[1].equals("1") && outputFileName != null && !outputFileName.isEmpty()) {
            writeFile(outputFileName, content.toByteArray());
        }
        return result[0];
    }

    public synchronized void EncryptSignFile(String recpList, String inputFileName, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, sealed("SP7", recpList, signed(loggedInKey(""), readFile(inputFileName), true)));
    }

    public synchronized String DecryptVerifyFile(String inputFileName, String outputFileName) throws SecurityEngineException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String signer = verified(opened("SP7", readFile(inputFileName)), null, content)[0];
        writeFile(outputFileName, content.toByteArray());
        return signer;
    }

    public synchronized void P7CryptEncryptFile(int algType, byte[] keyBuf, int keyLen, String inputFileName, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, p7Crypt(true, algType, take(keyBuf, keyLen), readFile(inputFileName)));
    }

    public synchronized void P7CryptDecryptFile(byte[] keyBuf, int keyLen, String inputFileName, String outputFileName) throws SecurityEngineException {
        writeFile(outputFileName, p7Crypt(false, 0, take(keyBuf, keyLen), readFile(inputFileName)));
    }

    /** Accepts a whole envelope from EncryptP7File or a P7CryptEncryptFile output. */
    public synchronized void P7CheckFile(String checkFileName) throws SecurityEngineException {
        byte[] data = readFile(checkFileName);
        if (data.length > 4 && data[0] == 'P' && data[1] == '7' && data[2] == 'C') {
            check(data[3] == ALG_SM4 && (data.length - 4) % 16 == 0 && data.length >= 4 + 32, BAD_FORMAT);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            check(in.readUTF().equals("P7"), BAD_FORMAT);
            String[] recipients = in.readUTF().split(";");
            in.skipNBytes((long) recipients.length * SM2_KEY_BLOCK);
            int rest = in.available();
            check(rest >= 32 && rest % 16 == 0, BAD_FORMAT);
        } catch (IOException e) {
            throw fail(BAD_FORMAT);
        }
    }

    // ---- mail ----

    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;:\"]+@[^\\s<>,;:\"]+");

    /** The header lines of a mail, up to the first empty line. */
    private static List<String> headers(String mail) throws SecurityEngineException {
        List<String> headers = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(mail));
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                    headers.set(headers.size() - 1, headers.get(headers.size() - 1) + line);
                } else {
                    headers.add(line);
                }
            }
        } catch (IOException e) {
            throw fail(BAD_FORMAT);
        }
        return headers;
    }

    private static String addresses(List<String> headers, String... names) {
        StringBuilder list = new StringBuilder();
        for (String header : headers) {
            for (String name : names) {
                if (header.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                    Matcher matcher = ADDRESS.matcher(header.substring(name.length() + 1));
                    while (matcher.find()) {
                        list.append(list.length() == 0 ? "" : ";").append(matcher.group());
                    }
                }
            }
        }
        return list.toString();
    }

    /** flag 1 signs, 2 encrypts to To and Cc, 3 both; the result is the headers and a Base64 body. */
    private String protectMail(String sender, String mail, int flag) throws SecurityEngineException {
        check(flag >= 1 && flag <= 3, BAD_ARGUMENT);
        List<String> headers = headers(mail);
        byte[] body = mail.getBytes(StandardCharsets.UTF_8);
        if ((flag & 1) != 0) {
            String from = sender == null || sender.isEmpty() ? addresses(headers, "From") : sender;
            check(!from.isEmpty(), BAD_ARGUMENT);
            body = signed(loggedInKey(from.split(";")[0]), body, true);
        }
        if ((flag & 2) != 0) {
            body = sealed("MAIL", addresses(headers, "To", "Cc"), body);
        }
        StringBuilder out = new StringBuilder();
        for (String header : headers) {
            if (header.matches("(?i)(from|to|cc|subject|date):.*")) {
                out.append(header).append("\r\n");
            }
        }
        out.append("X-Mail-Security: ").append(flag).append("\r\n\r\n");
        return out.append(Base64.getMimeEncoder().encodeToString(body)).append("\r\n").toString();
    }

    /** Undoes protectMail: the mail into content, the flag into status[0]; returns the signer. */
    private String unprotectMail(String mail, ByteArrayOutputStream content, int[] status) throws SecurityEngineException {
        String flagHeader = null;
        for (String header : headers(mail)) {
            if (header.regionMatches(true, 0, "X-Mail-Security:", 0, 16)) {
                flagHeader = header.substring(16).trim();
            }
        }
        check(flagHeader != null && flagHeader.matches("[123]"), BAD_FORMAT);
        int flag = Integer.parseInt(flagHeader);
        int bodyStart = mail.indexOf("\r\n\r\n");
        check(bodyStart > 0, BAD_FORMAT);
        byte[] body = decode64(mail.substring(bodyStart + 4).trim());
        if ((flag & 2) != 0) {
            body = opened("MAIL", body);
        }
        String signer = "";
        if ((flag & 1) != 0) {
            signer = verified(body, null, content)[0];
        } else {
            content.write(body, 0, body.length);
        }
        if (status != null && status.length > 0) {
            status[0] = flag;
        }
        return signer;
    }

    public synchronized void EncryptSignMailFile(String inputFileName, int flag, String outputFileName, String configPathName) throws SecurityEngineException {
        EncryptSignMailFileEx("", inputFileName, flag, outputFileName, configPathName);
    }

    public synchronized void EncryptSignMailFileEx(String sender, String inputFileName, int flag, String outputFileName, String configPathName) throws SecurityEngineException {
        String mail = new String(readFile(inputFileName), StandardCharsets.UTF_8);
        writeFile(outputFileName, protectMail(sender, mail, flag).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String DecryptSignMailFile(String inputFileName, String outputFileName) throws SecurityEngineException {
        return DecryptSignMailFileEx(inputFileName, outputFileName, null);
    }

    public synchronized String DecryptSignMailFileEx(String inputFileName, String outputFileName, int[] status) throws SecurityEngineException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String signer = unprotectMail(new String(readFile(inputFileName), StandardCharsets.UTF_8), content, status);
        writeFile(outputFileName, content.toByteArray());
        return signer;
    }

    public synchronized String EncryptSignMailStringEx(String sender, String inputString, int flag, String configFileName) throws SecurityEngineException {
        check(inputString != null, BAD_ARGUMENT);
        return protectMail(sender, inputString, flag);
    }

    public synchronized String DecryptSignMailStringEx(String inputString, byte[] outputData, int[] outputLen, int[] status) throws SecurityEngineException {
        check(inputString != null, BAD_ARGUMENT);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String signer = unprotectMail(inputString, content, status);
        output(content.toByteArray(), outputData, outputLen);
        return signer;
    }

    // ---- union sign: threshold keys, certificates, key sync ----

    /** Takes the code StartTwoFactorAuth sent; the key type follows keyAlg and global int 52. */
    public synchronized void DownloadPrivateKey(String userId, String password, String keyAlg, int version, int flag, String extra, String code) throws SecurityEngineException {
        check("SM9_THRESHOLD".equals(keyAlg) || "SM2_THRESHOLD".equals(keyAlg), UNSUPPORTED_ALG);
        useCode(member(userId, password), userId, code);
        Integer variant = globalInts.get(52);
        String type = keyAlg.startsWith("SM2") ? "4" : variant != null && variant == 1 ? "2" : "1";
        String verifyServer = globalStrings.get(51);
        download(userId, password, keyAlg, version, type, verifyServer == null ? "" : verifyServer);
    }

    /** A plain request: user, subject, public key, signed by the user's key. */
    public synchronized String GenerateCSR(String userId, String subject) throws SecurityEngineException {
        Key key = loggedInKey(userId);
        check(subject != null && !subject.isEmpty(), BAD_ARGUMENT);
        String request = key.id + "\n" + subject + "\n" + Base64.getEncoder().encodeToString(publicKey(key.id).getQ().getEncoded(false));
        return request + "\n" + Base64.getEncoder().encodeToString(sign(key.d, request.getBytes(StandardCharsets.UTF_8)));
    }

    /** Checks the request and stores a certificate that the key server signs. */
    public synchronized void RequestCertificate(String userId, String subject, String csr) throws SecurityEngineException {
        Key key = key(userId);
        String[] parts = csr == null ? new String[0] : csr.split("\n");
        check(parts.length == 4 && parts[0].equals(key.id) && parts[1].equals(subject), BAD_CSR);
        ECPoint point;
        try {
            point = CURVE.getCurve().decodePoint(decode64(parts[2]));
        } catch (IllegalArgumentException e) {
            throw fail(BAD_CSR);
        }
        check(point.equals(publicKey(key.id).getQ()), BAD_CSR);
        String request = csr.substring(0, csr.lastIndexOf('\n'));
        verify(new ECPublicKeyParameters(point, CURVE), request.getBytes(StandardCharsets.UTF_8), decode64(parts[3]));
        String body = request + "\n" + key.expiry;
        key.cert = body + "\n" + Base64.getEncoder().encodeToString(sign(derive(""), body.getBytes(StandardCharsets.UTF_8)));
    }

    private BigInteger syncKey() {
        return syncKeys.computeIfAbsent(engineStrings.getOrDefault(23, ""),
                serial -> scalar(random(32)));
    }

    /** This device's public half for key sync (an SM2 point). */
    public synchronized byte[] GetThresholdSyncInfo(String userId) throws SecurityEngineException {
        check(userId != null && !userId.isEmpty(), BAD_ARGUMENT);
        return CURVE.getG().multiply(syncKey()).normalize().getEncoded(false);
    }

    /** Sends the user's key, encrypted to the receiving device's half, to its mailbox. */
    public synchronized void ExportPrivateKeyData(String userId, byte[] smpub, int smpub_len, String password, String destMachine) throws SecurityEngineException {
        Key key = openKey(userId, password);
        check(destMachine != null && !destMachine.isEmpty(), BAD_ARGUMENT);
        ECPoint point;
        try {
            point = CURVE.getCurve().decodePoint(take(smpub, smpub_len));
        } catch (IllegalArgumentException e) {
            throw fail(BAD_ARGUMENT);
        }
        mailbox.put(destMachine, sm2(true, new ECPublicKeyParameters(point, CURVE), writeKey(key)));
    }

    /** Collects the key waiting for this device, as content sealed with the key's password. */
    public synchronized String GetThresholdSyncPrivate(String userPassword) throws SecurityEngineException {
        String serial = engineStrings.getOrDefault(23, "");
        byte[] waiting = mailbox.get(serial);
        check(waiting != null, NOTHING_WAITING);
        byte[] record = sm2(false, new ECPrivateKeyParameters(syncKey(), CURVE), waiting);
        check(readKey(record).password.equals(userPassword), WRONG_PASSWORD);
        mailbox.remove(serial);
        byte[] salt = random(16);
        byte[] sealed = sm4(true, ALG_SM4, passwordKey(userPassword, salt), null, concat(record, digest(HASH_SM3, record)));
        return Base64.getEncoder().encodeToString(concat(salt, sealed));
    }

    // ---- NTLS ----

    /** Raises the proxy; only after WITHNTLS. Its ports are free ports on this machine. */
    public synchronized void ProxyInit() throws SecurityEngineException {
        check(initialised, NOT_INITIALISED);
        check(WITHNTLS, NO_PROXY);
        try (ServerSocket http = new ServerSocket(0); ServerSocket socks = new ServerSocket(0)) {
            httpPort = http.getLocalPort();
            socksPort = socks.getLocalPort();
        } catch (IOException e) {
            throw fail(CONNECT_FAILED);
        }
        m_proxyHandle = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
    }

    private void checkProxy(long proxy) throws SecurityEngineException {
        check(proxy != 0 && proxy == m_proxyHandle, NO_PROXY);
    }

    /** A TCP connection to the gateway: sends a hello line, reads the address and route lines. */
    private long connect(long proxy, String serverIP, int serverPort, String hello) throws SecurityEngineException {
        checkProxy(proxy);
        Connection connection = new Connection();
        try {
            connection.socket = new Socket();
            connection.socket.connect(new InetSocketAddress(serverIP, serverPort), 5000);
            connection.socket.setSoTimeout(5000);
            OutputStream out = connection.socket.getOutputStream();
            out.write((hello + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), StandardCharsets.UTF_8));
            connection.address = in.readLine();
            StringBuilder routes = new StringBuilder();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                routes.append(line).append("\r\n");
            }
            if (connection.address == null || connection.address.isEmpty()) {
                throw new IOException("no tunnel address");
            }
            connection.routes = routes.toString();
            connection.socket.setSoTimeout(0);
            long handle = nextConnection++;
            connections.put(handle, connection);
            Thread watcher = new Thread(() -> watch(proxy, handle, connection, in), "ntls-" + handle);
            watcher.setDaemon(true);
            watcher.start();
            return handle;
        } catch (IOException e) {
            close(connection);
            throw fail(CONNECT_FAILED);
        }
    }

    /** Waits for the gateway to close; a drop the app did not ask for raises NtlsBroken. */
    private void watch(long proxy, long handle, Connection connection, BufferedReader in) {
        try {
            while (in.readLine() != null) {
                // the gateway sends nothing more
            }
        } catch (IOException e) {
            // a closed socket ends the wait
        }
        synchronized (this) {
            if (!connection.live) {
                return;
            }
            close(connection);
        }
        SecurityEngineEvent.NtlsBroken(proxy, handle);
    }

    private static void close(Connection connection) {
        connection.live = false;
        try {
            if (connection.socket != null) {
                connection.socket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }

    private String ntlsUser(String userId) throws SecurityEngineException {
        return loggedInKey(userId).id;
    }

    public synchronized long ConnectNTLSServerEx(long proxy, String serverIP, int serverPort, String serverId, int cipherAlg, boolean compressed, String userId, int protocol) throws SecurityEngineException {
        return connect(proxy, serverIP, serverPort, "NTLS " + ntlsUser(userId));
    }

    public synchronized long ConnectNTLSServerEx5(long proxy, String serverIP, int serverPort, String serverId, int ikeAlg, int cipherAlg, boolean compressed, String userId, int protocol, String s1, int i1, int i2, int i3, String s2, int i4, String s3) throws SecurityEngineException {
        return connect(proxy, serverIP, serverPort, "NTLS " + ntlsUser(userId));
    }

    /** The parameter text must be as long as paramLen says. */
    public synchronized long Connect2ServerSRP5Ex(String serverIP, int serverPort, String userName, String passWord, int paramType, String param, int paramLen, int cipherAlg, boolean compressed, int protocol) throws SecurityEngineException {
        check(userName != null && !userName.isEmpty() && passWord != null && !passWord.isEmpty(), BAD_ARGUMENT);
        check(param != null && param.length() == paramLen, BAD_ARGUMENT);
        return connect(m_proxyHandle, serverIP, serverPort, "SRP " + userName);
    }

    private Connection live(long handle) throws SecurityEngineException {
        Connection connection = connections.get(handle);
        check(connection != null && connection.live, UNKNOWN_HANDLE);
        return connection;
    }

    /** 36: the route lines, 37: the tunnel address the gateway sent on that connection. */
    public synchronized String GetStringGlobalStringAttributeNew(int attributeType, int handle) throws SecurityEngineException {
        Connection connection = live(handle);
        check(attributeType == 36 || attributeType == 37, BAD_ARGUMENT);
        return attributeType == 36 ? connection.routes : connection.address;
    }

    public synchronized void AddNTLSProxyModuleEx2(long proxy, int i1, int moduleType, String s1, int i2, int i3, int i4, int fd, String s2) throws SecurityEngineException {
        checkProxy(proxy);
        check(fd >= 0, BAD_ARGUMENT);
        tunFd = fd;
    }

    /** Closes the connection; one the gateway already dropped is closed already. */
    public synchronized void DisconnectNTLSServer(long proxy, long handle) throws SecurityEngineException {
        checkProxy(proxy);
        Connection connection = connections.get(handle);
        check(connection != null, UNKNOWN_HANDLE);
        close(connection);
        connections.remove(handle);
    }

    public synchronized int reportDeviceId(long handle, String pDevId, int iIdlen) throws SecurityEngineException {
        Connection connection = live(handle);
        check(pDevId != null && pDevId.length() == iIdlen, BAD_ARGUMENT);
        try {
            connection.socket.getOutputStream().write(("DEVICE " + pDevId + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw fail(CONNECT_FAILED);
        }
        return 0;
    }

    /** Returns how many policies the connection has now. */
    public synchronized int AddRoutePolicy(String policy, long handle) throws SecurityEngineException {
        Connection connection = live(handle);
        check(policy != null && !policy.isEmpty(), BAD_ARGUMENT);
        connection.policies.add(policy);
        return connection.policies.size();
    }

    public synchronized int delRoutePolicy(String policy, long handle) throws SecurityEngineException {
        Connection connection = live(handle);
        check(connection.policies.remove(policy), BAD_ARGUMENT);
        return connection.policies.size();
    }

    public synchronized void ClearRoute(long handle) throws SecurityEngineException {
        live(handle).policies.clear();
    }

    public synchronized int GetNTLSConnectedCount(long proxy) throws SecurityEngineException {
        checkProxy(proxy);
        int count = 0;
        for (Connection connection : connections.values()) {
            count += connection.live ? 1 : 0;
        }
        return count;
    }
}
