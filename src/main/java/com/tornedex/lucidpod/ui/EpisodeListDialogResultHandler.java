/*
 * Toggles the activity's subscription when the dialog ends with OK. A CANCEL result leaves the
 * subscription unchanged.
 */
package com.tornedex.lucidpod.ui;

class EpisodeListDialogResultHandler implements DialogResultListener
{
	final EpisodeListActivity activity;

	EpisodeListDialogResultHandler(EpisodeListActivity episodeListActivity)
	{
		activity = episodeListActivity;
	}

	@Override
	public void onResult(DialogResult result)
	{
		if (result == DialogResult.OK) activity.toggleSubscription();
	}
}
