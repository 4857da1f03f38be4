package com.scoreloop.client.android.core.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The base of the library's dialogs.
 */
public class ScoreloopCustomDialog extends Dialog {

	/**
	 * A theme of 0 selects the context's default dialog theme.
	 */
	public ScoreloopCustomDialog(Context context, int theme) {
		super(context, theme);
	}
}
