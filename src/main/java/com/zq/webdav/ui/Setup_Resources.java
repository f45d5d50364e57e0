/*
 * Lets the user edit a list of resource keys, each paired with an access string, shown as rows of
 * a ListView below one header row. onCreate loads the list through MySettings. After that, the
 * Add, Edit and Delete buttons, row taps and each row's two browse buttons all act on one selected
 * index, m_iSelectedItem, which counts data rows and excludes the header. Moving the selection
 * first commits the old row's typed key, and a key already held by another row keeps the old row
 * selected and in edit mode. The list is saved through MySettings in onDestroy and is also
 * returned to the caller in the result intent when Back is pressed.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app.ResourceAccess;
import com.zq.webdav.app_free.R;
import com.zq.webdav.utility.StorageUtility;

import java.util.ArrayList;

public class Setup_Resources extends Activity {
	/**
	 * Held so the anonymous listeners and the folder dialog can reach the activity as a Context.
	 */
	public final Context m_context = this;
	/**
	 * External storage path without a trailing slash; it is filled on the first onCreate and then
	 * substituted for the SDCARD placeholder.
	 */
	private static String SDCARD_GET;	// it can be modified
	private static final String SDCARD = "[SDCARD]";
	/**
	 * Request code for the access editor; onActivityResult acts only on results carrying it.
	 */
	private final int SETUP_USER_ACCESS = 1;
	private MyCustomAdapter dataAdapter = null;
	private ListView listView;
	private Button btnEdit;
	private Button btnDel;
    private ArrayList<ResourceAccess> m_listData = new ArrayList<>();
	private String _strRoot = "/";
	/**
	 * Index into m_listData of the selected row, or -1 when none; the matching ListView position
	 * is this plus iHeaderNum.
	 */
	private int m_iSelectedItem = -1;
	/**
	 * Replaced by the real header count in DisplayListView.
	 */
	private int iHeaderNum = 1;
	/**
	 * Last key used to name a new entry; while null, the next generated key is based on the list's
	 * last entry.
	 */
	private String strKeyDef = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_resources);
		
		// The static value outlives this instance, so the storage path is read and trimmed only
		// once.
		if (SDCARD_GET == null)
		{
			SDCARD_GET = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (SDCARD_GET.endsWith("/"))
				SDCARD_GET = SDCARD_GET.substring(0, SDCARD_GET.length() - 1);
		}
		
    	TextView tvtNote = (TextView)findViewById(R.id.textNote);
    	tvtNote.setText(getResources().getString(R.string.Resource_Note, "%user%"));
    	
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	_strRoot = sp.getString("prefServerRoot", "/");
    	// The stored root may contain the placeholder; with storage at "/sdcard", "[SDCARD]/dav"
    	// becomes "/sdcard/dav".
    	_strRoot = _strRoot.replace(SDCARD, SDCARD_GET);
    	SharedPreferences spList = MySettings.getSharedPreferences(this);
    	m_listData = MySettings.loadResourceList(spList);

		// add button listener
		Button myButton = (Button) findViewById(R.id.btnAdd);
		myButton.setOnClickListener(btnClicked);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(btnClicked);
		// Edit and Delete need a selection, and none exists yet.
		btnEdit.setEnabled(false);
		btnDel = (Button) findViewById(R.id.btnDel);
		btnDel.setOnClickListener(btnClicked);
		btnDel.setEnabled(false);

		listView = (ListView) findViewById(R.id.listView1);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the header is position 0, which gives index -1; selectItem ignores -1,
                // and the buttons are disabled.
                int tapPosition = position - iHeaderNum;
                selectItem(position - iHeaderNum);
                btnEdit.setEnabled(tapPosition != -1);
                btnDel.setEnabled(tapPosition != -1);
			}
        });
        
		// Only after this call does iHeaderNum hold the true header count used by the tap handler
		// above.
		DisplayListView();
	}

	@Override
	protected void onDestroy() {
		// Saving runs on every destroy, so edits persist whether or not the caller reads the
		// result; a failed save is only logged.
		try {
			SharedPreferences spNew = MySettings.getSharedPreferences(this);
			SharedPreferences.Editor editor = spNew.edit();
			MySettings.saveResourceList(editor, m_listData);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	// btnBack
	@Override  
	public void onBackPressed() {
		// Builds and sets the result before the default Back handling runs.
		ReturnSettings();
		super.onBackPressed();
	}
	
	/**
	 * Hands the edited list back to the caller, after taking in the key typed in the selected row
	 * but not yet entered.
	 */
	private boolean ReturnSettings() {
        Intent retIntent;
        Bundle retBundle;
        
        // The selected row's editor may hold text not yet committed with Enter; setItemKey rejects
        // a duplicate and keeps the stored key, and a row scrolled out of view has no view, so its
        // text is not read.
        View view = m_iSelectedItem != -1 ? GetChildViewAt(m_iSelectedItem) : null;
        if (view != null)
        	setItemKey(m_iSelectedItem, ((EditText) view.findViewById(R.id.etResource)).getText().toString());
        
        // The launching intent is reused when present, so the caller's own extras come back
        // alongside the list under "ResourceList".
        retIntent = getIntent();
        if (retIntent == null) {
        	 retIntent = new Intent();
             retBundle = new Bundle();
    	     retBundle.putParcelableArrayList("ResourceList", m_listData);
        } else {
            retBundle = retIntent.getExtras();
            if (retBundle == null)
            	retBundle = new Bundle();
            retBundle.putParcelableArrayList("ResourceList", m_listData);
        }
        
        if (retBundle != null)
        	retIntent.putExtras(retBundle);
        
        // When this activity is hosted in a parent, the result is set on the parent so that it
        // reaches the caller.
        if (getParent() == null)
        	setResult(RESULT_OK, retIntent);
        else 
        	getParent().setResult(RESULT_OK, retIntent);

        finish();
        return true;
	}
	
	// notice: index must in Visible Region
	private void setEditItem(int index, boolean active)
	{
        // The row's ViewSwitcher shows either the EditText or another view, and showNext flips
        // between them; the current child is checked first so the flip never goes the wrong way.
        View view = GetChildViewAt(index);
        if (view == null)
        	return;

        ViewSwitcher switcherRow;

    	switcherRow = (ViewSwitcher)view.findViewById(R.id.view_switcher);
    	if (switcherRow != null) {
    		View viewCur = switcherRow.getCurrentView();
    		if (active) {
    			if (!(viewCur instanceof EditText)) {
    				switcherRow.showNext();
    				viewCur = switcherRow.getCurrentView();
    			}
    			// Focus is moved to the editor so that typing and the Enter action reach it.
    			viewCur.requestFocus();
    		}
    		else if (viewCur instanceof EditText)
    			switcherRow.showNext();
    	}
	}
	private boolean selectItem(int index) {	// notice: index will in Visible Region
		boolean bRet = true;
		// Picking a new row commits the old row's text first; picking the selected row again opens
		// its editor instead.
		if (m_iSelectedItem != index && index != -1) {
			if (m_iSelectedItem != -1) {
		        View view = GetChildViewAt(m_iSelectedItem);
		        if (view != null) {
		    		String strEt = ((EditText) view.findViewById(R.id.etResource)).getText().toString();
		    		// If the typed key duplicates another row, the old row stays selected and in
		    		// edit mode, and false tells the caller the new row was not selected.
		    		bRet = setItemKey(m_iSelectedItem, strEt);
		    		if (bRet) {
		    			((ImageView)view.findViewById(R.id.imageCheck)).setImageResource(R.drawable.checkmark_no);
		    			((TextView) view.findViewById(R.id.textResource)).setText(strEt);
		    		} else {
		    			setEditItem(m_iSelectedItem, true);
		    			return false;
		    		}
		        }
		        // This is also reached when the old row is off screen; then its text is not
		        // committed and setEditItem does nothing.
		        setEditItem(m_iSelectedItem, false);
			}
			// The new row's check mark is set here only if its view exists; otherwise getView
			// draws it at the next redraw.
			m_iSelectedItem = index;
	        View view = GetChildViewAt(index);
	        if (view != null) {
    			((ImageView)view.findViewById(R.id.imageCheck)).setImageResource(R.drawable.checkmark);
	        }
		} else if (index != -1) {
			setEditItem(index, true);
			// Adding the header offset turns the data index into a list position, so the
			// reselected row scrolls into view.
			listView.setSelection(index + iHeaderNum);
		}
		return bRet;
	}
    public View getRowViewAt (int index) {
        return GetChildViewAt(index);
    }

	private View.OnClickListener btnClicked = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btnAdd:
				// Add chooses a key and access string from the list's state: an empty list gets
				// the per-user entry, a list holding only that entry gets the root, and any other
				// list gets a generated key.
				String strNewKey = null;
				String strNewData = "";
				if (m_listData.size() <= 0) {
					strNewKey = "/%user%/";
					strNewData = "%user%:RW";
					addItem(strNewKey, strNewData);
				}
				else if (m_listData.size() == 1 && m_listData.get(m_listData.size() - 1).getResource().equals("/%user%/")) {
					strNewKey = "/";
					strNewData = "everyone:R";
					addItem(strNewKey, strNewData);
					// avoid showing a duplicate key for each new item
					strKeyDef = "/00";
				} else {
					// strKeyDef is seeded from the last entry's key only once; later adds continue
					// from the last generated or edited key. The first such entry takes the last
					// entry's rules.
					if (strKeyDef == null) {
						ResourceAccess ra = m_listData.get(m_listData.size() - 1);
						strKeyDef = ra.getResource();
						strNewData = ra.getAccesses();
					}
					// With keys "/%user%/" and "/" and strKeyDef "/00", the suffix 00 parses to 0,
					// so the first free key is "/1"; the next Add goes on from "/1" to "/2", each
					// with an empty access string.
					strKeyDef = getUnigueKey(strKeyDef);
					strNewKey = strKeyDef;

					addItem(strNewKey, strNewData);
				}
				// addItem moves the selection to the new row unless the old row's key is a
				// duplicate.
				if (m_iSelectedItem != -1) {
					btnDel.setEnabled(true);
					btnEdit.setEnabled(true);
				}
				break;
			case R.id.btnDel:
				if (m_iSelectedItem != -1) {
					// delItem hands the selection to a neighbouring row, so it becomes -1 only
					// when the list is now empty.
					delItem(m_iSelectedItem);
					if (m_iSelectedItem == -1) {
						btnDel.setEnabled(false);
						btnEdit.setEnabled(false);
					}
				}
				break;
			case R.id.btnEdit:
				if (m_iSelectedItem != -1) {
					setEditItem(m_iSelectedItem, true);
				}
				break;
			default:
				break;
			}
		}

	};

	private void DisplayListView() {
		// ArrayAdapter is given m_listData itself, so later adds and deletes on that list appear
		// after notifyDataSetChanged.
		dataAdapter = new MyCustomAdapter(this, R.layout.list_row_resource, m_listData);

		ListView listView = (ListView) findViewById(R.id.listView1);
		final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.list_header_resource, null);
        view.setBackgroundColor(getResources().getColor(R.color.colorListViewHeader));
        listView.addHeaderView(view);
        // Read back from the ListView so that positions and child indexes use the true header
        // count.
        iHeaderNum = listView.getHeaderViewsCount();
	    // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
		
	}
	
	@Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

                // The editor's answer goes to whichever row is selected now; setItemData ignores
                // -1 and any index past the end.
                if (request == SETUP_USER_ACCESS && result == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        String strNameAccess = bundle.getString("UserAccess");
                        setItemData(m_iSelectedItem, strNameAccess);
                        // A visible row is updated in place; an off-screen row picks up the new
                        // value from the list in getView.
                        View view = GetChildViewAt(m_iSelectedItem);
                        if (view != null) {
                        	TextView tvAcc = (TextView)view.findViewById(R.id.textAccesses);
                        	if (tvAcc != null) {
	                            tvAcc.setText(strNameAccess);
                        	}
                        }
                    }
                }
	}
	
	/**
	 * Linear scan with exact string match that returns the first match, so with duplicate keys a
	 * later row is never found.
	 */
	private int findItem(String str) {
		int iRet = -1;
		
		int iNum = m_listData.size();
		for (int iCnt = 0; iCnt < iNum; ++iCnt)
			if (m_listData.get(iCnt).getResource().equals(str)) {
				iRet = iCnt;
				break;
			}
		
		return iRet;
	}
	/**
	 * Builds a resource key not yet in the list by incrementing the trailing decimal digits.
	 * "/data7" yields "/data8" or higher, "/data" starts at "/data2", null starts at "/1". Digits
	 * that overflow int count as part of the name, as in "/data12345678901" to "/data123456789012".
	 */
	private String getUnigueKey(String strInKey) {
		String strOutKey = null, strKey;
		int iNum;
		
		int iIndexNumStart = -1;
		int iKeySuffix = 0;
		if (strInKey != null) {
			// Walks back from the end while the characters are digits, which leaves iIndexNumStart
			// at the first digit of the trailing run.
			for (int iCnt = strInKey.length() - 1; iCnt >= 0; iCnt--) {
				char ch = strInKey.charAt(iCnt);
				if (ch >= '0' && ch <= '9')
					iIndexNumStart = iCnt;
				else 
					break;
			}
	
			if (iIndexNumStart != -1) {
				strKey = strInKey.substring(0, iIndexNumStart);
				try {
					iKeySuffix = Integer.parseInt(strInKey.substring(iIndexNumStart));
				} catch (NumberFormatException e) {	// too long for an int: counts on after it
					strKey = strInKey;
					iKeySuffix = 1;
				}
			} else {
				strKey = strInKey;
				iKeySuffix = 1;
			}
		}
		else {
			strKey = "/";
			iKeySuffix = 0;
		}
		
		// Counts up from the parsed suffix plus one until no entry uses the key; "/data7" with
		// "/data8" taken gives "/data9".
		do {
			iKeySuffix++;
			strOutKey = strKey + iKeySuffix; 
			iNum = findItem(strOutKey);
			if (iNum == -1)
				break;
		} while (true);
		
		return strOutKey;
	}
	private void addItem(String strKey, String strData) {
		ResourceAccess ra = new ResourceAccess(strKey, strData);
		m_listData.add(ra);
		// When the old row's key is a duplicate, the selection stays on the old row and no editor
		// opens for the new one.
		if (selectItem(m_listData.size() - 1))
			setEditItem(m_iSelectedItem, true);
		if (dataAdapter != null)
			dataAdapter.notifyDataSetChanged();
		// The first entry added to an empty list enables Delete.
		if (m_listData.size() == 1)
			btnDel.setEnabled(true);
	}
	/**
	 * Returns true when the key is unused or already belongs to this row; a key held by another
	 * row leaves the entry unchanged and shows a warning toast just below the row when it is
	 * visible.
	 */
	private boolean setItemKey(int index, String strKey) {
		boolean bRet = false;
		
		if (index < 0) return false;
		if (index >= m_listData.size()) return false;
		
		int iDup = findItem(strKey);
		if (iDup == -1) {
			ResourceAccess ra = m_listData.get(index);
			ra.setResource(strKey);
			bRet = true;
		} else {
			if (iDup == index)
				bRet = true;
			else {
	    		View view = getRowViewAt(index);
	    	    if (view != null) { 
	                Toast toast = Toast.makeText(this, R.string.toast_warning, Toast.LENGTH_SHORT);
	    	        toast.setGravity(Gravity.LEFT|Gravity.TOP, view.getLeft(), view.getBottom() + 2);
	    	        toast.show();
	    		}
			}
		}
		return bRet;
	}
	private String getItemKey(int index) {
		String strRet = null;
		
		if (index < 0) return null;
		if (index >= m_listData.size()) return null;
		
		ResourceAccess ra = m_listData.get(index);
		strRet = ra.getResource();
		return strRet;
	}
	/**
	 * An out-of-range index, including -1 when nothing is selected, is ignored.
	 */
	private void setItemData(int index, String strData) {
		ResourceAccess ra;

		int iNum = m_listData.size();
		if (index < 0 || index >= iNum) return;
		
		ra = m_listData.get(index);
		if (ra != null)
			ra.setAccesses(strData);
	}
	/**
	 * Returns "" rather than null for an out-of-range index.
	 */
	private String getItemData(int index) {
		String strRet = "";
		ResourceAccess ra;

		int iNum = m_listData.size();
		if (index >= 0 && index < iNum) {
			ra = m_listData.get(index);
			if (ra != null)
				strRet = ra.getAccesses();
		}
		return strRet;
	}
	private void delItem(String strKey) {
		int iNum = findItem(strKey);
		delItem(iNum);
	}
	private void delItem(int iNum) {
		if (iNum < 0) return;
		
		int iSiz = m_listData.size();
		if (iNum >= iSiz) return;
		
		// The selection index must be adjusted, because every row after the removed one moves up
		// by one.
		boolean bIsSelected = m_iSelectedItem == iNum;
		m_listData.remove(iNum);
		
		if (bIsSelected) {
			// A deleted selected row passes the selection to the row that moves into its place, or
			// else to the new last row. With 3 entries, deleting selected index 2 selects 1, and
			// deleting the only entry gives -1.
			m_iSelectedItem = iNum >= --iSiz ? iSiz - 1 : iNum;
		} else if (m_iSelectedItem > iNum)
			m_iSelectedItem--;
		
		if (dataAdapter != null)
			dataAdapter.notifyDataSetChanged();
		// iSiz holds the size after removal here.
		if (iSiz == 0)
			btnDel.setEnabled(false);
	}
	/**
	 * Maps a data index to a visible child: child index = data index + header count - first
	 * visible position. With one header and first visible position 3, data index 5 is child 3;
	 * rows outside the visible range give null.
	 */
	View GetChildViewAt(int index) {
        int iChildIndex = index - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        if (iChildIndex < 0 || iChildIndex >= listView.getChildCount())
        	return null;
        return listView.getChildAt(iChildIndex);
	}
	
	/**
	 * Per-row cache of the row's views and its normalized path, which is the folder browser's
	 * start folder; each clickable child carries the holder as its tag.
	 */
	private class ViewHolder {
		ImageView Check;
		TextView Resource;
		EditText etResource;
		TextView Accesses;
		String strNormalizedPath;
	}
	
	/**
	 * Each listener below is a single instance shared by every row, and each finds a row's entry
	 * by looking up the key shown in its TextView, not by position.
	 */
	private class MyCustomAdapter extends ArrayAdapter<ResourceAccess> {
		private ArrayList<ResourceAccess> listData;
		
		public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<ResourceAccess> listData) {
			super(context, textViewResourceId, listData);
			this.listData = listData;
		}
		
		View.OnClickListener OnClickListenerSelect = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {
                	String strDir = holder.Resource.getText().toString();
                	// With duplicate keys this finds the first row holding that key, which may not
                	// be the row tapped.
                	int iNum = findItem(strDir);
                	if (iNum != -1) {
                		selectItem(iNum);
                		btnEdit.setEnabled(m_iSelectedItem != -1);
                		btnDel.setEnabled(m_iSelectedItem != -1);
                	}
                }
			}
		};
		TextView.OnEditorActionListener OnEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// getView gives the editor KEYCODE_ENTER as its IME action id, so this comparison
				// matches that custom Enter action.
				if (KeyEvent.KEYCODE_ENTER == actionId) {
                	if (v instanceof EditText) {
                		String strDir = ((EditText)v).getText().toString();
                		// A duplicate key leaves the editor open, yet the event is still consumed.
                		if (setItemKey(m_iSelectedItem, strDir)) {
		                	setEditItem(m_iSelectedItem, false);
		                	ViewHolder holder = (ViewHolder) v.getTag();
		                	strDir = getItemKey(m_iSelectedItem);
		                	holder.Resource.setText(strDir);
		                	holder.strNormalizedPath = m_listData.get(m_iSelectedItem).getResNormalized();
		                	// Later Add presses continue numbering from this key.
		                	strKeyDef = strDir;
                		}
                    }
	        		handled = true;
				}
				return handled;
			}
		};
		View.OnClickListener OnClickListenerRsc = new View.OnClickListener() {
			// These fields belong to the one shared listener and are overwritten on every click;
			// the dialog callback reads them when a folder is chosen.
			ViewHolder holder;
			View v;
			String strDir = "/";
			String strDirN = "/";
			
	        @Override
	        public void onClick(View view) {
	        	v = view;
                holder = (ViewHolder) view.getTag();
                if (holder != null) {
                	strDir = holder.Resource.getText().toString();
                	strDirN = holder.strNormalizedPath;
                	if (strDir == null) {
                		strDir = "/";
                		strDirN = "/";
                	}
                	int iNum = findItem(strDir);
                	// The browse dialog still opens when the selection change is refused because
                	// of a duplicate key.
                	if (iNum != m_iSelectedItem) selectItem(iNum);
                    
                    // Opens the folder browser under the server root, starting at the row's
                    // normalized path.
                    BrowseFolder directoryChooser = new BrowseFolder(m_context, _strRoot, strDirN);
                    directoryChooser.addDirectoryListener(new BrowseFolder.DirectorySelectedListener() {
						@Override
						public void directorySelected(String str) {
							// Choosing the folder already shown changes nothing; the duplicate
							// test compares the display form of the chosen path against the
							// existing keys.
							if (!strDirN.equals(str)) {
								if (findItem(StorageUtility.getDisplayName(str)) != -1) {
						            Toast toast = Toast.makeText(m_context, R.string.toast_warning, Toast.LENGTH_SHORT);
						            toast.setGravity(Gravity.LEFT|Gravity.TOP, v.getLeft(), v.getBottom() + 2);
						            toast.show();
								} else {
									int iNum = findItem(strDir);
									// The entry is found again by its old key and given the raw
									// chosen path; the stored key is then read back for both
									// views.
									setItemKey(iNum, str);
									ResourceAccess ra = listData.get(iNum);
									holder.strNormalizedPath = ra.getResNormalized();
									String strResource = ra.getResource();
				                	holder.etResource.setText(strResource);
				                	holder.Resource.setText(strResource);
		                	
				                	strKeyDef = strResource;
								}
							}
						}
					});
                    directoryChooser.setSelectDirectoryOption(true);
                    directoryChooser.showDialog();
                	
                }
	        }
	    };
	    View.OnClickListener OnClickListenerAccess = new View.OnClickListener() {
	    	ViewHolder holder;
			@Override
	        public void onClick(View view) {
				holder = (ViewHolder)view.getTag();
				if (holder != null) {
		        	String strDir = holder.Resource.getText().toString();
		        	
                	int iNum = findItem(strDir);
                	if (iNum != m_iSelectedItem) selectItem(iNum);
                	
                	// The result goes to the selected row, so nothing opens while another row
                	// holding a duplicate keeps the selection.
                	if (iNum != -1 && iNum == m_iSelectedItem) {
			        	String strDirKey = getItemKey(iNum);
			        	String strDirData = getItemData(iNum);
			        	
			        	// A per-user key needs a %user% rule, so one with no rights yet is
			        	// appended: "everyone:R" becomes "everyone:R,%user%:", and "" becomes
			        	// "%user%:".
			        	if (strDirKey.contains("%user%")) {
			        		if (!strDirData.contains("%user%")) {
			        			strDirData += strDirData.isEmpty() ? "%user%" : ",%user%";
			        			strDirData += ":";
			        		}
	                    }

		                Intent intent = new Intent(Setup_Resources.this, 
		                		Browse_UserAccess.class);
		                Bundle bundle = new Bundle();   
		                bundle.putString("UserAccess", strDirData);
		                intent.putExtras(bundle);
	                    // The edited string comes back through onActivityResult with request code
	                    // SETUP_USER_ACCESS.
	                    Setup_Resources.this.startActivityForResult(intent, SETUP_USER_ACCESS);
                	}
				}
	        }
	    };
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			View view = convertView;
			
			// A fresh row gets its holder and listeners once; a recycled row keeps them and is
			// only rebound below.
			if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_row_resource, null);
                
                holder = new ViewHolder();
                holder.Check = (ImageView) view.findViewById(R.id.imageCheck);
                holder.Resource = (TextView) view.findViewById(R.id.textResource);
                holder.etResource = (EditText) view.findViewById(R.id.etResource);
            	// OnEditorActionListener checks for the action id set here.
            	holder.etResource.setImeActionLabel(getResources().getString(R.string.imeEnter), KeyEvent.KEYCODE_ENTER);
            	holder.etResource.setOnEditorActionListener(OnEditorActionListener);
            	holder.etResource.setTag(holder);
                holder.Resource.setOnClickListener(OnClickListenerSelect);
                holder.Resource.setTag(holder);
                holder.Accesses = (TextView) view.findViewById(R.id.textAccesses);
                holder.Accesses.setOnClickListener(OnClickListenerSelect);
                holder.Accesses.setTag(holder);
                holder.Check.setOnClickListener(OnClickListenerSelect);
                holder.Check.setTag(holder);
                
				ImageButton btnRsc = (ImageButton) view.findViewById(R.id.btnBrowseRsc);
				ImageButton btnAccess = (ImageButton) view.findViewById(R.id.btnBrowseAccess);
				btnRsc.setOnClickListener(OnClickListenerRsc);
				btnAccess.setOnClickListener(OnClickListenerAccess);
		        btnRsc.setTag(holder);
		        btnAccess.setTag(holder);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }                      

            // Every field is rebound on each call because a recycled row still shows the data of
            // the entry it held before.
            ResourceAccess ra = listData.get(position);
			if (ra != null) {
				if (position == m_iSelectedItem)
                    holder.Check.setImageResource(R.drawable.checkmark);
				else
					holder.Check.setImageResource(R.drawable.checkmark_no);
                holder.strNormalizedPath = ra.getResNormalized();
                holder.Resource.setText(ra.getResource());
                holder.etResource.setText(ra.getResource());
                holder.Accesses.setText(ra.getAccesses());
                // A recycled row may still show the editor of the row it held before.
                ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
                if (position != m_iSelectedItem && switcher.getCurrentView() instanceof EditText)
                	switcher.showNext();
			}
			return view;
		}
	}
}
