/*
 * Launches the main screen against the stub server and checks its layout. One test expects the
 * search and downloads lists both shown, the toolbar titled with the app name, and the menu item
 * R.id.prixdetailedlogossobral present and visible. The other saves and restores the view
 * hierarchy state of the root layout and its first child, as a rotation would, and expects the
 * toolbar to stay shown.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void launcherOpensMainScreenWithBothListsTitleAndSearch() throws Exception {
        Activity main = Phone.launch();

        assertTrue(main instanceof MainActivity);
        View searchList = main.findViewById(R.id.main_search);
        View downloadsList = main.findViewById(R.id.main_downloads);
        assertTrue(searchList.isShown());
        assertTrue(downloadsList.isShown());
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.prixdetailedlogossobral));
        assertTrue(toolbar.getMenu().findItem(R.id.prixdetailedlogossobral).isVisible());
    }

    @Test
    public void mainScreenLayoutsGetTheirStateBackAsAfterARotation() throws Exception {
        Activity main = Phone.launch();
        // The root layout is the first child of the content frame.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Views save hierarchy state only when they have an id, so the layout and its first child
        // get fresh ids to take part in the save.
        layout.setId(View.generateViewId());
        layout.getChildAt(0).setId(View.generateViewId());
        SparseArray<Parcelable> state = new SparseArray<>();
        layout.saveHierarchyState(state);
        // the coordinator and the app bar each restore their own state type
        layout.restoreHierarchyState(state);
        assertTrue(main.findViewById(R.id.main_toolbar).isShown());
    }
}
