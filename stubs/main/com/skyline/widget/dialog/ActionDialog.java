/* Stand-in for the action sheet library (com.skyline.widget.dialog), which no registry serves. */
package com.skyline.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/** A sheet of one button per action, in order, and a cancel button when asked for. */
public class ActionDialog extends Dialog {
    private String[] actions = {};
    private boolean cancelVisible;
    private OnEventListener listener;

    public ActionDialog(Context context) {
        super(context);
    }

    public void setActions(String[] actions) {
        this.actions = actions;
    }

    public void setCancelVisible(boolean cancelVisible) {
        this.cancelVisible = cancelVisible;
    }

    public void setEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout sheet = new LinearLayout(getContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < actions.length; i++) {
            ActionItem item = new ActionItem(actions[i]);
            int position = i;
            sheet.addView(button(item.text, () -> listener.onActionItemClick(this, item, position)));
        }
        if (cancelVisible) {
            sheet.addView(button(getContext().getString(android.R.string.cancel), () -> listener.onCancelItemClick(this)));
        }
        setContentView(sheet);
    }

    private Button button(String text, Runnable onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            onClick.run();
        });
        return button;
    }

    public static class ActionItem {
        public final String text;

        public ActionItem(String text) {
            this.text = text;
        }
    }

    public interface OnEventListener {
        void onActionItemClick(ActionDialog dialog, ActionItem actionItem, int position);

        void onCancelItemClick(ActionDialog dialog);
    }
}
