package com.ixmelor.android.myentity;

import java.util.List;

/**
 * A menu entry of a third-party app in its chat (table T_APPMENU). menuType is "URL" (open
 * menuValue), "KEY" (send menuValue as a command), "MENU" (show subMenu) or "LOCALIZED" (a screen
 * of this application).
 */
public class AppMenu {

	public String menuId;

	public String menuName;

	public String menuType;

	public String menuValue;

	public List<AppMenu> subMenu;

	public AppMenu() {
	}

}
