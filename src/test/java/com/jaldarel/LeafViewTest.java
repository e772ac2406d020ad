/*
 * Robolectric tests for LeafView, run by starting MainActivity so that the view reads leaf.png
 * from the app's external files folder. The start helper writes a solid-colour picture there,
 * launches the activity and returns the view it set as content. The tests then check the view's
 * scaled leaf copies, that leaves fall and stop once the view is detached, that an absent picture
 * yields no leaves, and how one refresh moves leaves and one draw drops off-screen ones.
 */
package com.jaldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeafViewTest {

    /** Writes a width x width/2 leaf.png where MainActivity reads it, starts the app and returns its LeafView. */
    private LeafView start(int width) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        // Opaque colour, so the PNG holds a visible picture instead of a fully transparent one.
        picture.eraseColor(0xff2e7d32);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "leaf.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper so the view is attached and laid out before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The content frame's first child is the view MainActivity passed to setContentView.
        return (LeafView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsLeavesFallingFromThePicture() throws Exception {
        LeafView view = start(160);
        // From a 160x80 picture the three copies are 80x40, 64x32 and 48x24, each keeping the 2:1
        // ratio.
        assertEquals(80, view.leafPic[0].getWidth());
        assertEquals(40, view.leafPic[0].getHeight());
        assertEquals(64, view.leafPic[1].getWidth());
        assertEquals(32, view.leafPic[1].getHeight());
        assertEquals(48, view.leafPic[2].getWidth());
        assertEquals(24, view.leafPic[2].getHeight());

        View decor = view.getRootView();
        // The whole window is drawn once before waiting, so the view has been laid out and drawn
        // at least once.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least one leaf must have moved below 8% of the view's height during the roughly two
        // seconds of waiting above.
        float startY = view.getHeight() * 0.08f;
        assertTrue(view.leaves.stream().anyMatch(leaf -> leaf.y > startY));

        // Once the view is detached, its update thread ends and the leaves stay where they are.
        ((ViewGroup) view.getParent()).removeView(view);
        Thread.sleep(200);
        double fallen = view.leaves.stream().mapToDouble(leaf -> leaf.y).sum();
        Thread.sleep(200);
        // A delta of 0 demands the exact same sum, so no leaf may move at all after detaching.
        assertEquals(fallen, view.leaves.stream().mapToDouble(leaf -> leaf.y).sum(), 0);
    }

    @Test
    public void missingPictureStartsWithNoLeaves() throws Exception {
        // No leaf.png is written here, so the view gets a path with no file behind it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        Thread.sleep(200);
        LeafView view = (LeafView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view.leaves.isEmpty());
    }

    @Test
    public void pictureAsWideAsACopyKeepsAllCopies() throws Exception {
        // At 64 pixels the picture is as wide as one copy; every copy must still be usable.
        LeafView view = start(64);
        for (Bitmap copy : view.leafPic) {
            assertFalse(copy.isRecycled());
        }
    }

    @Test
    public void leavesFallBySizeAndAreDroppedPastTheEdges() throws Exception {
        LeafView view = start(160);
        view.isRunning = true; // no update thread: the test makes each update itself
        LeafView.Leaf[] falling = new LeafView.Leaf[3];
        for (int size = 0; size < 3; size++) {
            falling[size] = view.mLeafFactory.generateLeaf();
            falling[size].size = size;
            view.leaves.add(falling[size]);
        }
        // refresh is private, so it is looked up and opened through reflection.
        Method refresh = LeafView.RunThread.class.getDeclaredMethod("refresh");
        refresh.setAccessible(true);
        // The RunThread instance is never started; refresh runs once on the test thread.
        refresh.invoke(view.new RunThread());
        // One refresh moves a size-0 leaf down by 0.7, size 1 by 1.0 and size 2 by 1.3.
        assertEquals(0.7f, falling[0].y - falling[0].startY, 1e-4f);
        assertEquals(1.0f, falling[1].y - falling[1].startY, 1e-4f);
        assertEquals(1.3f, falling[2].y - falling[2].startY, 1e-4f);

        int w = view.getWidth(), h = view.getHeight();
        // The edges kept are x from -100 to w+20 and y up to h+20; each dropped place lies one
        // pixel further out.
        float[][] kept = {{w / 2, h + 20}, {-100, h / 2}, {w + 20, h / 2}}; // 80 px wide leaves
        float[][] dropped = {{w / 2, h + 21}, {-101, h / 2}, {w + 21, h / 2}};
        view.leaves.clear();
        for (float[][] places : new float[][][] {kept, dropped}) {
            for (float[] place : places) {
                LeafView.Leaf leaf = view.mLeafFactory.generateLeaf();
                leaf.size = 0;
                leaf.x = place[0];
                leaf.y = place[1];
                view.leaves.add(leaf);
            }
        }
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        // One draw must remove the three dropped leaves and keep the three kept ones.
        assertEquals(3, view.leaves.size());
        for (LeafView.Leaf leaf : view.leaves) {
            assertTrue(leaf.x >= -100 && leaf.x <= w + 20 && leaf.y <= h + 20);
        }
    }
}
