package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ConversationCursorAdapter extends SimpleCursorAdapter {
    private final LayoutInflater inflater;
    final ConversationFragment fragment;
    private final Context context;
    private final int layoutId;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, kk:mm");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

    public ConversationCursorAdapter(ConversationFragment f, Context ctx, String[] cols, int[] ids) {
        super(ctx, R.layout.conversation_list_item, null, cols, ids, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        fragment = f;
        context = ctx;
        layoutId = R.layout.conversation_list_item;
        inflater = LayoutInflater.from(context);
    }

    private void bindItem(View view, Cursor cursor) {
        Long entryId = Long.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));

        // Keep the id for the context Menu on this item
        view.setTag(entryId);

        String userName;

        // Bind the user name
        // Identify who sent the current message
        int incomingIndex = cursor.getColumnIndex("incoming");
        if (cursor.getInt(incomingIndex) == 0) {
            userName = this.fragment.ownDisplayName;
        } else {
            userName = this.fragment.contact.getName();
        }
        TextView infoApp = (TextView) view
                .findViewById(R.id.conversationSenderName);
        infoApp.setText(userName);

        // Bind date and time of conversation
        int timeIndex = cursor.getColumnIndex("time");
        long time = Long.parseLong(cursor.getString(timeIndex));
        Date messageDate = new Date(time);

        String displayTime;
        if (dayFormat.format(messageDate).equals(
                dayFormat.format(new Date())))
            displayTime = timeFormat.format(messageDate);
        else
            displayTime = dateTimeFormat.format(messageDate);
        infoApp = (TextView) view.findViewById(R.id.conversationSenderTime);
        infoApp.setText(displayTime);

        // Incoming messages are shaded
        if (cursor.getInt(incomingIndex) == 1) {
            view.setBackgroundResource(R.color.translucent_white);
        } else {
            view.setBackgroundDrawable(null);
        }

        // Bind the message text
        int contentIndex = cursor.getColumnIndex("content");
        infoApp = (TextView) view.findViewById(R.id.conversationSenderText);
        infoApp.setText(cursor.getString(contentIndex));
    }

    @Override
    public final void bindView(View view, Context ctx, Cursor cursor) {
        bindItem(view, cursor);
    }

    @Override
    public final View newView(Context ctx, Cursor cursor, ViewGroup parent) {

        Cursor theCursor = getCursor();

        View view = inflater.inflate(layoutId, parent, false);
        bindItem(view, theCursor);
        return view;
    }
}
