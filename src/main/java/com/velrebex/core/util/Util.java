/*
 * Holds unrelated Android helpers: ordering chat messages by time, launching share, mail and dial
 * intents, validating email, phone and name input, wiring the keyboard action to a callback,
 * showing and hiding the soft keyboard, and small conversions. The methods keep no state of their
 * own. The intent launchers start nothing unless some activity resolves the intent.
 */
package com.velrebex.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velrebex.core.Constants;
import com.velrebex.core.jni.JChatMessage;

import java.nio.ByteBuffer;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;

@SuppressWarnings("unused")
public class Util {

    /**
     * Sorting a list of JChatMessage with this puts the earliest getTime first.
     */
    public static Comparator ChatMsgComparator = new Comparator<JChatMessage>() {
        @Override
        public int compare(JChatMessage lhs, JChatMessage rhs) {
            //ascending order, smaller item comes first
            return Long.valueOf(lhs.getTime()).compareTo((long) rhs.getTime());
        }
    };

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, the model is returned alone so the
        // name isn't repeated. The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Context must be an Activity because of the cast; REQUEST_CODE_SHARE_LINK is the request code
     * the result comes back with. Nothing starts when no app handles plain text.
     */
    public static void send(Context context, String message, String desc) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.setType("text/plain");

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (desc != null) {
                ((Activity) context).startActivityForResult(Intent.createChooser(intent, desc), Constants.REQUEST_CODE_SHARE_LINK);
            } else {
                ((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_SHARE_LINK);
            }
        }
    }

    public static void sendMail(Context context, String[] email, String subject, String message, String desc) {
        if (context == null) {
            return;
        }
        // The message/rfc822 type narrows matches to mail-capable apps. Unlike send, this uses
        // plain startActivity, so any Context works.
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (email != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, email);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.setType("message/rfc822");

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (desc != null) {
                context.startActivity(Intent.createChooser(intent, desc));
            } else {
                context.startActivity(intent);
            }
        }
    }

    public static void dial(Context context, String number) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        intent.setData(Uri.parse("tel:" + number));
        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPhone(CharSequence target) {
        // Needs more than 8 characters, all digits, with an optional leading locale minus sign, so
        // 9 digits pass and a leading '+' fails.
        return !TextUtils.isEmpty(target) && target.length() > 8 && isStringNumeric(target);
    }

    public static boolean isValidName(CharSequence target) {
        return !TextUtils.isEmpty(target);
    }

    public static void setEnter(TextView textView, final SimpleListener listener) {
        if (textView == null || listener == null) {
            return;
        }

        // The callback runs when the IME reports DONE with no key event, or on the key-down of an
        // Enter key that arrives as IME_NULL. Only that Enter's other actions, such as key-up,
        // return true and are consumed.
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        listener.run();
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.run();
                    } else {
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    public static void setCursorEnd(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            // Moves the cursor after the last character.
            editText.setSelection(editText.getText().length());
        }
    }

    public static void showKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The caller must pass a non-empty sequence, since charAt(0) is read unchecked; isValidPhone
     * checks emptiness first.
     */
    public static boolean isStringNumeric(CharSequence str) {
        DecimalFormatSymbols currentLocaleSymbols = DecimalFormatSymbols.getInstance();
        char localeMinusSign = currentLocaleSymbols.getMinusSign();

        // Only the first character may be the locale minus sign, so "-123" passes and "1-23"
        // fails. A lone minus sign returns true.
        if (!Character.isDigit(str.charAt(0)) && str.charAt(0) != localeMinusSign) {
            return false;
        }

        for (int i = 1; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static void sendActionToast(Context context, int resMsg) {
        // Passes only the string resource id, leaving whichever receiver listens for this action
        // to resolve and show it.
        Intent intent = new Intent("com.velrebex.core.action.show.Toast");
        intent.putExtra("EXTRA_TOAST", resMsg);
        context.sendBroadcast(intent);
    }

    public interface SimpleListener {
        void run();
    }

    /**
     * Puts one element per line, each followed by a newline. A null array gives an empty string.
     */
    public static String toString(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement tmp : stackTraceElements) {
            sb.append(tmp.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Reflects out-of-range values back from the pole: 100 gives 90 - 10 = 80, and -100 gives -80.
     * Exactly 90 falls outside the half-open range and returns 90 - 0 = 90.
     */
    public static double fixLatitude(double lat) {
        if (-90.0 <= lat && lat < 90.0) {
            return lat;
        } else {
            if (lat > 0) {
                lat = 90.0 - (lat % 90.0);
            } else {
                lat = -(90.0 - (-lat % 90.0));
            }
        }
        return lat;
    }

    public static int getUniqueInt(String name) {
        // Reads the first four bytes of the default-charset encoding as a big-endian int, so
        // "abcd" gives 0x61626364 = 1633837924. The name must encode to at least four bytes, and
        // names sharing those four bytes collide. An empty or null name gives 1.
        return TextUtils.isEmpty(name) ? 1 : ByteBuffer.wrap(name.getBytes()).asIntBuffer().get();
    }

}
