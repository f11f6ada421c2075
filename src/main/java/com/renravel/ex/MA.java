/*
 * Single activity that hosts every screen as a fragment in R.id.fragmentframe. next maps a screen
 * code to a replace transaction, home empties the back stack, and back pops one entry. Six
 * fragments are kept as fields and reused; the others are built anew on each call with their
 * arguments. The activity registers itself in App as prevma and ma. Its dialogs, built by id in
 * onCreateDialog, confirm clearing, show App.message or ask for a rating. onStart shows at most
 * one of the rating dialog, the ActivityDonat screen or a pending message, in that order.
 */
package com.renravel.ex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;

public class MA extends FragmentActivity {

	/**
	 * The same instance is shown on every visit, so these fragments keep their fields across
	 * visits.
	 */
	BaseFragment fhome = new FragmentHome();
	BaseFragment fdownload = new FragmentDownload();
	BaseFragment fsearch = new FragmentSearch();
	BaseFragment fsearchres = new FragmentSearchResults();
	BaseFragment fbookmarks = new FragmentBookmarks();
	BaseFragment fhistory = new FragmentHistory();
	FragmentTransaction fTrans;
	/**
	 * Set by request() and read by the confirm button of dialog 111.
	 */
	BaseFragment pendingFragment;

	/**
	 * Screen codes accepted by next().
	 */
	public final static int FHOME = 100;
	public final static int FVIDEOPARITIONS = 110;
	public final static int FELEMENTS = 120;
	public final static int FIMAGE = 130;
	public final static int FTARGET = 140;
	public final static int FDOWNLOAD = 160;
	public final static int FRES = 180;
	public final static int FSEARCH = 200;
	public final static int FSEARCHRES = 220;
	public final static int FBOOKMARKS = 240;
	public final static int FHISTORY = 260;

	/**
	 * The back stack is emptied synchronously, which brings home back; it is added only when it is
	 * not there, so home sits once on an empty stack.
	 */
	public void home() {
		while (getSupportFragmentManager().getBackStackEntryCount() != 0)
			getSupportFragmentManager().popBackStackImmediate();

		fTrans = getSupportFragmentManager().beginTransaction();
		if (!fhome.isAdded())
			fTrans.add(R.id.fragmentframe, fhome);
		fTrans.commit();
	}

	/**
	 * Asynchronous; does nothing when the back stack is empty.
	 */
	public void back() {
		getSupportFragmentManager().popBackStack();
	}

	public void next(int what, Object parameters, Object addition) {
		next(what, parameters, addition, null);
	}

	public void next(int what, Object parameters, Object addition, Object addition2) {
		fTrans = getSupportFragmentManager().beginTransaction();
		switch (what) {
		case FVIDEOPARITIONS:
			BaseFragment f = new FragmentVideoParitions();
			fTrans.replace(R.id.fragmentframe, f);
			fTrans.addToBackStack(null);
			break;

		case FELEMENTS:
			// addition must be a Long, or the cast throws ClassCastException; the partition list
			// passes its boxed page number.
			f = new FragmentParitionElements((EXItem) parameters, (Long) addition, addition2);
			fTrans.replace(R.id.fragmentframe, f);
			fTrans.addToBackStack(null);
			break;

		case FIMAGE:
			f = new FragmentViewImage((String) parameters);
			fTrans.replace(R.id.fragmentframe, f);
			fTrans.addToBackStack(null);
			break;

		case FTARGET:
			f = new FragmentTarget((String) parameters);
			fTrans.replace(R.id.fragmentframe, f);
			fTrans.addToBackStack(null);
			break;

		case FDOWNLOAD:
			fTrans.replace(R.id.fragmentframe, fdownload);
			break;

		case FRES:
			f = new FragmentResponses((String) parameters);
			fTrans.replace(R.id.fragmentframe, f);
			fTrans.addToBackStack(null);
			break;

		case FSEARCH:
			fTrans.replace(R.id.fragmentframe, fsearch);
			break;

		case FSEARCHRES:
			fTrans.replace(R.id.fragmentframe, fsearchres);
			fTrans.addToBackStack(null);
			break;

		case FBOOKMARKS:
			fTrans.replace(R.id.fragmentframe, fbookmarks);
			fTrans.addToBackStack(null);
			break;

		case FHISTORY:
			fTrans.replace(R.id.fragmentframe, fhistory);
			fTrans.addToBackStack(null);
			break;
		}
		// Applies to every case, so FDOWNLOAD and FSEARCH also go on the back stack. Calling it
		// again on a transaction that already did only sets the name again.
		fTrans.addToBackStack(null);
		fTrans.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 333 with RESULT_OK starts the download in the target fragment currently
		// registered in App.
		if (requestCode == 333)
			if (resultCode == RESULT_OK)
				if (App.getInstance().frtarget != null) {
					App.getInstance().frtarget.startDownload();
				}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the layout inflates with it.
		switch (App.getInstance().sp.getInt("THEME", 0)) {
		case 0:
			setTheme(R.style.EXWhite);
			break;

		case 1:
			setTheme(R.style.EXDark);
			break;
		}

		// Shared inflater that fragments use to build their items, as the partition grid does.
		App.getInstance().lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores its fragments, so adding home again would
		// stack a second copy.
		if (savedInstanceState == null) {
			fTrans = getSupportFragmentManager().beginTransaction();
			fTrans.add(R.id.fragmentframe, fhome);
			fTrans.commit();
		}

		// With the "not" extra, any earlier MA instance is finished. prevma still points to it
		// here, because onStart of this instance has not yet run.
		boolean b = getIntent().getBooleanExtra("not", false);
		if (b)
			if (App.getInstance().prevma != null)
				if (!App.getInstance().prevma.equals(this))
					App.getInstance().prevma.finish();
	}

	public void request(BaseFragment fragment) {
		// Kept so the dialog's confirm button knows which fragment to clear.
		pendingFragment = fragment;
		showDialog(111);
	}

	/**
	 * Dialog ids: 111 confirms clearing, 333 shows App.message, 444 and 1111 ask for a rating.
	 * showDialog caches dialogs per id, so each is built once per activity; 333 is dropped before
	 * each showing, so it is built with the message of the moment.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {

		case 111:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(" ");
			ad.setMessage("Действительно очистить список?");
			ad.setCancelable(true);
			ad.setNegativeButton("Нет", null);
			ad.setPositiveButton("Да", new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						// Exceptions, including a null pendingFragment, are ignored.
						pendingFragment.clearAll();
					} catch (Exception e) {
					}
				}

			});
			dialog = ad.create();
			break;

		case 333:
			ad = new AlertDialog.Builder(this);
			ad.setMessage(App.getInstance().message);
			// The message is cleared once taken, so onStart's empty-message check does not show it
			// again.
			App.getInstance().message = "";
			ad.setPositiveButton("Да", null);
			dialog = ad.create();
			break;

		case 444:
			ad = new AlertDialog.Builder(this);
			ad.setTitle(" ");
			ad.setMessage("Как вам приложение? Желаете поставить высокую оценку или написать отзыв на Google Play? \n Пожалуйста оцените работу разработчика");
			ad.setCancelable(true);
			ad.setNegativeButton("Нет", new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Declining clears TOMARKET in both preferences and memory so the prompt is
					// not repeated; accepting also clears COMINMARKETFIRST and opens the Play
					// Store page.
					Editor e = App.getInstance().sp.edit();
					e.putBoolean("TOMARKET", false);
					App.getInstance().tomarket = false;
					e.commit();
				}

			});
			ad.setPositiveButton("Да", new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Editor e = App.getInstance().sp.edit();
					e.putBoolean("TOMARKET", false);
					e.putBoolean("COMINMARKETFIRST", false);
					App.getInstance().tomarket = false;
					e.commit();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renravel.ex")));
				}

			});

			dialog = ad.create();
			break;

		case 1111:
			ad = new AlertDialog.Builder(this);
			ad.setTitle(" ");
			ad.setMessage("Оцените пожалуйста приложение на Google Play. Спасибо");
			ad.setCancelable(true);
			ad.setNegativeButton("Не сейчас", new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Same handling as dialog 444, so either prompt switches off the other.
					Editor e = App.getInstance().sp.edit();
					e.putBoolean("TOMARKET", false);
					App.getInstance().tomarket = false;
					e.commit();
				}

			});
			ad.setPositiveButton("Да", new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Editor e = App.getInstance().sp.edit();
					e.putBoolean("TOMARKET", false);
					e.putBoolean("COMINMARKETFIRST", false);
					App.getInstance().tomarket = false;
					e.commit();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renravel.ex")));
				}

			});

			dialog = ad.create();
			break;

		}

		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().prevma = this;
		// The shown instance, for the dialogs App.h opens.
		App.getInstance().ma = this;

		// Read before the extra is removed so this start can still act on it.
		boolean b = getIntent().getBooleanExtra("not", false);
		// The extra is used once, so later starts of this instance don't open the screen again.
		getIntent().removeExtra("not");
		if (b)
			next(MA.FDOWNLOAD, null, null);

		// Only one prompt per start. The donation flag is cleared even if starting ActivityDonat
		// fails.
		if (App.getInstance().tomarket) {
			showDialog(1111);
		} else
			if (App.getInstance().todonat) {
				try {
					startActivity(new Intent(App.getInstance(), ActivityDonat.class));
				} catch (Exception e) {
				}
				Editor e = App.getInstance().sp.edit();
				e.putBoolean("TODONAT", false);
				App.getInstance().todonat = false;
				e.commit();
			} else
				if (!App.getInstance().message.equals("")) {
					// Dropping the cached dialog makes onCreateDialog build it again with the
					// current message.
					removeDialog(333);
					showDialog(333);
				}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
