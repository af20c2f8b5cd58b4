/*
 * Hosts a RecordingsFragment built with argument 1 as its single fragment, and launch starts it
 * from any context.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

public class RecordingsActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return RecordingsFragment.newInstance(1);
	}

	public static void launch(Context context) {
		context.startActivity(new Intent(context, RecordingsActivity.class));
	}
}
