/*
 * Builds the main activity under Robolectric with native graphics. One test checks the three tabs
 * and the Donate menu entry, then draws the decor view into a bitmap and saves it as a PNG under
 * target. The other starts the activity with an action intent and checks which tab opens.
 */
package it.valrevan.tftpcs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app: its tabs, its menu, and a screenshot of the window (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTabsAndMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabWidget tabs = activity.tabHost.getTabWidget();
        // The tabs come in a fixed order (Client, Server, Task list), and Client is selected at
        // start.
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Client", "Server", "Task list"};
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        assertEquals("tftp_client", activity.tabHost.getCurrentTabTag());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Donate", menu.findItem(R.id.donate).getTitle());

        // Native graphics mode makes draw render real pixels; the bitmap is sized to the decor
        // view as setup laid it out.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    @Test
    public void showTaskListActionOpensTaskListTab() {
        // The action string is used as it stands; the activity must both select the task list tab
        // and record it in currentTab.
        Intent intent = new Intent("show_stask_list");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("tftp_task_list", activity.tabHost.getCurrentTabTag());
        assertEquals("tftp_task_list", activity.currentTab);
    }
}
