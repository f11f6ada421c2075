/*
 * Lets the user browse directories under external storage and pick one. Tapping a row sets cf to
 * that row's path and rebuilds the list with showSubs. The chosen folder goes back to the caller
 * as the FOLDER extra with RESULT_OK, while the back button returns RESULT_CANCELED. New folders
 * are named in ActivityNewNameFolder, then created inside cf and opened. cf survives recreation
 * through the saved state, but the scroll offset lives only in a field between onStop and onStart.
 */
package com.renravel.ex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class FileSystemActivity extends Activity{
	/**
	 * All rows share this listener, including the ".." row. Each row's tag holds the absolute path
	 * it leads to.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View view) {
			cf = (String) view.getTag();
			showSubs();		
		}
	};
	
	int scrollY;
	
	String cf;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cf", cf);
	}
	
	LinearLayout root;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		
		// The theme must be set before setContentView. Values other than 0 and 1 keep the theme
		// the activity already has.
		switch(App.getInstance().sp.getInt("THEME", 0)){
		case 0:setTheme(R.style.EXWhite);break;
		case 1:setTheme(R.style.EXDark);break;
		}		
		
		setContentView(R.layout.activityfs);
		
		root = (LinearLayout)findViewById(R.id.afsroot);		
		
		findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {setResult(RESULT_CANCELED);finish();}
		});
		// Restores the folder open before recreation, or else starts at the external storage root.
		if(savedInstanceState!=null)cf = savedInstanceState.getString("cf");
		else cf = Environment.getExternalStorageDirectory().getAbsolutePath();		
		
		findViewById(R.id.afscreate).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Request code 101 is the one onActivityResult checks before creating the folder.
				startActivityForResult(new Intent(App.getInstance(),ActivityNewNameFolder.class), 101);	
			}
		});
		
		findViewById(R.id.afsthisbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.putExtra("FOLDER", cf);				
				setResult(RESULT_OK, i);
				finish();				
			}
		});
		
		showSubs();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==101&&resultCode==RESULT_OK&&data!=null){
			String folder = data.getStringExtra("NAME");
			File f = new File(cf+"/"+folder);
			// mkdir fails if the name already exists or cf cannot be written. Only on success does
			// the picker move into the new folder.
			if(f.mkdir()){
				cf = f.getAbsolutePath();
				App.getInstance().showToast("Папка создана");
				showSubs();
			}else{
				App.getInstance().showToast("Не удалось создать папку");
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Kept only in this field, not in the saved state, so it is lost when the activity is
		// recreated.
		scrollY = ((ScrollView)findViewById(R.id.afsscroll)).getScrollY();
	}	
	
	public void showSubs(){
		root.removeAllViews();
		
		File f = new File(cf);
		
		((TextView)findViewById(R.id.afscurrentfoldertv)).setText(f.getName()+"/");		
		
		File[] folders = f.listFiles();
		// listFiles gives null when cf cannot be listed, and then only the ".." row is shown.
		// Sorting File objects orders them by path name.
		if(folders!=null) Arrays.sort(folders);
		
		String p = f.getParent();
		// The ".." row is left out at the storage root, and also at the filesystem root where
		// there is no parent.
		if(p!=null&&!Environment.getExternalStorageDirectory().getAbsolutePath().equals(cf)){
			View view = App.getInstance().lInflater.inflate(R.layout.fsitem, root, false);
			view.setTag(p); view.setOnClickListener(clickListener);				
			((TextView)view.findViewById(R.id.fsitemname)).setText("..");
			root.addView(view);
		}
		if(folders!=null){		
			for(int i=0;i<folders.length;i++){
				if(folders[i].isDirectory()){
					View view = App.getInstance().lInflater.inflate(R.layout.fsitem, root, false);
					view.setTag(folders[i].getAbsolutePath()); view.setOnClickListener(clickListener);
					TextView tv = (TextView)view.findViewById(R.id.fsitemname);
					tv.setText(folders[i].getName());				
					root.addView(view);			
				}
			}
		}
	}		
	
	@Override
	protected void onStart() {
		super.onStart();
		((ScrollView)findViewById(R.id.afsscroll)).post(new Runnable() {
			@Override
			public void run() {
				try{((ScrollView)findViewById(R.id.afsscroll)).scrollTo(0, scrollY);}catch(Exception e){}							
			}
		});
	}
}
