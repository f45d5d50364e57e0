/*
 * Lets the user set each user's access and returns the edited access string. It parses the
 * incoming string, then appends a "none" entry for each stored user, %user% and everyone not
 * already listed. It then builds a label and a three-button radio group for every entry inside a
 * scroll view. Each group writes its choice straight into its UserAccess object, and back
 * serializes the whole list.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.UserAccess;
import com.zq.webdav.app.UserPass;

import java.util.ArrayList;

/**
 * Edits the "UserAccess" extra (such as "admin:RW,%user%:RW,everyone:R"): one row of none, read
 * and read-write for each known user, %user% and everyone. Back returns the edited string with
 * RESULT_OK.
 */
public class Browse_UserAccess extends Activity {
	/**
	 * Index i is shown for UserAccess.ACCESS.values()[i], so this order must follow the enum's
	 * declaration order.
	 */
	private static final String[] ACCESS_NAMES = {"None", "Read", "Read/Write"};
	private ArrayList<UserAccess> m_listAccess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_listAccess = UserAccess.ParseUserAccessString(getIntent().getStringExtra("UserAccess"), false);
		ArrayList<String> listNames = new ArrayList<>();
		for (UserPass up : MySettings.loadUserList(MySettings.getSharedPreferences(this)))
			listNames.add(up.getUser());
		listNames.add("%user%");
		listNames.add("everyone");
		// Entries from the extra keep their access and position; only the missing names are
		// appended, each with none.
		for (String strName : listNames) {
			boolean bFound = false;
			for (UserAccess ua : m_listAccess)
				bFound |= ua.m_strUser.equals(strName);
			if (!bFound)
				m_listAccess.add(new UserAccess(strName, UserAccess.ACCESS.none));
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (final UserAccess ua : m_listAccess) {
			TextView tvUser = new TextView(this);
			tvUser.setText(ua.m_strUser);
			layout.addView(tvUser);

			RadioGroup group = new RadioGroup(this);
			group.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < ACCESS_NAMES.length; i++) {
				RadioButton rb = new RadioButton(this);
				// Each button needs its own id, since the listener looks the chosen button up by
				// checkedId.
				rb.setId(View.generateViewId());
				rb.setText(ACCESS_NAMES[i]);
				rb.setTag(UserAccess.ACCESS.values()[i]);
				group.addView(rb);
				// Only the button whose enum value equals the entry's access starts checked.
				rb.setChecked(ua.m_Access == rb.getTag());
			}
			// The listener is set after the initial checks, so those checks do not trigger it.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ua.m_Access = (UserAccess.ACCESS) group.findViewById(checkedId).getTag();
				}
			});
			layout.addView(group);
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("UserAccess", UserAccess.getUserAccessString(m_listAccess, true));
		setResult(RESULT_OK, intent);
		// setResult comes first so the result is in place when the activity finishes.
		super.onBackPressed();
	}
}
