/*
 * Mutable bean holding one group name, null until setName is called.
 */
package com.huawei.ahdp.impl.wi.cs;

public class Group {
	public String name;

	public Group() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
