/*
 * Base for menu wrappers bound to one Context that turn support-library menu items and submenus
 * into platform MenuItem and SubMenu objects. Two separate caches, one per lookup method, are
 * keyed by the support object and filled on demand, so every lookup of the same support object
 * after the first gets the stored adapter.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Keeps one adapter per support item or submenu, so repeated lookups return the same wrapper.
 * Other items pass through unchanged.
 */
public abstract class MenuWrapper {
    public final Context context;
    /**
     * Null until the first SupportMenuItem is looked up; maps each support item to its
     * MenuItemWrapperICS.
     */
    public SimpleArrayMap<SupportMenuItem, MenuItem> menuItemCache;
    /**
     * Null until the first SupportSubMenu is looked up, created lazily just like the item cache.
     */
    public SimpleArrayMap<SupportSubMenu, SubMenu> subMenuCache;

    public final MenuItem getMenuItemWrapper(final MenuItem supportObj) {
        MenuItem wrapper = supportObj;
        if (supportObj instanceof SupportMenuItem) {
            final SupportMenuItem supportReal = (SupportMenuItem) supportObj;
            // The cache is created lazily on the first support item.
            if (menuItemCache == null) menuItemCache = new SimpleArrayMap<>();
            // getOrDefault with a null default behaves as get, so a miss yields null and triggers
            // creation.
            wrapper = menuItemCache.getOrDefault(supportObj, null);
            if (wrapper == null) {
                wrapper = new MenuItemWrapperICS(context, supportReal);
                menuItemCache.put(supportReal, wrapper);
            }
        }
        // A non-support item, or null, falls through as the same reference that was passed in.
        return wrapper;
    }

    public MenuWrapper(Context context) {
        this.context = context;
    }

    public final SubMenu getSubMenuWrapper(final SubMenu subMenu) {
        if (subMenu instanceof SupportSubMenu) {
            final SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;
            if (subMenuCache == null) subMenuCache = new SimpleArrayMap<SupportSubMenu, SubMenu>();
            SubMenu wrapper = subMenuCache.get(supportSubMenu);
            if (wrapper == null) {
                wrapper = new SubMenuAdapter(context, supportSubMenu);
                subMenuCache.put(supportSubMenu, wrapper);
            }
            return wrapper;
        }
        // Anything that is not a SupportSubMenu, including null, is returned as is.
        return subMenu;
    }
}
