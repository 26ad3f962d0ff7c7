/*
 * Shows or hides three menu entries by mapping each known action id to a fixed position (0, 1 or
 * 2) in the wrapped menu, so the menu's item order must match that mapping.
 */
package com.mileren.android.libraries.gfx.engine.controllers;

import android.view.Menu;
import android.view.MenuItem;

import com.mileren.android.libraries.gfx.engine.R;

public class MenuController {

	private Menu menu;

	public MenuController(Menu m) {
		this.menu = m;
	}

	public void hideItem(int buttonId) {

		MenuItem item = null;

		// Only these three ids pick an item; any other id leaves item null, and setVisible below
		// then throws a NullPointerException.
		if (buttonId == R.id.action_mute_on)
			item = menu.getItem(0);
		else if (buttonId == R.id.action_mute_off)
			item = menu.getItem(1);
		else if (buttonId == R.id.action_menu_photo)
			item = menu.getItem(2);

		item.setVisible(false);

	}

	public void showItem(int buttonId) {

		MenuItem item = null;

		if (buttonId == R.id.action_mute_on)
			item = menu.getItem(0);
		else if (buttonId == R.id.action_mute_off)
			item = menu.getItem(1);
		else if (buttonId == R.id.action_menu_photo)
			item = menu.getItem(2);

		item.setVisible(true);

	}

}
