/*
 * A fragment whose view is the pay layout from the fund app's R class, inflated with attachToRoot
 * false so the fragment manager attaches it.
 */
package com.solnerel.pay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PayFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(com.solnerel.kaoshi.fund.R.layout.pay, container, false);
	}
}
