/*
 * Fragment base that holds two optional strings set through its constructors, plus an empty
 * clearAll hook for subclasses.
 */
package com.renravel.ex;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{
	
	String parameters;
	String addition;
	
	public void clearAll(){
		
	}
	
	public BaseFragment(){}
	
	public BaseFragment(String parameters){
		this.parameters = parameters;
	}
	
	public BaseFragment(String parameters, String addition){
		this.parameters = parameters;
		this.addition = addition;
	}	
}
