/*
 * Provides a preference that stores a folder or file path as a string, edited in a dialog that
 * holds a text field and a browse button. A stored path may begin with the [SDCARD] token in place
 * of the external storage root. The token is expanded to an absolute path before browsing, and put
 * back after a pick when the root is "/". getText lazily loads the value into _strDir, which both
 * the summary in onBindView and the dialog field show, and the OK handler writes the field back
 * and commits it.
 */
package android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zq.webdav.app_free.R;
import com.zq.webdav.ui.BrowseFolder;

public class PreferenceBrowseFolder extends PreferenceCustumDialog {

    /**
     * Stored paths keep this token rather than the device path; SetRootDir and the browse button
     * swap it for SDCARD_GET.
     */
    public static final String SDCARD = "[SDCARD]"; //presents root folder of SDCARD
    /**
     * Filled once by the first constructor call and shared by every instance, with a trailing
     * slash removed: a root of "/mnt/sd/" is kept as "/mnt/sd", so "[SDCARD]/Music" expands to
     * "/mnt/sd/Music".
     */
    public static String SDCARD_GET = null;
    /**
     * True makes the browser pick a directory; false switches it to file selection filtered by
     * m_strFileExtension.
     */
    public boolean m_bSelectFolder = true;
    public String m_strFileExtension = null;

    SharedPreferences _prefs = null;
    LinearLayout _layout = null;
    EditText _text = null;
    ImageButton _btn = null;
    /**
     * Passed to BrowseFolder as its root; picks are converted back to the token form only while
     * this is exactly "/".
     */
    String _strRoot = "/"; // "/", [SDCARD]
    String _strDefValue = "/";
    /**
     * Cached current value: null until getText loads it, then overwritten by OK; browse picks
     * change only the field.
     */
    String _strDir = null;

    public PreferenceBrowseFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        _prefs = this.getSharedPreferences();
        // Scans the raw XML attributes for defaultValue and keeps the first match; without one the
        // default stays "/".
        int c = attrs.getAttributeCount();
        for (int i = 0; i < c; ++i) {
            String attrib = attrs.getAttributeName(i);
            if (attrib.equals("defaultValue")) {
                _strDefValue = attrs.getAttributeValue(i);
                break;
            }
        }

        if (SDCARD_GET == null) {
            SDCARD_GET = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
            if (SDCARD_GET.endsWith("/"))
                SDCARD_GET = SDCARD_GET.substring(0, SDCARD_GET.length() - 1);
        }
    }

    /**
     * Builds the field-and-button row once and caches it, returning the same views until onClick
     * clears them; the field takes 0.8 and the button 0.2 of the weight sum 1.0.
     */
    public LinearLayout getLayout() {
        if (_layout == null) {
            _layout = new LinearLayout(getContext());

            _text = new EditText(getContext());
            _layout.addView(_text);

            _btn = new ImageButton(getContext());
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
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.8f);
            _text.setLayoutParams(paramsText);

            _btn.setImageDrawable(context.getResources().getDrawable(com.zq.webdav.app_free.R.drawable.browse));
            LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
            _btn.setLayoutParams(paramsBtn);
        }
        return _layout;
    }

    /**
     * A leading token is expanded, so "[SDCARD]/Docs" becomes SDCARD_GET + "/Docs"; String.replace
     * swaps every occurrence, not just the first.
     */
    public void SetRootDir(String strRoot) {
        this._strRoot = strRoot;
        if (this._strRoot.startsWith(SDCARD)) {
            _strRoot = _strRoot.replace(SDCARD, SDCARD_GET);
        }
        return;
    }

    @Override
    protected void onBindView(View view) {
        // Shows _strDir as it stands without calling getText, so the summary reflects only a value
        // loaded or set earlier.
        this._prefs = this.getSharedPreferences();
        if (this._layout == null) {
            this._layout = getLayout();
            this._text.setText(this._strDir);
        } else {
            this._text.setText(this._strDir);
        }

        SetPreferneceSummary(this, this._strDir);

        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // A fresh row is built for each dialog, because the old one may still be attached to a
        // previous dialog and a view cannot be added to a second parent.
        this._layout = null;
        this._text = null;
        this._btn = null;
        this._layout = getLayout();
        // getText seeds the field with the stored value, or the default on first use.
        this._text.setText(getText());

        super.showCustumDialog(getContext(),
                (String) getDialogTitle(),
                (String) getDialogMessage(),
                this._layout,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = null;
                        // Falls back to the default shared preferences when none are attached to
                        // this preference.
                        if (_prefs == null) {
                            _prefs = PreferenceManager.getDefaultSharedPreferences(PreferenceBrowseFolder.this.getContext());
                        }
                        editor = _prefs.edit();
                        // The field text is saved verbatim, including an empty string or a typed
                        // token.
                        _strDir = _text.getText().toString();
                        editor.putString(getKey(), _strDir);
                        editor.commit();

                        try {
                            // notifyChanged makes the list rebind so the summary shows the new
                            // value; any failure is ignored because the value is already
                            // committed.
                            PreferenceBrowseFolder.this.notifyChanged();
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
            // Picks the starting folder from the field: with no value it starts at "/", and a
            // token-prefixed value is expanded only when the root is "/".
            String pref_dir = _text.getText().toString();
            if (pref_dir == null)
                pref_dir = "/";
            else {
                if (_strRoot.equals("/") &&
                        pref_dir.startsWith(SDCARD)) {
                    pref_dir = pref_dir.replace(SDCARD, SDCARD_GET);
                }
            }
            BrowseFolder dlg = new BrowseFolder(context, _strRoot, pref_dir);
            dlg.setSelectDirectoryOption(m_bSelectFolder);
            if (m_bSelectFolder == false) {
                // Select Files
                dlg.setFileEndsWith(m_strFileExtension);
                dlg.addFileListener(new BrowseFolder.FileSelectedListener() {
                    @Override
                    public void fileSelected(String file) {

                        // Turns an absolute pick back into token form, e.g. SDCARD_GET + "/a.txt"
                        // becomes "[SDCARD]/a.txt"; picks outside storage are kept as they are.
                        if (_strRoot.equals("/") &&
                                file.startsWith(SDCARD_GET)) {
                            file = file.replace(SDCARD_GET, SDCARD);
                        }
                        // Only the field changes here; nothing is stored until OK is pressed.
                        _text.setText(file);
                    }
                });
            } else {
                dlg.addDirectoryListener(new BrowseFolder.DirectorySelectedListener() {

                    @Override
                    public void directorySelected(String directory) {

                        if (_strRoot.equals("/") &&
                                directory.startsWith(SDCARD_GET)) {
                            directory = directory.replace(SDCARD_GET, SDCARD);
                        }
                        _text.setText(directory);
                    }
                });
            }
            dlg.showDialog();
        }
    };

    /**
     * Returns the cached value, or on first call loads it under getKey with _strDefValue as
     * fallback; it stays null if no preferences are available.
     */
    public String getText() {
        if (_strDir == null) {
            if (_prefs == null)
                _prefs = this.getSharedPreferences();
            if (_prefs != null) {
                _strDir = _prefs.getString(getKey(), _strDefValue);
            }
        }
        return _strDir;
    }

    /**
     * Colors the whole summary text with colorPrefSummary; any exception while building the span
     * is swallowed, leaving the previous summary in place.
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
