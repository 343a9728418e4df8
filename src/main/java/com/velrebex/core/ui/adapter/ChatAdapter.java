/*
 * Shows one participant's chat history in a RecyclerView, with message bubbles, call and chat
 * events, date markers, and a header or footer about the conversation's state. Messages are read
 * by index from the RTC manager into a local cache, and getItemCount reloads that cache whenever
 * the manager reports more messages than are cached. getItemViewType and onBindViewHolder map
 * adapter positions to cached messages through getMessageAtPosition, so both must agree on how
 * positions are counted. The context used for strings is taken from the first onCreateViewHolder
 * call, so any binding that needs text depends on a view having been created first.
 */
package com.velrebex.core.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrebex.core.jni.ChatMessageType;
import com.velrebex.core.jni.JChatMessage;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.ui.view.CircularImageView;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.TimeUtil;
import com.velrebex.core.video.R;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Participant whose messages are shown; it stays null until setVisitor is given a non-null
     * value, and while it is null the adapter reports zero items.
     */
    private JParticipant mJVisitor;

    /**
     * When false and messages exist, getItemCount adds one extra row after the last message, and
     * getItemViewType maps that row to the footer type.
     */
    private boolean accepted = true;
    /**
     * Picks the header text: the acceptance string when true, the start-chat string when false; it
     * is read only when the header is bound.
     */
    private boolean started = false;
    /**
     * Prospect mode changes how incoming senders and outgoing "me" labels are shown during binding
     * and in the call and missed-event texts.
     */
    private boolean mIsProspect = false;

    /**
     * Local cache of the participant's messages, in the manager's index order; positions map onto
     * it directly when it is non-empty.
     */
    private ArrayList<JChatMessage> mMessages = new ArrayList<>();

    /**
     * Holder for both the incoming and outgoing layouts, so both layouts must provide every id
     * looked up here, including rowHolder, which setWidth resizes.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageText;
        protected TextView roleText;
        protected TextView timeText;
        protected View rowHolder;

        protected View avatarContainer;
        protected CircularImageView avatarImage;
        protected TextView avatarInitials;

        protected View avatarStatus;

        public ChatViewHolder(View view) {
            super(view);
            this.roleText = (TextView) view.findViewById(R.id.chatRowInRoleText);
            this.messageText = (TextView) view.findViewById(R.id.chatRowInMessageText);
            this.timeText = (TextView) view.findViewById(R.id.chatRowInTimeText);

            this.avatarContainer = view.findViewById(R.id.avatarContainer);
            this.avatarImage = (CircularImageView) view.findViewById(R.id.avatarImage);
            this.avatarInitials = (TextView) view.findViewById(R.id.avatarInitials);
            this.avatarStatus = view.findViewById(R.id.avatarStatus);

            this.rowHolder = view.findViewById(R.id.rowHolder);
        }
    }

    private class ChatViewHolderHeader extends RecyclerView.ViewHolder {
        protected TextView headerText;
        protected ImageView image;

        public ChatViewHolderHeader(View view) {
            super(view);
            this.headerText = (TextView) view.findViewById(R.id.chatHeaderText);
            this.image = (ImageView) view.findViewById(R.id.chatAcceptanceImage);
        }
    }

    private class ChatViewHolderFooter extends RecyclerView.ViewHolder {
        protected TextView footerText;

        public ChatViewHolderFooter(View view) {
            super(view);
            this.footerText = (TextView) view.findViewById(R.id.chatFooterText);
        }
    }

    private class ChatViewHolderEvent extends RecyclerView.ViewHolder {
        protected TextView eventText;
        protected TextView timeText;
        protected TextView durationText;
        protected View rowHolder;
        protected ImageView image;

        public ChatViewHolderEvent(View view) {
            super(view);
            this.eventText = (TextView) view.findViewById(R.id.chatRowEventText);
            this.timeText = (TextView) view.findViewById(R.id.chatRowEventTimeText);
            this.durationText = (TextView) view.findViewById(R.id.chatRowEventDurationText);
            this.rowHolder = view.findViewById(R.id.chatRowEvent);
        }
    }

    private class ChatViewHolderDateMarker extends RecyclerView.ViewHolder {
        protected TextView dateMarkerText;

        public ChatViewHolderDateMarker(View view) {
            super(view);
            this.dateMarkerText = (TextView) view.findViewById(R.id.chatDateMarkerText);
        }
    }

    /**
     * View type codes; none is 0, the value RecyclerView.Adapter's default getItemViewType
     * returns.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_INCOMING = 3;
    private static final int TYPE_OUTGOING = 4;
    private static final int TYPE_EVENT = 5;
    private static final int TYPE_DATE_MARKER = 6;

    public ChatAdapter(boolean isProspect) {
        this.mIsProspect = isProspect;
    }

    /**
     * Rebuilds the cache from scratch by asking the RTC manager for the count and then each
     * message by index, so a partly filled cache is replaced rather than appended to; with no
     * visitor it leaves the cache empty.
     */
    private void loadMessages() {
        mMessages.clear();
        if (mJVisitor != null) {
            String participantId = mJVisitor.getId();
            long count = JFacade.getInstance().getRTCManager().getParticipantMessagesCount(participantId);
            for (int i = 0; i < count; i++) {
                JChatMessage chatMessage = JFacade.getInstance().getRTCManager().getParticipantMessageAtIndex(i, participantId);
                mMessages.add(chatMessage);
            }
        }
    }

    /**
     * Counts zero whenever no visitor is set, whatever the cache holds, so the header and position
     * logic treat that case as an empty conversation.
     */
    private long getMessagesCount() {
        long result = 0;
        if (mJVisitor != null) {
            result = mMessages.size();
        }
        return result;
    }

    /**
     * Applies the header offset from getPosition and then bounds-checks, returning null instead of
     * throwing for positions such as the footer row (position == size) or -1.
     */
    private JChatMessage getMessageAtPosition(int position) {
        position = getPosition(position);

        JChatMessage chatMessage = null;
        if (position >= 0 && position < mMessages.size()) {
            chatMessage = mMessages.get(position);
        }

        return chatMessage;
    }

    /**
     * Every layout is inflated with a null parent, so no layout params from the parent are
     * attached; setWidth supplies them afterwards. Unknown view types leave the holder null, and
     * setWidth skips a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        switch(viewType) {
            case TYPE_HEADER: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_header, null);
                viewHolder = new ChatViewHolderHeader(view);
            }
            break;
            case TYPE_FOOTER: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_footer, null);
                viewHolder = new ChatViewHolderFooter(view);
            }
            break;
            case TYPE_INCOMING: {//INCOMING
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_message_in, null);
                viewHolder = new ChatViewHolder(view);
            }
            break;
            case TYPE_OUTGOING: {//OUTGOING
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_message_out, null);
                viewHolder = new ChatViewHolder(view);
            }
            break;
            case TYPE_EVENT: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_event, null);
                viewHolder = new ChatViewHolderEvent(view);
            }
            break;
            case TYPE_DATE_MARKER: {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_date_marker, null);
                viewHolder = new ChatViewHolderDateMarker(view);
            }
            break;
            default:
            break;
        }

        setWidth(viewHolder, viewGroup, viewType);
        // The context is captured only once, from the first parent seen; the binding methods
        // null-check it because binding can only rely on it after a holder has been created.
        if (mContext == null) {
            mContext = viewGroup.getContext();
        }

        return viewHolder;
    }

    /**
     * Full-width rows (header, footer, date marker and event) get fresh LinearLayout match-parent
     * and wrap-content params. Message rows keep their inflated row params and only have
     * rowHolder's width set to three quarters of the chosen screen size.
     */
    private void setWidth(RecyclerView.ViewHolder viewHolder, ViewGroup viewGroup, int viewType) {
        if (viewHolder != null) {
            // Takes the display width in portrait and the display height in landscape, so the same
            // screen side is used in both orientations.
            int width = viewGroup.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? viewGroup.getContext().getResources().getDisplayMetrics().widthPixels : viewGroup.getContext().getResources().getDisplayMetrics().heightPixels;
            if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER || viewType == TYPE_DATE_MARKER || viewType == TYPE_EVENT) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewHolder.itemView.setLayoutParams(p);
            } else {
                // For example, a side of 1080 px gives 1080 * 3 / 4 = 810 px. The cast holds
                // because only the incoming and outgoing types reach this branch, and both build a
                // ChatViewHolder.
                width = width * 3 / 4;
                ((ChatViewHolder) viewHolder).rowHolder.getLayoutParams().width = width;
            }
        }
    }

    /**
     * Shifts back by one only when there are no messages, since the header then occupies position
     * 0. With messages present, the footer comes after the last message, so positions need no
     * shift.
     */
    private int getPosition(int position) {
        if (getMessagesCount() == 0) {
            // decrement because header is added
            position--;
        }
        return position;
    }

    /**
     * Chooses the row type from the position and from the same message count that getItemCount
     * uses.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;

        long count = getMessagesCount();
        // With no messages every position is the header; getItemCount then reports exactly 1. When
        // not accepted, the position equal to the count is the footer. For example, with 4
        // messages, positions 0 to 3 are messages and 4 is the footer.
        if (count == 0) {
            // Start conversation
            result = TYPE_HEADER;
        } else if (!this.accepted && position == count) {
            // Restart conversation (No longer available)
            result = TYPE_FOOTER;
        } else {
            // Conversation
            if (mJVisitor != null) {
                // Message types are grouped so that all call, missed and unanswered variants share
                // one event layout, and setEventTypeMessage tells them apart later.
                JChatMessage chatMessage = getMessageAtPosition(position);
                if (chatMessage != null) {
                    final ChatMessageType type = chatMessage.getType();
                    switch (type) {
                        case ChatMessageTypeIncoming:
                            result = TYPE_INCOMING;
                            break;
                        case ChatMessageTypeOutgoing:
                            result = TYPE_OUTGOING;
                            break;
                        case ChatMessageTypeMissedChat:
                        case ChatMessageTypeMissedCall:
                        case ChatMessageTypeIncomingCall:
                        case ChatMessageTypeOutgoingCall:
                        case ChatMessageTypeUnAnsweredCall:
                        case ChatMessageTypeUnAnsweredChat:
                            result = TYPE_EVENT;
                            break;
                        case ChatMessageTypeDateMarker:
                            result = TYPE_DATE_MARKER;
                            break;
                        default:
                            // The default getItemViewType returns 0, which matches none of the
                            // TYPE_ constants.
                            result = super.getItemViewType(position);
                            break;
                    }
                } else {
                    logErrorMessage(position);
                    result = super.getItemViewType(position);
                }
            } else {
                result = super.getItemViewType(position);
            }
        }

        return result;
    }

    /**
     * Dispatches on the holder's class rather than on the view type, and looks the message up
     * again by position. Because holders are recycled, each branch that shows or hides the avatar
     * or changes alignment sets that state explicitly.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ChatViewHolder) {
            final ChatViewHolder chatViewHolder = (ChatViewHolder) viewHolder;

            JChatMessage chatMessage = getMessageAtPosition(position);

            if (chatMessage == null) {
                logErrorMessage(position);
            } else {
                chatViewHolder.messageText.setText(chatMessage.getText());

                // For incoming messages in prospect mode, the sender's name and initials avatar
                // are shown. Otherwise the visitor's name is used and the avatar is hidden.
                if (chatMessage.getType() == ChatMessageType.ChatMessageTypeIncoming) {
                    if (mIsProspect) {
                        chatViewHolder.roleText.setText(chatMessage.getSender());
                        loadAvatar(chatViewHolder.avatarImage, chatViewHolder.avatarInitials, chatMessage.getSender());
                        chatViewHolder.avatarContainer.setVisibility(View.VISIBLE);
                    } else {
                        chatViewHolder.roleText.setVisibility(View.VISIBLE);
                        chatViewHolder.roleText.setText(mJVisitor.name());
                        chatViewHolder.avatarContainer.setVisibility(View.GONE);
                    }
                } else if (chatMessage.getType() == ChatMessageType.ChatMessageTypeOutgoing) {
                    // Outgoing rows that belong to the local user, or any outgoing row in prospect
                    // mode, are labeled "me" and aligned to the parent's end. Rows sent by another
                    // party show that sender with an avatar, and the end rule is removed so a
                    // recycled row does not keep the earlier alignment.
                    if (chatMessage.isRelatedMe() || mIsProspect) {
                        chatViewHolder.roleText.setText(mContext.getResources().getString(R.string.me));
                        chatViewHolder.avatarContainer.setVisibility(View.GONE);
                        addLayoutRule((ChatViewHolder)viewHolder, true);
                    } else {
                        chatViewHolder.roleText.setText(chatMessage.getSender());
                        loadAvatar(chatViewHolder.avatarImage, chatViewHolder.avatarInitials, chatMessage.getSender());
                        addLayoutRule((ChatViewHolder)viewHolder, false);
                        chatViewHolder.avatarContainer.setVisibility(View.VISIBLE);
                    }
                }

                chatViewHolder.timeText.setText(TimeUtil.getMessageShortTime(chatMessage.getTime()));
            }
        } else if (viewHolder instanceof ChatViewHolderHeader) {
            ChatViewHolderHeader chatViewHolderHeader = (ChatViewHolderHeader) viewHolder;
            if (mContext != null) {
                // The chosen string is formatted with the visitor's name, so it is expected to
                // hold one format argument; mJVisitor must be set for the header to bind.
                String header = String.format(mContext.getString(started ? R.string.chat_acceptance : R.string.chat_to_start), mJVisitor.name());
                chatViewHolderHeader.headerText.setText(header);
            }

            final String avatarUrl = mJVisitor.avatar();
            // An empty or null avatar URL falls back to the bundled no_avatar drawable.
            if (avatarUrl != null && avatarUrl.length() > 0) {
                AvatarUtil.loadAvatar(chatViewHolderHeader.image, avatarUrl);
            } else {
                AvatarUtil.cancelLoadAvatar(chatViewHolderHeader.image);
                chatViewHolderHeader.image.setImageResource(R.drawable.no_avatar);
            }
        } else if (viewHolder instanceof ChatViewHolderFooter) {
            ChatViewHolderFooter chatViewHolderFooter = (ChatViewHolderFooter) viewHolder;
            if (mContext != null) {
                // The footer reuses the acceptance string, formatted with the visitor's name.
                String footer = String.format(mContext.getString(R.string.chat_acceptance), mJVisitor.name());
                chatViewHolderFooter.footerText.setText(footer);
            }
        } else if (viewHolder instanceof ChatViewHolderEvent) {
            JChatMessage chatMessage = getMessageAtPosition(position);

            if (chatMessage == null) {
                logErrorMessage(position);
            } else {
                setEventTypeMessage((ChatViewHolderEvent) viewHolder, chatMessage);
                ((ChatViewHolderEvent) viewHolder).timeText.setText(TimeUtil.getMessageShortTime(chatMessage.getTime()));
            }
        } else if(viewHolder instanceof ChatViewHolderDateMarker) {
            JChatMessage chatMessage = getMessageAtPosition(position);

            if (chatMessage == null) {
                logErrorMessage(position);
            } else {
                setEventDateMarker(((ChatViewHolderDateMarker) viewHolder).dateMarkerText, chatMessage.getTime());
            }
        }
    }

    private void logErrorMessage(int position) {
        Logger.e("Message is null for position " + position);
    }

    /**
     * Shows the localized "today" or "yesterday" word when TimeUtil matches those days, and a
     * formatted date otherwise; with no context yet it only logs.
     */
    private void setEventDateMarker(TextView dateMarkerText, final int timeEvent) {
        if (mContext == null) {
            Logger.logE("setEventDateMarker mContext == null");
        } else {
            if (TimeUtil.isToday(timeEvent)) {
                final String todayString = mContext.getString(R.string.chat_history_date_today);
                dateMarkerText.setText(todayString);
            } else if (TimeUtil.isYesterday(timeEvent)) {
                final String yesterdayString = mContext.getString(R.string.chat_history_date_yesterday);
                dateMarkerText.setText(yesterdayString);
            } else {
                String timeEventDate_LL_str = TimeUtil.getDateMarkerTime(timeEvent);
                dateMarkerText.setText(timeEventDate_LL_str);
            }
        }
    }

    /**
     * Each event type sets its own text, and all of them also refresh the duration row; any other
     * type leaves the recycled views as they were.
     */
    private void setEventTypeMessage(ChatViewHolderEvent chatViewHolderEvent, JChatMessage chatMessage)
    {
        if (mContext != null && chatMessage != null)
        {
            final TextView eventTextView = chatViewHolderEvent.eventText;
            final TextView durationTextView = chatViewHolderEvent.durationText;

            final ChatMessageType type = chatMessage.getType();
            switch(type) {
                case ChatMessageTypeMissedChat:
                    eventTextView.setText(getMissedChatEvent(chatMessage));
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                case ChatMessageTypeMissedCall:
                    eventTextView.setText(getMissedCallEvent(chatMessage));
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                case ChatMessageTypeIncomingCall:
                    eventTextView.setText(getIncomingCallEvent(chatMessage));
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                case ChatMessageTypeOutgoingCall:
                    eventTextView.setText(getOutgoingCallEvent(chatMessage));
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                case ChatMessageTypeUnAnsweredCall:
                    eventTextView.setText(getUnAnsweredCallEvent());
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                case ChatMessageTypeUnAnsweredChat:
                    eventTextView.setText(getUnAnsweredChatEvent());
                    updateEventDuration(durationTextView, chatMessage.duration());
                    break;
                default:
                    break;
            }
        } else {
            Logger.logE("setEventTypeMessage mContext " + mContext + " chatMessage " + chatMessage);
        }
    }

    /**
     * An empty duration string hides the duration view, so events shorter than one second show no
     * duration.
     */
    private void updateEventDuration(TextView durationTextView, int duration) {
        String durationValue = getEventDuration(duration);
        if (durationValue != null && durationValue.length() > 0) {
            durationTextView.setText(durationValue);
            durationTextView.setVisibility(View.VISIBLE);
        } else {
            durationTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The input is in milliseconds. It is truncated to whole seconds and split into hours, minutes
     * and seconds, each using a singular or plural format string, and zero parts are left out.
     */
    private String getEventDuration(int duration) {
        String durationValue = "";

        // Time in seconds
        duration = duration / 1000;

        // For example, 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds.
        // Anything below 1000 ms becomes 0 and returns the empty string.
        if (duration != 0) {
            final int hours = duration / 3600;
            final int minutes = (duration % 3600) / 60;
            final int seconds = duration % 60;

            if (hours == 1) {
                // hour
                durationValue = String.format(mContext.getResources().getString(R.string.hour), hours);
            } else if (hours > 1) {
                // hours
                durationValue = String.format(mContext.getResources().getString(R.string.hours), hours);
            }

            // A space follows the hours only when some later part is present. For example, 3605 s
            // gives 1 hour, 0 minutes and 5 seconds, which becomes the hour text, a space, then
            // the seconds text.
            if (hours != 0 && (minutes != 0 || seconds != 0)) {
                // Space
                durationValue = durationValue + " ";
            }

            if (minutes == 1) {
                // minute
                durationValue = durationValue + String.format(mContext.getResources().getString(R.string.minute), minutes);
            } else if (minutes > 1) {
                // minutes
                durationValue = durationValue + String.format(mContext.getResources().getString(R.string.minutes), minutes);
            }

            // A space between minutes and seconds is needed only when both are present; the hours
            // case is already handled above.
            if (minutes != 0 && seconds != 0) {
                // Space
                durationValue = durationValue + " ";
            }

            if (seconds == 1) {
                // second
                durationValue = durationValue + String.format(mContext.getResources().getString(R.string.second), seconds);
            } else if (seconds > 1) {
                // seconds
                durationValue = durationValue + String.format(mContext.getResources().getString(R.string.seconds), seconds);
            }
        }

        return durationValue;
    }

    private String getIncomingMessageReceiver(JChatMessage chatMessage) {
        String toString = "";
        String receiver = chatMessage.getReceiver();
        if (receiver != null && receiver.length() > 0) {
            if (chatMessage.isRelatedMe() || mIsProspect) {
                receiver = mContext.getString(R.string.me);
            }
            toString = String.format(mContext.getString(R.string.chat_history_to), receiver);
        }

        return toString;
    }

    /**
     * When both names are known, builds "sender <called> receiver" and substitutes the lowercased
     * "you" string for the receiver when the event relates to the local user or in prospect mode;
     * otherwise it uses the generic incoming-call text.
     */
    private String getIncomingCallEvent(JChatMessage chatMessage) {
        String incomingCall = "";
        String sender = chatMessage.getSender();
        String receiver = chatMessage.getReceiver();
        if (sender != null && sender.length() > 0 &&
                receiver != null && receiver.length() > 0) {
            if (chatMessage.isRelatedMe() || mIsProspect) {
                receiver = mContext.getResources().getString(R.string.chat_history_you).toLowerCase();
            }
            incomingCall = sender + " " + mContext.getResources().getString(R.string.chat_history_called) + " " + receiver;
        } else {
            incomingCall = mContext.getResources().getString(R.string.chat_history_incoming_call);
        }
        return incomingCall;
    }

    /**
     * Mirrors the incoming case, but replaces the sender with the "you" string unchanged, since it
     * opens the sentence.
     */
    private String getOutgoingCallEvent(JChatMessage chatMessage) {
        String outgoingCall = "";
        String sender = chatMessage.getSender();
        String receiver = chatMessage.getReceiver();
        if (sender != null && sender.length() > 0 &&
                receiver != null && receiver.length() > 0) {
            if (chatMessage.isRelatedMe() || mIsProspect) {
                sender = mContext.getResources().getString(R.string.chat_history_you);
            }
            outgoingCall = sender + " " + mContext.getResources().getString(R.string.chat_history_called) + " " + receiver;
        } else {
            outgoingCall = mContext.getResources().getString(R.string.chat_history_outgoing_call);
        }
        return outgoingCall;
    }

    /**
     * A missed chat shows the same text as an unanswered chat; the message's sender and receiver
     * are not used.
     */
    private String getMissedChatEvent(JChatMessage chatMessage) {
        return getUnAnsweredChatEvent();
    }

    private String getMissedCallEvent(JChatMessage chatMessage) {
        final String missedCallString = mContext.getResources().getString(R.string.chat_history_missed_call);
        return getMissedEvent(chatMessage, missedCallString);
    }

    /**
     * With no sender, only the base text is returned. With a sender, a known receiver that is not
     * the local user goes in front of the lowercased base text, and "from" plus the sender is
     * appended. For example, sender A and receiver B give "B <missed call> <from> A".
     */
    private String getMissedEvent(JChatMessage chatMessage, String missedString) {
        String toString = "";

        String sender = chatMessage.getSender();
        String receiver = chatMessage.getReceiver();
        if (sender != null && sender.length() > 0) {

            if (receiver != null && receiver.length() > 0 && !chatMessage.isRelatedMe()) {
                missedString = receiver + " " + missedString.toLowerCase();
            }

            // Specify the sender
            toString = missedString + " " + mContext.getResources().getString(R.string.chat_history_from) + " " + sender;
        } else {
            toString = missedString;
        }

        return toString;
    }

    private String getUnAnsweredChatEvent() {
        return mContext.getResources().getString(R.string.chat_history_unanswered_chat);
    }

    private String getUnAnsweredCallEvent() {
        return mContext.getResources().getString(R.string.chat_history_unanswered_call);
    }

    /**
     * rowHolder's params must be RelativeLayout params, so the message row layouts need a
     * RelativeLayout parent for this cast to hold.
     */
    private void addLayoutRule(ChatViewHolder Holder, boolean response){

        if(response){
            ((RelativeLayout.LayoutParams)Holder.rowHolder.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END);
        } else{
            ((RelativeLayout.LayoutParams)Holder.rowHolder.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
    }

    private void showStatus(View statusView) {
    }

    /**
     * A non-empty name is shown as initials and the image is hidden; a missing name shows the
     * placeholder image and hides the initials.
     */
    private void loadAvatar(ImageView avatar, TextView avatarInitials, String participant) {
        if (participant != null && participant.length() > 0) {
            avatar.setVisibility(View.GONE);
            avatarInitials.setText(AvatarUtil.getShortName(participant));
            avatarInitials.setVisibility(View.VISIBLE);
        } else {
            avatarInitials.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            avatar.setImageResource(R.drawable.no_avatar);
        }
    }

    /**
     * Also syncs the cache. If the RTC manager reports more messages than are cached, the whole
     * list is reloaded before counting, so new messages appear on the next layout pass. A smaller
     * core count does not trigger a reload.
     */
    @Override
    public int getItemCount() {
        int result = 0;

        if (mJVisitor != null) {
            long count = getMessagesCount();
            long countCore = JFacade.getInstance().getRTCManager().getParticipantMessagesCount(mJVisitor.getId());
            // For example, with 3 cached messages and 5 in the core, the list is reloaded and the
            // count becomes 5, or 6 when not accepted.
            if (countCore > count) {
                loadMessages();
                count = getMessagesCount();
            }

            if (count == 0) {
                // Start conversation
                result = 1;
            } else {
                // Conversation
                result = (int) count + (!this.accepted ? 1 : 0);
            }
        }

        return result;
    }

    /**
     * A null argument is ignored and keeps the previous visitor. A new visitor reloads the cache,
     * but no notify call is made here.
     */
    public void setVisitor(JParticipant jVisitor) {
        if (jVisitor != null) {
            mJVisitor = jVisitor;
            loadMessages();
        }
    }

    /**
     * Notifies only on an actual change, because the change adds or removes the footer row.
     */
    public void setAccepted(final boolean accepted) {
        boolean temp = this.accepted;

        this.accepted = accepted;

        if (temp != accepted) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sends no notification; the new header text appears the next time the header row is bound,
     * for example after updateAvatar.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Rebinds only position 0, which is the header when there are no messages.
     */
    public void updateAvatar() {
        if (!this.accepted || !this.started) {
            notifyItemChanged(0);
        }
    }
}
