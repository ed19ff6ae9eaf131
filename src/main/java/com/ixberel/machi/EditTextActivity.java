/*
 * Lets the user edit one text value whose title, starting text, hint, length limit and request
 * code come from the launching intent. On Done, request 1100 returns the text to the caller. Other
 * codes send it to the server as the profile field picked by the code and, on success, save it to
 * shared preferences and close. Codes 400 and 1100 reject text that is empty after trimming.
 */
package com.ixberel.machi;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.HashMap;

public class EditTextActivity extends HandyFragmentActivity {
	
	EditText editText;
	String titleText,originalText,placeHolderText;
	int editRequest, maxLength;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text);
        
		titleText = getIntent().getExtras().getString("TITLE_TEXT");
		originalText = getIntent().getExtras().getString("ORIGINAL_TEXT");
		placeHolderText = getIntent().getExtras().getString("PLACEHOLDER_TEXT");
		maxLength = getIntent().getExtras().getInt("MAX_LENGTH");
		editRequest=getIntent().getExtras().getInt("EDIT_REQUEST");
        
		editText=(EditText)findViewById(R.id.editText);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        actionBar.setTitle(titleText);
        // A MAX_LENGTH of 49 gives a one-line field, while 50 or more gives a four-line box.
        if(maxLength<50)
        {
        	editText.setSingleLine(true);
        	editText.setMaxLines(1);
        }
        else
        {
        	editText.setLines(4);
        	editText.setMaxLines(4);
        }
      
        editText.setText(originalText);
        editText.setSelection((editText.getText()).length());
        editText.setHint(placeHolderText);
        
        // The filter caps later typing and pasting at maxLength characters; it does not cut the
        // text already set above.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
		
	}
    
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.general_menu, menu);
        // Item 0 is relabelled Done and item 1 is hidden.
        menu.getItem(0).setTitle(getResources().getString(R.string.done));
        menu.getItem(1).setVisible(false);
        
        return super.onCreateOptionsMenu(menu);
    }  
	   
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	     switch (item.getItemId()) {   

	     case android.R.id.home:

	          this.finish();

	          break;
	          
	     case  R.id.action_item1:  
	         
	         doneAction();

	        break;
                
	     default:
	    }

	     // Returns true for every item, unknown ones included, so none of them reach the default
	     // handling.
	     return true;
	 }
	 


	 
	private void doneAction()
	{
		final String enteredText=editText.getText().toString().trim();

		// nickname (400) and auction comment (1100) must not be empty
		if((editRequest==400) || (editRequest==1100))
		{
			if(enteredText.isEmpty())
			{
				showToast(getString(R.string.can_not_be_empty));
				return;	
			}
			
		}
		
		// The comment goes back to the caller in the launching intent under the key comment, with
		// no network call.
		if(editRequest==1100)
		{
			getIntent().putExtra("comment",enteredText);
			setResult(Activity.RESULT_OK, getIntent()); 
			
			finish();
		}
		else
		{
			
			// Each code sets one key. An unknown code sends an empty map and, on success, still
			// closes without storing anything.
			HashMap<String, Object> dict = new HashMap<String, Object>();
			
			if(editRequest==500)
				dict.put("intro",enteredText);
			else if(editRequest==400)
				dict.put("nickname", enteredText);
			else if(editRequest==1000)
				dict.put("city", enteredText);
			else if(editRequest==700)
				dict.put("job", enteredText);
			else if(editRequest==800)
				dict.put("interest", enteredText);
			else if(editRequest==600)
				dict.put("date_description", enteredText);
			
			showProgressDialog();
			
			ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
	            @Override
	            public void onResult(boolean success, HashMap<String, Object> returnObj) {
	            	
	            	hideProgressDialog();
	            	// On failure the activity stays open with the text intact, so the user can
	            	// press Done again.
	            	if (success) {

	            		// Code 600 goes to the server as date_description but is stored locally
	            		// under DDS.
	            		if(editRequest==500)
	        				Singleton.preferenceEditor.putString("intro",enteredText);
	            		else if(editRequest==400)
	            			Singleton.preferenceEditor.putString("nickname", enteredText);
	        			else if(editRequest==1000)
	        				Singleton.preferenceEditor.putString("city", enteredText);
	        			else if(editRequest==700)
	        				Singleton.preferenceEditor.putString("job", enteredText);
	        			else if(editRequest==800)
	        				Singleton.preferenceEditor.putString("interest", enteredText);
	        			else if(editRequest==600) {
	        				
	        				Singleton.preferenceEditor.putString("DDS", enteredText);
	        			}
	        				
	        				
	        			Singleton.preferenceEditor.commit();
	        			
	        			finish();
	        				
					}
	            	else
	            		showNetworkUnstableToast();
	            }
	        });
			
		}

		
	}

}
