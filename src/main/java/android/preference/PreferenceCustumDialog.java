/*
 * Serves as the base for dialog preferences that show their own content view in an AlertDialog
 * with OK and Cancel buttons instead of the stock dialog. It also keeps the summary read from XML
 * as a default summary.
 */
package android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.zq.webdav.app_free.R;

public class PreferenceCustumDialog extends DialogPreference {

    private String _summary = "";

    public PreferenceCustumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Captured at construction, so the XML summary survives later setSummary calls made by
        // subclasses.
        String strSummary = (String)this.getSummary();
        if (strSummary != null)
            setDefaultSummary(strSummary);
    }

    public void setDefaultSummary(String strSummary) {
        _summary = strSummary;
        return;
    }

    public String getDefaultSummary() {
        return _summary;
    }

    protected void showCustumDialog(Context context,
                                    String strTitle,
                                    String strMsg,
                                    View view,
                                    DialogInterface.OnClickListener onOkClick)
    {
        // The dialog uses the MyDialogTheme style, and a null message is simply not set.
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.MyDialogTheme);

        ad.setTitle(strTitle);
        if (strMsg != null)
            ad.setMessage(strMsg);

        ad.setView(view);

        ad.setPositiveButton("OK", onOkClick);

        // Cancel has no listener, so it only closes the dialog and nothing is saved.
        ad.setNegativeButton("Cancel", null);
        ad.create();
        ad.show();
    }

}
