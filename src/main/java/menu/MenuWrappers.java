/*
 * Builds java.lang.reflect.Proxy instances of MenuItem or SubMenu. Each one passes every method
 * call to the support object it wraps, equals, hashCode and toString included.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/** Wraps support menu items and submenus as framework ones that hand every call on. */
final class MenuWrappers {
  static MenuItem wrapMenuItem(Context context, SupportMenuItem item) {
    return wrap(MenuItem.class, item);
  }

  static SubMenu wrapSubMenu(Context context, SupportSubMenu subMenu) {
    return wrap(SubMenu.class, subMenu);
  }

  private static <T> T wrap(Class<T> type, T wrapped) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          try {
            return method.invoke(wrapped, args);
          } catch (InvocationTargetException e) {
            // Rethrows the wrapped object's own exception instead of the reflection wrapper, so
            // callers see the same exception a direct call would throw.
            throw e.getCause();
          }
        }));
  }
}
