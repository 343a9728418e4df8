/*
 * Wraps a native event read-only: its type and action come back as ints and are mapped onto the
 * nested Type and Action classes. It also exposes an error code, an error text, an int of
 * properties and per-key info strings. The nested classes act as enums: each numbers its first
 * constant from a native getter and counts up in declaration order, and swigToEnum maps a raw int
 * back to a constant. delete frees the native event only when this wrapper owns it.
 */
package com.velrebex.core.jni;

public class JRestEvent {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  /**
   * The only constructor is protected, so only this package or subclasses can wrap a pointer.
   * Passing false for cMemoryOwn means delete never frees that pointer.
   */
  protected JRestEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JRestEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JRestEventModuleJNI.delete_JRestEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JRestEvent.Type getType() {
    // swigToEnum throws IllegalArgumentException if the native int matches no Type constant, and
    // getAction behaves the same way.
    return JRestEvent.Type.swigToEnum(JRestEventModuleJNI.JRestEvent_getType(swigCPtr, this));
  }

  public JRestEvent.Action getAction() {
    return JRestEvent.Action.swigToEnum(JRestEventModuleJNI.JRestEvent_getAction(swigCPtr, this));
  }

  public long getErrorCode() {
    return JRestEventModuleJNI.JRestEvent_getErrorCode(swigCPtr, this);
  }

  public String getErrorDescription() {
    return JRestEventModuleJNI.JRestEvent_getErrorDescription(swigCPtr, this);
  }

  public int getProperties() {
    return JRestEventModuleJNI.JRestEvent_getProperties(swigCPtr, this);
  }

  public String getInfoKey(String key) {
    return JRestEventModuleJNI.JRestEvent_getInfoKey(swigCPtr, this, key);
  }

  public final static class Type {
    /**
     * Only UnknownType takes its number from native code; each later constant gets the previous
     * value plus one through swigNext. If the getter returned 0, the four constants would be 0 to
     * 3.
     */
    public final static Type UnknownType = new Type("UnknownType", JRestEventModuleJNI.JRestEvent_UnknownType_get());
    public final static Type ActionCapabilityChanged = new Type("ActionCapabilityChanged");
    public final static Type ActionCompletion = new Type("ActionCompletion");
    public final static Type PropertiesChanged = new Type("PropertiesChanged");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Fast path: if the value is a valid index and the constant stored there carries that value,
     * return it directly; otherwise scan linearly. With numbering from 5, swigToEnum(6) fails the
     * bound check, since 6 is not below length 4, and the scan finds ActionCapabilityChanged.
     */
    public static Type swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Type.class + " with value " + swigValue);
    }

    private Type(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Type(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    /**
     * Gives the new constant the same number as an existing one and continues numbering after it.
     */
    private Type(String swigName, Type swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Must come after the constants, because static fields initialize in textual order; declared
     * earlier, this array would hold nulls.
     */
    private static Type[] swigValues = { UnknownType, ActionCapabilityChanged, ActionCompletion, PropertiesChanged };
    /**
     * This initializer runs after all constants are built and resets the counter to 0. That does
     * no harm, because the private constructors are only called during class initialization.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public final static class Action {
    /**
     * ActionNone is numbered from native code and the next twelve constants follow in order. If
     * ActionNone were 0, ActionSubmitCallWrap would be 11 and ActionMax 12, the last index of
     * swigValues.
     */
    public final static Action ActionNone = new Action("ActionNone", JRestEventModuleJNI.JRestEvent_ActionNone_get());
    public final static Action ActionSignup = new Action("ActionSignup");
    public final static Action ActionLogin = new Action("ActionLogin");
    public final static Action ActionAnonymousLogin = new Action("ActionAnonymousLogin");
    public final static Action ActionRole = new Action("ActionRole");
    public final static Action ActionBroker = new Action("ActionBroker");
    public final static Action ActionBrokeragesByTennantId = new Action("ActionBrokeragesByTennantId");
    public final static Action ActionResetPassword = new Action("ActionResetPassword");
    public final static Action ActionLogout = new Action("ActionLogout");
    public final static Action ActionSetAvailability = new Action("ActionSetAvailability");
    public final static Action ActionUploadAvatar = new Action("ActionUploadAvatar");
    public final static Action ActionSubmitCallWrap = new Action("ActionSubmitCallWrap");
    public final static Action ActionMax = new Action("ActionMax");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Action swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Action.class + " with value " + swigValue);
    }

    private Action(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Action(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Action(String swigName, Action swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Action[] swigValues = { ActionNone, ActionSignup, ActionLogin, ActionAnonymousLogin, ActionRole, ActionBroker, ActionBrokeragesByTennantId, ActionResetPassword, ActionLogout, ActionSetAvailability, ActionUploadAvatar, ActionSubmitCallWrap, ActionMax };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
