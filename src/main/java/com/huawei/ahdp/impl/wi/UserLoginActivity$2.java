package com.huawei.ahdp.impl.wi;

/**
 * Calling run always ends in a NullPointerException, since throwing null raises one.
 */
class UserLoginActivity$2 implements Runnable {

	@Override
	public void run() {
		throw null;
	}

}
