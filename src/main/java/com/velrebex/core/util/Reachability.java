/*
 * Periodically checks whether a host accepts TCP connections on a port, using one shared instance
 * driven by a java.util.Timer. The three-argument start resolves and records the host, port and
 * period, then calls the no-argument start, which replaces any running timer and probes at once.
 * When a context has been set through init, a failed probe cancels the timer, so checking stops
 * until a start method is called again. Nothing runs unless Constants.HOST_REACHABILITY_ENABLED is
 * true.
 */
package com.velrebex.core.util;

import android.content.Context;

import com.velrebex.core.Constants;
import com.velrebex.core.jni.JLogger;
import com.velrebex.core.jni.JLoggerModuleJNI;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Reachability {

	private static Reachability mInstance;

	private String hostIP = null;
	private int hostPort;
	private long expireTime;
	private Timer timer = null;
	private Context mContext;

	public void init(Context context) {
		mContext = context;
	}

	public static Reachability getInterfaces() {
		if (mInstance == null) {
			mInstance = new Reachability();
		}
		return mInstance;
	}

	public boolean startAsynchronousTask() {
		boolean started = false;
		if (Constants.HOST_REACHABILITY_ENABLED) {
			stopAsynchronousTask();

			// A cancelled Timer cannot schedule again, so each start needs a fresh one.
			timer = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {

				@Override
				public void run() {
					try {
						boolean result = true;
						// With no host set, each run counts as reachable and the timer keeps
						// going.
						if (hostIP != null) {
							result = isReachable(hostIP, hostPort);
						}
						// The timer cancels itself from its own task only when init has stored a
						// context; without one, a failing host keeps being probed every period.
						if (!result && mContext != null) {
							stopAsynchronousTask();
						}
					} catch (Exception e) {
						e.printStackTrace();
						JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "ERR: Reachability aAsynchronous task stopped!!!");
						JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "to host=" + hostIP + " and port=" + hostPort);
						JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "Exception stackTrace: " + Arrays.toString(e.getStackTrace()));
					}
				}
			};
			// The first probe runs immediately, then every expireTime milliseconds; Timer rejects
			// a period of zero or less, so expire must be positive.
			timer.schedule(doAsynchronousTask, 0, expireTime);
			started = hostIP != null;
		}
		return started;
	}

	public boolean startAsynchronousTask(String host, int port, long expire) {
		boolean started = false;
		if (Constants.HOST_REACHABILITY_ENABLED) {

			if (host != null && host.length() > 0 && port > 0) {
				try {
					hostIP = host;
					hostPort = port;
					if (!Character.isDigit(host.trim().charAt(0))) {
						URL url = new URL(host);
						InetAddress iAddress = InetAddress
								.getByName(url.getHost());
						hostIP = iAddress.getHostAddress();
					}
				} catch (Exception e) {
					e.printStackTrace();
					hostIP = null;
					JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "ERR: cannot start Reachability!!!");
					JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "to host=" + hostIP + " and port=" + hostPort);
					JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "Exception stackTrace: " + Arrays.toString(e.getStackTrace()));
				}
			} else {
				hostIP = null;
				hostPort = 0;
			}
			if (hostIP != null) {
				expireTime = expire;
				started = startAsynchronousTask();
			}
		}
		return started;
	}

	public void stopAsynchronousTask() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	private boolean isReachable(String hostName, int port) {
		boolean exists = false;
		try {
			SocketAddress sockaddr = new InetSocketAddress(hostName, port);
			// Success means a TCP connection to the port completed within five seconds; any
			// exception, including a timeout or an unknown host, returns false.
			Socket sock = new Socket();
			int timeoutMs = 5000; // milliseconds
			sock.connect(sockaddr, timeoutMs);
			exists = true;
			sock.close();
		} catch (Exception e) {
			JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "ERR: Reachability LOST!!!");
			JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "to host=" + hostIP + " and port=" + hostPort);
			JLogger.Log(JLoggerModuleJNI.IML_ERR_get(), "Exception stackTrace: " + Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		return exists;
	}
}
