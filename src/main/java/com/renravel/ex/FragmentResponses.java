/*
 * Shows the responses for one href, which onCreate requests through App's exservice; entries
 * collect in the shared App.responses list, and App.getrescomplete marks the end. onStart
 * registers the screen as App.frres, renders what has arrived and restores the scroll position,
 * and refreshRes can run again to append only entries not yet shown. onStop saves the scroll
 * position, empties the views and resets the shown count so the next onStart redraws all;
 * onDestroy cancels the request and clears the shared list and flag.
 */
package com.renravel.ex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class FragmentResponses extends BaseFragment{
	String url;
	ProgressBar progressBar;
	LinearLayout responsesLayout;
	/**
	 * Number of entries from App.responses already added to the layout.
	 */
	int showed;
	public FragmentResponses(){
		
	}
	
	public FragmentResponses(String s) {
		url=s;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmentresponses, null);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getView().findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MA)getActivity()).back();
			}
		});
		getView().findViewById(R.id.imdownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MA)getActivity()).next(MA.FDOWNLOAD, null, null);
			}
		});
		getView().findViewById(R.id.imhome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MA)getActivity()).home();
			}
		});
		progressBar=(ProgressBar)getView().findViewById(R.id.progressBarres);
		responsesLayout=(LinearLayout)getView().findViewById(R.id.reslinlay);
		getView().findViewById(R.id.tverrorres).setVisibility(View.GONE);
		
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// url is restored before the request, so a re-created screen requests its responses again.
		if(savedInstanceState!=null) url=savedInstanceState.getString("url");
		App.getInstance().exservice.getResponses(url);
	}
	@Override
	public void onDestroy() {
		if(App.getInstance().exservice.currentRG!=null) App.getInstance().exservice.currentRG.cancel();
		// Clearing the shared results lets the next responses screen start empty and not complete.
		App.getInstance().responses.clear();
		App.getInstance().getrescomplete=false;
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		App.getInstance().frres=this;
		refreshRes();
		((ScrollView)getView().findViewById(R.id.scrollViewresponses)).post(new Runnable() {
			@Override
			public void run() {
				try{
				((ScrollView)getView().findViewById(R.id.scrollViewresponses)).scrollTo(0, scrolly);
				}catch(Exception e){}
				
			}
		});
	}
	int scrolly;
	
	@Override
	public void onStop() {
		super.onStop();
		App.getInstance().frres=null;
		scrolly=((ScrollView)getView().findViewById(R.id.scrollViewresponses)).getScrollY();
       	responsesLayout.removeAllViews();
		showed=0;
	}
	
/**
 * The error text shows only when loading is complete with no entries. Example: showed 3 with 5
 * entries adds entries 3 and 4 and leaves showed at 5.
 */
public void refreshRes(){
	if(App.getInstance().getrescomplete){
		progressBar.setVisibility(View.GONE);
		if(App.getInstance().responses.isEmpty()){
			getView().findViewById(R.id.tverrorres).setVisibility(View.VISIBLE);
		}
	}else{
		progressBar.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.tverrorres).setVisibility(View.GONE);
	}
	for(int i=0;i<App.getInstance().responses.size();i++){
		if(i>=showed){
			View v=App.getInstance().lInflater.inflate(R.layout.responsesitem, responsesLayout,false);
			((TextView)v.findViewById(R.id.resitemtex)).setText(App.getInstance().responses.get(i).get("res"));
			responsesLayout.addView(v);
			showed++;
		}
	}
	



}
	
}
