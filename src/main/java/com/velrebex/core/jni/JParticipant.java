/*
 * Wraps a native participant record that is reached through a raw pointer held in a long. Every
 * accessor passes that pointer and the wrapper itself to a static native method in
 * JParticipantModuleJNI and returns its result. Native integers are converted to the three nested
 * enums by their swigToEnum lookups. Call-list and transfer-call getters wrap each returned
 * pointer in a new owning wrapper, or return null when the pointer is 0. The native object is
 * released by delete(), either called explicitly or from finalize(), and only when this wrapper
 * owns it.
 */
package com.velrebex.core.jni;

public class JParticipant {
	/**
	 * Address of the native participant, where 0 means no object. delete() resets it to 0, but
	 * every accessor still passes it to its native call unchanged afterwards.
	 */
	private long swigCPtr;
	/**
	 * When true, delete() frees the native object. When false, this wrapper only borrows a pointer
	 * owned elsewhere and never frees it.
	 */
	protected boolean swigCMemOwn;

	/**
	 * Protected, so wrappers are created inside this package or by subclasses. The caller decides
	 * ownership through cMemoryOwn.
	 */
	protected JParticipant(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Maps a null wrapper to pointer 0, so a missing participant can be handed to native code as a
	 * null pointer without a NullPointerException.
	 */
	protected static long getCPtr(JParticipant obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Runs delete() when the garbage collector finalizes the wrapper. Finalization timing is not
	 * guaranteed and the method is deprecated, so callers that own the object should call delete()
	 * themselves.
	 */
	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized so two threads cannot both free the same native object. The ownership flag is
	 * cleared before the native delete, and the pointer is zeroed even when not owned. For
	 * example, on an owned wrapper the first call frees the object and sets the pointer to 0, and
	 * a second call finds 0 and does nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				JParticipantModuleJNI.delete_JParticipant(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	/**
	 * Participant id
	 */
	public String getId() {
		// Passing this along with the pointer keeps the wrapper reachable for the length of the
		// native call, so finalize() cannot free the object in the middle of the call.
		return JParticipantModuleJNI.JParticipant_getId(swigCPtr, this); }
	/**
	 * Participant type
	 */
	public ParticipantType participantType() {
		// The native call returns an int that ParticipantType.swigToEnum converts. An int with no
		// matching constant throws IllegalArgumentException.
		return ParticipantType.swigToEnum(JParticipantModuleJNI.JParticipant_participantType(swigCPtr, this)); }
	/**
	 * Caller type
	 */
	public String callerType() {
		return JParticipantModuleJNI.JParticipant_callerType(swigCPtr, this); }
	/**
	 * Participant's e-mail
	 */
	public String email() {
		return JParticipantModuleJNI.JParticipant_email(swigCPtr, this); }
	/**
	 * Participant's image
	 */
	public String image() {
		return JParticipantModuleJNI.JParticipant_image(swigCPtr, this); }
	/**
	 * Person's full name
	 */
	public String name() {
		return JParticipantModuleJNI.JParticipant_name(swigCPtr, this); }
	/**
	 * Referrer
	 */
	public String referrer() {
		return JParticipantModuleJNI.JParticipant_referrer(swigCPtr, this); }
	/**
	 * Person's telephone number
	 */
	public String telephone() {
		return JParticipantModuleJNI.JParticipant_telephone(swigCPtr, this); }
	/**
	 * Person's title
	 */
	public String title() {
		return JParticipantModuleJNI.JParticipant_title(swigCPtr, this); }
	/**
	 * Page URL
	 */
	public String url() {
		return JParticipantModuleJNI.JParticipant_url(swigCPtr, this); }
	/**
	 * Time when the participant record was updated
	 */
	public double updatedAt() {
		return JParticipantModuleJNI.JParticipant_updatedAt(swigCPtr, this); }
	/**
	 * Time when the participant record was created
	 */
	public double createdAt() {
		return JParticipantModuleJNI.JParticipant_createdAt(swigCPtr, this); }
	/**
	 * User Agent of the person
	 */
	public String userAgent() {
		return JParticipantModuleJNI.JParticipant_userAgent(swigCPtr, this); }
	/**
	 * IpAddress of the person
	 */
	public String ipAddress() {
		return JParticipantModuleJNI.JParticipant_ipAddress(swigCPtr, this); }
	/**
	 * User of the participant
	 */
	public String user() {
		return JParticipantModuleJNI.JParticipant_user(swigCPtr, this); }
	/**
	 * Participant's location
	 */
	public String location() {
		return JParticipantModuleJNI.JParticipant_location(swigCPtr, this); }
	/**
	 * Person's avatar image
	 */
	public String avatar() {
		return JParticipantModuleJNI.JParticipant_avatar(swigCPtr, this); }
	/**
	 * If this participant is considered inactive.
	 */
	public boolean isInactive() {
		return JParticipantModuleJNI.JParticipant_isInactive(swigCPtr, this); }
	/**
	 *	Returns a list of video calls associated with this participant
	 */
	public VecCallPtrT videoCalls() {
		// A returned pointer of 0 becomes null. Any other pointer gets a fresh VecCallPtrT
		// constructed with ownership true, so each call hands the caller a new wrapper that owns
		// its own native list.
		long cPtr = JParticipantModuleJNI.JParticipant_videoCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 *	Returns a list of chat calls associated with this participant
	 */
	public VecCallPtrT chatCalls() {
		long cPtr = JParticipantModuleJNI.JParticipant_chatCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 *	Returns a list of screen calls associated with this participant
	 */
	public VecCallPtrT screenCalls() {
		long cPtr = JParticipantModuleJNI.JParticipant_screenCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 *	Returns a list of currently active video calls.
	 */
	public VecCallPtrT activeVideoCalls() {
		long cPtr = JParticipantModuleJNI.JParticipant_activeVideoCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 *	Returns a list of currently active chat calls.
	 */
	public VecCallPtrT activeChatCalls() {
		long cPtr = JParticipantModuleJNI.JParticipant_activeChatCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 *	Returns a list of currently active screen calls.
	 */
	public VecCallPtrT activeScreenCalls() {
		long cPtr = JParticipantModuleJNI.JParticipant_activeScreenCalls(swigCPtr, this);
		return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true); }
	/**
	 * Returns the call associated with the participant being transferred.
	 */
	public JCall getTransferCall() {
		// Returns null when the native side reports no transfer call. Otherwise it returns a new
		// owning JCall wrapper.
		long cPtr = JParticipantModuleJNI.JParticipant_getTransferCall(swigCPtr, this);
		return (cPtr == 0) ? null : new JCall(cPtr, true); }
	/**
	 *	If chat has been created automatically.
	 */
	public boolean isChatAutomaticallyCreated() {
		return JParticipantModuleJNI.JParticipant_isChatAutomaticallyCreated(swigCPtr, this); }
	/**
	 * Setter for automatically created chat flag.
	 */
	public void setIsChatAutomaticallyCreated(boolean isChatAutomaticallyCreated) {
		// Writes the flag through to the native object, and isChatAutomaticallyCreated() reads it
		// back from there. No copy is kept in Java.
		JParticipantModuleJNI.JParticipant_setIsChatAutomaticallyCreated(swigCPtr, this, isChatAutomaticallyCreated); }
	/**
	 * Indicates that an outgoing call is pending for the participant.
	 */
	public boolean isOutgoingCallPending() {
		return JParticipantModuleJNI.JParticipant_isOutgoingCallPending(swigCPtr, this); }
	/**
	 * Setter for Outgoing Call Pending.
	 */
	public void setIsOutgoingCallPending(boolean isOutgoingCallPending) {
		JParticipantModuleJNI.JParticipant_setIsOutgoingCallPending(swigCPtr, this, isOutgoingCallPending); }
	/**
	 * If participant is chat capable.
	 */
	public boolean chatCapable() {
		return JParticipantModuleJNI.JParticipant_chatCapable(swigCPtr, this); }
	/**
	 * If participant is video capable.
	 */
	public boolean videoCapable() {
		return JParticipantModuleJNI.JParticipant_videoCapable(swigCPtr, this); }
	/**
	 * If participant is screen capable.
	 */
	public boolean screenCapable() {
		return JParticipantModuleJNI.JParticipant_screenCapable(swigCPtr, this); }
	/**
	 *  Get an extra schema property by its key
	 */
	public String schemaValue(String schemaKey) {
		// The key string goes to the native lookup as given. No checking or defaulting happens on
		// the Java side.
		return JParticipantModuleJNI.JParticipant_schemaValue(swigCPtr, this, schemaKey); }
	/**
	 * Is personal info open on the screen for peer
	 */
	public boolean isPIIOpened() {
		return JParticipantModuleJNI.JParticipant_isPIIOpened(swigCPtr, this); }
	/**
	 * Operating system name
	 */
	public String osName() {
		return JParticipantModuleJNI.JParticipant_osName(swigCPtr, this); }
	/**
	 * Browser name
	 */
	public String browserName() {
		return JParticipantModuleJNI.JParticipant_browserName(swigCPtr, this); }
	/**
	 * State of the participant.
	 */
	public ParticipantState participantState() {
		// This value and the one from getState() come from separate native calls and map to
		// different enums, so they are not tied together here.
		return ParticipantState.swigToEnum(JParticipantModuleJNI.JParticipant_participantState(swigCPtr, this)); }
	/**
	 * Participant's detailed state
	 */
	public State getState() {
		return State.swigToEnum(JParticipantModuleJNI.JParticipant_getState(swigCPtr, this)); }
	/**
	 * Participant peer name
	 */
	public String peerName() {
		return JParticipantModuleJNI.JParticipant_peerName(swigCPtr, this); }
	/**
	 * Participant peer email
	 */
	public String peerEmail() {
		return JParticipantModuleJNI.JParticipant_peerEmail(swigCPtr, this); }
	/**
	 * Is returning visitor
	 */
	public boolean isReturning() {
		return JParticipantModuleJNI.JParticipant_isReturning(swigCPtr, this); }
	/**
	 * Are there more messages in chat
	 */
	public boolean hasMoreMessages() {
		return JParticipantModuleJNI.JParticipant_hasMoreMessages(swigCPtr, this); }

	/**
	 * Constants take consecutive ints in declaration order through the no-argument constructor.
	 * StateCallRinging is 0, StateChatRinging is 7 and StateAgentIdle is 15.
	 */
	public enum State {
		StateCallRinging,
		StateCallInProgress,
		StateCallInProgressByOtherMe,
		StateCallRingingBySomeoneElse,
		StateCallInProgressBySomeoneElse,
		StateCallTransferWaiting,
		StateCallOnHold,
		StateChatRinging,
		StateChatInProgress,
		StateChatInProgressByOtherMe,
		StateChatRingingBySomeoneElse,
		StateChatInProgressBySomeoneElse,
		StateActivated,
		StateIdle,
		StateInactive,
		StateAgentIdle;

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * The fast path indexes the constants array directly when the constant at that index holds
		 * the same value. Otherwise it scans every constant, and if none matches it throws
		 * IllegalArgumentException. For example, 3 returns StateCallRingingBySomeoneElse on the
		 * fast path, while 16 fails the bounds check, finds no match in the scan, and throws.
		 */
		public static State swigToEnum(int swigValue) {
			State[] swigValues = State.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (State swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + State.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private State() {
			// Each constant takes the current counter and advances it by one. The counter lives in
			// the nested SwigNext class because an enum constructor may not read the enum's own
			// non-constant static fields.
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private State(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private State(State swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * Numbered 0 to 13 in declaration order: ParticipantStateIdle is 0,
	 * ParticipantStateIncomingCallRinging is 6 and ParticipantStateOutgoingCallRejected is 13.
	 */
	public enum ParticipantState {
		ParticipantStateIdle,
		ParticipantStateActivated,
		ParticipantStateIncomingChatRinging,
		ParticipantStateOutgoingChatRinging,
		ParticipantStateIncomingChatAccepted,
		ParticipantStateOutgoingChatAccepted,
		ParticipantStateIncomingCallRinging,
		ParticipantStateOutgoingCallRinging,
		ParticipantStateIncomingCallAccepted,
		ParticipantStateOutgoingCallAccepted,
		ParticipantStateIncomingChatRejected,
		ParticipantStateOutgoingChatRejected,
		ParticipantStateIncomingCallRejected,
		ParticipantStateOutgoingCallRejected;

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * Same lookup as State.swigToEnum. For example, 13 returns
		 * ParticipantStateOutgoingCallRejected directly, and -1 fails the bounds check and then
		 * throws after the scan.
		 */
		public static ParticipantState swigToEnum(int swigValue) {
			ParticipantState[] swigValues = ParticipantState.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (ParticipantState swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + ParticipantState.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private ParticipantState() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private ParticipantState(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private ParticipantState(ParticipantState swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * ParticipantTypeVisitor is 0 and ParticipantTypeAgent is 1.
	 */
	public enum ParticipantType {
		ParticipantTypeVisitor,
		ParticipantTypeAgent;

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * 1 maps to ParticipantTypeAgent on the fast path. Any other value except 0 throws
		 * IllegalArgumentException.
		 */
		public static ParticipantType swigToEnum(int swigValue) {
			ParticipantType[] swigValues = ParticipantType.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (ParticipantType swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + ParticipantType.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private ParticipantType() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private ParticipantType(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private ParticipantType(ParticipantType swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

}
