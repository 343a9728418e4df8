/*
 * Feeds a navigation menu list. updateMenuUI fills menuTypes with item ids chosen by role, and
 * getView turns each id into a row with text from MenuUtil, plus an icon and colours that depend
 * on whether the id equals mSelectedItem. Selection is tracked by item id, not by position:
 * setItemMenuBackgroundState turns a position into its id, and getAdapterPosition turns an id back
 * into a position. Each change to the list or to the selection calls notifyDataSetChanged, so the
 * visible rows are rebound with the new state.
 */
package com.velrebex.core.ui.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.ui.BaseActivity;
import com.velrebex.core.util.MenuUtil;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	// Menu item ids as stored in menuTypes
	private static final int INDEX_VISITORS_LIST = 0;
	private static final int INDEX_ADD_USERS = 1;
	private static final int INDEX_ABOUT = 2;
	private static final int INDEX_LOCATION_ACCESS = 3;
	private static final int INDEX_REPORT_PROBLEM = 4;
	private static final int INDEX_LOGOUT = 5;
	private static final int INDEX_AUTHENTICATION = 6;
	private static final int INDEX_MY_INFO = 7;

	private BaseActivity context;
	/**
	 * Holds the id, not the list position, of the highlighted item. The constructor replaces this
	 * starting value through updateMenuUI(false), which sets INDEX_AUTHENTICATION.
	 */
	private Integer mSelectedItem = 6;

	/**
	 * Ordered ids of the items shown; the index of an id in this list is its row position.
	 */
	private ArrayList<Integer> menuTypes;

	public MenuAdapter(BaseActivity contex) {
		this.context = contex;
		menuTypes = new ArrayList<Integer>();
		// Starts in the non-agent layout, so the list is filled before any role update arrives.
		updateMenuUI(false);
	}



	/**
	 * Rebuilds the list for the role. Agent gives visitors list, add users, location access and my
	 * info, then the three shared items, seven rows in all, with visitors list selected. Otherwise
	 * it gives authentication plus the shared items, four rows, with authentication selected. Any
	 * earlier selection is discarded.
	 */
	public void updateMenuUI(boolean isAgent) {
		menuTypes.clear();

		if (isAgent) {
			menuTypes.add(INDEX_VISITORS_LIST);
			menuTypes.add(INDEX_ADD_USERS);
			menuTypes.add(INDEX_LOCATION_ACCESS);
			menuTypes.add(INDEX_MY_INFO);

			mSelectedItem = INDEX_VISITORS_LIST;
		} else {
			menuTypes.add(INDEX_AUTHENTICATION);
			mSelectedItem = INDEX_AUTHENTICATION;
		}

		// Shared tail appended for both roles, so about, report problem and logout are always the
		// last three rows.
		menuTypes.add(INDEX_ABOUT);
		menuTypes.add(INDEX_REPORT_PROBLEM);
		menuTypes.add(INDEX_LOGOUT);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return menuTypes.size();
	}

	@Override
	public Object getItem(int pos) {
		return menuTypes.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the id, so an id can point at a different item after
		// updateMenuUI changes the list.
		return pos;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Only new rows are inflated and given a holder; recycled views already carry their holder
		// in the tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
			view = inflater.inflate(R.layout.menu_item_row, null, false);
			ViewHolder holder = new ViewHolder();
			holder.menuImage = (ImageView) view.findViewById(R.id.menu_row_image);
			holder.menuName = (TextView) view.findViewById(R.id.menu_row_text);
			holder.container = view.findViewById(R.id.menu_row_container);
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder)view.getTag();
		final Integer currentMenuItem = menuTypes.get(position);

		holder.menuName.setText(MenuUtil.getMenuText(context, currentMenuItem.intValue()));

		// Compares ids, so the highlight follows the item even when a role change moves it to
		// another row.
		if (currentMenuItem.intValue() == mSelectedItem.intValue()) {
			setToSelectedItemState(holder, currentMenuItem);
		}
		else {
			setToNotSelectedItemState(holder, currentMenuItem);
		}

		// The container is set visible on every bind, whatever state a recycled view was left in.
		holder.container.setVisibility(View.VISIBLE);

		return view;
	}

	static class ViewHolder {
		ImageView menuImage;
		TextView menuName;
		View container;
	}

	/**
	 * Maps a menu item id to its row. An id absent for the current role, such as INDEX_ADD_USERS
	 * in the four-row non-agent list, falls back to row 0.
	 */
	public int getAdapterPosition(int id) {
		int position = menuTypes.indexOf(id);
		if (position < 0) position = 0;
		return position;
	}

	/**
	 * Takes a row position, stores the id found there as the selection and redraws. A position
	 * outside the list throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public void setItemMenuBackgroundState(int position) {
		mSelectedItem = menuTypes.get(position);
		notifyDataSetChanged();
	}

	private void setToSelectedItemState(ViewHolder holderClicked, int itemId) {
		holderClicked.container.setBackground(ContextCompat.getDrawable(holderClicked.container.getContext(), R.drawable.drawer_item_selected_gradient));
		holderClicked.menuImage.setImageResource(getMenuImageSelected(itemId));
		holderClicked.menuName.setTextColor(ContextCompat.getColor(holderClicked.container.getContext(), R.color.white));
	}

	private void setToNotSelectedItemState(ViewHolder holderOld, int itemId) {
		holderOld.container.setBackground(ContextCompat.getDrawable(holderOld.container.getContext(), R.drawable.menu_row_selector));
		holderOld.menuImage.setImageResource(getMenuImage(itemId));
		holderOld.menuName.setTextColor(ContextCompat.getColor(holderOld.container.getContext(), R.color.text_purple));
	}

	/**
	 * Maps an item id to its normal-state icon; visitors list and authentication share one
	 * drawable.
	 */
	private int getMenuImage( int pos) {
		int resourceId;
		switch (pos) {
			case INDEX_VISITORS_LIST:
			case INDEX_AUTHENTICATION:
				resourceId = R.drawable.ic_visitor_list;
				break;
			case INDEX_ADD_USERS:
				resourceId = R.drawable.ic_invite_cust;
				break;
			case INDEX_LOCATION_ACCESS:
				resourceId = R.drawable.ic_location;
				break;
			case INDEX_REPORT_PROBLEM:
				resourceId = R.drawable.ic_report_problem;
				break;
			case INDEX_ABOUT:
				resourceId = R.drawable.ic_about;
				break;
			case INDEX_LOGOUT:
				resourceId = R.drawable.ic_logout;
				break;
			case INDEX_MY_INFO:
				resourceId = R.drawable.ic_my_info;
				break;
			default:
				resourceId = -1;
		}
		return  resourceId;
	}

	/**
	 * Selected-state counterpart of getMenuImage, with the same id cases each mapped to a
	 * _selected drawable.
	 */
	private int getMenuImageSelected(int position) {
		int resourceId;
		switch (position) {
			case INDEX_VISITORS_LIST:
			case INDEX_AUTHENTICATION:
				resourceId = R.drawable.ic_visitor_list_selected;
				break;
			case INDEX_ADD_USERS:
				resourceId = R.drawable.ic_invite_cust_selected;
				break;
			case INDEX_LOCATION_ACCESS:
				resourceId = R.drawable.ic_location_selected;
				break;
			case INDEX_REPORT_PROBLEM:
				resourceId = R.drawable.ic_report_problem_selected;
				break;
			case INDEX_ABOUT:
				resourceId = R.drawable.ic_about_selected;
				break;
			case INDEX_LOGOUT:
				resourceId = R.drawable.ic_logout_selected;
				break;
			case INDEX_MY_INFO:
				resourceId = R.drawable.ic_my_info_selected;
				break;
			default:
				resourceId = -1;
		}
		return resourceId;
	}
}
