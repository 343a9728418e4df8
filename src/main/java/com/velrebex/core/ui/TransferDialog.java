/*
 * Builds and shows a dialog for transferring the call mCallId. A TransferAdapter lists the
 * endpoints, and a checkbox chooses video or chat. Tapping an endpoint calls transferCall when the
 * box is checked, or transferChat otherwise, and then dismisses the dialog. mTransferVideo follows
 * the checkbox and sets which endpoints the adapter lists, through init and update. The adapter's
 * empty callback shows either the list container or the nobody view.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.velrebex.core.jni.JEndPoint;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.ui.adapter.TransferAdapter;
import com.velrebex.core.video.R;

public class TransferDialog extends AlertDialog.Builder
{
    private Context mContext;
    private String mCallId;
    private TransferAdapter mTransferAdapter;
    private JParticipant mVisitor;
    /**
     * Starts as true, and show forces it to false when the visitor is missing or not
     * video-capable.
     */
    private boolean mTransferVideo = true;
    private AlertDialog mAlertDialog;

    public TransferDialog(Context context, String callId, JParticipant visitor) {
        super(context);

        mContext = context;
        mCallId = callId;
        mVisitor = visitor;
    }

    @Override
    public AlertDialog show() {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.transfer_dialog, null);
        final View transferContainer = view.findViewById(R.id.transferContainer);
        final View transferListEmpty = view.findViewById(R.id.transferNobody);
        ListView transferList = (ListView)view.findViewById(R.id.transferList);
        final CheckBox videoCheckBox = (CheckBox) view.findViewById(R.id.videoTransfer);

        // In that case the box is unchecked and disabled, and no listener is attached, so the mode
        // stays chat-only.
        if(mVisitor==null || !mVisitor.videoCapable())
        {
            videoCheckBox.setChecked(false);
            videoCheckBox.setEnabled(false);
            mTransferVideo = false;
        } else {
            videoCheckBox.setChecked(true);
            videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
                {
                    mTransferVideo = isChecked;
                    update();
                }
            });
        }

        mTransferAdapter = new TransferAdapter(getContext(), new TransferAdapter.TransferAdapterInterface() {
            @Override
            public void onTransferCall(JEndPoint endpoint) {
                if(mCallId!=null) {
                    // The choice is read from the checkbox when the row is tapped. The last
                    // argument is true when the endpoint is not individual.
                    if(videoCheckBox.isChecked())
                        JFacade.getInstance().getRTCManager().transferCall(mCallId,endpoint.identifier(),endpoint.isIndividual() ? false: true);
                    else
                        JFacade.getInstance().getRTCManager().transferChat(mCallId,endpoint.identifier(),endpoint.isIndividual() ? false: true);
                }

                // mAlertDialog is assigned from super.show below, before the user can tap a row.
                mAlertDialog.dismiss();
            }

            @Override
            public void onEmptyList(boolean isEmpty) {
                if (transferContainer!=null && transferListEmpty!=null) {
                    transferContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    transferListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                }
            }
        });
        // The adapter gets its initial video filter before it is attached to the list.
        mTransferAdapter.init(mTransferVideo);
        transferList.setAdapter(mTransferAdapter);

        setView(view);
        mAlertDialog = super.show();

        return mAlertDialog;
    }

    /**
     * Does nothing before show has created the adapter.
     */
    public void update()
    {
        if (mTransferAdapter != null)
            mTransferAdapter.update(mTransferVideo);
    }
}
