/*
 * Lets the user keep a list of IP address strings in an editable ListView and returns the edited
 * list to the caller. The list is loaded through MySettings in onCreate and shown by an adapter
 * that shares the same ArrayList. It is saved again in onDestroy, and on back it is also put under
 * the "IP_List" extra of the result intent. m_iSelectedItem is a data index that does not count
 * the header row, and it links the parts: selectItem, setItem, delItem and the adapter all read or
 * move it. Each row switches between text and an EditText through a ViewSwitcher. Typed text is
 * committed only when the row is left, Enter is pressed or the screen returns, and it is refused
 * if another entry already holds the same string.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.WifiUtility;

import java.util.ArrayList;
import java.util.List;

//////////////////////////////////////////////////////////////////////////////////////////
public class Setup_IPs extends Activity
{
	// data
	private ListView listView;
	private Button btnEdit;
	private Button btnDel;
	private ArrayList<String> m_listData = new ArrayList<String>();
	/**
	 * Index into m_listData of the selected row, or -1 for none; it is not a ListView position, so
	 * list positions must be shifted by iHeaderNum.
	 */
	private int m_iSelectedItem = -1;
	/**
	 * Number of ListView header rows; DisplayListView sets it from the list itself.
	 */
	private int iHeaderNum = 1;

	/**
	 * Made in DisplayListView; addItem and delItem check it for null before refreshing.
	 */
	private MyCustomAdapter dataAdapter = null;

	/**
	 * Last key added by the Add buttons, kept across clicks so each new key is derived from the
	 * previous one rather than from the list again.
	 */
	private String strKeyDefV4 = null;
	private String strKeyDefV6 = null;

//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_ips);

		{
			SharedPreferences sharedPrefs = MySettings.getSharedPreferences(this);
			// The adapter is later built on this same ArrayList instance, so changes to m_listData
			// show in the list after notifyDataSetChanged.
			m_listData = MySettings.loadIPList(sharedPrefs);
		}

		final Button btnAddV4 = (Button)findViewById(R.id.btnAddV4);
		//noinspection ConstantConditions
		btnAddV4.setOnClickListener(btnClicked);

		final Button btnAddV6 = (Button)findViewById(R.id.btnAddV6);
		//noinspection ConstantConditions
		btnAddV6.setVisibility(View.INVISIBLE);

		btnEdit = (Button)findViewById(R.id.btnEdit);
		//noinspection ConstantConditions
		btnEdit.setOnClickListener(btnClicked);
		btnDel = (Button)findViewById(R.id.btnDel);
		//noinspection ConstantConditions
		btnDel.setOnClickListener(btnClicked);

		listView = (ListView)findViewById(R.id.listView1);
		//noinspection ConstantConditions
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
				// Converts a list position to a data index; tapping the header (position 0 with
				// one header) gives -1, which selectItem ignores.
				selectItem(position - iHeaderNum);

				// If selectItem refused to leave a row because of a duplicate, the selection stays
				// put and these states follow it.
				btnEdit.setEnabled(m_iSelectedItem != -1);
				btnDel.setEnabled(m_iSelectedItem != -1);
			}
		});

		//--------------------
		DisplayListView();
	}

//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy()
	{
		try
		{
			// Persisted here as well as returned in ReturnSettings; apply() writes in the
			// background, and a failure is only printed so super.onDestroy() still runs.
			SharedPreferences sharedPrefs = MySettings.getSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			MySettings.saveIPList(editor,m_listData);
			editor.apply();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroy();
	}
//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed()
	{
		// Sets the result before the default back handling finishes the activity.
		ReturnSettings();
		super.onBackPressed();
	}

//////////////////////////////////////////////////////////////////////////////////////////
/* Update list and return data */
	private boolean ReturnSettings()
	{
		Intent intent;
		Bundle bundle;
		// Takes in the text typed in the selected row but not yet entered, as selecting another row
		// would.
		View rowView = m_iSelectedItem != -1 ? GetChildViewAt(m_iSelectedItem) : null;
		if(rowView != null)
			setItem(m_iSelectedItem, ((EditText) rowView.findViewById(R.id.etIP)).getText().toString());
		// Reuse the launching intent so its extras go back with the result; a fresh bundle is made
		// when there are none.
		if(( intent = getIntent()) == null )
		{
			intent = new Intent();
			bundle = new Bundle();
			bundle.putStringArrayList("IP_List", m_listData);
		}
		else
		{
			if (( bundle = intent.getExtras()) == null )
			{
				bundle = new Bundle();
			}
			bundle.putStringArrayList("IP_List", m_listData);
		}
		if ( bundle != null )
		{
			intent.putExtras(bundle);
		}
		// When this activity is embedded in a parent activity, the parent's result is the one the
		// caller receives.
		if( getParent() == null )
		{
			setResult(RESULT_OK, intent);
		}
		else
		{
			getParent().setResult(RESULT_OK, intent);
		}

		finish();
		return true;
	}

//////////////////////////////////////////////////////////////////////////////////////////
	private void setEditItem(int position, boolean edit)
	{
		// Only visible rows have views; off-screen rows are skipped, and getView shows rows other
		// than the selected one as text.
		View rowView = GetChildViewAt(position);
		if(rowView == null)
			return;

		// Each row's switcher holds the TextView and the EditText; showNext flips between them, so
		// each branch checks which one is current first.
		ViewSwitcher switcher = (ViewSwitcher) rowView.findViewById(R.id.view_switcher);
		if(switcher != null)
		{
			View currentView = switcher.getCurrentView();
			if (edit)
			{
				if(!(currentView instanceof EditText))
				{
					switcher.showNext();
					currentView = switcher.getCurrentView();
				}

				// Focus goes to the editor so typing lands in it at once.
				currentView.requestFocus();
			}
			else
			{
				if(currentView instanceof EditText)
				{
					switcher.showNext();
				}
			}
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////
	private boolean selectItem(int position)
	{
		// Returns false only when the old row's text duplicates another entry; the caller then
		// keeps the old selection.
		boolean fOK = true;

		// Two cases: moving to another row commits and closes the old one and checks the new one;
		// tapping the already selected row opens its editor instead.
		if(m_iSelectedItem != position && position != -1)
		{
			if(m_iSelectedItem != -1)
			{
				View rowView = GetChildViewAt(m_iSelectedItem);
				if(rowView != null)
				{
					EditText editText = (EditText) rowView.findViewById(R.id.etIP);
					String strNewName = editText.getText().toString();

					// Reads the text straight from the row's EditText, so this only works while
					// the old row is on screen; off-screen rows keep their stored value.
					fOK = setItem(m_iSelectedItem, strNewName);
					if(!fOK)
					{
						// The duplicate row is reopened for editing and m_iSelectedItem is not
						// changed, so the user must fix it before moving on.
						setEditItem(m_iSelectedItem, true);
						return false;
					}

					ImageView imageCheck = (ImageView) rowView.findViewById(R.id.imageCheck);
					TextView textIP = (TextView) rowView.findViewById(R.id.textIP);
					imageCheck.setImageResource(R.drawable.checkmark_no);
					textIP.setText(strNewName);
				}

				setEditItem(m_iSelectedItem, false);
			}

			// Select new item
			m_iSelectedItem = position;

			View rowView = GetChildViewAt(m_iSelectedItem);
			if(rowView != null)
			{
				ImageView imageCheck = (ImageView) rowView.findViewById(R.id.imageCheck);
				imageCheck.setImageResource(R.drawable.checkmark);
			}
		}
		else if(position != -1)
		{
			setEditItem(position, true);
			// Scrolls to the row, adding the header count back to get the ListView position.
			listView.setSelection(position + iHeaderNum);
		}

		return fOK;
	}
//////////////////////////////////////////////////////////////////////////////////////////
	public View getRowViewAt(int position)
	{
			return GetChildViewAt(position);
	}

//////////////////////////////////////////////////////////////////////////////////////////
	private void DisplayListView()
	{
		// Both buttons need a row to act on, so they start disabled on an empty list.
		btnEdit.setEnabled(m_listData.size() > 0);
		btnDel.setEnabled(m_listData.size() > 0);

		//-----
		dataAdapter = new MyCustomAdapter(this, R.layout.list_row_ip, m_listData);

		ListView lv = (ListView) findViewById(R.id.listView1);

		//**** install header
		View header = getLayoutInflater().inflate(R.layout.list_header_ip, null);
		// The header is added before setAdapter, which older platform versions require.
		header.setBackgroundColor(getResources().getColor(R.color.colorListViewHeader));


		//noinspection ConstantConditions
		((TextView)header.findViewById(R.id.textIP)).setText(R.string.setup_ips_header_ip);

		//noinspection ConstantConditions
		lv.addHeaderView(header);
		// Read back from the list so every position conversion uses the real header count.
		iHeaderNum = lv.getHeaderViewsCount();

		// install adapter
		//noinspection ConstantConditions
		lv.setAdapter(dataAdapter);
	}

//////////////////////////////////////////////////////////////////////////////////////////
	private int findItem(String strIP)
	{
		// Linear, case-sensitive exact match; returns the first matching index or -1.
		int max = m_listData.size();
		for(int i = 0; i < max; i++)
		{
			String strItem = m_listData.get(i);
			if(strItem.equals(strIP))
				return i;
		}

		return -1;
	}

/////////////////////////////////////////////////////////////////////////////////////////////////
	private String getUnigueKey(String strKeyDefault)
	{
		String strKey;

		if(strKeyDefault != null && !strKeyDefault.isEmpty() && strKeyDefault.indexOf('.') == -1 && strKeyDefault.indexOf(':') != -1)
		{
			int iData[] = WifiUtility.IPV6ToData(strKeyDefault);

			while(true)
			{
				strKey = WifiUtility.DataToIPV6(iData);
				if(findItem(strKey) == -1)
				{
					return strKey;
				}

				// increase the key until it is unique
				boolean fContinue = false;
				// Counts up like an odometer from the last element: an element below 0xfffe is
				// incremented and the loop stops; otherwise it is reset to 1 and the element
				// before it is tried. Elements equal to -1 are skipped.
				for(int i = 7; i >= 0; i--)
				{
					if(iData[i] != -1 && iData[i] < 0xfffe)
					{
						iData[i]++;
						fContinue = true;
						break;
					}
					if(iData[i] != -1)
					{
						iData[i] = 1;
						fContinue = true;
					}
				}

				// When every element is -1 nothing can change, so the duplicate key is returned as
				// it is rather than looping forever.
				if(!fContinue)
					return strKey;
			}
		}
		else
		{
			int iData[] = WifiUtility.IPV4ToData(strKeyDefault);

			while(true)
			{
				strKey = WifiUtility.DataToIPV4(iData);
				if(findItem(strKey) == -1)
					break;

				// increase the key until it is unique
				boolean fContinue = false;
				// Same scheme with a limit of 0xFD: elements {a, b, c, 0xFD} with c below 0xFD
				// become {a, b, c+1, 1}, while {a, b, c, 7} becomes {a, b, c, 8}.
				for(int i = 3; i >= 0; i--)
				{
					if(iData[i] != -1 && iData[i] < 0xFD)
					{
						iData[i]++;
						fContinue = true;
						break;
					}
					if(iData[i] != -1)
					{
						iData[i] = 1;
						fContinue = true;
					}
				}

				if(!fContinue)
					return strKey;
			}

		}

		return strKey;
	}
/////////////////////////////////////////////////////////////////////////////////////////////////
	private void addItem(String strIP)
	{
		int iIndex;
		m_listData.add(strIP);		iIndex = m_listData.size() - 1;

		// Selecting first commits the previous row's text; if that is refused, the new item is
		// still in the list but stays unselected and closed.
		if(selectItem(iIndex))
		{
			setEditItem(m_iSelectedItem, true);
		}

		// The new row may have no view yet, so the refresh lets getView draw its checkmark from
		// m_iSelectedItem.
		if(dataAdapter !=  null)
			dataAdapter.notifyDataSetChanged();

		if(m_listData.size() == 1)
		{
			btnEdit.setEnabled(true);
			btnDel.setEnabled(true);
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////
	private boolean setItem(int iIndex, String strNewText)
	{
		// Text equal to the row's own current value counts as found at iIndex and is accepted
		// unchanged; a match at another index is refused with a toast placed just below the row.
		int iFoundPos = findItem(strNewText);
		if(iFoundPos == -1)
		{
			m_listData.set(iIndex, strNewText);
		}
		else if(iFoundPos != iIndex)
		{
			View rowView = getRowViewAt(iIndex);
			Toast toast = Toast.makeText(this, R.string.toast_warning, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.LEFT, rowView.getLeft(), rowView.getBottom() + 2 );
			toast.show();
			return false;
		}

		return true;
	}
//////////////////////////////////////////////////////////////////////////////////////////
	private void delItem(String strIP)
	{
		int iIndex;
		iIndex = findItem(strIP);
		delItem(iIndex);
	}
//////////////////////////////////////////////////////////////////////////////////////////
	private void delItem(int iIndex)
	{
		if(iIndex < 0)
			return;

		int cnt = m_listData.size();
		if(iIndex >= cnt)
			return;

		// Selection adjusts after removal: deleting the selected last row of three (index 2) moves
		// it to index 1; deleting the only row leaves -1; a selection after the removed row shifts
		// down by one.
		boolean fIsSelected = (m_iSelectedItem == iIndex);

		m_listData.remove(iIndex);

		if(fIsSelected)
		{
			m_iSelectedItem = iIndex;
			if(m_iSelectedItem >= --cnt) m_iSelectedItem = cnt - 1;
		}
		else if(m_iSelectedItem > iIndex)
		{
			m_iSelectedItem--;
		}

		if(dataAdapter !=  null)
			dataAdapter.notifyDataSetChanged();

		if(cnt == 0)
		{
			btnEdit.setEnabled(false);
			btnDel.setEnabled(false);
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////
	View GetChildViewAt(int position)
	{
		int firstListItemPosition;
		// Data index of the first child view; with one header still visible this is -1, so data
		// item 0 maps to child 1.
		firstListItemPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();

		final int childIndex = position - firstListItemPosition;
		View view = null;

		// Returns null for rows scrolled out of view, which callers must handle.
		if(childIndex >= 0 && childIndex < listView.getChildCount())
		{
			view = listView.getChildAt(childIndex);
		}

		return view;
	}

//////////////////////////////////////////////////////////////////////////////////////////
	private View.OnClickListener btnClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.btnAddV4:
					if(strKeyDefV4 == null)
					{
						strKeyDefV4 = haveIpV4();
					}

					if(strKeyDefV4 == null)
					{	//Automatically add just network range
						List<String> listIP = WifiUtility.getLocalIpAddress(WifiUtility.IPVER.IP_V4);
						if(listIP != null && listIP.size() > 0)
						{
							int max = listIP.size();
							for(int i = 0; i < max; i++)
							{
								strKeyDefV4 = listIP.get(i);
								int iFind = strKeyDefV4.lastIndexOf(".");
								strKeyDefV4 = strKeyDefV4.substring(0, iFind + 1) + "*";

								addItem(strKeyDefV4);
							}
						}
					}
					else
					{
						// Otherwise a unique key is derived from the seed and stored back as the
						// next seed.
						strKeyDefV4 = getUnigueKey(strKeyDefV4);
						addItem(strKeyDefV4);
					}
					break;

				case R.id.btnAddV6:
					if(strKeyDefV6 == null)
					{
						strKeyDefV6 = haveIpV6();
					}
					// Mirrors the IPv4 case, cutting each address after its last ':'.
					if(strKeyDefV6 == null)
					{	//Automatically add just network range
						List<String> listIP = WifiUtility.getLocalIpAddress(WifiUtility.IPVER.IP_V6);
						if(listIP != null && listIP.size() > 0)
						{
							int max = listIP.size();
							for(int i = 0; i < max; i++)
							{
								strKeyDefV6 = listIP.get(i);
								int iFind = strKeyDefV6.lastIndexOf(":");
								strKeyDefV6 = strKeyDefV6.substring(0, iFind + 1) + "*";

								addItem(strKeyDefV6);
							}
						}
					}
					else
					{
						strKeyDefV6 = getUnigueKey(strKeyDefV6);
						addItem(strKeyDefV6);
					}

					break;

				case R.id.btnEdit:
					if(m_iSelectedItem != -1)
					{
						setEditItem(m_iSelectedItem, true);
					}
					break;
				case R.id.btnDel:
					if(m_iSelectedItem != -1)
					{
						delItem(m_iSelectedItem);
					}
					break;
			}
		}
	};
//////////////////////////////////////////////////////////////////////////////////////////
	private class ViewHolder
	{
		/**
		 * Cached row views, stored as the row's tag so recycled rows skip findViewById.
		 */
		ImageView Check;
		TextView IP;
		EditText etIP;
	}

	/**
	 * First entry containing '.' or null; used only to seed the IPv4 Add button.
	 */
	String haveIpV4()
	{
		int max = m_listData.size();
		for(int i = 0; i < max; i++)
		{
			String IpAdd = m_listData.get(i);
			if(IpAdd.indexOf('.') != -1)
				return IpAdd;
		}

		return null;
	}
	/**
	 * First entry containing ':' or null; seeds the IPv6 Add button.
	 */
	String haveIpV6()
	{
		int max = m_listData.size();
		for(int i = 0; i < max; i++)
		{
			String IpAdd = m_listData.get(i);
			if(IpAdd.indexOf(':') != -1)
				return IpAdd;
		}

		return null;
	}

//////////////////////////////////////////////////////////////////////////////////////////
	private class MyCustomAdapter extends ArrayAdapter<String>
	{
		private Handler handler = new Handler();

		private ArrayList<String> listData;

		//constructor, call on creation
		public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, textViewResourceId, objects);
			this.listData = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_row_ip, null);

				holder = new ViewHolder();
				holder.Check = convertView.findViewById(R.id.imageCheck);
				//noinspection ConstantConditions
				holder.IP = convertView.findViewById(R.id.textIP);
				//noinspection ConstantConditions
				holder.etIP = convertView.findViewById(R.id.etIP);
				// This id makes the editor report KEYCODE_ENTER as its actionId, which
				// onEditorAction matches.
				holder.etIP.setImeActionLabel(getResources().getString(R.string.imeEnter), KeyEvent.KEYCODE_ENTER);
				holder.etIP.setOnEditorActionListener(OnEditorActionListener);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			String strIP = listData.get(position);

			if(strIP != null)
			{
				// Selection is drawn from m_iSelectedItem on each bind, so recycled rows never
				// keep a stale checkmark.
				if(position == m_iSelectedItem)
				{
					holder.Check.setImageResource(R.drawable.checkmark);
				}
				else
				{
					holder.Check.setImageResource(R.drawable.checkmark_no);
				}

				holder.IP.setText(strIP);
				holder.etIP.setText(strIP);
				// A recycled row may still show the editor of the row it held before.
				ViewSwitcher switcher = (ViewSwitcher) convertView.findViewById(R.id.view_switcher);
				if(position != m_iSelectedItem && switcher.getCurrentView() instanceof EditText)
					switcher.showNext();
			}
			return convertView;
		}

		TextView.OnEditorActionListener OnEditorActionListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				boolean result = true;

				switch(actionId)
				{
					case KeyEvent.KEYCODE_ENTER:
						// With a next row, the move is posted so it runs after this key event; the
						// bounds are checked again because the list may change before the Runnable
						// runs, and selectItem commits the current text first.
						if(m_iSelectedItem + 1 < listData.size())
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if(m_iSelectedItem + 1 < listData.size() && selectItem(m_iSelectedItem + 1))
									{
										setEditItem(m_iSelectedItem, true);
									}
								}
							});
						}
						else if(view instanceof EditText)
						{
							// On the last row there is nothing to move to, so the text is
							// committed here, the list refreshed and the editor closed.
							EditText editText = (EditText) view;
							setItem(m_iSelectedItem, editText.getText().toString());
							notifyDataSetChanged();
							setEditItem(m_iSelectedItem, false);
						}
						break;
					default:
						// Returning false leaves other editor actions to their default handling.
						result = false;
				}
				return result;
			}
		};
	}

//////////////////////////////////////////////////////////////////////////////////////////
}
