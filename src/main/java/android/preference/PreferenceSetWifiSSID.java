/*
 * Provides a preference that stores a Wi-Fi SSID string, edited in a dialog with a text field and
 * a button that fills in the SSID of the current connection. getText lazily loads the value into
 * _strSSID from shared preferences, with "[any]" as the default. onBindView shows it as a colored
 * summary, and OK writes the field back and commits it. The button only changes the field, and
 * onClick rebuilds the row each time because getLayout reuses _layout while it is non-null.
 */
package android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.WifiUtility;

public class PreferenceSetWifiSSID extends PreferenceCustumDialog {

    SharedPreferences _prefs = null;
    LinearLayout _layout = null;
    EditText _text = null;
    Button _btn = null;
    /**
     * Used both when nothing is stored and when the button finds no current SSID; unlike the
     * folder preference it is never read from XML.
     */
    String _strDefValue = "[any]";
    /**
     * Holds the SSID; null until getText loads it, then overwritten by OK; the button changes only
     * the field.
     */
    String _strSSID = null;
    public PreferenceSetWifiSSID(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context= context;
        _prefs = this.getSharedPreferences();
    }

    /**
     * Builds the row once and caches it; the field and the button split the width evenly at weight
     * 0.5 each.
     */
    public LinearLayout getLayout() {
        if (_layout == null) {
            _layout = new LinearLayout(getContext());

            _text = new EditText(getContext());
            _layout.addView(_text);

            _btn = new Button(getContext());
            _layout.addView(_btn);

            _btn.setOnClickListener(btnClick);

            ViewGroup.LayoutParams paramsLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _layout.setLayoutParams(paramsLayout);
            _layout.setWeightSum(1.0f);
            _layout.setPadding(5, 0, 0, 5); // l, t, r, b
            _layout.setOrientation(LinearLayout.HORIZONTAL);

            _text.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
            _text.setLayoutParams(paramsText);

            _btn.setText(R.string.pref_wifi_ssid_button);
            LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
            _btn.setLayoutParams(paramsBtn);
        }
        return _layout;
    }

    @Override
    protected void onBindView(View view) {
        // Shows _strSSID without calling getText, so the summary shows only a value loaded or set
        // earlier.
        this._prefs = this.getSharedPreferences();
        if (this._layout == null) {
            this._layout = getLayout();
            this._text.setText(this._strSSID);
        } else {
            this._text.setText(this._strSSID);
        }

        SetPreferneceSummary(this, this._strSSID);

        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // Clears the cached views so a new row is built, since the previous one may still belong
        // to an earlier dialog.
        this._layout = null;
        this._text = null;
        this._btn = null;
        this._layout = getLayout();
        // getText seeds the field with the stored SSID, or "[any]" on first use.
        this._text.setText(getText());

        super.showCustumDialog(getContext(),
                (String) getDialogTitle(),
                (String) getDialogMessage(),
                this._layout,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = null;
                        // Falls back to the default shared preferences when none are attached.
                        if (_prefs == null) {
                            _prefs = PreferenceManager.getDefaultSharedPreferences(PreferenceSetWifiSSID.this.getContext());
                        }
                        editor = _prefs.edit();
                        // The typed text is stored as is, so an empty field saves an empty string
                        // rather than "[any]".
                        _strSSID = _text.getText().toString();
                        editor.putString(getKey(), _strSSID);
                        editor.commit();

                        try {
                            // Triggers a rebind so the summary updates; failures are ignored
                            // because the value is already committed.
                            PreferenceSetWifiSSID.this.notifyChanged();
                        } catch (IllegalAccessError ex) {
                            ; // do nothing
                        } catch (Exception e) {
                            ; // do nothing
                        }

                        return;
                    }
                });
    }

    final Context context;
    private View.OnClickListener btnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Fill in the current Wi-Fi SSID, or the default when none is available
            String strCurrentSsid = WifiUtility.getCurrentSsid(context);
            // A null SSID resets the field to "[any]", replacing whatever was typed; either way
            // nothing is stored until OK.
            if (strCurrentSsid != null) {
                _text.setText(strCurrentSsid);
            }
            else
            {
                _text.setText(_strDefValue);
            }
        }
    };

    /**
     * Returns the cached value, or loads it under getKey with "[any]" as fallback on first call;
     * it stays null when no preferences are available.
     */
    public String getText() {
        if (_strSSID == null) {
            if (_prefs == null)
                _prefs = this.getSharedPreferences();
            if (_prefs != null) {
                _strSSID = _prefs.getString(getKey(), _strDefValue);
            }
        }
        return _strSSID;
    }

    /**
     * Colors the entire summary with colorPrefSummary; exceptions while building the span are
     * swallowed, leaving the previous summary.
     */
    public void SetPreferneceSummary(Preference preference, CharSequence strSummaryText) {
        int color = getContext().getResources().getColor(R.color.colorPrefSummary);
        try {
            Spannable summary = new SpannableString(strSummaryText);
            summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);
            preference.setSummary(summary);
        } catch (Exception ex) {
            // do nothing
        }
    }
}
