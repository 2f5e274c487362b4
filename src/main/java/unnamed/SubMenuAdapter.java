/*
 * Lets code that expects a framework SubMenu drive a support sub-menu. MenuWrapperICS covers the
 * menu methods, and this class forwards the header, icon and item calls. Each setter returns this
 * wrapper, not the support object, so chained calls keep going through the framework type.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/** Wraps a support sub-menu as a framework SubMenu, handing each call to the sub-menu. */
public class SubMenuAdapter extends MenuWrapperICS implements SubMenu {
    public final Context context;
    public final SupportSubMenu subMenu;
    /** Wrapper of the sub-menu's own item, made on first use. */
    public MenuItem item;

    public SubMenuAdapter(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
        this.context = context;
        this.subMenu = subMenu;
    }

    /**
     * Returning this rather than the sub-menu's own result keeps a chained call on this wrapper.
     */
    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        subMenu.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        subMenu.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        subMenu.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        subMenu.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        subMenu.setHeaderView(view);
        return this;
    }

    @Override
    public void clearHeader() {
        subMenu.clearHeader();
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        subMenu.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        subMenu.setIcon(icon);
        return this;
    }

    /**
     * Gives the same wrapper object on each call for one sub-menu item.
     */
    @Override
    public MenuItem getItem() {
        MenuItem real = subMenu.getItem();
        // An item that is not a SupportMenuItem is already a framework item and is returned as it
        // is.
        if (!(real instanceof SupportMenuItem)) return real;
        // The wrapper is made once and then cached, so repeated calls return one object.
        if (item == null) item = new MenuItemWrapperICS(context, (SupportMenuItem) real);
        return item;
    }
}
