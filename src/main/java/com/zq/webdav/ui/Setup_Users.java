/*
 * Edits a list of user name and password pairs shown in a ListView under one header row, then
 * hands the list back to the activity that started it. The list is loaded from shared preferences
 * in onCreate, changed through the Add, Edit and Delete buttons and the row editors, and saved
 * back to preferences in onDestroy. Pressing Back also returns it as the "UserList" extra. Each
 * row has two ViewSwitchers that flip between a display label and an EditText. m_iSelectedItem
 * ties the buttons, the adapter's checkmark and the editor listeners to one entry. Names typed
 * into a row are checked with findItem, and a name already held by another entry is refused with a
 * toast.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zq.webdav.app.UserPass;
import com.zq.webdav.app_free.R;

import java.util.ArrayList;

public class Setup_Users extends Activity 
{
	/**
	 * Replaced by the loaded list in onCreate; the adapter wraps this same list object, so changes
	 * appear once notifyDataSetChanged is called.
	 */
	private ArrayList<UserPass> m_listData = new ArrayList<UserPass>(); // User-Password pair List
    /**
     * Index into m_listData, or -1 when nothing is selected; the ListView position of an entry is
     * this index plus iHeaderNum.
     */
    private int m_iSelectedItem = -1;           // selected item position
    /**
     * Count of header rows above the first entry; starts at 1 and is reread from the ListView in
     * DisplayListView.
     */
    private int iHeaderNum = 1;

    private MyCustomAdapter dataAdapter = null;
    private ListView listView;
    private Button btnEdit, btnDel;
    /**
     * Base that getUnigueKey builds the next added name from; each Add stores its result here, so
     * numbering continues from the last added name.
     */
    private String strKeyDef = null;	//User name default

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_users);

        m_listData = MySettings.loadUserList(MySettings.getSharedPreferences(this));
		int iCount = m_listData.size();
		if(iCount>0)
		{
			// The last loaded name seeds the numbering. "everyone" is swapped for "you", so the
			// first Add gives "you2" instead of "everyone2".
			strKeyDef = m_listData.get(iCount-1).getUser();
			if(strKeyDef.equals("everyone"))	//For not add name "everyone" after last
				strKeyDef = "you";
		}	

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(btnClicked);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(btnClicked);
        btnDel = (Button) findViewById(R.id.btnDel);
        btnDel.setOnClickListener(btnClicked);

        listView = (ListView) findViewById(R.id.listView1);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)                    
			{
            	// The click position counts the header row, so it is shifted to a list index; a
            	// click on the header gives -1, which selectItem ignores.
            	selectItem(position - iHeaderNum);
	            btnEdit.setEnabled(m_iSelectedItem != -1);
        		btnDel.setEnabled(m_iSelectedItem != -1);
			}
    	});

        // Must run after btnEdit and btnDel are looked up, because it sets their enabled state.
        DisplayListView();
    }

    @Override
    protected void onDestroy() 
    {
		try
		{
			// The list is written back whenever the activity is destroyed; apply() writes in the
			// background, and any exception is only printed so super.onDestroy still runs.
			SharedPreferences _settings = MySettings.getSharedPreferences(this);
			SharedPreferences.Editor editor = _settings.edit();
        	MySettings.saveUserList(editor,m_listData);
		    
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Sets the result before the default back handling runs.
        ReturnSettings();
        super.onBackPressed();
    }


    /**
     * Hands the list back to the caller as the "UserList" extra, after taking in the name and
     * password typed in the selected row but not yet entered.
     */
    private boolean ReturnSettings()
    {
        // Text still being typed in the selected row is committed first, but only if that row is
        // on screen. If setItem refuses a duplicate name, the entry keeps its old values and the
        // list is returned anyway.
        View vSel = m_iSelectedItem != -1 ? GetChildViewAt(m_iSelectedItem) : null;
        if (vSel != null)
            setItem(m_iSelectedItem, ((EditText) vSel.findViewById(R.id.etUser)).getText().toString(), ((EditText) vSel.findViewById(R.id.etPassword)).getText().toString());

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent == null)
        {
            intent = new Intent();
            extras = new Bundle();
            extras.putParcelableArrayList("UserList", m_listData);
        }
        else
        {
            // Extras the caller passed in go back with the result, with "UserList" overwritten by
            // the current list.
            extras = intent.getExtras();
            if (extras == null)
            {
                extras = new Bundle();
            }
            extras.putParcelableArrayList("UserList", m_listData);
        }

        if (extras != null)
        {
            intent.putExtras(extras);
        }
        // When this activity runs inside a parent activity, the result is set on the parent.
        if (getParent() == null)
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


    /**
     * Shows the EditTexts of a row when bEdit is true and the display labels otherwise. showNext
     * is only called when the current child is of the wrong kind, so repeating a call with the
     * same flag changes nothing. Rows that are off screen are left as they are.
     */
    private void setEditItem(int iItem, boolean bEdit)
    {
        View view = GetChildViewAt(iItem);
        if (view==null)
            return ;   // not displayed

        ViewSwitcher vSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        ViewSwitcher vSwitcher2 = (ViewSwitcher) view.findViewById(R.id.view_switcher2);

        if(vSwitcher!=null)
        {
            View v = vSwitcher.getCurrentView();
            if (bEdit)
            {
                if(!(v instanceof EditText))
			    {
                    vSwitcher.showNext(); //moving to next view
                    v = vSwitcher.getCurrentView();
			    }
                // Only the name editor takes focus; the password switcher is flipped without
                // requesting focus.
                v.requestFocus();
            }
            else
            {
                if(v instanceof EditText)
                    vSwitcher.showNext(); //show next view
            }
        }
        if(vSwitcher2!=null)
        {
            View v = vSwitcher2.getCurrentView();
            if (bEdit)
            {
                if(!(v instanceof EditText))
			    {
                    vSwitcher2.showNext(); //show next view
                    v = vSwitcher2.getCurrentView();
			    }
            }
            else
            {
                if(v instanceof EditText)
                    vSwitcher2.showNext(); //show next view
            }
        }
    }



    /**
     * Moving to another entry first commits the old row's editor texts through setItem. On a name
     * clash the old row is reopened for editing, the selection stays, and false is returned.
     * Otherwise the old row's labels and checkmark are updated and it leaves edit mode before the
     * new row is checked. Picking the entry that is already selected opens it for editing instead.
     * -1 does nothing and returns true.
     */
    private boolean selectItem(int iItem)
    {
        boolean bRes = true;
        if((m_iSelectedItem != iItem)&&(iItem !=-1))
        {
            if(m_iSelectedItem!=-1)
            {
                View vOld = GetChildViewAt(m_iSelectedItem);
                if(vOld!=null)
                {
                    String strUser = ((EditText) vOld.findViewById(R.id.etUser)).getText().toString();
                    String strPassword = ((EditText) vOld.findViewById(R.id.etPassword)).getText().toString();
                    bRes = setItem(m_iSelectedItem, strUser,strPassword);
                    if(bRes==false)
                    {
                        setEditItem(m_iSelectedItem, true);
                        return false;
                    }

                    ImageView imageCheck = (ImageView)vOld.findViewById(R.id.imageCheck);
                    imageCheck.setImageResource(R.drawable.checkmark_no);
                    ((TextView) vOld.findViewById(R.id.textUser)).setText(strUser);
                    ((TextView) vOld.findViewById(R.id.textPassword)).setText(strPassword);
                }

                setEditItem(m_iSelectedItem, false);
            }

            m_iSelectedItem = iItem;
            View vNew = GetChildViewAt(iItem);
            if (vNew!=null)
            {
                ImageView imageCheck = (ImageView)vNew.findViewById(R.id.imageCheck);
                imageCheck .setImageResource(R.drawable.checkmark);
            }
        } else
		if(iItem !=-1)
		{
			setEditItem(iItem, true);
      		// setSelection takes a ListView position, so the header count is added back.
      		listView.setSelection(iHeaderNum + iItem);
		}

        return bRes;
    }


    public View getRowViewAt(int iItem)
    {
        return GetChildViewAt(iItem);
    }

    private void DisplayListView()
    {
        // The buttons are enabled whenever entries exist, even with nothing selected; the click
        // handler checks m_iSelectedItem before acting.
        boolean enable = (m_listData.size()) > 0;
        btnEdit.setEnabled(enable);
        btnDel.setEnabled(enable);

        //create an ArrayAdapter from the user list
        dataAdapter = new MyCustomAdapter(this, R.layout.list_row_user, m_listData);
        ListView listView = (ListView) findViewById(R.id.listView1);
        //create ListView header view
        LayoutInflater inflater = getLayoutInflater();
        View listHeader = inflater.inflate(R.layout.list_header_user, null);
        listHeader.setBackgroundColor(getResources().getColor(R.color.colorListViewHeader));
        TextView m_User = (TextView) listHeader.findViewById(R.id.textUser);
        TextView m_Password = (TextView) listHeader.findViewById(R.id.textPassword);
        m_User.setText(R.string.setup_users_header_user);
        m_Password.setText(R.string.setup_users_header_password);

        // The header is added before setAdapter, and iHeaderNum is read from the ListView so every
        // position offset matches it.
        listView.addHeaderView(listHeader);
        iHeaderNum = listView.getHeaderViewsCount();
		listView.setAdapter(dataAdapter);
    }

    //if not found, return -1
    private int findItem(String str)
    {
        int iCount = m_listData.size();

        for(int iItem=0; iItem<iCount; iItem++)
        {
            if(m_listData.get(iItem).getUser().equals(str))
            {
                return iItem;
            }
        }

        return -1;
    }


	/**
	 * Splits the trailing digits off strKey into a base and a number, then counts upward until
	 * base plus number is not in the list. For example, "user7" gives "user8", "admin" gives
	 * "admin2", "a007" gives "a8", "42" gives "43", and null gives "you1" (base "you", counter
	 * starting at 0). The loop always ends because the list is finite.
	 */
	private String getUnigueKey(String strKey)
	{
		String strRes;
		
		int iStart = -1;
		int i = 0;
		if(strKey!=null)
		{
			// find where the trailing digits begin
			for(i=strKey.length()-1; i>=0; i--)
			{
				char c = strKey.charAt(i);
				if(c >='0'&& c <='9')
				{
					iStart = i;
				}
				else
				{
					break;
				}
			}

			if(iStart!=-1)
			{
				strRes = strKey.substring(0, iStart);
				// A digit suffix too long for an int counts as part of the name, so "user12345678901"
				// gives "user123456789012".
				try
				{
					i = Integer.parseInt(strKey.substring(iStart));
				}
				catch(NumberFormatException e)
				{
					strRes = strKey;
					i = 1;
				}
			} else
			{
				strRes = strKey;
				i = 1;
			}
		}
		else
		{
			strRes = "you";
		}

		for(;;)
		{
			i++;
			strKey = strRes + i;
			if(findItem(strKey)==-1)
			{
				break;
			}
		}

		return strKey;
	}


    /**
     * Appends the entry and selects it, which commits the previously selected row first. If that
     * commit fails, the new entry stays in the list but is not selected. selectItem runs before
     * notifyDataSetChanged, so the new row may have no view yet; getView then draws its checkmark
     * from m_iSelectedItem.
     */
    private void addItem(String strKey, String strVal)
	{
		UserPass u = new UserPass(strKey, strVal);
		m_listData.add(u);

		if(selectItem(m_listData.size()-1))
            setEditItem(m_iSelectedItem, true);

        if(dataAdapter!=null)
            dataAdapter.notifyDataSetChanged();

        // The buttons were disabled while the list was empty, so the first entry turns them back
        // on.
        if(m_listData.size()==1)
        {
            btnEdit.setEnabled(true);
            btnDel.setEnabled(true);
        }
    }

    /**
     * Writes name and password into the entry unless the name belongs to another entry. If the
     * name is the entry's own, only the password changes. On a clash, a warning toast appears just
     * below the row, nothing is changed, and false is returned.
     */
    private boolean setItem(int iItem, String strKey, String strVal)
    {
        int iFind = findItem(strKey);
        if(iFind ==-1) // not found
        {
            UserPass u = m_listData.get(iItem);
            u.setUser(strKey);
            u.setPassword(strVal);
        }
        else
        {
            if(iFind==iItem)
            {
                UserPass u = m_listData.get(iItem);
                u.setPassword(strVal);
            }
            else
            {
                View v = getRowViewAt(iItem);
                Toast toast = Toast.makeText(this, R.string.toast_warning, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP|Gravity.LEFT, v.getLeft(), v.getBottom() + 2);
                toast.show();
                return false;
            }
        }

        return true;
    }

    /**
     * Same duplicate-name rule as setItem, applied to the name only.
     */
    private boolean setItemKey(int iItem, String strKey)
    {
        int iFind = findItem(strKey);
        if(iFind ==-1) // not found
        {
           m_listData.get(iItem).setUser(strKey);
           return true;
        }
        else
        {
			if(iFind==iItem)
				return true;

			View v = getRowViewAt(iItem);
			Toast toast = Toast.makeText(this, R.string.toast_warning, Toast.LENGTH_SHORT);
			// The row may have scrolled off screen; the warning then shows in its usual place.
			if(v != null)
				toast.setGravity(Gravity.TOP|Gravity.LEFT, v.getLeft(), v.getBottom() + 2);
			toast.show();
            return false;
        }
    }


    /**
     * An index out of range, including -1, is ignored.
     */
    private void setItemData(int iItem, String str)
    {
        int iCount = m_listData.size();
        if(iItem >=0 && iItem < iCount)
        {
            UserPass u = m_listData.get(iItem);
            if(u!=null)
            {
                u.setPassword(str);
            }
        }
    }


    private void delItem(String strKey)
    {
        // An unknown name gives -1 from findItem, which delItem(int) rejects.
        delItem(findItem(strKey));
    }

    /**
     * Removes an entry and keeps the selection consistent. A deleted selected entry passes
     * selection to the entry now at its index, or to the last one. For example, deleting selected
     * index 2 of 3 selects index 1, and emptying the list gives -1. Deleting an entry below the
     * selection shifts the selection down one so it stays on the same entry.
     */
    private void delItem(int iToDel)
    {
        if(iToDel < 0) return;

        int iCount = m_listData.size();
        if(iToDel >= iCount) return;

        boolean bIsSelected = (m_iSelectedItem == iToDel);

        m_listData.remove(iToDel);
        iCount--;

        if(bIsSelected)  // selected item deleted, keep selection in range
        {
            m_iSelectedItem = iToDel;
            if(m_iSelectedItem>=iCount) m_iSelectedItem = iCount - 1;
        }
        else    // correct select item
        {
            if(m_iSelectedItem > iToDel) m_iSelectedItem--;
        }

        if(dataAdapter!=null)
            dataAdapter.notifyDataSetChanged();

        if(iCount==0)
        {
            btnEdit.setEnabled(false);
            btnDel.setEnabled(false);
        }
    }



    private View.OnClickListener btnClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btnAdd:
                    // Each Add continues numbering from the previous name and gives the new entry
                    // the password "pass"; Delete and Edit act only on the selected entry.
                    strKeyDef = getUnigueKey(strKeyDef);
					addItem(strKeyDef, "pass");
                    break;

                case R.id.btnDel:
                    if(m_iSelectedItem != -1)
                    {
                        delItem(m_iSelectedItem);
                    }
                    break;
                case R.id.btnEdit:
                    if(m_iSelectedItem != -1)
                    {
                        setEditItem(m_iSelectedItem, true);
                    }
                    break;
            }
        }
    };


    /**
     * Converts a list index to a child index among the ListView's visible rows. For example, with
     * one header and first visible position 3, item 5 sits at position 6, which is child 3.
     * Returns null when the row is scrolled off.
     */
    View GetChildViewAt(int iItem)  // int iPos = iItem + iHeaderNum
    {
        iItem = iItem - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());

        if(iItem < 0 || iItem >= listView.getChildCount())
        {
            return null;
        }
        else
        {
            return listView.getChildAt(iItem);
        }
    }


    /**
     * Caches a row's views. It is stored as the tag of the row and of both EditTexts, so the
     * editor listeners can reach the row's labels.
     */
    private class ViewHolder
    {
        ImageView Check;
        TextView User;
        TextView Password;
        EditText etUser;
        EditText etPassword;
    }


    private class MyCustomAdapter extends ArrayAdapter<UserPass>
    {
        /**
         * The same list object as m_listData, indexed by adapter position.
         */
        private ArrayList<UserPass> listData;
        /**
         * Created on the thread that builds the adapter; used to run the move to the next row
         * after the editor action callback returns.
         */
        private Handler handler = new Handler();

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<UserPass> objects)
        {
            super(context, textViewResourceId, objects);
            this.listData = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // New rows are inflated and wired once; recycled rows reuse the holder saved in their
            // tag.
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_row_user, null);

                holder = new ViewHolder();
                holder.Check =  (ImageView) convertView.findViewById(R.id.imageCheck);
                holder.User = (TextView) convertView.findViewById(R.id.textUser);
                holder.Password = (TextView) convertView.findViewById(R.id.textPassword);
                // Masks the password shown in the display label.
                holder.Password.setTransformationMethod(new PasswordTransformationMethod());
                holder.etUser = (EditText) convertView.findViewById(R.id.etUser);
                holder.etPassword = (EditText) convertView.findViewById(R.id.etPassword);
				holder.etUser.setTag(holder);
				holder.etPassword.setTag(holder);

				// custom IME action id, checked in the editor action listeners
				holder.etUser.setImeActionLabel(getResources().getString(R.string.imeEnter), KeyEvent.KEYCODE_ENTER);
				holder.etPassword.setImeActionLabel(getResources().getString(R.string.imeEnter), KeyEvent.KEYCODE_ENTER);

                holder.etUser.setOnFocusChangeListener(OnFocusChangeListenerUser);

                holder.etUser.setOnEditorActionListener(OnEditorActionListener);
                holder.etPassword.setOnEditorActionListener(OnEditorActionListenerPass);

                convertView.setTag(holder);
            }
            else 
            	holder = (ViewHolder)convertView.getTag();

            UserPass u = listData.get(position);
            if (u != null)
            {
                // Label and editor are both refilled from the data on each bind, so text typed but
                // not committed is replaced when the row is rebound.
                if(position == m_iSelectedItem)
                    holder.Check.setImageResource(R.drawable.checkmark);
                else
                    holder.Check.setImageResource(R.drawable.checkmark_no);

                holder.User.setText(u.getUser());
                holder.Password.setText(u.getPassword());
                holder.etUser.setText(u.getUser());
                holder.etPassword.setText(u.getPassword());
            }

            return convertView;
        }




        /**
         * When the name editor loses focus, its text is committed to the selected entry. On a
         * clash, the editor is reset from the label, which holds the last accepted name.
         */
        View.OnFocusChangeListener OnFocusChangeListenerUser = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus) 
            {
	          	if (!hasFocus) 
				{
					EditText et = (EditText) view;
	        		String v = et.getText().toString();
					if(!setItemKey(m_iSelectedItem,v))
					{
						ViewHolder holder = (ViewHolder) et.getTag();
						holder.etUser.setText(holder.User.getText());
					}
					else
					{
						ViewHolder holder = (ViewHolder) et.getTag();
						if(holder!=null)
							holder.User.setText(v);
					}
				} 			
            }
        };

        /**
         * Enter in the name editor commits the name and moves focus to the password editor. On a
         * clash a toast appears and focus stays put. The custom action is consumed either way.
         */
        TextView.OnEditorActionListener OnEditorActionListener = new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
				boolean bRes = false;
                // KEYCODE_ENTER is the custom action id given to setImeActionLabel for both fields.
                if(actionId == KeyEvent.KEYCODE_ENTER)
				{
					if(view instanceof EditText)
					{
						EditText et = (EditText) view;
						String s = et.getText().toString();
						if(setItemKey(m_iSelectedItem, s))
						{
							ViewHolder holder = (ViewHolder) et.getTag();
							if(holder!=null)
							{
								holder.User.setText(s);
								holder.etPassword.requestFocus();
							}
						}
					}
					bRes = true;
				}
				return bRes;
			}

        };

        /**
         * Enter in the password editor moves to the next entry when one exists. selectItem commits
         * this row's name and password and opens the next row. On the last entry, the password is
         * stored directly and the row leaves edit mode.
         */
        TextView.OnEditorActionListener OnEditorActionListenerPass = new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
                boolean bRes = false;
                if(actionId == KeyEvent.KEYCODE_ENTER)
				{
					if(m_iSelectedItem + 1 < listData.size())
					{
						handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// The bounds are checked again because the list or
										// selection may change before the posted task runs.
										if((m_iSelectedItem + 1 < listData.size())&&selectItem(m_iSelectedItem+1))
										{

											setEditItem(m_iSelectedItem, true);
										}
									}
								});
					}
					else
					if(view instanceof EditText)
					{
						EditText et = (EditText) view;
						String s = et.getText().toString();
						// Only the password is stored here; the name on this path is committed
						// only by the name editor's own listeners.
						setItemData(m_iSelectedItem, et.getText().toString());
						ViewHolder holder = (ViewHolder) et.getTag();
						if(holder!=null)
							holder.Password.setText(s);
						setEditItem(m_iSelectedItem, false);
					}
				
                    bRes = true;
				}
                return bRes;
            }
        };

    }

}
