/*
 * Handles sign-in. On creation it either goes straight to MainActivity with an id and uid saved in
 * shared preferences, or stays to offer login, registration and password reset. Login sends the
 * e-mail and password to the login endpoint. On success it saves the returned id and hash to
 * preferences and to the APApplication singleton, then opens MainActivity. Password reset asks for
 * an address in a dialog and reports the outcome through showResetResult. One progress dialog
 * serves both requests, and the back key asks for confirmation before closing.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import org.json.JSONObject;

public class LogginingActivity extends SherlockActivity {
	
	/**
	 * Shared by the login and reset requests: each shows it before queuing, and its callbacks
	 * dismiss it.
	 */
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logginingactivity);
		
		getSupportActionBar().hide();
		
		// This is the preferences file the login callback writes; here it is read for a saved
		// session.
		SharedPreferences preferences = getBaseContext().getSharedPreferences(APApplication.preferences, Context.MODE_PRIVATE);
		
		// A saved session is reused only when remmember_me was stored as true.
		if (preferences.getBoolean("remmember_me", false)) {
			
			// The stored id must be longer than one character; uid only has to be non-empty in the
			// check below.
			if(preferences.getString("id", "").length()>1) {
				
				APApplication.getInstance().uid = preferences.getString("uid", "");
				APApplication.getInstance().identifier = preferences.getString("id", "");
				
				if (APApplication.getInstance().uid.length() != 0 && APApplication.getInstance().identifier.length() != 0) {
					
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					// finish does not leave onCreate, so the buttons below are still wired on the
					// finishing activity.
					finish();
				}
			}
			
		}
		
		Button login = (Button)findViewById(R.id.button3);
		Button register = (Button)findViewById(R.id.button2);
		Button forgot = (Button)findViewById(R.id.button1);
		
		loadingDialog = new ProgressDialog(this);
	    loadingDialog.setMessage(getResources().getString(R.string.loading));
	    loadingDialog.setCancelable(false);
	    
	    final CheckBox rememberMe = (CheckBox)findViewById(R.id.checkBox1);
	    final EditText email = (EditText)findViewById(R.id.editText1);
	    final EditText password = (EditText)findViewById(R.id.editText2);
	    
	    login.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        	
      		  	loadingDialog.show();
	        	
	        	 // The e-mail and password are URL-encoded with Uri.encode and sent as query
	        	 // parameters.
	        	 NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString("http://datingsite." + APApplication.getInstance().language + "export/application/login.php?mail="+Uri.encode(email.getText().toString())+"&pass="+Uri.encode(password.getText().toString()));
			       
		         operation.setListener(new NetworkOperation.OperationListener(){
			      
				     		@Override 
				     		public void onCompletion(NetworkOperation operation){
					     			
					     			// A non-200 status shows the network error. A 200 reply with
					     			// an error key shows the server error instead.
					     			if(operation.getHttpStatusCode()==200) {
					     			
						     			// Any exception while parsing or saving is swallowed
						     			// without a message; the dialog is still dismissed after
						     			// this block.
						     			try {
						     				
						     				final String response = operation.getResponseString();
								     		   
							     			JSONObject jObject = new JSONObject(response); 
							     			
							     		    if(jObject!=null) {
							     		    	
							     		    	// A non-empty error field means the credentials were
							     		    	// rejected; the user stays on this screen.
							     		    	if(jObject.optString("error").length()>0) {
							     		    		
							     		    		new AlertDialog.Builder(LogginingActivity.this)
												    .setIcon(android.R.drawable.ic_dialog_alert)
												    .setTitle(R.string.error)
												    .setMessage(R.string.login_error_server_description)
												    .setNegativeButton(R.string.ok, null)
												    .show();
							     		    		
							     		    	}else {
							     		    		
							     		    		SharedPreferences.Editor editor = preferences.edit();
							     		    		
							     		    		// remmember_me is written only when the box is
							     		    		// ticked; an unticked box leaves any earlier stored
							     		    		// value unchanged.
							     		    		if(rememberMe.isChecked())
								     		    	    editor.putBoolean("remmember_me", true);
							     		    		
							     		    		// The id and hash are saved even without
							     		    		// remember-me, but onCreate reuses them only when
							     		    		// that flag is true.
							     		    		editor.putString("id", jObject.optString("id"));
							     		    		editor.putString("uid", jObject.optString("hash"));
								     		    	// commit writes synchronously, so the values are
								     		    	// stored before MainActivity starts.
								     		    	editor.commit();
								     		    	
								     		    	// The singleton is set as well, because the list
								     		    	// screens read identifier and uid from it for their
								     		    	// requests.
								     		    	APApplication.getInstance().uid = jObject.optString("hash");
								     				APApplication.getInstance().identifier = jObject.optString("id");
								     				
								     				Intent intent = new Intent(LogginingActivity.this, MainActivity.class);
								     				startActivity(intent);
								     				finish();
							     		    		
							     		    	}
							     		    }
							     		    
							     		   
						     			}catch(Exception e) {
						     				
						     			}
					     			}else {
					     				
					     				new AlertDialog.Builder(LogginingActivity.this)
									    .setIcon(android.R.drawable.ic_dialog_alert)
									    .setTitle(R.string.error)
									    .setMessage(R.string.login_error_network_description)
									    .setNegativeButton(R.string.ok, null)
									    .show();
					     			}
				     			
				     			loadingDialog.dismiss();
				     		}
				     		
				     		@Override
				     		public void onError(NetworkOperation operation){
				     			
				     			// Dismissed before the alert so the error is not hidden behind the
				     			// spinner.
				     			loadingDialog.dismiss();
				     			
				     			new AlertDialog.Builder(LogginingActivity.this)
							    .setIcon(android.R.drawable.ic_dialog_alert)
							    .setTitle(R.string.error)
							    .setMessage(R.string.login_error_network_description)
							    .setNegativeButton(R.string.ok, null)
							    .show();
				     		}
				     		     		
				     });
			         
			         NetworkEngine.getInstance().enqueueOperation(operation);
	        	
	        }
	        
	    });
	    
	    register.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        	
	        	 // Registration is not done in the app; this only opens the signup page in a
	        	 // browser.
	        	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingsite.example/mobile/registration.php"));
	        	 startActivity(browserIntent);
	        }
	    });
	    
	    
	    forgot.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	        	
	        	// et is captured by the reset button listener, which reads the address typed into
	        	// it.
	        	EditText et = new EditText(getBaseContext());
	        	et.setTextColor(Color.BLACK);
	        	et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	        	et.setHint(R.string.reset_password_message);
	        	
	        	new AlertDialog.Builder(LogginingActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.reset_password_title)
				.setView(et)
				.setPositiveButton(R.string.reset_password_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						loadingDialog.show();
						
						// Only the e-mail is sent, URL-encoded, as the mail parameter.
						NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString("http://datingsite." + APApplication.getInstance().language + "export/application/ResetPassword.php?mail="+Uri.encode(et.getText().toString()));
						operation.setListener(new NetworkOperation.OperationListener() {
							
							@Override
							public void onCompletion(NetworkOperation operation) {
								loadingDialog.dismiss();
								// The network message is the default. Only a 200 reply whose body
								// parses as JSON changes it: an error key selects the server
								// error, otherwise the sent notice.
								int message = R.string.login_error_network_description;
								if (operation.getHttpStatusCode() == 200) {
									try {
										JSONObject jObject = new JSONObject(operation.getResponseString());
										message = jObject.optString("error").length() > 0 ? R.string.login_error_server_description : R.string.reset_password_sent;
									} catch (Exception e) {
									}
								}
								showResetResult(message);
							}
							
							@Override
							public void onError(NetworkOperation operation) {
								loadingDialog.dismiss();
								showResetResult(R.string.login_error_network_description);
							}
						});
						NetworkEngine.getInstance().enqueueOperation(operation);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	        	
	        }
	    });
	}
	
	/**
	 * Shows the reset title, the given string resource and an OK button; used for all three reset
	 * outcomes.
	 */
	private void showResetResult(int message) {
		new AlertDialog.Builder(LogginingActivity.this)
		.setTitle(R.string.reset_password_title)
		.setMessage(message)
		.setNegativeButton(R.string.ok, null)
		.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and never reaches the default handler, so the screen can only be
		// left through the confirm dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void doExit() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.exit_application);
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the confirm button finishes the activity; cancel just closes the dialog.
				finish();
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.show();
	}

}
