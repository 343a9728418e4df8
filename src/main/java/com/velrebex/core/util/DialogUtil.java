/*
 * Shows Android dialogs for reaching a participant and for collecting a prospect visitor's name,
 * email and phone before an action goes ahead. showChooseActionDialog offers text, audio or video
 * options based on a floor-feature bitmask, and each choice is passed through pii. pii either runs
 * the action at once or opens the contact form. The form saves its fields to default
 * SharedPreferences through setPhoneAndMail, and sendPii then reads them back and hands them to
 * the JFacade REST and RTC managers. sendPii also adds the current tenant id to
 * PREF_AUTHORIZED_TENANTS, and pii checks that set to skip the form on later calls.
 */
package com.velrebex.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JVisitorPIINecessity;
import com.velrebex.core.jni.JVisitorPIIRequirements;
import com.velrebex.core.video.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DialogUtil {

  /**
   * Posts the work to the context's main looper, so this can be called from any thread. The OK
   * button's listener is empty, and the button only closes the dialog.
   */
  public static void showAlertDialog(final Context context, final String message) {
    Handler handler = new Handler(context.getMainLooper());
    handler.post(new Runnable() {
      @Override public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            });
        alertDialogBuilder.create().show();

      }
    });
  }

  /**
   * Same as the one-argument overload, but also sets a title.
   */
  public static void showAlertDialog(final Context context, final String message, final String title) {
    Handler handler = new Handler(context.getMainLooper());
    handler.post(new Runnable() {
      @Override public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            });
        alertDialogBuilder.create().show();

      }
    });
  }

  /**
   * Unlike the other overloads, this builds and shows the dialog on the calling thread, so the
   * caller must already be on the UI thread. okBtn and cancelBtn are the button labels, and the
   * listeners receive the clicks.
   */
  public static void showAlertDialog(final Context context, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener, String okBtn, String cancelBtn) {

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setMessage(message);
    alertDialogBuilder.setPositiveButton(okBtn, listener);
    alertDialogBuilder.setNegativeButton(cancelBtn, cancelListener);
    alertDialogBuilder.create().show();

  }

  /**
   * Callbacks for the three reach options. They are invoked only after pii lets the chosen action
   * through.
   */
  public interface ActionListener {
    void onVideoButtonClicked();

    void onAudioButtonClicked();

    void onChatButtonClicked();
  }

  /**
   * Returns null without showing anything when the activity is null or finishing. A floorFeatures
   * of 0 gives the offline dialog, and any other value gives the options list. isProspect and
   * emailPhoneDialog are only forwarded to pii.
   */
  public static AlertDialog showChooseActionDialog(final Activity activity,
      final JParticipant participant, final ActionListener listener, final int floorFeatures,
      boolean isProspect, boolean emailPhoneDialog) {
    if (activity == null || activity.isFinishing()) return null;

    AlertDialog.Builder chooseBuilder = FloorFeatures.hasNone(floorFeatures)
        ? makeNoneFFBuilder(activity, participant)
        : makeFFBuilder(activity, participant, listener, floorFeatures, isProspect, emailPhoneDialog);
    final AlertDialog alert = chooseBuilder.create();
    // Touching outside the dialog does not close it, so it can only be left through one of its
    // buttons or items.
    alert.setCanceledOnTouchOutside(false);
    alert.getWindow().setWindowAnimations(R.style.DialogAnimation);
    Logger.logI("ActionDialog show FF:" + floorFeatures);
    alert.show();

    return alert;
  }

  /**
   * Formats the participant's name into the offline warning. Email is offered only when the
   * participant has an email, and Call only when the device has telephony and the participant has
   * a phone number. Cancel is always present.
   */
  private static AlertDialog.Builder makeNoneFFBuilder(final Activity activity, final JParticipant participant) {

    AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(activity);
    chooseBuilder.setMessage(String.format(activity.getString(R.string.offline_warning), participant.name()));
    if (!TextUtils.isEmpty(participant.email())) {
      chooseBuilder.setPositiveButton(
          activity.getString(R.string.email_me),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              Util.sendMail(activity, new String[] { participant.email() }, null, null, null);
            }
          }
      );
    }
    if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !TextUtils.isEmpty(
        participant.telephone())) {
      chooseBuilder.setNegativeButton(
          activity.getString(R.string.call_me),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              Util.dial(activity, participant.telephone());

            }
          }
      );
    }
    chooseBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    return chooseBuilder;
  }

  /**
   * Options are added in a fixed order: Text when the chat bit is set, then Audio only and Video
   * when the video bit is set. For example, 3 gives [Text, Audio only, Video] and 1 gives [Audio
   * only, Video]. A nonzero mask with neither bit set, such as 4, gives an empty list with only
   * Cancel.
   */
  private static AlertDialog.Builder makeFFBuilder(final Activity activity, final JParticipant participant,
                                                   final ActionListener listener, int floorFeatures,
                                                   final boolean isProspect, final boolean emailPhoneDialog) {
    AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(activity);
    chooseBuilder.setTitle(
        String.format(activity.getString(R.string.how_do_you_want_to_reach), participant.name()));

    List<String> options = new ArrayList<String>();
    if (FloorFeatures.hasChat(floorFeatures)) {
      options.add(activity.getString(R.string.text));
    }
    if (FloorFeatures.hasVideo(floorFeatures)) {
      options.add(activity.getString(R.string.audio_only));
      options.add(activity.getString(R.string.video));
    }
    final String[] optionList = options.toArray(new String[options.size()]);

    chooseBuilder.setItems(optionList, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // The tapped item is matched by its label against the localized strings rather than by
        // index, because positions shift with the flags. With mask 1, index 0 is Audio only, not
        // Text.
        if (activity.getString(R.string.text).equalsIgnoreCase(optionList[i])) {
          // Every option calls pii with force and fromDelay both false, so the stored tenant
          // authorization and the presentation delay are honoured.
          pii(activity,
              new Util.SimpleListener() {
                @Override
                public void run() {
                  if (listener != null) listener.onChatButtonClicked();
                }
              }, false, false,
              isProspect,
              emailPhoneDialog);
        } else if (activity.getString(R.string.video).equalsIgnoreCase(optionList[i])) {
          pii(activity,
              new Util.SimpleListener() {
                @Override
                public void run() {
                  if (listener != null) listener.onVideoButtonClicked();
                }
              }, false, false,
              isProspect,
              emailPhoneDialog);
        } else if (activity.getString(R.string.audio_only).equalsIgnoreCase(optionList[i])) {
          pii(activity,
              new Util.SimpleListener() {
                @Override
                public void run() {
                  if (listener != null) listener.onAudioButtonClicked();
                }
              }, false, false,
              isProspect,
              emailPhoneDialog);
        }
      }
    });

    chooseBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    return chooseBuilder;
  }

  /**
   * Non-prospects run the listener at once. force shows the form without checking stored
   * authorization and with no auto-dismiss. Otherwise, an authorized tenant resends the stored
   * info and proceeds. A requirement whose necessity is not None shows the form, unless it has a
   * presentation delay and fromDelay is false, in which case the listener runs with no form. Every
   * other case just runs the listener.
   */
  public static void pii(final Activity activity, final Util.SimpleListener listener, final boolean force,
      boolean fromDelay, boolean isProspect, boolean emailPhoneDialog) {
    if (!isProspect) {
      if (listener != null) listener.run();
      return;
    }
    final JVisitorPIIRequirements requirement = JFacade.getInstance() != null && JFacade.getInstance().getRestManager() != null
        ? JFacade.getInstance().getRestManager().getVisitorPIIRequirements() : null;
    // A missing requirement counts as optional, which adds the anonymous button and allows
    // auto-dismiss.
    final boolean isOptional = requirement == null || requirement.necessity() == JVisitorPIINecessity.JVisitorPIINecessityOptional;

    if (force) {
      showEmailPhoneDialog(activity, listener, isOptional, 0, 0, emailPhoneDialog);
    } else {
      if (JFacade.getInstance() != null && JFacade.getInstance().getRestManager() != null) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Set<String> authorizedTenants = pref.getStringSet("PREF_AUTHORIZED_TENANTS", null);
        if (authorizedTenants == null) authorizedTenants = new HashSet<>();
        String tenantId = JFacade.getInstance().getRestManager().getAccountInfo().getTenantId();
        if (requirement != null) {
          Logger.logI("pii: necessity: " + requirement.necessity() + " dismissTimeout: " + requirement.autodismissTimeout() + " delay: " + requirement.presentationDelay() + " tenantId: " + tenantId);
        }
        // An empty tenant id never matches, so such an account never skips the form through this
        // branch.
        if (!TextUtils.isEmpty(tenantId) && authorizedTenants.contains(tenantId)) {
          sendPii(pref);
          if (listener != null) listener.run();
        } else if (requirement != null && requirement.necessity() != JVisitorPIINecessity.JVisitorPIINecessityNone) {
          if (requirement.presentationDelay() > 0 && !fromDelay) {
            if (listener != null) listener.run();
          } else {
            showEmailPhoneDialog(activity, listener, isOptional, 0, requirement.autodismissTimeout(), emailPhoneDialog);
          }
        } else {
          if (listener != null) listener.run();
        }
      } else {
        if (listener != null) listener.run();
      }
    }
  }

  /**
   * errorNumber is the bit sum from setPhoneAndMail and picks which fields are flagged.
   * autodismissTimeout is in seconds. The method returns without showing anything when the
   * activity is gone or emailPhoneDialog is true. The dialog itself is built later, on the main
   * looper.
   */
  private static void showEmailPhoneDialog(final Activity activity, final Util.SimpleListener listener,
                                           final boolean isOptional, final int errorNumber,
                                           final int autodismissTimeout, boolean emailPhoneDialog) {
    if (activity == null || activity.isFinishing() || emailPhoneDialog) return;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder emailPhoneDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.prospect_action_dialog_layout, null, false);
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.titleText);
        final EditText name = (EditText) dialogLayout.findViewById(R.id.nameEditText);
        final EditText email = (EditText) dialogLayout.findViewById(R.id.emailEditText);
        final EditText phone = (EditText) dialogLayout.findViewById(R.id.phoneEditText);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Prefills the form from saved values, so a form reopened after a validation error keeps
        // what the user typed.
        String p_name = pref.getString("PREF_PROSPECT_NAME", "");
        String p_email = pref.getString("PREF_PROSPECT_EMAIL", "");
        String p_phone = pref.getString("PREF_PROSPECT_PHONE", "");
        name.setText(p_name);
        email.setText(p_email);
        phone.setText(p_phone);
        // A one-element array lets the watcher change a value captured by the inner classes. The
        // watchers are added after the setText calls above, so prefilling does not count as
        // typing. Only real edits stop the auto-dismiss.
        final Boolean[] typeStarted = new Boolean[]{false};
        if (isOptional) {
          TextWatcher textListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
              typeStarted[0] = true;
            }
          };
          name.addTextChangedListener(textListener);
          email.addTextChangedListener(textListener);
          phone.addTextChangedListener(textListener);
        }
        // Bits are 1 for email, 2 for phone and 4 for name. For example, 5 = 4 + 1 flags name and
        // email. A value of 0 flags nothing.
        switch (errorNumber) {
          case 1:
            setErrorEditText(activity, name, email, phone, false, true, false);
            break;
          case 2:
            setErrorEditText(activity, name, email, phone, false, false, true);
            break;
          case 3:
            setErrorEditText(activity, name, email, phone, false, true, true);
            break;
          case 4:
            setErrorEditText(activity, name, email, phone, true, false, false);
            break;
          case 5:
            setErrorEditText(activity, name, email, phone, true, true, false);
            break;
          case 6:
            setErrorEditText(activity, name, email, phone, true, false, true);
            break;
          case 7:
            setErrorEditText(activity, name, email, phone, true, true, true);
            break;
        }
        titleText.setText(R.string.enter_contact_info);
        emailPhoneDialog.setView(dialogLayout);
        emailPhoneDialog.setPositiveButton(R.string.pii_continue, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Saves the fields, and because fireEvent is true, sends them when all three are
            // valid.
            int error = setPhoneAndMail(name, email, phone, pref, true);
            // When the activity is gone or any participant has a ringing video call, the form just
            // closes without running the action.
            if (activity == null || activity.isFinishing() || hasRingingVisitors()) {
              if (dialog != null) dialog.dismiss();
            } else if (error > 0) {
              if (dialog != null) dialog.dismiss();
              // Reopens the form with the invalid fields flagged and the same timeout. It passes
              // false so the reopen is not suppressed.
              showEmailPhoneDialog(activity, listener, isOptional, error, autodismissTimeout, false);
            } else {
              Util.hideKeyboard(email);
              if (listener != null) listener.run();
              if (dialog != null) dialog.dismiss();
            }
          }
        });
        if (isOptional) {
          // Stores whatever was typed without sending it, then proceeds with the action.
          emailPhoneDialog.setNegativeButton(R.string.pii_anonymously, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              setPhoneAndMail(name, email, phone, pref, false);
              if (listener != null) listener.run();
              if (dialog != null) dialog.dismiss();
            }
          });
        }
        // The back key does not close the form, so one of the buttons or the auto-dismiss has to
        // end it.
        emailPhoneDialog.setCancelable(false);
        // Checked again because this runnable runs later than the first check, and the activity
        // may have started finishing in between.
        if (activity == null || activity.isFinishing()) return;
        final AlertDialog dialog = emailPhoneDialog.create();
        // Clearing these flags lets the fields take focus and receive the soft keyboard. The
        // visible soft-input state opens the keyboard when the form appears.
        dialog.getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // A cancel saves the fields but never sends them.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            setPhoneAndMail(name, email, phone, pref, false);
          }
        });
        // Reports to the RTC manager that the form is visible, with true on show and false on any
        // dismiss, including button, timeout and validation-reopen closes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialogInterface) {
            JFacade.getInstance().getRTCManager().updateVisitorPII(true);
          }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            JFacade.getInstance().getRTCManager().updateVisitorPII(false);
          }
        });
        dialog.show();
        // Enter on the phone field clicks the positive button, so the same validation runs.
        // getButton returns the button only after show(), which is why this listener is set up
        // here.
        Util.SimpleListener keyboardListener = new Util.SimpleListener() {
          @Override
          public void run() {
            if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
          }
        };
        Util.setEnter(phone, keyboardListener);
        // Auto-dismiss is used only for optional forms. The timeout is in seconds, so 10 gives a
        // delay of 10000 ms. The handler binds to this thread's looper, which is the main one
        // here. If nothing was typed, the action runs without any info being sent.
        if ((isOptional && autodismissTimeout > 0)) {
          Handler emailPhoneDialogDismiss = new Handler();
          emailPhoneDialogDismiss.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!typeStarted[0] && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                if (listener != null) listener.run();
              }
            }
          }, autodismissTimeout * 1000);
        }
        if (activity == null || activity.isFinishing()) {
          dialog.dismiss();
        } else if (activity instanceof PiiDialogInterface){
          ((PiiDialogInterface) activity).setEmailPhoneDialog(dialog);
        }
      }
    });
  }

  private static void setErrorEditText(Activity activity, EditText name,
                                       EditText email, EditText phone,
                                       boolean nameError, boolean emailError, boolean phoneError) {
    // Each flagged field gets its error message, and its cursor is moved to the end of the text.
    if (nameError) {
      name.setError(activity.getString(R.string.error_name));
      Util.setCursorEnd(name);
    }
    if (emailError) {
      email.setError(activity.getString(R.string.error_email));
      Util.setCursorEnd(email);
    }
    if (phoneError) {
      phone.setError(activity.getString(R.string.error_phone));
      Util.setCursorEnd(phone);
    }
  }

  /**
   * @return -1 if a field or the preferences are missing, else a sum of invalid fields
   * (1 email, 2 phone, 4 name), 0 when all are valid
   */
  private static int setPhoneAndMail(EditText name, EditText email, EditText phone,
      SharedPreferences pref, boolean fireEvent) {
    if (name == null || email == null || phone == null || pref == null) return -1;

    int isError = 0;
    // Spaces are removed from the email and phone fields before validation and storage. The name
    // is only trimmed, so "Ann Lee" is saved as "Ann Lee".
    String p_name = name.getText().toString().trim();
    String p_email = email.getText().toString().replace(" ", "");
    String p_phone = phone.getText().toString().replace(" ", "");
    // For example, an invalid email and name with a valid phone give 1 + 4 = 5.
    if(!Util.isValidEmail(p_email)) isError = 1;
    if(!Util.isValidPhone(p_phone)) isError = isError + 2;
    if(!Util.isValidName(p_name)) isError = isError + 4;
    // Values are saved even when invalid, so a reopened form shows them again.
    SharedPreferences.Editor edit = pref.edit();
    edit.putString("PREF_PROSPECT_NAME", p_name);
    edit.putString("PREF_PROSPECT_EMAIL", p_email);
    edit.putString("PREF_PROSPECT_PHONE", p_phone);
    edit.apply();
    if (isError == 0 && fireEvent) sendPii(pref);
    Logger.i("setPhoneAndMail EmailPhone");
    return isError;
  }

  /**
   * Sends the info stored by setPhoneAndMail to the REST manager and marks the tenant as
   * authorized, along with a timestamp under PREF_SET_BUG_FIX. If the tenant id is empty, the set
   * is left unchanged. The RTC send follows, and any nonzero result schedules another full attempt
   * after one second, so retries continue until a send returns 0.
   */
  private static void sendPii(final SharedPreferences pref) {
    if (JFacade.getInstance().getRestManager() != null) {
      String name = pref.getString("PREF_PROSPECT_NAME", "");
      String email = pref.getString("PREF_PROSPECT_EMAIL", "");
      String phone = pref.getString("PREF_PROSPECT_PHONE", "");
      JFacade.getInstance().getRestManager().setVisitorPersonalInfo(email, phone, name);
      Set<String> authorizedTenants = pref.getStringSet("PREF_AUTHORIZED_TENANTS", null);
      if (authorizedTenants == null) authorizedTenants = new HashSet<>();
      String tenantId = JFacade.getInstance().getRestManager().getAccountInfo().getTenantId();
      if (!TextUtils.isEmpty(tenantId)) {
        if (!authorizedTenants.contains(tenantId)) {
          authorizedTenants.add(tenantId);
        }
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet("PREF_AUTHORIZED_TENANTS", authorizedTenants);
        edit.putLong("PREF_SET_BUG_FIX", System.currentTimeMillis());
        edit.apply();
      }
      int result = JFacade.getInstance().getRTCManager().sendVisitorPersonalInfo();
      Logger.logI("pii: sendPii: " + result);
      if (result != 0) {
        reSendPii(pref);
      }
    }
  }

  /**
   * Implemented by activities that want a reference to the contact form once it is shown.
   */
  public interface PiiDialogInterface {
    void setEmailPhoneDialog(AlertDialog alertDialog);
  }

  /**
   * Schedules sendPii once after 1000 ms on the calling thread's looper, but only when an RTC
   * manager exists.
   */
  private static void reSendPii(final SharedPreferences pref) {
    if (JFacade.getInstance().getRTCManager() != null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          sendPii(pref);
        }
      }, 1000);
    }
  }

  private static boolean hasRingingVisitors() {
    return getRingingCall() != null;
  }

  /**
   * Scans each participant's video calls in order and returns the first one in the ringing state.
   * Returns null when there is none or when the facade or RTC manager is missing.
   */
  private static JCall getRingingCall() {
    if (JFacade.getInstance() != null &&
            JFacade.getInstance().getRTCManager() != null &&
            JFacade.getInstance().getRTCManager().participantsCount() > 0) {
      for (int i = 0; i < JFacade.getInstance().getRTCManager().participantsCount(); i++) {
        JParticipant visitor = JFacade.getInstance().getRTCManager().participantAtIndex(i);
        if (visitor != null && visitor.videoCalls().size() > 0) {
          for (int j = 0; j < visitor.videoCalls().size(); j++) {
            JCall call = visitor.videoCalls().get(j);
            if (call.callState() == JCall.CallState.CallStateRinging) {
              return call;
            }
          }
        }
      }
    }
    return null;
  }
}
