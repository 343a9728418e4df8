/*
 * Lists the four wrap-up categories for a call and opens the form fragment for the one picked.
 * Picking a row sets that category's type on the shared JCallWrap and shows the form, reusing a
 * form already registered with the activity or creating one bound to the same object. When it is
 * first set up with a wrap-up that already has a category, it jumps straight to the form. mInit
 * limits that jump to the first onActivityCreated until saveAndClose clears it. Backing out pops
 * the list and hands the wrap-up to the main activity; saveAndClose instead clears the type, sends
 * the update and pops.
 */
package com.velrebex.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.jni.CallWrapType;
import com.velrebex.core.jni.JCallWrap;
import com.velrebex.core.jni.JFacade;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallWrapUpSelectFragment extends BaseAppFragment implements AdapterView.OnItemClickListener, AutoSaveableFragment {

    /**
     * Both fragments use these two keys for their saved state.
     */
    public static final String CALL_WRAP_ID = "CALL_WRAP_ID";
    public static final String CALL_WRAP_TYPE = "CALL_WRAP_TYPE";
    private ListView mOptionsList;
    private OptionsAdapter mAdapter;
    /**
     * Built in onCreate; its order fixes the list positions: 0 sale, 1 appointment, 2 callback, 3
     * other.
     */
    private ArrayList<MenuItem> mMenuItems;
    private JCallWrap mCallWrap;
    private boolean mInit;
    private View fragmentView;

    public void setData(JCallWrap callWrap) {
        mCallWrap = callWrap;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString(CallWrapUpSelectFragment.CALL_WRAP_ID);
            int type = savedInstanceState.getInt(CallWrapUpSelectFragment.CALL_WRAP_TYPE);
            if (id != null) {
                mCallWrap = JFacade.getInstance()
                        .getRestManager()
                        .findCallWrapWithId(id);
                if (mCallWrap != null) {
                    mCallWrap.setType(CallWrapType.swigToEnum(type));
                }
            }
        }
        if (mCallWrap != null) {
            initUi(fragmentView);
            // Example: restored type CallWrapSale with mInit false shows the form at once; a later
            // onActivityCreated on this instance does not repeat it.
            if (!mInit && mCallWrap.type() != CallWrapType.CallWrapNone) {
                showFormFragment();
            }
            mInit = true;
        } else {
            back();
        }
    }

    /**
     * An existing form is only reshown, without setData, so it keeps whatever wrap-up it already
     * holds.
     */
    private void showFormFragment() {
        BaseAppFragment f = getMainActivity().getFragment(CallWrapUpFormFragment.class
                .getName());
        if (f == null) {
            CallWrapUpFormFragment selectedWrapUpFragment = new CallWrapUpFormFragment();
            selectedWrapUpFragment.setData(mCallWrap);
            getMainActivity().showFragmentAndAddToBackstack(selectedWrapUpFragment);
        } else {
            getMainActivity().showAddedFragment(f);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes mMenuItems directly because adapter rows follow that list one
        // to one; position 2 sets CallWrapCallback.
        MenuItem item = mMenuItems.get(position);

        mCallWrap.setType(item.type);

        showFormFragment();
    }

    private class MenuItem {
        String label;
        CallWrapType type;

        public MenuItem(String label, CallWrapType type) {
            this.label = label;
            this.type = type;
        }
    }

    private class OptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; onItemClick relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            if (convertView == null) {
                LayoutInflater inflter = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflter.inflate(R.layout.menu_item_wrapup, null, false);
                holder = new Holder();
                holder.textView = (TextView) convertView.findViewById(R.id.wrapup_menu_row_text);
                holder.container = convertView.findViewById(R.id.call_wrapup_menu_row);
                // Even positions get the dark selector and odd ones the light one. This is set
                // only when a row is inflated, so a reused row keeps the background it got then.
                if(position % 2 == 0) {
                    holder.container.setBackground
                            (ContextCompat.getDrawable(convertView.getContext(),
                            R.drawable.item_row_selector_dark));
                }else{
                    holder.container.setBackground
                            (ContextCompat.getDrawable(convertView.getContext(),
                                    R.drawable.item_row_selector_light));
                }
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.textView.setText(getItemText(position));

            return convertView;
        }

        private String getItemText(int position) {
            return mMenuItems.get(position).label;
        }

        private class Holder {
            View container;
            TextView textView;
        }
    }

    /**
     * The menu must exist before initUi attaches the adapter, which reads this list for its count
     * and labels.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuItems = new ArrayList<>();
        mMenuItems.add(new MenuItem(getString(R.string.call_wrap_menu_sale_made),
                CallWrapType.CallWrapSale));
        mMenuItems.add(new MenuItem(getString(R.string.call_wrap_menu_appointment_set),
                CallWrapType.CallWrapAppointment));
        mMenuItems.add(new MenuItem(getString(R.string.call_wrap_menu_callback),
                CallWrapType.CallWrapCallback));
        mMenuItems.add(new MenuItem(getString(R.string.call_wrap_menu_other),
                CallWrapType.CallWrapOther));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.call_wrapup_select, container, false);
        return fragmentView;
    }

    @Override
    protected void initUi(View v) {
        mOptionsList = (ListView) v.findViewById(R.id.listWrapupOptions);
        // The adapter survives view recreation; only the new ListView is bound to it again.
        if(mAdapter == null) {
            mAdapter = new OptionsAdapter();
        }
        TextView footer = (TextView) v.findViewById(R.id.footer);
        // created() is taken as seconds and multiplied by 1000 for Date's milliseconds, so 1,500
        // becomes 1,500,000 ms. The time is then formatted in the device's time format.
        Date date = new Date(mCallWrap.created() * 1000L);
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(getContext());
        footer.setText(getString(R.string.call_wrap_label, formatter.format(date), mCallWrap.name(), mCallWrap.page()));

        mOptionsList.setAdapter(mAdapter);
        mOptionsList.setOnItemClickListener(this);

        View cancel = v.findViewById(R.id.cancelButton);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The list is popped first and the wrap-up is then handed to the main activity with true.
     * Returns false once handled, and true only without a main activity.
     */
    @Override
    public boolean onBackPressed() {
        boolean skipActivityBackPressed = true;
        if (getMainActivity() != null) {
            skipActivityBackPressed = false;
            back();
            getMainActivity().handleCallWrapUp(mCallWrap, true);
        }
        return skipActivityBackPressed;
    }

    private void back() {
        if (getMainActivity() != null) {
            getMainActivity().hideKeyboard();
            getMainActivity().removeOnlyLastFromBackstack(false);
        }
    }

    /**
     * Clearing mInit lets a later onActivityCreated jump straight to the form again. The type is
     * reset to CallWrapNone before the update is sent.
     */
    @Override
    public void saveAndClose() {
        mInit = false;
        mCallWrap.setType(CallWrapType.CallWrapNone);
        JFacade.getInstance().getRestManager().updateCallWrap(mCallWrap);
        back();
    }

    @Override
    public String getCallId() {
        return mCallWrap != null ? mCallWrap.callId() : null;
    }

    /**
     * Only the id and numeric type are kept; onActivityCreated looks the wrap-up up again from
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mCallWrap != null) {
            outState.putString(CallWrapUpSelectFragment.CALL_WRAP_ID, mCallWrap.callId());
            outState.putInt(CallWrapUpSelectFragment.CALL_WRAP_TYPE, mCallWrap.type().swigValue());
        }
        super.onSaveInstanceState(outState);
    }
}
