/*
 * Connects the WebRTC peer connection to the RTC manager. Local SDP descriptions and ICE
 * candidates are posted to the main thread and sent tagged with the current call's identifier.
 * Hang-up and video-started reports also use that identifier, while poor-network reports take an
 * identifier from the caller. setCallArguments has to come before disconnect, the send methods or
 * sendVideoStarted, since they read the identifier from mCallArguments.
 */
package com.velrebex.core.ui;

import android.os.Handler;
import android.os.Looper;

import com.velrebex.core.jni.JFacade;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.util.Logger;
import com.velrebex.core.video.AppRTCClient;
import com.velrebex.core.video.CallArguments;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class InstacRTCClient implements AppRTCClient {
	/**
	 * A main-looper handler makes the signalling sends run on the UI thread, whichever thread the
	 * peer connection calls from.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private VideoCallsManager mVcManager;
	private CallArguments mCallArguments;

	public InstacRTCClient(VideoCallsManager manager) {
		mVcManager = manager;
	}

	@Override
	public void disconnect() {
		JFacade.getInstance().getRTCManager().hangupCall(mCallArguments.getIdentifier());
	}

	@Override
	public void sendLocalDescription(final SessionDescription sdp, final int endpointId, final String connectionId, final long negotiationSequence, final long negotiationPriority) {
		Logger.logD("!! sendLocalDescription: " + endpointId);
		// The identifier is read when the runnable runs, not when it is posted, so it follows any
		// setCallArguments call made in between.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.logD("!! sendLocalDescription1: " + endpointId);
				// canonicalForm gives the SDP type as text, such as offer or answer.
				JFacade.getInstance().getRTCManager().sendSdp(mCallArguments.getIdentifier(), endpointId, connectionId, negotiationSequence, negotiationPriority, sdp.type.canonicalForm(), sdp.description);
				Logger.logD("!! sendLocalDescription2: " + endpointId);
			}
		});
	}

	@Override
	public void sendLocalIceCandidate(final IceCandidate iceCandidate, final int endpointId, final String connectionId) {
		Logger.logD("!! sendLocalIceCandidate: " + endpointId);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.logD("!! sendLocalIceCandidate1: " + endpointId);
				JFacade.getInstance().getRTCManager().sendCandidate(mCallArguments.getIdentifier(), endpointId, connectionId, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid, iceCandidate.sdp);
				Logger.logD("!! sendLocalIceCandidate2: " + endpointId);
			}
		});
	}

	/**
	 * Adds DtlsSrtpKeyAgreement=true as an optional constraint only when neither list already
	 * holds that key, so an existing value, even false, is kept.
	 */
	private void addDTLSConstraintIfMissing(MediaConstraints pcConstraints) {
		for (MediaConstraints.KeyValuePair pair : pcConstraints.mandatory) {
			if (pair.getKey().equals("DtlsSrtpKeyAgreement")) {
				return;
			}
		}
		for (MediaConstraints.KeyValuePair pair : pcConstraints.optional) {
			if (pair.getKey().equals("DtlsSrtpKeyAgreement")) {
				return;
			}
		}
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
	}

	@Override
	public void setCallArguments(CallArguments callArguments) {
		mCallArguments = callArguments;
	}

	@Override
	public void sendPoorNetwork(String identifier, boolean clear) {
		Logger.logD("[cos] Report poor network: " + clear);
		// With clear set, a poor-network report is withdrawn; otherwise one is raised.
		if (clear) {
			JFacade.getInstance().getRTCManager().sendClearPoorNetworkEvent(identifier);
		} else {
			JFacade.getInstance().getRTCManager().sendPoorNetworkEvent(identifier);
		}
	}

	@Override
	public List<PeerConnection.IceServer> getIceServers() {
		return VideoCallsManager.getIceServers(null);
	}

	@Override
	public void sendVideoStarted(boolean start, int localId) {
		// Goes through the VCM instead of calling the RTC manager directly.
		mVcManager.sendVideoStarted(mCallArguments.getIdentifier(), start, localId);
	}

}
