/*
 * Binds one DownloadItem to a row view. The constructor fills in the title, wires the start button
 * to DownloadService.startForThis, registers itself as the item's bound view and draws the current
 * state. updateStatus shows the progress bar while the item is CURRENT, and otherwise shows the
 * start button, hidden entirely once the item is DONE or ERROR.
 */
package com.renravel.ex;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemView {

	ProgressBar pb;
	DownloadItem bindItem = null;
	View bindView;
	TextView tvstatus;

	public DownloadItemView(DownloadItem di, View v) {
		bindItem = di;
		bindView = v;

		v.findViewById(R.id.downstart).setOnClickListener(startListener);
		((TextView) v.findViewById(R.id.downname)).setText(di.getTitle());
		tvstatus = ((TextView) v.findViewById(R.id.downinfo));
		pb = (ProgressBar) v.findViewById(R.id.downpb);

		pb.setMax(100);
		// Registered before the first draw, so later item updates redraw this row.
		di.setBindview(this);
		updateStatus();
	}

	public void updateStatus() {
		if (bindItem.getStatus() == DownloadItem.Status.CURRENT) {
			pb.setVisibility(View.VISIBLE);
			// The percentage multiplies before dividing so integer division keeps precision. For
			// example, 250 of 1000 bytes gives 25.
			pb.setProgress((int) (100 * bindItem.getBytedownloaded() / bindItem
					.getLength()));
			bindView.findViewById(R.id.downstart)
					.setVisibility(View.INVISIBLE);
			bindView.findViewById(R.id.downstart).setEnabled(false);
		} else {
			pb.setVisibility(View.INVISIBLE);
			bindView.findViewById(R.id.downstart).setVisibility(View.VISIBLE);
			bindView.findViewById(R.id.downstart).setEnabled(true);
			if (bindItem.getStatus() == DownloadItem.Status.DONE)
				bindView.findViewById(R.id.downstart).setVisibility(View.GONE);
			if (bindItem.getStatus() == DownloadItem.Status.ERROR)
				bindView.findViewById(R.id.downstart).setVisibility(View.GONE);
		}
		tvstatus.setText(bindItem.getTextstatus()+" ");

	}

	View.OnClickListener startListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			App.getInstance().DS.startForThis(bindItem);
		}
	};

}
