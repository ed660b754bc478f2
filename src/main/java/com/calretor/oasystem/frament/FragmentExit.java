/*
 * Overrides five protected FragmentBase methods, initVariable through setNav, each with an empty
 * body, so it adds no behaviour.
 */
package com.calretor.oasystem.frament;

public class FragmentExit extends FragmentBase {

	@Override
	protected void initVariable() {

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {

	}

	@Override
	protected void setNav() {

	}
}
