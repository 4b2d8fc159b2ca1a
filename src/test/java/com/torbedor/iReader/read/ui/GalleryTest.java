/*
 * Builds a two-chapter .epub in the app's files dir, with a red image in chapter one and a blue
 * one in chapter two. It opens the book through the shelf, screenshots the page to find the red
 * pixels and taps their centre. The test then checks that the gallery opens at that image, pivoted
 * at the tap point, that a pinch scales it without moving its translation, that a swipe reaches
 * the blue image, and that a tap closes it. Helpers build the zip, render views to bitmaps and
 * send hand-built MotionEvents straight to views.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.StandInServer;
import support.Reader;
import support.Screens;

/** An .epub's image on its page, tapped: the gallery opens at it, zooms, swipes to the book's next image and closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {

    /**
     * Opaque colours the test matches exactly, pixel by pixel, in the page screenshot and in the
     * gallery's bitmaps.
     */
    private static final int RED = 0xffdd2222;
    private static final int BLUE = 0xff2244dd;

    @Test
    public void tappedImageOpensTheGalleryWhichZoomsSwipesAndCloses() throws Exception {
        StandInServer.startShared();
        Reader.onShelf(epub("画册"), "画册", 2);
        Activity_BookBrowser_TXT reader = Reader.openFromShelf("画册");
        View decor = reader.getWindow().getDecorView();

        // The first chapter's image is drawn on its page; the user taps it.
        Rect red = area(shot(decor), RED);
        assertNotNull("the image is on the page", red);
        Screens.screenshot(reader, "gallery-page");
        View page = find(decor, BookView.class);
        int[] at = new int[2];
        // The screenshot is in window coordinates but tap dispatches to the page view, so the
        // page's window offset is subtracted. For example, a page at (0, 72) with the red centre
        // at (180, 300) gets a tap at (180, 228).
        page.getLocationInWindow(at);
        tap(page, red.centerX() - at[0], red.centerY() - at[1]);
        Reader.idle(300);

        GalleryRelativeLayout gallery = find(decor, GalleryRelativeLayout.class);
        assertNotNull("the gallery is open", gallery);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Fetches the page view by an id equal to its position, so page 0 is found with id 0.
        PinchImageView image = (PinchImageView) pager.findViewById(0);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(RED, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
        Screens.screenshot(reader, "gallery");

        // It opened growing from the picture's place on the page.
        assertEquals(red.centerY() - at[1], image.getPivotY(), 1f);

        // Two fingers spread apart: the image grows beyond its starting size, from where it stood.
        float[] before = new float[9];
        // The nine matrix values are saved so the translation can be compared after the pinch.
        image.getImageMatrix().getValues(before);
        pinch(image, 200, 600);
        // The spread from 200 to 600 px must raise the scale above the starting scale. Translation
        // stays within half a pixel because the pinch is centred on the view.
        assertTrue(image.mScaleAdjust > image.mStartingScale);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertEquals(before[Matrix.MTRANS_X], after[Matrix.MTRANS_X], 0.5f);
        assertEquals(before[Matrix.MTRANS_Y], after[Matrix.MTRANS_Y], 0.5f);

        // A swipe to the left: the book's next image, from its second chapter.
        swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        Reader.idle(1000);
        assertEquals(1, pager.getCurrentItem());
        PinchImageView next = (PinchImageView) pager.findViewById(1);
        Bitmap second = ((BitmapDrawable) next.getDrawable()).getBitmap();
        assertEquals(BLUE, second.getPixel(second.getWidth() / 2, second.getHeight() / 2));

        // A tap on the image at its starting size closes the gallery: the page is back.
        tap(next, next.getWidth() / 2f, next.getHeight() / 2f);
        Reader.idle(500);
        assertNull(find(decor, GalleryRelativeLayout.class));
        // With the gallery gone, the red image is visible on the page again.
        assertNotNull(area(shot(decor), RED));
    }

    /** A book of two chapters, each with an image (red, then blue) among its text. */
    private static File epub(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name + ".epub");
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // Written first, as the EPUB container format expects of the mimetype entry.
            put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            // container.xml points the reader at OEBPS/content.opf.
            put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            // The spine orders c1 before c2, which puts red before blue and makes blue the
            // gallery's second image. Image paths in the chapters are relative to OEBPS/text.
            put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package><metadata><dc:title>" + name + "</dc:title></metadata><manifest>"
                    + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"i1\" href=\"images/red.png\" media-type=\"image/png\"/>"
                    + "<item id=\"i2\" href=\"images/blue.png\" media-type=\"image/png\"/>"
                    + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/text/c1.xhtml", ("<html><body><h1>第一章 红</h1><p>红色的方块在下面。</p>"
                    + "<p><img src=\"../images/red.png\" alt=\"红色的方块\"/></p><p>方块之后的文字。</p></body></html>").getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/text/c2.xhtml", ("<html><body><h1>第二章 蓝</h1>"
                    + "<p><img src=\"../images/blue.png\" alt=\"蓝色的方块\"/></p></body></html>").getBytes(StandardCharsets.UTF_8));
            // Red is landscape at 300×200 and blue is portrait at 200×300.
            put(zip, "OEBPS/images/red.png", png(300, 200, RED));
            put(zip, "OEBPS/images/blue.png", png(200, 300, BLUE));
        }
        return f;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        // Each entry is opened, written in full and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so each pixel keeps the exact colour that the equality checks compare;
        // the quality argument does not affect PNG output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap shot(View decor) {
        // Renders the whole decor into a bitmap of its current size; with NATIVE graphics the
        // pixels are real.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    /** The bounds of the pixels of that colour, or null. */
    private static Rect area(Bitmap b, int color) {
        Rect r = null;
        // Only every second row and column is sampled, a quarter of the pixels, so a band one
        // pixel wide can be missed. The first hit at (10, 20) gives Rect(10, 20, 11, 21); a later
        // hit at (14, 26) extends it with union to Rect(10, 20, 14, 26).
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (b.getPixel(x, y) == color) {
                    if (r == null) {
                        r = new Rect(x, y, x + 1, y + 1);
                    } else {
                        r.union(x, y);
                    }
                }
            }
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View v, float x, float y) {
        // Down and up share the same down time and are 50 ms apart at one point, so they read as a
        // tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void swipe(View v, float fromX, float toX, float y) {
        // Ten moves 20 ms apart, each interpolated along x, then the up at 220 ms. For example,
        // step 5 is halfway between fromX and toX.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Two fingers about the view's centre, their distance going from one span to the other. */
    private static void pinch(View v, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        // The first finger goes down alone, so only pointer 0 is in the event.
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The second pointer's index, 1, is packed into the action bits, so the view sees pointer
        // 1 go down.
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // Each move sets the span linearly between fromSpan and toSpan while the centre stays
            // fixed.
            v.dispatchTouchEvent(fingers(t, t + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        // Pointer 1 lifts first while both are still reported; then the last finger ends the
        // gesture with ACTION_UP.
        v.dispatchTouchEvent(fingers(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        v.dispatchTouchEvent(fingers(t, t + 240, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    /**
     * Builds one event with count pointers whose ids are 0 to count-1. Pointer 0 is span/2 left of
     * the centre and pointer 1 is span/2 right of it; with cx 180 and span 200, they sit at x 80
     * and 280. The trailing arguments set meta state, button state and flags to 0 and both
     * precisions to 1.
     */
    private static MotionEvent fingers(long down, long time, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
