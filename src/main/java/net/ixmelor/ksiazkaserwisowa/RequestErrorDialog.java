/*
 * Shows the "message" string from its arguments in a plain alert whose single OK button only
 * dismisses it. Callers must set arguments containing "message" before calling show.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RequestErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                //do nothing
            }

        });

        return builder.create();
    }


}
