package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Keeps one adapter per extended item or submenu, so repeated lookups return the same wrapper.
 * Other items pass through unchanged.
 */
public abstract class MenuWrapper {
    public final Context context;
    public SmallArrayMap<ExtendedMenuItem, MenuItem> menuItemCache;
    public SmallArrayMap<ExtendedSubMenu, SubMenu> subMenuCache;

    public final MenuItem getMenuItemWrapper(final MenuItem supportObj) {
        MenuItem wrapper = supportObj;
        if (supportObj instanceof ExtendedMenuItem) {
            final ExtendedMenuItem supportReal = (ExtendedMenuItem) supportObj;
            // The cache is created lazily on the first extended item.
            if (menuItemCache == null) menuItemCache = new SmallArrayMap<>();
            // A null result means a miss, so a new adapter is built and stored.
            wrapper = menuItemCache.getOrDefault(supportObj, null);
            if (wrapper == null) {
                wrapper = new MenuItemAdapter(context, supportReal);
                menuItemCache.put(supportReal, wrapper);
            }
        }
        return wrapper;
    }

    public MenuWrapper(Context resources) {
        this.context = resources;
    }

    public final SubMenu getSubMenuWrapper(final SubMenu subMenu) {
        if (subMenu instanceof ExtendedSubMenu) {
            final ExtendedSubMenu supportSubMenu = (ExtendedSubMenu) subMenu;
            if (subMenuCache == null) subMenuCache = new SmallArrayMap<ExtendedSubMenu, SubMenu>();
            SubMenu wrapper = subMenuCache.get(supportSubMenu);
            if (wrapper == null) {
                wrapper = new SubMenuAdapter(context, supportSubMenu);
                subMenuCache.put(supportSubMenu, wrapper);
            }
            return wrapper;
        }
        return subMenu;
    }
}
