package com.renravel.ex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Search screen. The search button passes the typed text to exservice.getSearch and then moves on
 * with next(MA.FSEARCHRES); back and download use the shared MA navigation.
 */
public class FragmentSearch extends BaseFragment {
 /*
 * Called when the Activity is already running and the Fragment's UI has been
 * created, but is about to be shown to the user.
 */
 @Override
 public void onStart() {
  super.onStart();
  // Fades the search panel in each time the fragment starts, including when it returns from the
  // back stack.
  getView().findViewById(R.id.searchlinlay).
  startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
 }
 /*
 * Called when the Activity's onCreate is finished and before it's onStart.
 */
 @Override
 public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  // get back view from fragment layout
  View btback = getView().findViewById(R.id.imback);
  // set OnClickListener
  btback.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    ((MA) getActivity()).back();
   }
  });
  // get download view from fragment layout
  View btdownload = getView().findViewById(R.id.imdownload);
  // set OnClickListener
  btdownload.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    ((MA) getActivity()).next(MA.FDOWNLOAD, null, null);
   }
  });
  // Final so the focus and click listeners below can capture it.
  final EditText searchET = (EditText) getView().findViewById(R.id.searchet);
  searchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   public void onFocusChange(View arg0, boolean arg1) {
    // arg1 is the new focus state; the keyboard is hidden only when the field loses focus.
    if (!arg1) {
     InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
     imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
    }
   }
  });
  // get search view from fragment layout
  View btsearch = getView().findViewById(R.id.imsearch);
  // set OnClickListener
  btsearch.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
    // The search is started before navigating, so the results screen opens with the request
    // already running.
    App.getInstance().exservice.getSearch(searchET.getEditableText().toString());
    ((MA) getActivity()).next(MA.FSEARCHRES, null, null);
   }
  });
 }
 /*
 * Creates the Fragment's view.
 */
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  // With a null parent, the root's layout_ attributes from XML are not applied against the
  // container.
  return inflater.inflate(R.layout.fragmentsearch, null);
 }
}
