/*
 * Builds the server settings screen from an XML preference resource, fills in the list choices for
 * the server address and keystore type, and keeps each preference's summary line showing its
 * current value. onCreate walks the screen once through initSummary and updatePrefSummary. After
 * that, onSharedPreferenceChanged refreshes the summary of whichever key changed; it is registered
 * in onResume and unregistered in onPause. Summaries are written by SetPreferneceSummary, which
 * colours the text grey when the boolean preference a setting depends on is off. Three setup
 * entries share one click listener that opens their own activities.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceBrowseFolder;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.PreferenceSetWifiSSID;
import android.preference.RingtonePreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.WifiUtility;

import java.util.ArrayList;
import java.util.List;

public class Activity_Preference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context.
     */
    public final Activity m_activity = this;

    //the root folder param
    public static final String SDCARD = "[SDCARD]";
    /**
     * Absolute external storage path without a trailing slash. It is static, so it is computed on
     * the first onCreate in the process and kept for later instances.
     */
    private static String SDCARD_GET = null;

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //load the preference screen info
        addPreferencesFromResource(R.xml.pref_main);

        //set the background
        Activity_Main.SetWindowBkgroundImage(m_activity, 0);

        //save the sdcard full path for replacing constant (for example SDCARD is FULL path of sdcard)
        if (Activity_Preference.SDCARD_GET == null) {
            Activity_Preference.SDCARD_GET = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Strips one trailing slash, so "/sdcard/" becomes "/sdcard".
            if (Activity_Preference.SDCARD_GET.endsWith("/")) //remove the last if / char
                Activity_Preference.SDCARD_GET = Activity_Preference.SDCARD_GET.substring(0, Activity_Preference.SDCARD_GET.length() - 1);
        }
        // Server address choices are the local network names with two fixed entries put in front,
        // so "any(ipv4)" is index 0 and "wifi(ipv4)" is index 1. The same strings serve as both
        // the shown labels and the stored values.
        List<String> list = WifiUtility.getLocalNetworkNames(false);
        list.add(0, "any(ipv4)");
        list.add(1, "wifi(ipv4)");

        String[] local_net_names = list.toArray(new String[list.size()]);
        ListPreference lPref = (ListPreference) findPreference("prefServerIP");
        lPref.setEntryValues(local_net_names);
        lPref.setEntries(local_net_names);
        lPref.setDefaultValue("any(ipv4)");

        //initialize the ListPreference
        list = new ArrayList<String>();
        list.add(0, "BKS");
        list.add(1, "PKCS12");

        local_net_names = list.toArray(new String[list.size()]);
        lPref = (ListPreference) findPreference("prefSSLKeystoreType");
        lPref.setEntryValues(local_net_names);
        lPref.setEntries(local_net_names);
        lPref.setDefaultValue("BKS");

        // With readAgain false, the library writes the XML defaults only if it has not done so
        // before, and only for keys that have no stored value. It runs after the screen is loaded
        // so the summaries below read real values.
        PreferenceManager.setDefaultValues(this, R.xml.pref_main, false);

        //populate all of the saved preferences values
        PreferenceScreen screen = getPreferenceScreen();
        // Only top-level items are walked here; initSummary recurses into categories so nested
        // preferences get their summary too.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            initSummary(screen.getPreference(i));
        }

        setPreferenceChangeListener("prefServerRoot", onPreferenceChange);
        setPreferenceChangeListener("prefMessageringtone", onPreferenceChange);
        setOnPreferenceClickListener("prefAuthSetupUsers", onPreferenceClick);
        setOnPreferenceClickListener("prefAuthSetupResources", onPreferenceClick);
        setOnPreferenceClickListener("prefAuthSetupIps", onPreferenceClick);
    }

    /**
     * @param pref_key the key of preference
     */
    private void setPreferenceChangeListener(String pref_key, OnPreferenceChangeListener listener) {
        // A key missing from the screen makes findPreference return null, and the next line then
        // throws. The listener attached is always the activity's onPreferenceChange field.
        Preference pref = findPreference(pref_key);
        pref.setOnPreferenceChangeListener(onPreferenceChange);
    }

    /**
     * @param pref_key the key of preference
     */
    private void setOnPreferenceClickListener(String pref_key, OnPreferenceClickListener listener) {
        // As above, the attached listener is always the onPreferenceClick field, and an unknown
        // key throws on the next line.
        Preference pref = findPreference(pref_key);
        pref.setOnPreferenceClickListener(onPreferenceClick);
    }

    /**
     * Notify the various objects that need to know when preferences changed
     */
    private OnPreferenceChangeListener onPreferenceChange = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            //for pref of rootfolder
            if (preference instanceof PreferenceBrowseFolder && preference.getKey().equals("prefServerRoot")) {
            }
            //for ringtone pref
            if (preference instanceof RingtonePreference) {
                // This runs before the new value is stored, so the summary is built from newValue
                // rather than from SharedPreferences. The URI string is resolved to the ringtone's
                // display title. Only preferences that declare a dependency are updated here.
                if (newValue != null && newValue instanceof String) {
                    RingtonePreference ringPref = (RingtonePreference) preference;
                    String dependency = preference.getDependency();
                    if (dependency != null && null != newValue) {
                        try {
                            // A missing dependency key reads as enabled.
                            boolean is_dependency_enabled = preference.getSharedPreferences().getBoolean(dependency, true);

                            //get the title of ringtone and set it to summary
                            Uri uri = Uri.parse((String) newValue);
                            Ringtone ringtone = RingtoneManager.getRingtone(m_activity, uri);
                            // If getRingtone returns null, getTitle throws; the catch below
                            // swallows it and the old summary stays.
                            Activity_Preference.SetPreferneceSummary(getBaseContext(), ringPref, ringtone.getTitle(m_activity), !is_dependency_enabled);
                        } catch (Exception ex) {
                            //do nothing if error
                        }
                    }
                }
            }
            //tell preference manager to continue saving changes to the preference registry
            return (true);
        }
    };


    /**
     * Register the listener for changed preferences
     */
    @Override
    protected void onResume() {
        super.onResume();
        //set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        //reset the second level preference
        this.setPreferenceChangeListener("prefMessageringtone", onPreferenceChange);
    }

    /**
     * Unregister the listener set in onResume(). Should always be used in conjunction with onResume()
     */
    @Override
    protected void onPause() {
        // Unregistering here pairs with onResume so no callbacks arrive while the activity is in
        // the background.
        super.onPause();
        //unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * when shared data change
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //get the change preference and update summary
        Preference changedPreference = findPreference(key);
        // findPreference returns null for keys that are not on this screen; updatePrefSummary
        // ignores null.
        updatePrefSummary(sharedPreferences, changedPreference);
    }

    /**
     * init summary when first run
     */
    private void initSummary(Preference p) {
        // Only PreferenceCategory is descended into; any other item, including a nested
        // PreferenceScreen, gets its own summary set directly.
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            SharedPreferences sp = p.getSharedPreferences();
            updatePrefSummary(sp, p);
        }
    }

    /**
     * update the summary of a preference
     */
    private void updatePrefSummary(SharedPreferences sp, Preference p) {
        if (p == null)
            return;

        //check whether this setting is enable or disable, and set summary color, (grey text if parent settings disabled)
        String dependency = p.getDependency();
        // The summary is greyed out when the dependency is false. If it is missing or not a
        // boolean (getBoolean throws), it counts as enabled.
        boolean is_dependency_enabled = true;
        if (dependency != null) {
            try {
                is_dependency_enabled = sp.getBoolean(dependency, true);
            } catch (Exception e) {
                is_dependency_enabled = true;
            }
        }

        // The summary text is picked by preference type. Types that match no branch return early
        // and keep their XML summary.
        CharSequence value = "";
        //default no need to change not customized preferences
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            value = listPref.getValue();
        } else if (p instanceof CheckBoxPreference) {
            CheckBoxPreference checkPref = (CheckBoxPreference) p;
            // A checkbox keeps its existing summary text; only its colour is refreshed.
            value = checkPref.getSummary();
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            String text = editTextPref.getText();

            String key = editTextPref.getKey();
            // Both password keys show a fixed mask instead of the stored text.
            if (key.equals("prefSSLKeystorePassword") == true || key.equals("prefSSLKeyMngrPassword") == true) {
                text = "XXXXXXXXXX";
            } else if (key.equals("prefServerPort")) {
                //check max port. only change text if max port was reached.
                try {
                    // Only the upper bound is enforced. "70000" is clamped to "65535" and written
                    // back with setText, which persists it and triggers onSharedPreferenceChanged
                    // again; that second pass sees 65535 and leaves the value as is. A value too
                    // large for an int, such as "99999999999", throws NumberFormatException and is
                    // kept as typed.
                    if (Integer.valueOf(text) > 65535) {
                        text = "65535";
                    }
                } catch (NumberFormatException ex) {
                    //keep the text if it is not a number
                }
                editTextPref.setText(text);
            }
            value = text;
        } else if (p instanceof RingtonePreference) {
            // With no stored value, the string "defValue" is parsed as the URI. A lookup that
            // yields null or throws gives an empty summary.
            String stringValue = sp.getString(p.getKey(), "defValue");
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(stringValue));
                if (ringtone == null) {
                    value = "";
                } else {
                    value = ringtone.getTitle(this);
                }
            } catch (Exception ex) {
                value = "";
            }
        } else if (p instanceof PreferenceBrowseFolder) {
            PreferenceBrowseFolder folderPref = (PreferenceBrowseFolder) p;
            String key = folderPref.getKey();
            // Sets the browse mode of the folder preference from its key: folder selection for the
            // server root, or file selection limited to ".jks" for the keystore file. Other keys
            // keep whatever mode they had.
            if (key.equals("prefServerRoot")) {
                folderPref.m_bSelectFolder = true;
            } else if (key.equals("prefSSLKeyStoreFile") == true) {
                folderPref.m_bSelectFolder = false;
                folderPref.m_strFileExtension = ".jks";
            }
            value = folderPref.getText();
        } else if (p instanceof PreferenceSetWifiSSID) {
            PreferenceSetWifiSSID edit_pref = (PreferenceSetWifiSSID) p;
            value = edit_pref.getText();
        } else if (p instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPref = (MultiSelectListPreference) p;
            String summary = "";
            String sep = "";
            // Joins the entry labels of the selected values with ";" in the set's iteration order,
            // skipping values with no matching entry. For example, values {a, b} with entries
            // "Alpha" and "Beta" give "Alpha;Beta".
            for (String entry : multiPref.getValues()) {
                int index = multiPref.findIndexOfValue(entry);
                CharSequence prefEntry = null;
                if (index >= 0) {
                    if (multiPref.getEntries() != null) {
                        prefEntry = multiPref.getEntries()[index];
                    }
                }
                if (null != prefEntry) {
                    summary += sep + prefEntry;
                    sep = ";";
                }
            }
            value = summary;
        } else {
            return;
        }

        Activity_Preference.SetPreferneceSummary(getBaseContext(), p, value, !is_dependency_enabled);
    }

    /**
     * set the summary text, grayed out if the preference is disabled
     */
    public static void SetPreferneceSummary(Context ctx, Preference p, CharSequence value, boolean is_grayed_out) {
        // The is_grayed_out flag selects the greyed-out colour; callers pass true when the
        // dependency is disabled.
        int color = is_grayed_out ? ctx.getResources().getColor(R.color.colorPrefGrayout) : ctx.getResources().getColor(R.color.colorPrefSummary);

        // The colour span covers the whole text. A null value, such as a ListPreference with no
        // value, makes the SpannableString constructor throw; the catch swallows it and the old
        // summary stays.
        try {
            Spannable summary = new SpannableString(value);
            summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);
            p.setSummary(summary);
        } catch (Exception ex) {
            //do nothing if error
        }
    }

    /**
     * click item
     */
    private final int SETUP_USERS = 1;
    private final int SETUP_RESOURCE = 2;
    private final int SETUP_IPS = 3;
    /**
     * Each of the three setup keys stores a fresh Intent on the preference and starts it. Other
     * keys do nothing. Returning true marks the click as handled.
     */
    private OnPreferenceClickListener onPreferenceClick = new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("prefAuthSetupUsers")) {
                preference.setIntent(new Intent(Activity_Preference.this, Setup_Users.class));
                Activity_Preference.this.startActivity(preference.getIntent());
            } else if (preference.getKey().equals("prefAuthSetupResources")) {
                preference.setIntent(new Intent(Activity_Preference.this, Setup_Resources.class));
                Activity_Preference.this.startActivity(preference.getIntent());
            } else if (preference.getKey().equals("prefAuthSetupIps")) {
                preference.setIntent(new Intent(Activity_Preference.this, Setup_IPs.class));
                Activity_Preference.this.startActivity(preference.getIntent());
            }
            return true;
        }
    };
}
