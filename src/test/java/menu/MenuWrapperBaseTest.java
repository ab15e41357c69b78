/*
 * Tests the wrapper cache of MenuWrapperBase, using fake items built with java.lang.reflect.Proxy
 * whose equals and hashCode go by identity. It checks that a support item or submenu gets one
 * cached wrapper and that plain framework items pass through unwrapped. It also checks that
 * removeGroup, removeItem and clearWrappers drop cached wrappers.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.SubMenu;

import java.lang.reflect.Proxy;

import org.junit.Test;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

public class MenuWrapperBaseTest {
  private final MenuWrapperBase<Object> menu = new MenuWrapperBase<Object>(null, new Object()) {};

  /** A menu item or submenu of the given type that answers its ids and a title. */
  private static <T> T item(Class<T> type, int id, int groupId) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          switch (method.getName()) {
            case "getItemId": return id;
            case "getGroupId": return groupId;
            case "getTitle": return "item " + id;
            // Identity-based hashCode and equals, so two fakes with the same ids are still
            // different keys.
            case "hashCode": return System.identityHashCode(self);
            case "equals": return self == args[0];
            default: return null;
          }
        }));
  }

  @Test
  public void oneWrapperPerSupportItemHandingCallsOn() {
    SupportMenuItem item = item(SupportMenuItem.class, 1, 0);
    MenuItem wrapper = menu.getMenuItemWrapper(item);
    assertSame(wrapper, menu.getMenuItemWrapper(item));
    // The wrapper hands getTitle on to the fake item.
    assertEquals("item 1", wrapper.getTitle());
    SupportSubMenu subMenu = item(SupportSubMenu.class, 2, 0);
    assertSame(menu.getSubMenuWrapper(subMenu), menu.getSubMenuWrapper(subMenu));
    // A support submenu is wrapped, not returned as it is.
    assertNotSame(subMenu, menu.getSubMenuWrapper(subMenu));

    MenuItem plainItem = item(MenuItem.class, 3, 0);
    // Plain framework items and submenus come back as they are, with no wrapper.
    assertSame(plainItem, menu.getMenuItemWrapper(plainItem));
    SubMenu plainSubMenu = item(SubMenu.class, 4, 0);
    assertSame(plainSubMenu, menu.getSubMenuWrapper(plainSubMenu));
  }

  @Test
  public void removalsDropTheCachedWrappers() {
    // Items 0 and 1 are in group 7; items 2 and 3 share id 5 in group 8.
    SupportMenuItem[] items = {item(SupportMenuItem.class, 1, 7), item(SupportMenuItem.class, 2, 7),
        item(SupportMenuItem.class, 5, 8), item(SupportMenuItem.class, 5, 8)};
    MenuItem[] wrappers = new MenuItem[items.length];
    for (int i = 0; i < items.length; i++) wrappers[i] = menu.getMenuItemWrapper(items[i]);

    menu.removeGroup(7);
    menu.removeItem(5);
    int dropped = 0;
    for (int i = 0; i < items.length; i++) {
      // Sets bit i when item i gets a new wrapper, meaning its cached one was dropped; 0b0111
      // means items 0, 1 and 2 were dropped.
      if (wrappers[i] != menu.getMenuItemWrapper(items[i])) dropped += 1 << i;
    }
    // Both items of group 7, and one of the two with id 5.
    assertTrue(dropped == 0b0111 || dropped == 0b1011);

    // Asking again after the removals caches a fresh wrapper, which clearWrappers must then drop
    // too.
    MenuItem kept = menu.getMenuItemWrapper(items[2]);
    menu.clearWrappers();
    assertNotSame(kept, menu.getMenuItemWrapper(items[2]));
  }
}
