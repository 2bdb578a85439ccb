/*
 * Opens an NTLS connection through a process-wide singleton that wraps SecurityEngine, and can
 * route device traffic through an Android VpnService tunnel. Connect methods record a connectType
 * (plus credentials for SRP), then createNtlsByTun gets VPN consent, either at once or through the
 * transparent NtlsVpnActivity, by polling shared volatile flags once a second, and then calls
 * createToVpn. createToVpn reconnects, reads the tunnel address and route list from the engine,
 * builds the route set, establishes the TUN descriptor and registers its fd with the engine proxy.
 * m_LastConnection holds the handle that later route, device-id and disconnect calls use, and
 * engine statuses are rethrown as SecEngineException, with -3001 to -3006 for local failures.
 */
package com.velrolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velrolor.api.NtlsBrokenCallBack;
import com.velrolor.api.NtlsVpnService;
import com.velrolor.api.SecEngineException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Olym_Ntls_SecurityEngine {
	public static String TAG = "Olym_Ntls_SecurityEngine";
	private ArrayList<String> packageFilterList = new ArrayList<String>();
	/**
	 * TUN descriptor from the last establish; it is closed and nulled before a rebuild and on
	 * disconnect.
	 */
	private ParcelFileDescriptor descriptor = null;
	private VpnService.Builder mBuilder = null;
	private static volatile Olym_Ntls_SecurityEngine ntlsInterface = null;
	/**
	 * Connection handle from the most recent engine connect; ConnectNTLSServerEx treats values in
	 * (-30000, 0] as failure, and createToVpn casts it to int for attribute reads.
	 */
	private long m_LastConnection;
	private NtlsVpnService mVpnService;
	/**
	 * Written by NtlsVpnActivity and read by the thread polling in createNtlsByTun, so both flags
	 * are volatile.
	 */
	private volatile boolean isUserPermission = false;
	private volatile boolean ntlsVpnActivityAlive = false;
	/**
	 * Routes placed in the tunnel by the last createToVpn build; getLocalRouter reports these.
	 */
	private ArrayList<RouterObj> currentRouterArray = new ArrayList<RouterObj>();
	/**
	 * Selects the engine call in ConnectNTLSServerEx: 1 is SRP with the stored current_* values, 2
	 * is the union-sign call, anything else is the plain call.
	 */
	private int connectType = 0;
	private String current_account = null;
	private String current_password = null;
	private int current_alg = 0;
	private boolean current_compress = false;
	private NtlsBrokenCallBack ntlsBrokenCallBack;

	public NtlsBrokenCallBack getNtlsBrokenCallBack() {
		return ntlsBrokenCallBack;
	}

	public void setNtlsBrokenCallBack(NtlsBrokenCallBack mNtlsBrokenCallBack) {
		this.ntlsBrokenCallBack = mNtlsBrokenCallBack;
	}

	private boolean isUserPermission() {
		return isUserPermission;
	}

	private void setUserPermission(boolean userPermission) {
		this.isUserPermission = userPermission;
	}

	private boolean isNtlsVpnActivityAlive() {
		return ntlsVpnActivityAlive;
	}

	private void setNtlsVpnActivityAlive(boolean ntlsVpnActivityAlive) {
		this.ntlsVpnActivityAlive = ntlsVpnActivityAlive;
	}

	private ArrayList<RouterObj> getCurrentRouterArray() {
		return currentRouterArray;
	}

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the lock stops two threads each creating one.
	 */
	public static Olym_Ntls_SecurityEngine getInstance() {
		if (null == ntlsInterface) {
			synchronized (Olym_Ntls_SecurityEngine.class) {
				if (null == ntlsInterface) {
					ntlsInterface = new Olym_Ntls_SecurityEngine();
				}
			}
		}
		return ntlsInterface;
	}

	private Olym_Ntls_SecurityEngine() {
	}

	/**
	 * Stores the new handle in m_LastConnection before checking it, so a rejected handle still
	 * replaces the previous one.
	 */
	public void ConnectNTLSServerEx(String serverIP, int serverPort,
			String serverId, int cipherAlg, boolean compressed, String userId,
			int protocol) throws SecEngineException {
		int ret = -1;
		try {

			Log.i(TAG, "ConnectNTLSServerEx Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();

			// connectType 1 ignores the cipherAlg and compressed arguments and uses the stored
			// current_* fields, which both SRP connect methods set.
			if (connectType == 1) {
				m_LastConnection = connect2ServerSRP5Ex(serverIP, serverPort,
						current_account, current_password, current_alg,
						current_compress, protocol);
			} else if (connectType == 2) {
				int ikeAlg = 295715712;
				m_LastConnection = securityEngine.ConnectNTLSServerEx5(
						securityEngine.m_proxyHandle, serverIP, serverPort,
						serverId, ikeAlg, cipherAlg, compressed, userId,
						protocol, "", 0, -1, 1, "", -1, "");
			} else {
				m_LastConnection = securityEngine.ConnectNTLSServerEx(
						securityEngine.m_proxyHandle, serverIP, serverPort,
						serverId, cipherAlg, compressed, userId, protocol);
			}

			// For example, a returned 0 or -500 raises -3002, while -30000, any lower value, or
			// any positive value is accepted as a handle.
			if ((m_LastConnection > -30000) && (m_LastConnection <= 0)) {
				ret = -3002;
				SecEngineException mSecEngineException = new SecEngineException(
						ret);
				throw mSecEngineException;
			}

		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

	}

	/**
	 * Transparent activity that asks for VPN consent and reports the outcome only through the
	 * singleton's flags; it finishes in every branch.
	 */
	public static class NtlsVpnActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent mIntent = NtlsVpnService.prepare(this);
			this.getWindow().getDecorView()
					.setBackgroundColor(Color.TRANSPARENT);
			if (mIntent != null) {
				stopService(mIntent);
				startActivityForResult(mIntent, 0);
			} else {
				// Consent is already held, so the flag is set at once and the waiting loop
				// proceeds on its next tick.
				Olym_Ntls_SecurityEngine.getInstance().setUserPermission(true);
				finish();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK) {
				Olym_Ntls_SecurityEngine.getInstance().setUserPermission(true);
			} else {
				// On denial, clearing the alive flag ends the caller's polling loop, which then
				// throws -3001.
				Olym_Ntls_SecurityEngine.getInstance().setUserPermission(false);
				Olym_Ntls_SecurityEngine.getInstance().setNtlsVpnActivityAlive(
						false);
			}
			finish();
		}
	}

	/**
	 * Blocks the caller, checking once a second; there is no count limit, so it returns only after
	 * createToVpn succeeds, and it throws once NtlsVpnActivity reports denial.
	 */
	public void createNtlsByTun(Context context, String connectIp,
			int connectPort) throws SecEngineException {
		// Reset first so a true value left from an earlier call is not taken as fresh consent.
		this.isUserPermission = false;
		Intent mIntent = NtlsVpnService.prepare(context);
		if (mIntent == null) {
			this.isUserPermission = true;
		} else {
			mIntent = new Intent(context, NtlsVpnActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		this.ntlsVpnActivityAlive = true;
		while (this.ntlsVpnActivityAlive) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isUserPermission) {
				this.ntlsVpnActivityAlive = false;
				Intent intent = new Intent(context, NtlsVpnService.class);
				context.startService(intent);
				// createToVpn builds its Builder from mVpnService and throws -3001 when that field
				// is null, so it is set before the call.
				mVpnService = new NtlsVpnService();
				if (mVpnService != null) {
					this.createToVpn(context, "", connectIp, connectPort);
					return;
				}
			}
		}
		int ret = -3001;
		SecEngineException mSecEngineException = new SecEngineException(ret);
		throw mSecEngineException;

	}

	/**
	 * Same consent flow, but the caller's userId, serverId, cipher, compression and protocol reach
	 * createToVpn instead of its defaults.
	 */
	public void createNtlsByTun(Context context, String connectIp,
			int connectPort, String userId, String serverId, int cipherAlg,
			boolean compressed, int protocol) throws SecEngineException {
		this.isUserPermission = false;
		Intent mIntent = NtlsVpnService.prepare(context);
		if (mIntent == null) {
			this.isUserPermission = true;
		} else {
			mIntent = new Intent(context, NtlsVpnActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		this.ntlsVpnActivityAlive = true;
		while (this.ntlsVpnActivityAlive) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isUserPermission) {
				this.ntlsVpnActivityAlive = false;
				Intent intent = new Intent(context, NtlsVpnService.class);
				context.startService(intent);
				mVpnService = new NtlsVpnService();
				if (mVpnService != null) {
					this.createToVpn(context, userId, connectIp, connectPort,
							serverId, cipherAlg, compressed, protocol);
					return;
				}
			}
		}
		int ret = -3001;
		SecEngineException mSecEngineException = new SecEngineException(ret);
		throw mSecEngineException;

	}

	public void connectNTLSServerWithSRP5Ex(Context context, String account,
			String password, String serverIP, int serverPort, int cipherAlg,
			boolean compressed) throws SecEngineException {
		// Stores the credentials that ConnectNTLSServerEx reads for connectType 1 during
		// createToVpn.
		this.connectType = 1;
		this.current_account = account;
		this.current_password = password;
		this.current_alg = cipherAlg;
		this.current_compress = compressed;
		this.createNtlsByTun(context, serverIP, serverPort);

	}

	/**
	 * Sets the union-sign type and uses the default tunnel parameters from the four-argument
	 * createToVpn.
	 */
	public void connectNTLSServerWithUnionSign(Context context,
			String serverIP, int serverPort) throws SecEngineException {
		this.connectType = 2;
		this.createNtlsByTun(context, serverIP, serverPort);

	}

	public void connectNTLSServerWithUnionSign(Context context,
			String connectIp, int connectPort, String userId, String serverId,
			int cipherAlg, boolean compressed, int protocol)
			throws SecEngineException {
		this.connectType = 2;
		this.createNtlsByTun(context, connectIp, connectPort, userId, serverId,
				cipherAlg, compressed, protocol);

	}

	/**
	 * Passes the fixed parameter text, its character count and a literal 1 to the engine and
	 * returns the handle without a range check; ConnectNTLSServerEx applies that check when it
	 * calls this.
	 */
	public long connect2ServerSRP5Ex(String serverIP, int serverPort,
			String userName, String passWord, int cipherAlg,
			boolean compressed, int protocol) throws SecEngineException {
		String paramfile = "fid 4\nfp 82434016654578246444830763105245969129603161266935169637912592173415460324733\norder 82434016654578246444830763105245969129316048019845143771873730126023764135717\na 0\nb 5\necp 4\nkdf 16512\ng [10371068904718592405283789216100605118758028153015845834803028547048992041731,48865726653847051402969947819567663350410067426146405171313825373596401854217]\n";
		try {
			Log.i(TAG, "Connect2ServerSRP5Ex Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			return securityEngine.Connect2ServerSRP5Ex(serverIP, serverPort,
					userName, passWord, 1, paramfile, paramfile.length(),
					cipherAlg, compressed, protocol);
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}
	}

	/**
	 * Connects without building a tunnel; serverId and userId are placeholders because the type 1
	 * path does not read them.
	 */
	public void connectNTLSServerWithSRP5(String account, String password,
			String serverIP, int serverPort, int cipherAlg, boolean compressed,
			int protocol) throws SecEngineException {
		this.connectType = 1;
		this.current_account = account;
		this.current_password = password;
		this.current_alg = cipherAlg;
		this.current_compress = compressed;
		this.ConnectNTLSServerEx(serverIP, serverPort, null, cipherAlg,
				compressed, "", protocol);
	}

	/**
	 * Defaults: empty userId, null serverId, a fixed cipher value, no compression and protocol 1.
	 */
	private void createToVpn(Context context, String userId, String connectIp,
			int connectPort) throws SecEngineException {
		this.createToVpn(context, userId, connectIp, connectPort, null,
				-536733551, false, 1);
	}

	/**
	 * Makes up to three attempts. Each one reconnects, reads the attributes, builds and
	 * establishes the tunnel, then registers the fd. Only a failed fd registration moves on to
	 * another attempt; any thrown error ends the method.
	 */
	private void createToVpn(Context context, String userId, String connectIp,
			int connectPort, String serverId, int cipherAlg,
			boolean compressed, int protocol) throws SecEngineException {
		int ret = -1;
		if (mVpnService == null) {
			ret = -3001;
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			Log.i(TAG, "createToVpn Method", mSecEngineException);
			throw mSecEngineException;
		}
		int index = 3;
		String ipString = null;
		String routerString = null;
		ArrayList<RouterObj> routerArray = new ArrayList<RouterObj>();
		boolean success = false;
		while (index > 0) {
			try {
				// Drops the previous connection first, so only one handle is ever live. The
				// requested connectType is kept across that disconnect.
				if (m_LastConnection != 0) {
					int savedConnectType = connectType;
					disConnectNtlsServer();
					connectType = savedConnectType;
					m_LastConnection = 0;
				}

				ConnectNTLSServerEx(connectIp, connectPort, serverId, cipherAlg,
						compressed, userId, protocol);

				try {
					// A fixed two-second pause follows the connect before the attributes are first
					// read.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				int time = 0;
				SecurityEngine securityEngine = SecurityEngine.getInstance();
				// Up to six tries, 300 ms apart, with both strings read on each try; on the sixth
				// failure the engine status is rethrown.
				while (time < 6) {
					try {
						// attribute 36: route list, attribute 37: tunnel address
						routerString = securityEngine
								.GetStringGlobalStringAttributeNew(
										36,
										(int) m_LastConnection);
						ipString = securityEngine
								.GetStringGlobalStringAttributeNew(
										37,
										(int) m_LastConnection);
						break;
					} catch (SecurityEngineException e) {
						time++;
						if (time >= 6) {
							ret = e.getStatus();
							SecEngineException mSecEngineException = new SecEngineException(
									ret);
							throw mSecEngineException;
						} else {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				// The previous tunnel is closed before a new one is built; if close fails, the
				// error is only printed and the field stays set.
				if (descriptor != null) {
					try {
						descriptor.close();
						descriptor = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Builder is an inner class of VpnService, so it is bound to the mVpnService
				// instance.
				mBuilder = mVpnService.new Builder();
				mBuilder.setSession("NtlsVpnService");
				mBuilder.addDnsServer("8.8.8.8");
				try {
					if (ipString == null) {
						ret = -3002;
						SecEngineException mSecEngineException = new SecEngineException(
								ret);
						throw mSecEngineException;
					}
					String ip = ipString.split("/")[0];
					int prefixLength = Integer.valueOf(ipString.split("/")[1]);
					mBuilder.addAddress(InetAddress.getByName(ip), prefixLength);
				} catch (UnknownHostException e) {
					ret = -3003;
					SecEngineException mSecEngineException = new SecEngineException(
							ret);
					throw mSecEngineException;
				}

				// A null result means the route text was null or had no CRLF, which gives -3004.
				routerArray = ParseResponseStr(routerString);
				if (routerArray == null) {
					ret = -3004;
					SecEngineException mSecEngineException = new SecEngineException(
							ret);
					throw mSecEngineException;
				}

				// Rebuilt from scratch on each attempt, so routes from an earlier build do not
				// carry over.
				currentRouterArray = new ArrayList<RouterObj>();

				for (int i = 0; i < routerArray.size(); i++) {
					RouterObj router = routerArray.get(i);
					String globalIp = router.getIp();

					if (globalIp.equals("0.0.0.0")) {
						currentRouterArray = getRouterArray();
						routerArray.remove(i);
					}
				}

				for (int i = 0; i < routerArray.size(); i++) {
					RouterObj router = routerArray.get(i);
					String globalIp = router.getIp();
					String[] ipArray1 = globalIp.split("\\.");
					String startIp1 = ipArray1[0];
					if (router.getType() == 2) {
						for (int j = 0; j < currentRouterArray.size(); j++) {
							String[] ipArray2 = currentRouterArray.get(j)
									.getIp().split("\\.");
							String startIp2 = ipArray2[0];
							if (startIp1.equals(startIp2)) {
								currentRouterArray.remove(j);
							}
						}
					}
				}

				// Removes the /8 entry matching the server's first octet, so traffic to the
				// server's own range does not enter the tunnel.
				String[] serverStrings = connectIp.split("\\.");

				for (int j = 0; j < currentRouterArray.size(); j++) {
					String[] ipArray2 = currentRouterArray.get(j).getIp()
							.split("\\.");
					String startIp2 = ipArray2[0];
					if (serverStrings[0].equals(startIp2)) {
						currentRouterArray.remove(j);
					}
				}

				for (int i = 0; i < currentRouterArray.size(); i++) {
					RouterObj router = currentRouterArray.get(i);

					long ipLong = ipToLong(router.getMask());

					String prefixStr = Long.toBinaryString(ipLong);
					prefixStr = prefixStr.replace("0", "");
					int prefix = prefixStr.length();
					mBuilder.addRoute(currentRouterArray.get(i).getIp(), prefix);
				}

				// Server routes are added unless their IP equals connectIp exactly, and each added
				// one is appended to currentRouterArray for getLocalRouter.
				for (int i = 0; i < routerArray.size(); i++) {
					RouterObj router = routerArray.get(i);
					if (!(router.getIp().equals(connectIp))) {
						long ipLong = ipToLong(router.getMask());
						String prefixStr = Long.toBinaryString(ipLong);
						prefixStr = prefixStr.replace("0", "");
						int prefix = prefixStr.length();
						mBuilder.addRoute(routerArray.get(i).getIp(), prefix);
						currentRouterArray.add(routerArray.get(i));
					}
				}

				// On API 21 and up the tunnel is limited to the listed packages, and an unknown
				// name is printed and skipped; with an empty list no app is named, so the tunnel
				// covers all apps.
				for (int i = 0; i < packageFilterList.size(); i++) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							mBuilder.addAllowedApplication(packageFilterList
									.get(i));
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}

				// VpnService.Builder.establish returns null when the app is not prepared or
				// consent was revoked, which gives -3005.
				descriptor = mBuilder.establish();
				if (descriptor == null) {
					ret = -3005;
					SecEngineException mSecEngineException = new SecEngineException(
							ret);
					throw mSecEngineException;
				}

				// The raw TUN fd is handed to the proxy module; the other arguments are fixed.
				int tunFd = descriptor.getFd();
				time = 0;
				while (time < 6) {
					try {
						securityEngine.AddNTLSProxyModuleEx2(
								securityEngine.m_proxyHandle, 0, 5, "", 0, 0, 0,
								tunFd, "");
						success = true;
						break;
					} catch (SecurityEngineException e) {
						ret = e.getStatus();
						SecEngineException mSecEngineException = new SecEngineException(
								ret);
						// time only advances after a full sleep. After 6 failures the loop ends
						// with success false, which leads to the next outer attempt.
						try {
							Thread.sleep(300);
							time++;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							if (time >= 6) {
								throw mSecEngineException;
							}
						}

					}
				}

				if (success) {
					return;
				}
				// Reached only when six registration tries failed without an interrupt.
				index--;

			} catch (SecurityEngineException e2) {
				ret = e2.getStatus();
				SecEngineException mSecEngineException = new SecEngineException(
						ret);
				throw mSecEngineException;
			}
		}
		// All three attempts failed at fd registration.
		ret = -3002;
		SecEngineException mSecEngineException = new SecEngineException(ret);
		throw mSecEngineException;

	}

	/**
	 * Resets connectType, so a later connect uses the plain path unless a connect method sets it
	 * again. m_LastConnection is not cleared here.
	 */
	public void disConnectNtlsServer() throws SecEngineException {
		connectType = 0;
		// The tunnel is closed and the service stopped only when both are set; a close failure
		// throws -3006 before the engine disconnect is tried.
		if (descriptor != null && mVpnService != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
				int ret = -3006;
				SecEngineException mSecEngineException = new SecEngineException(
						ret);
				throw mSecEngineException;
			}
			mVpnService.stopSelf();
			descriptor = null;
		}
		try {
			Log.i(TAG, "DisconnectNTLSServer Method");
			// Disconnects whatever handle is stored, including 0 when no connect has run.
			SecurityEngine.getInstance().DisconnectNTLSServer(
					SecurityEngine.getInstance().m_proxyHandle,
					m_LastConnection);
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

	}

	/**
	 * Device id and route-policy calls act on m_LastConnection, so they address the connection
	 * from the most recent connect.
	 */
	public int reportDeviceId(String pDevId, int iIdlen)
			throws SecEngineException {
		int ret = -1;
		try {
			Log.i(TAG, "reportDeviceId Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			ret = securityEngine.reportDeviceId(m_LastConnection, pDevId,
					iIdlen);
		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

		return ret;

	}

	public int addRoutePolicy(String policy) throws SecEngineException {
		int ret = -1;
		try {
			Log.i(TAG, "addRoutePolicy Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			ret = securityEngine.AddRoutePolicy(policy, m_LastConnection);
		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

		return ret;

	}

	public int delRoutePolicy(String policy) throws SecEngineException {
		int ret = -1;
		try {
			Log.i(TAG, "delRoutePolicy Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			ret = securityEngine.delRoutePolicy(policy, m_LastConnection);
		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

		return ret;
	}

	public void clearRoute() throws SecEngineException {
		int ret = -1;
		try {
			Log.i(TAG, "clearRoute Method");
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			securityEngine.ClearRoute(m_LastConnection);
		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

	}

	/**
	 * Counts connections on the shared proxy handle rather than on m_LastConnection.
	 */
	public int getNTLSConnectedCount() throws SecEngineException {
		int ret = -1;
		try {
			SecurityEngine securityEngine = SecurityEngine.getInstance();
			return securityEngine.GetNTLSConnectedCount(securityEngine.m_proxyHandle);
		} catch (SecurityEngineException e) {
			ret = e.getStatus();
			SecEngineException mSecEngineException = new SecEngineException(
					ret);
			throw mSecEngineException;
		}

	}

	/**
	 * Replaces the package list; it takes effect at the next createToVpn build, not on a tunnel
	 * already running.
	 */
	public void addAppToNtls(Context context, ArrayList<String> appList) {
		packageFilterList.clear();
		packageFilterList.addAll(appList);
	}

	public String getLocalRouter() {
		StringBuffer routeBuffer = new StringBuffer();
		for (RouterObj routerObj : currentRouterArray) {
			routeBuffer.append(routerObj.toString());
		}
		return routeBuffer.toString();
	}

	/**
	 * Builds 222 /8 routes, for first octets 1 through 223 with 127 skipped, each with type left
	 * at 0.
	 */
	private static ArrayList<RouterObj> getRouterArray() {
		ArrayList<RouterObj> routerArray = new ArrayList<RouterObj>();
		for (int i = 1; i < 224; i++) {

			if (i == 127) {

			} else {
				String startIp = String.valueOf(i);
				String routerIp = startIp + ".0.0.0";
				RouterObj routerData = new RouterObj();
				routerData.setIp(routerIp);
				routerData.setMask("255.0.0.0");
				routerArray.add(routerData);

			}
		}
		return routerArray;
	}

	/**
	 * Each CRLF-separated line is split on single spaces, and fields 1, 2, 3, 4 and 6 give ip,
	 * mask, start port, end port and type; the inner loop stops after one entry per line.
	 */
	private ArrayList<RouterObj> ParseResponseStr(String str) {
		if (str != null && str.contains("\r\n")) {
			ArrayList<RouterObj> routerArray = new ArrayList<RouterObj>();
			String[] addressList = str.split("\r\n");
			for (int i = 0; i < addressList.length; i++) {
				String[] ipList = addressList[i].split(" ");
				for (int j = 0; j < ipList.length; j++) {
					RouterObj mRouterObj = new RouterObj();
					String ip = ipList[1];
					String mask = ipList[2];
					String startport = ipList[3];
					String endport = ipList[4];
					String[] ipArray = ip.split("\\.");
					String[] maskArray = mask.split("\\.");
					for (int k = 0; k < ipArray.length; k++) {
						int ipValue = Integer.valueOf(ipArray[k]);
						int maskValue = Integer.valueOf(maskArray[k]);
						if (maskValue == 0) {
							int value = maskValue & ipValue;
							ipArray[k] = String.valueOf(value);
						}
					}

					StringBuffer ipBuffer = new StringBuffer();
					for (int k = 0; k < ipArray.length; k++) {
						ipBuffer.append(ipArray[k]);
						if (k < 3) {
							ipBuffer.append(".");
						}
					}

					mRouterObj.setIp(ipBuffer.toString());
					mRouterObj.setMask(mask);
					mRouterObj.setStartPort(startport);
					mRouterObj.setEndPort(endport);
					mRouterObj.setType(Integer.valueOf(ipList[6]));
					routerArray.add(mRouterObj);
					break;
				}

			}
			return routerArray;
		} else {
			return null;
		}
	}

	private long ipToLong(String strIP) {
		long[] ip = new long[4];
		// 先找到IP地址字符串中.的位置
		int position1 = strIP.indexOf(".");
		int position2 = strIP.indexOf(".", position1 + 1);
		int position3 = strIP.indexOf(".", position2 + 1);
		// 将每个.之间的字符串转换成整型
		ip[0] = Long.parseLong(strIP.substring(0, position1));
		ip[1] = Long.parseLong(strIP.substring(position1 + 1, position2));
		ip[2] = Long.parseLong(strIP.substring(position2 + 1, position3));
		ip[3] = Long.parseLong(strIP.substring(position3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	/**
	 * Mutable route record filled by ParseResponseStr or getRouterArray; toString produces the
	 * form that getLocalRouter joins.
	 */
	private static class RouterObj {
		public String Ip;
		public String Mask;
		public String StartPort;
		public String EndPort;
		public int Type;

		public RouterObj() {
		}

		public String getIp() {
			return Ip;
		}

		public void setIp(String ip) {
			this.Ip = ip;
		}

		public String getMask() {
			return Mask;
		}

		public void setMask(String mask) {
			this.Mask = mask;
		}

		public int getType() {
			return Type;
		}

		public void setType(int type) {
			this.Type = type;
		}

		@Override
		public String toString() {
			return Ip + ";";
		}

		public String getStartPort() {
			return StartPort;
		}

		public void setStartPort(String startPort) {
			StartPort = startPort;
		}

		public String getEndPort() {
			return EndPort;
		}

		public void setEndPort(String endPort) {
			EndPort = endPort;
		}

	}

	/**
	 * Looks up the package name through PackageManager and returns null if the lookup throws.
	 */
	private String getMyPackageName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
