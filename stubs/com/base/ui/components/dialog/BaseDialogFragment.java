/*
 * Stand-in for com.base.ui.components.dialog.BaseDialogFragment (a base library not served here):
 * its subclasses use only what the support DialogFragment has.
 */
package com.base.ui.components.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base dialog fragment: the support DialogFragment as it is.
 */
public class BaseDialogFragment extends DialogFragment {
}
