package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.GWyuan.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() drives the activity through create, start, resume and visible, so its views are
     * attached before any tap is sent.
     */
    private ActivityController<PreviewPictureActivity> open(String url) {
        Intent intent = new Intent().putExtra("previewURL", url);
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
    }

    // A 200 x 100 picture, shown fit to the width of the screen with room above and below it.
    private ImageView openLoaded() throws Exception {
        File png = folder.newFile("photo.png");
        // ImageIO, from desktop Java, is available because Robolectric runs on the JVM; a 2:1
        // picture fit to the screen width leaves empty bands above and below it.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        PreviewPictureActivity activity = open("file://" + png.getPath()).get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        // Polls at most 200 times at 20 ms, about 4 s in total: the sleep lets the loader thread
        // finish, and idle() runs the result it posted to the main looper. The loop stops early
        // once MATRIX is set.
        for (int i = 0; i < 200 && photo.getScaleType() != ImageView.ScaleType.MATRIX; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the picture was not shown within the wait, so later assertions never run
        // against an empty view.
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
        return photo;
    }

    private static void tap(ImageView view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make one tap; both events go straight to
        // the view's dispatchTouchEvent, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsThePictureAndWritesEachZoomToTheMatrixText() throws Exception {
        ImageView photo = openLoaded();
        assertNotNull(photo.getDrawable());
        TextView matrix = ((PreviewPictureActivity) photo.getContext()).findViewById(R.id.tv_current_matrix);
        String before = matrix.getText().toString();

        // The middle of the view lies on the picture, since the picture is centred with room above
        // and below it.
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        tap(photo, x, y);
        // 100 ms between the taps is well inside Android's double-tap timeout, so the second tap
        // completes a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(photo, x, y);
        // The zoom may animate over several frames, so the loop waits up to 50 rounds of 10 ms
        // sleep plus 20 ms of looper time for the text to change.
        for (int i = 0; i < 50 && matrix.getText().toString().equals(before); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotEquals(before, matrix.getText().toString());
        // RectF's toString begins with RectF(, so the text now holds a rectangle written after the
        // zoom.
        assertTrue(matrix.getText().toString().startsWith("RectF("));
    }

    @Test
    public void aTapOutsideThePictureClosesTheScreenAndATapOnItDoesNot() throws Exception {
        ImageView photo = openLoaded();
        PreviewPictureActivity activity = (PreviewPictureActivity) photo.getContext();

        // The tap is followed by 400 ms, longer than the double-tap timeout, so it is handled as a
        // confirmed single tap on the picture.
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.isFinishing());

        // y = 5 lies in the empty band above the picture, so this single tap lands outside it.
        tap(photo, photo.getWidth() / 2f, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.isFinishing());
        // Closing also sets animation_right_out as the pending exit transition.
        assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aPictureThatCannotBeLoadedLeavesTheScreenOpenAndItStillCloses() throws Exception {
        // No file is written under this name, so loading fails.
        ActivityController<PreviewPictureActivity> controller = open("file://" + folder.getRoot() + "/none.png");
        // Gives the loader thread time to fail, then runs whatever it posted to the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView photo = controller.get().findViewById(R.id.iv_photo);
        // A scale type other than MATRIX shows that the picture's matrix setup never ran.
        assertNotEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
        assertFalse(controller.get().isFinishing());
        // Driving the rest of the lifecycle checks that a failed load does not stop the activity
        // from being destroyed.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
