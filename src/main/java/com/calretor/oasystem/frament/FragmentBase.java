package com.calretor.oasystem.frament;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Runs the hooks in the order ActivityBase uses (initVariable, initView, setNav, initData,
 * setViewClick), once the fragment's activity and view exist.
 */
public abstract class FragmentBase extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initVariable();
		initView();
		setNav();
		initData();
		setViewClick();
	}

	protected abstract void initVariable();

	protected abstract void initView();

	protected abstract void initData();

	protected abstract void setViewClick();

	protected abstract void setNav();
}
