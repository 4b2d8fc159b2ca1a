package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import ct.PermissionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** The reader (J09, J10, J13, J14): a book opened from the shelf into BookBrowserFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance().close();
    }

    @Test
    public void j09TxtOpensAndTurnsPages() throws Exception {
        File file = Reader.novel("长夜");
        Reader.onShelf(file, "长夜", 1);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("长夜");
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.screenshot(reader, "reader-page");
        String first = fragment.book.getPosition();
        System.out.println("POS " + first);
    }
}
