/*
 * Shows the user's conversation list. On view creation it shows a blocking progress dialog and
 * queues one network request. The JSON answer is turned into Comment items, sorted newest first
 * and loaded into a MessagesPreviewAdapter. Each entry shows the other party of the conversation,
 * chosen by whether the current user is the recipient, and tapping a row opens TextMessageUser
 * with that party's name, status flags, photo and id.
 */
package com.dorbelio.amoresparaiso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sogeti.droidnetworking.NetworkEngine;
import com.sogeti.droidnetworking.NetworkOperation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class MessagingFragment extends SherlockFragment {
	private ProgressDialog loadingDialog;
	/**
	 * Returns true when Integer.parseInt accepts the whole string, as with "42" or "-7"; "status",
	 * "" and null all give false. It is used to keep only the numeric keys of the response.
	 */
	public static boolean isInteger(String s) {
		
		    try { 
		        Integer.parseInt(s); 
		    } catch(NumberFormatException e) { 
		        return false; 
		    }

		    return true;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messagingactivity, container,false);
		
		ListView lv = (ListView)view.findViewById(R.id.listView1);
		// The adapter starts empty and is filled from the network callback, which captures it as
		// final.
		final MessagesPreviewAdapter adapter = new MessagesPreviewAdapter(getActivity().getBaseContext(),R.layout.messages_user_row);
		
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		
		String url = "http://datingsite."+APApplication.getInstance().language+"export/application/userlistmsg.php?hash="+APApplication.getInstance().uid+"&id="+APApplication.getInstance().identifier;
		NetworkOperation operation = NetworkEngine.getInstance().createOperationWithURLString(url);
		operation.setListener(new NetworkOperation.OperationListener() {
		@Override
		public void onCompletion(NetworkOperation op) {
			// The fragment may be detached by the time the answer arrives; with no activity there
			// is nothing to update, so the callback returns early.
			if(getActivity()==null) return;
			int status = op.getHttpStatusCode();
			if(status==200){
				try {
					String response = op.getResponseString();
					 JSONObject jObject = new JSONObject(response);
					 adapter.clear();
					 ArrayList<Comment> mess = new ArrayList<Comment>();
					 for (@SuppressWarnings("unchecked")
					Iterator<String> iter = jObject.keys(); iter.hasNext();) {
						 String key = iter.next();
						 // Only numeric keys hold conversation entries; other keys of the response
						 // object are ignored.
						 if(isInteger(key)){
							 // Any failure on one entry, such as a missing object, a non-numeric
							 // user id or an unparseable date, drops only that entry.
							 try {
								 JSONObject value = jObject.getJSONObject(key);
								 JSONObject to = value.getJSONObject("to");
								 JSONObject from = value.getJSONObject("from");
								 String message = value.optString("message");
								 String datetime = value.optString("datetime");
								 
								 // When the current user's identifier is the "to" user, the entry
								 // was received and the sender's fields are shown; otherwise it
								 // was sent and the recipient's fields are shown.
								 boolean fromMe = true;
								 if(to.optString("toUser").equalsIgnoreCase(APApplication.getInstance().identifier)){
									 fromMe = false;
								 }
								 
								 String image;
								 int userid;
								 String name;
								 boolean real;
								 boolean online;
								 
								 if(fromMe){
									 image = to.optString("srcPh1");
									 userid = Integer.parseInt(to.optString("toUser"));
									 name = to.optString("toNickname");
									 real = Boolean.parseBoolean(to.optString("real"));
									 online = Boolean.parseBoolean(to.optString("online"));
								 }else{
									 image = from.optString("srcPh2");
									 userid = Integer.parseInt(from.optString("fromUser"));
									 name = from.optString("fromNickname");
									 real = Boolean.parseBoolean(from.optString("real"));
									 online = Boolean.parseBoolean(from.optString("online"));
								 }
								 
								 // Server times in yyyy-MM-dd HH:mm:ss are reshown as dd/MM/yyyy
								 // HH:mm, which drops the seconds.
								 Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(datetime);
								 DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US);
								 String newdate = formatter.format(date);
								 
								 mess.add(new Comment(name,newdate,message,"http://datingsite.example/upload/users/"+userid+"/photo/132_137/"+image,userid,real,online,true,fromMe ? 1 : 0));
							  } catch (Exception e) {
							  }
						 }
					  }
					 
					 // Sorting reparses the displayed strings, so entries are ordered by minute.
					 // Because o2 is compared with o1, the newest comes first, and a pair that
					 // fails to parse counts as equal.
					 final DateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
					 Collections.sort(mess, new Comparator<Comment>() {
						    public int compare(Comment o1, Comment o2) {
						        try {
						            return shown.parse(o2.date).compareTo(shown.parse(o1.date));
						        } catch (ParseException e) {
						            return 0;
						        }
						    }
						});
					 
					 adapter.addAll(mess);
					 adapter.notifyDataSetChanged();
					 
				} catch (Exception e2) {}
			}else{
				new AlertDialog.Builder(getActivity())
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(R.string.error)
			    .setMessage(R.string.login_error_network_description)
			    .setNegativeButton(R.string.ok, null)
			    .show();
			}
			// Reached after both the 200 branch and the error-status branch, so the dialog is
			// closed in either case.
			loadingDialog.dismiss();
		}

		@Override
		public void onError(NetworkOperation arg0) {
			if(getActivity()==null) return;
			loadingDialog.dismiss();
		}
		});
		NetworkEngine.getInstance().enqueueOperation(operation);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Comment c = adapter.getItem(position);
				Intent myIntent = new Intent(getActivity().getBaseContext(),TextMessageUser.class);
				myIntent.putExtra("name", c.author);
				myIntent.putExtra("online", c.online);
				myIntent.putExtra("real", c.is_real);
				myIntent.putExtra("photo", c.photo);
				myIntent.putExtra("user_id", c.user_id);
				getActivity().startActivity(myIntent);
			}
		});

		return view;
	}
}
