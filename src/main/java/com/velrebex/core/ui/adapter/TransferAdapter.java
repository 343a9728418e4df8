/*
 * Lists transfer targets. init reads all endpoints from the RTC manager, keeps those available for
 * video or for chat depending on its flag, and tells the listener whether the result is empty.
 * update posts init and notifyDataSetChanged to the main looper, so it can be called from any
 * thread. Each row carries its endpoint as the view tag, and a click passes that endpoint to
 * onTransferCall.
 */
package com.velrebex.core.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrebex.core.jni.JEndPoint;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.VecEndPointPtrT;
import com.velrebex.core.video.R;

import java.util.ArrayList;

public class TransferAdapter extends BaseAdapter {

	private Context mContext;
	private TransferAdapterInterface mListener;
	/**
	 * Filtered endpoints, in the order returned by allendpoints; empty until init runs.
	 */
	private ArrayList<JEndPoint> mEndpoints;

	public TransferAdapter(Context context, TransferAdapterInterface listener) {
		this.mContext = context;
		this.mListener = listener;
		this.mEndpoints = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return mEndpoints.size();
	}

	@Override
	public Object getItem(int position) {
		return mEndpoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.transfer_row, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JEndPoint endpoint = (JEndPoint) v.getTag();
				mListener.onTransferCall(endpoint);
			}
		});

		ImageView image = (ImageView) view.findViewById(R.id.transferImageView);
		TextView name = (TextView) view.findViewById(R.id.transferTextView);
		JEndPoint endPoint = mEndpoints.get(position);

		// A null endpoint leaves the row's text and image unset, and a click on that row passes
		// null to the listener.
		if (endPoint != null) {
			name.setText(endPoint.name());
			if (endPoint.isIndividual()) {
				image.setBackgroundResource(R.drawable.ic_my_info);
			} else {
				image.setBackgroundResource(R.drawable.ic_group);
			}
		}
		view.setTag(endPoint);
		return view;
	}

	/**
	 * Changes mEndpoints in place without notifying the list, so notifyDataSetChanged has to
	 * follow, as it does in update.
	 */
	public void init(boolean transferVideo) {
		VecEndPointPtrT endPoints = JFacade.getInstance().getRTCManager().allendpoints();

		mEndpoints.clear();

		for (int i = 0; i < endPoints.size(); i++) {
			JEndPoint endPoint = endPoints.get(i);

			if (transferVideo) {
				if (endPoint.isAvailableForVideo()) {
					mEndpoints.add(endPoint);
				}
			} else {
				if (endPoint.isAvailableForChat()) {
					mEndpoints.add(endPoint);
				}
			}
		}

		// Called after every rebuild; true means no endpoint passed the filter.
		mListener.onEmptyList(mEndpoints.isEmpty());

	}

	public void update(final boolean transferVideo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				init(transferVideo);
				notifyDataSetChanged();
			}
		});
	}

	public interface TransferAdapterInterface {
		public void onTransferCall(JEndPoint endPoint);

		public void onEmptyList(boolean isEmptyList);
	}
}
