/*
 * Returns option text unchanged, null included.
 */
package com.solnerel.data;

/** Prepares option text for display; the bank stores option B plainly, so it is shown as stored. */
public class ContentHelper {
	public String formatOption(String option) {
		return option;
	}
}
