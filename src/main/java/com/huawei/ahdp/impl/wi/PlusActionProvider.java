/*
 * Action provider that presents its menu item as a submenu with a single entry labeled from
 * R.string.modify_pwd_menu; tapping it posts message 51 to a handler shared by all instances.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Context;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.huawei.ahdp.R;

public class PlusActionProvider extends ActionProvider {
	public final Context context;
	/**
	 * Static, so setHandler replaces the target for every provider; the default Handler binds to
	 * the Looper of the thread that first loads this class.
	 */
	public static Handler handler = new Handler();

	public PlusActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	public static void setHandler(Handler handler)
	{
		PlusActionProvider.handler = handler;
	}

	// 以子菜单形式显示
	@Override
	public final boolean hasSubMenu() {
		return true;
	}

	// 当此提供程序的子菜单打开时调用
	@Override
	public final void onPrepareSubMenu(SubMenu menu) {
		// 清除菜单
		menu.clear();
		menu.add(context.getString(R.string.modify_pwd_menu)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (handler != null)
				{
					handler.sendEmptyMessage(51);
				}
				return true;
			}
		});
	}

	// 创建将为一个菜单项显示的视图
	@Override
	public final View onCreateActionView() { return null; }
}
