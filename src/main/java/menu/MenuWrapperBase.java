/*
 * Keeps one wrapper per support menu item and per support submenu, so repeated requests for the
 * same object return the same wrapper until its entry is removed. Wrappers are made by
 * MenuWrappers on first request and kept in maps that are created lazily. The clear and remove
 * methods drop cache entries so the cache follows items that leave the menu.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Iterator;
import java.util.Map;

import androidx.collection.ArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

abstract class MenuWrapperBase<T> extends MenuWrapper<T> {
  final Context context;

  /**
   * Keyed by the wrapped support object. Both maps stay null until the first support item or
   * submenu is wrapped, which is why every other method null-checks them.
   */
  private Map<SupportMenuItem, MenuItem> menuItemWrappers;
  private Map<SupportSubMenu, SubMenu> subMenuWrappers;

  MenuWrapperBase(Context context, T wrappedObj) {
    super(wrappedObj);
    this.context = context;
  }

  final MenuItem getMenuItemWrapper(final MenuItem menuItem) {
    if (menuItem instanceof SupportMenuItem) {
      final SupportMenuItem item = (SupportMenuItem) menuItem;
      if (menuItemWrappers == null) {
        menuItemWrappers = new ArrayMap<>();
      }
      MenuItem wrapper = menuItemWrappers.get(menuItem);
      if (wrapper == null) {
        wrapper = MenuWrappers.wrapMenuItem(context, item);
        menuItemWrappers.put(item, wrapper);
      }
      return wrapper;
    }
    // Objects that are not support types are returned unwrapped and are never cached.
    return menuItem;
  }

  final SubMenu getSubMenuWrapper(final SubMenu subMenu) {
    if (subMenu instanceof SupportSubMenu) {
      final SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;
      if (subMenuWrappers == null) {
        subMenuWrappers = new ArrayMap<>();
      }
      SubMenu wrapper = subMenuWrappers.get(supportSubMenu);
      if (wrapper == null) {
        wrapper = MenuWrappers.wrapSubMenu(context, supportSubMenu);
        subMenuWrappers.put(supportSubMenu, wrapper);
      }
      return wrapper;
    }
    return subMenu;
  }

  final void clearWrappers() {
    if (menuItemWrappers != null) {
      menuItemWrappers.clear();
    }
    if (subMenuWrappers != null) {
      subMenuWrappers.clear();
    }
  }

  /**
   * Drops every cached item wrapper whose item has the given group id and leaves submenu wrappers
   * in place. Removal goes through the key-set iterator so the map is not changed during
   * iteration.
   */
  final void removeGroup(final int groupId) {
    if (menuItemWrappers == null) {
      return;
    }
    final Iterator<SupportMenuItem> iterator = menuItemWrappers.keySet().iterator();
    while (iterator.hasNext()) {
      if (groupId == iterator.next().getGroupId()) {
        iterator.remove();
      }
    }
  }

  final void removeItem(final int id) {
    if (menuItemWrappers == null) {
      return;
    }
    final Iterator<SupportMenuItem> iterator = menuItemWrappers.keySet().iterator();
    while (iterator.hasNext()) {
      if (id == iterator.next().getItemId()) {
        iterator.remove();
        // Only the first item with a matching id is dropped, unlike removeGroup, which scans all
        // entries.
        break;
      }
    }
  }
}
