/*
 * Shows an alert with one or two buttons, built from the arguments ModalOpener sets, and reports
 * the chosen button index to a Lua callback id. A static showingInstance marks that a modal is up:
 * show sets it and onDismiss clears it. It is kept when the fragment is destroyed while its
 * activity lives on, as on a configuration change. The index reported is 0 unless the second
 * button was pressed.
 */
package com.torbenix.ejoysdk.modal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalDialogFragment extends DialogFragment {

    private static ModalDialogFragment showingInstance = null;
    /**
     * Identifies the pending Lua call that receives the result.
     */
    private int cbid = 0;
    private String title = "";
    private ModalOption option = null;
    /**
     * Stays 0 when the dialog is cancelled without a press, for example with the back key, so that
     * reads as the first button.
     */
    private int clickedButtonIndex = 0;
    private boolean restoredLater = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading arguments here means a recreated fragment gets them back from its saved
        // arguments. It needs setArguments to have been called first.
        initArguments();
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        cbid = bundle.getInt("cbid");
        title = bundle.getString("title");
        // If the option string does not parse, ModalOption keeps an empty message and no buttons.
        option = new ModalOption(bundle.getString("option"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title);
        if (!option.message.isEmpty()) {
            builder.setMessage(option.message);
        }
        // With no button labels, a single "OK" button is shown.
        String firstButtonLabel = "OK";
        if (option.buttons.length > 0) {
            firstButtonLabel = option.buttons[0];
        }

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) { //第一个按钮
                    clickedButtonIndex = 0;
                } else if (which == DialogInterface.BUTTON_POSITIVE) {  //第二个按钮
                    clickedButtonIndex = 1;
                }
            }
        };

        // The first label goes on the negative button and the second on the positive, which is why
        // the listener maps NEGATIVE to 0 and POSITIVE to 1.
        builder.setNegativeButton(firstButtonLabel, cl);
        if (option.buttons.length > 1) {
            builder.setPositiveButton(option.buttons[1], cl);
        }
        AlertDialog dialog = builder.create();
        // Only outside touches are blocked; the back key can still cancel the dialog, which leaves
        // the index at 0.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static ModalDialogFragment getShowingInstance() {
        return showingInstance;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set once showing has not thrown, so ModalOpener refuses a second modal until onDismiss
        // clears it.
        super.show(manager, tag);
        showingInstance = this;
    }

    @Override
    public void onDestroy() {
        // True when the activity survives, as on rotation, and false when it is finishing, which
        // decides whether onDismiss reports.
        restoredLater = !getActivity().isFinishing();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // An activity that goes without finishing is recreated with this modal, which answers
        // from there; until then the guard stays set.
        if (restoredLater) {
            super.onDismiss(dialog);
            return;
        }
        showingInstance = null;
        try {
            JSONObject resp = new JSONObject();
            // The callback fires once per shown dialog, when it is dismissed for good.
            resp.put("index", clickedButtonIndex);
            LuaCall.onAsyncCallResponse(cbid, resp, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);
    }
}
