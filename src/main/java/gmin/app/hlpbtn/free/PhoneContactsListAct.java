/*
 * Lists the phone's contacts with checkboxes and stores the checked ones under the contact type
 * passed in the "ctp" intent extra. onStart launches LoadContactsTask. Its background step reads
 * the contacts into the shared contacts map. Its UI step rebuilds the data_rows container: a
 * select-all row on top, then one row per entry, already checked when ContactsStore holds that
 * phonebook id for the type. The OK button runs saveSelection, which rewrites the stored ids for
 * the type from the checked boxes and finishes. Cancel finishes without writing. dbHelper is
 * opened in onCreate and closed in onDestroy.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactsListAct extends Activity {
	
	Activity activity = this;
	
	DatabaseHelper dbHelper = null;

	/**
	 * Read from the "ctp" extra in onCreate; a missing extra gives -1, and onCreate then calls
	 * finish.
	 */
	private int contactType;
	/**
	 * Keyed by position in the list, as returned by ContactHelper. It stays null until a load
	 * succeeds, and saveSelection checks that null.
	 */
	HashMap<Integer, ContactEntry> contacts;
	
	private static Dialog progressDialog = null;

	
	private void loadContacts () {
		// A new task is made on each call, because an AsyncTask instance can be executed only
		// once.
		new LoadContactsTask().execute();
	}
	
//-----------------------------------------------------------------------------
// Executing in background thread
// Load contacts and creating view
//-----------------------------------------------------------------------------

	private class LoadContactsTask extends
	AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
	    	// Shows the spinner overlay; onPostExecute hides it again on both of its exits.
	    	activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... args) {
            try {

                // The monitor is held so wait may be called. The loop runs five times (i = 0 to
                // 4), each wait lasting up to 150 ms, so about 750 ms pass before the read.
                synchronized (this) {
                    for (int i=0; i<= 4; i++)
                        wait(150);

    				contacts = ContactHelper.getContactsWithLabels(activity);
                }
            } catch (Exception ex) {
	            	ex.printStackTrace();
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

            // Asks the platform for its own btn_check drawable, so the checkboxes use the system
            // checkbox look; getIdentifier returns 0 when no such resource exists.
            int checkboxId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
			
			LinearLayout container = (LinearLayout) findViewById(R.id.data_rows);
			// Clearing first stops rows from piling up, since onStart reloads every time the
			// activity becomes visible.
			container.removeAllViews();

			// Rows are 1.07 times edit_text_height, truncated to int; for example, 48 px gives
			// 51.36, so 51 px.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
										(int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f));
			layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 
										getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;

			LinearLayout.LayoutParams chBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					(int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f));
			chBoxLayoutParams.setMargins(0, 0, 
					getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
			chBoxLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					(int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f));
			editLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
										getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 
										getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
			editLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		    // Nothing was read, so the list stays empty, without even the select-all row.
		    if (contacts == null) {
		    	activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		        return;
		    }
			addSelectAllRow (chBoxLayoutParams);
		        
			// Ids already stored for this type; they decide which boxes start checked, so any
			// unsaved ticks are lost on every reload.
			ArrayList<Integer> selectedContacts = ContactsStore.getPhonebookIds(contactType, activity, dbHelper);

		    // Visits keys 0 to size-1; containsKey skips any gap in that range.
		    for (int ii = 0; ii < contacts.size(); ii++) {
		        if (contacts.containsKey(ii)) {
					Integer phonebookId =  (contacts.get(ii).phonebookId);
					String name = contacts.get(ii).displayName.trim();
					
					LinearLayout eachcontact = new LinearLayout(activity);
					eachcontact.setOrientation(LinearLayout.HORIZONTAL);
					eachcontact.setGravity(Gravity.CENTER_VERTICAL);
					eachcontact.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1,  0, 0, 0);
		    		
					// The box carries its phonebook id, so saveSelection and the select-all
					// listener can find contact boxes by their class.
					PhoneBookCheckBox contactCb = new PhoneBookCheckBox (getApplicationContext(), phonebookId);
					contactCb.setPadding(0, 0, 0, 0);
					contactCb.setButtonDrawable(checkboxId);
					contactCb.setChecked(false);
					
					// phonebookId is an Integer and is unboxed against the int, so ids compare by
					// value and not by reference.
					for (int selectedPId : selectedContacts) {
						if (phonebookId!=selectedPId)
							continue;
						contactCb.setChecked(true);
						break;
					}
	
				    eachcontact.addView(contactCb, chBoxLayoutParams);
				    
					// One params object is shared by all three labels of the row and gives each of
					// them equal top and bottom margins.
					LinearLayout.LayoutParams editRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					editRowLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1;
					editRowLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1;

					LinearLayout labelText = new LinearLayout(activity);
					labelText.setOrientation(LinearLayout.HORIZONTAL);
					labelText.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,  0, 0, 0);
					labelText.setLayoutParams(editRowLayoutParams);
					
					// Each row reads "name / label: value", with the name, label and value in
					// three different theme colours.
					TextView lable1 = new TextView(activity);
					lable1.setText(name);
			        DialogUtils.setTextAppearanceCompat (activity, lable1, R.style.dataForm_labelStyle);			            
	    			lable1.setTextColor(DialogUtils.getThemeColor(activity, R.attr.textWhiteColor));
					lable1.setGravity(Gravity.CENTER_VERTICAL);
					lable1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3,  0, 0, 0);

					TextView lable2 = new TextView(activity);
					lable2.setText(" / " + contacts.get(ii).label.trim() + ": ");
			        DialogUtils.setTextAppearanceCompat (activity, lable2, R.style.dataForm_labelStyle);			            
	    			lable2.setTextColor(DialogUtils.getThemeColor(activity, R.attr.textDarkYellowColor));
					lable2.setGravity(Gravity.CENTER_VERTICAL);
					lable2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1,  0, 0, 0);

					TextView lable3 = new TextView(activity);
					lable3.setText(contacts.get(ii).value.trim());
                    DialogUtils.setTextAppearanceCompat (activity, lable3, R.style.dataForm_labelStyle);
	    			lable3.setTextColor(DialogUtils.getThemeColor(activity, R.attr.textBlueColor));
					lable3.setGravity(Gravity.CENTER_VERTICAL);
					lable3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1,  0, 0, 0);
					
					eachcontact.addView(lable1, editRowLayoutParams);
					eachcontact.addView(lable2, editRowLayoutParams);
					eachcontact.addView(lable3, editRowLayoutParams);
		
					container.addView(eachcontact, layoutParams);
		        }
		    }
			container.invalidate();
	    	activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {}
	}

//-----------------------------------------------------------------------------

	private void addSelectAllRow (LinearLayout.LayoutParams chBoxLayoutParams) {
		// Builds the top row, whose plain checkbox checks or unchecks every contact box in the
		// list at once.
		LinearLayout container = (LinearLayout) findViewById(R.id.data_rows);

		LinearLayout selectAll = new LinearLayout(activity);
		selectAll.setOrientation(LinearLayout.HORIZONTAL);
		selectAll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// The left padding is padding plus margin, so this box lines up with the contact boxes;
		// those sit in rows with a left margin of dialog_btn_margin and a left padding of
		// dialog_btn_padding.
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) + 
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		selectAll.setPadding(padding,  0, 0, 0);

		int checkboxId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
		// A plain CheckBox: saveSelection stores only PhoneBookCheckBoxes, so this one is no contact.
		CheckBox selectAllChkbox = new CheckBox (getApplicationContext());
		selectAllChkbox.setPadding(0, 0, 0, 0);
		selectAllChkbox.setButtonDrawable(checkboxId);
		selectAll.addView(selectAllChkbox, chBoxLayoutParams);

		Button b = new Button (getApplicationContext());
		// 0xCCCCCC has a zero alpha byte, so this background is fully transparent.
		b.setBackgroundColor(0xCCCCCC);
		selectAll.addView(b, chBoxLayoutParams);

		// Index 0 puts this row above the contact rows, whatever order the rows are added in.
		container.addView(selectAll, 0);
		// The listener is attached while the box is still unchecked, so building the row changes
		// no contact box.
		selectAllChkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
				LinearLayout container = (LinearLayout) findViewById(R.id.data_rows);

				// Looks one level into each row. Unchecking select-all also clears boxes that were
				// pre-checked from the store.
				for (int ii=0; ii<container.getChildCount(); ii++)
					if (container.getChildAt(ii) instanceof LinearLayout) {
						LinearLayout eachcontact = (LinearLayout)container.getChildAt(ii);
						for (int ij=0; ij<eachcontact.getChildCount(); ij++)
							if (eachcontact.getChildAt(ij) instanceof PhoneBookCheckBox) {
								PhoneBookCheckBox cb = (PhoneBookCheckBox)eachcontact.getChildAt(ij);
								cb.setChecked(isChecked);
							}
					}
					
		    }
		});
	}
	
	
//-----------------------------------------------------------------------------
	
	private void saveSelection() {
		// One ContentValues object is reused; it is cleared before each insert.
		ContentValues values = new ContentValues();
		
		// The stored selection for this type is cleared first and then rewritten from the checked
		// boxes. Unchecking a box therefore removes that contact. While no contacts were read, the
		// stored selection stays as it is.
		if (contacts != null)
			ContactsStore.deleteContactsOfType (contactType, activity, dbHelper);

		// Same two-level walk as the select-all listener, but this one acts only on checked
		// contact boxes.
		LinearLayout container = (LinearLayout) findViewById(R.id.data_rows);
		
		for (int ii=0; ii<container.getChildCount(); ii++)
			if (container.getChildAt(ii) instanceof LinearLayout) {
				LinearLayout eachcontact = (LinearLayout)container.getChildAt(ii);
				for (int ij=0; ij<eachcontact.getChildCount(); ij++)
					if (eachcontact.getChildAt(ij) instanceof PhoneBookCheckBox) {
						PhoneBookCheckBox cb = (PhoneBookCheckBox)eachcontact.getChildAt(ij);
						if (!cb.isChecked())
							continue;
                        ContactValuesHelper.getContactValues(activity, cb.getPhonebookId());
						// Clearing keeps each insert to exactly two values: the type and the id of
						// the current box.
						values.clear();
						values.put(activity.getString(R.string.tc_type), new Integer (contactType));
						values.put(activity.getString(R.string.tc_phonebookID), new Integer (cb.getPhonebookId()));

                        // One insert per checked box; rows stay in screen order.
                        ContactsStore.insertContact(values, activity, dbHelper);
                    }
			}
		
		// Closes the screen only after every insert has run.
		finish();
	}
	
//-----------------------------------------------------------------------------

	class PhoneBookCheckBox extends CheckBox {
			
		private int phonebookId;

		public PhoneBookCheckBox(Context context, int _phonebookId) {
			super(context);
			
			phonebookId = _phonebookId;
		}

		int getPhonebookId () {
			return phonebookId;
		}
	}

//-----------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is applied before super.onCreate and setContentView, so the inflated views
	    // pick it up.
	    DialogUtils.applyTheme(activity);			    

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.fm_layout);
		
		// Uses the application context, so the helper is not tied to this activity; onDestroy
		// closes it.
		dbHelper = new DatabaseHelper(getApplicationContext());

		contactType = getIntent().getIntExtra("ctp", -1);
		// finish does not return from onCreate, so the views below are still set up.
		if (contactType==-1)
			finish();
		
		TextView tv;
		tv = (TextView)findViewById(R.id.fm_path);
		tv.setText(activity.getString(R.string.text_phoneContacts));

		// Cancel leaves the stored selection as it was.
		findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener( new View.OnClickListener() {
			public void onClick(View arg0) {
				saveSelection();
			}
		});
	}

	
//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		// dbHelper is null only if onCreate never got as far as creating it.
		if (dbHelper!=null)
			dbHelper.close();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}

//-----------------------------------------------------------------------------
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen re-reads the contacts and resets each
		// box to the stored state.
		loadContacts ();

	}


}
