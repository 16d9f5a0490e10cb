/*
 * Exercises the CameraCustomScanner activity in four areas: user slots backed by image files in
 * the userFacesPath folder, face-detection callbacks fed with made-up preview frames, text
 * messages that show toasts or finish the activity, and the core requests that open and close it.
 * Tests that need the core start the app first; the others only set the paths and build the
 * scanner on its own. Each frame has a uniform background and a uniform face block, so frames
 * differ only in the brightness of those two regions.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraCustomScannerTest {

    private static final int[] USERS = {R.id.user0, R.id.user1};

    private static CameraCustomScanner scanner() {
        ZihomeServiceMainActivity.setPaths();
        new File(ZihomeServiceMainActivity.userFacesPath).mkdirs();
        return Robolectric.buildActivity(CameraCustomScanner.class).setup().get();
    }

    private static void click(CameraCustomScanner s, int id) {
        s.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private static String label(CameraCustomScanner s, int id) {
        return ((Button) s.findViewById(id)).getText().toString();
    }

    /** A 640 x 480 preview frame (the camera's default): gray background, the face in the middle half. */
    private static byte[] frame(int background, int face) {
        // Luma plane of 640*480 bytes plus half as much again for colour: 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) background);
        // Rows 120 to 359 and columns 160 to 479 of the luma plane, the middle half in each
        // direction, take the face value, and the colour bytes keep the background value.
        for (int y = 120; y < 360; y++) {
            Arrays.fill(frame, y * 640 + 160, y * 640 + 480, (byte) face);
        }
        return frame;
    }

    private static void faces(CameraCustomScanner s, byte[] frame, int count) {
        // The frame goes to the preview callback first, so the face detections that follow refer
        // to it.
        shadowOf(s.camera).invokePreviewCallback(frame);
        Camera.Face face = new Camera.Face();
        // Face rectangles use the camera's -1000..1000 coordinates, so -500..500 is the middle
        // half of the frame, where frame() puts the face block.
        face.rect = new Rect(-500, -500, 500, 500);
        for (int i = 0; i < count; i++) {
            // Each detection is handled before the next by idling the looper.
            s.onFaceDetection(new Camera.Face[] {face}, s.camera);
            AppTestSupport.idle();
        }
    }

    @Test
    public void usersAreSetUpRenamedAndShownAfterRestart() throws Exception {
        ZihomeServiceMainActivity.setPaths();
        File dir = new File(ZihomeServiceMainActivity.userFacesPath);
        dir.mkdirs();
        // 0_3.txt is no image; 7 is no user slot
        for (String name : new String[] {"0_1.pgm", "0_2.pgm", "0_3.txt", "1_1.pgm", "7_1.pgm"}) {
            // Every file holds the same minimal 1x1 PGM image.
            Files.write(new File(dir, name).toPath(), "P5\n1 1\n255\nx".getBytes("US-ASCII"));
        }
        ActivityController<CameraCustomScanner> controller = Robolectric.buildActivity(CameraCustomScanner.class).setup();
        CameraCustomScanner s = controller.get();
        // User 1 is given a name first, so the labels below show that New with an empty name
        // resets the slot to its default name and deletes its images.
        CameraCustomScanner.userNames[1] = "Bob";
        String[] names = {"Ann", ""};
        int[] dialogs = {R.id.renameButton, R.id.newButton};
        for (int user = 0; user < 2; user++) {
            click(s, USERS[user]);
            click(s, dialogs[user]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(names[user]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
        }
        // The bracketed count is the slot's images: 0_1 and 0_2 count, while 0_3.txt is not an
        // image and 7_1 has no slot.
        assertEquals("Ann (2)", label(s, R.id.user0));
        assertEquals("User2 (0)", label(s, R.id.user1));
        assertFalse(new File(dir, "1_1.pgm").exists());

        controller.pause().stop().destroy();
        // Overwriting the static names shows that the next activity restores the names itself
        // instead of relying on the static array.
        Arrays.fill(CameraCustomScanner.userNames, "lost");
        s = Robolectric.buildActivity(CameraCustomScanner.class).setup().get();
        assertEquals("Ann (2)", label(s, R.id.user0));
        assertEquals("User2 (0)", label(s, R.id.user1));
    }

    @Test
    public void facesAndMessagesReachTheScreen() {
        CameraCustomScanner s = scanner();
        // With no front camera registered in the shadow, starting the camera only shows a toast.
        s.sendMessage(CameraCustomScanner.MSG_START_CAMERA);
        AppTestSupport.idle();
        assertEquals("No front camera", ShadowToast.getTextOfLatestToast());

        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-500, -500, 500, 500);
        // Two faces and then one give faceCounter 2, so it counts consecutive callbacks that found
        // faces, not faces; a callback with none resets it to 0.
        s.onFaceDetection(new Camera.Face[] {face, face}, null);
        s.onFaceDetection(new Camera.Face[] {face}, null);
        AppTestSupport.idle();
        assertTrue(s.faceView.facesFound);
        assertEquals(2, s.faceCounter);
        s.onFaceDetection(new Camera.Face[0], null);
        AppTestSupport.idle();
        assertFalse(s.faceView.facesFound);
        assertEquals(0, s.faceCounter);

        s.sendMessage("display:Hello");
        AppTestSupport.idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // A "displayL:" message shows a long toast, where "display:" shows a short one; the shown
        // text stops at the next colon.
        s.sendMessage("displayL:Welcome:home");
        AppTestSupport.idle();
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The "stop" message finishes the activity.
        s.sendMessage("stop");
        AppTestSupport.idle();
        assertTrue(s.isFinishing());
    }

    @Test
    public void learnedFaceIsRecognisedAndReportedToTheCore() throws Exception {
        AppTestSupport.startApp();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registering a front-facing camera lets MSG_START_CAMERA open it, so s.camera exists for
        // the preview callbacks.
        ShadowCamera.addCameraInfo(0, info);
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            CameraCustomScanner s = scanner();
            s.sendMessage(CameraCustomScanner.MSG_START_CAMERA);
            AppTestSupport.idle();
            // user 1 a dark face on a bright background, user 2 the reverse; the whole frames
            // rather than the faces would take the bright face on a bright background for user 1
            click(s, R.id.usersButton);
            for (int user = 0; user < 2; user++) {
                click(s, USERS[user]);
                click(s, R.id.learnButton);
                // SAMPLE_EVERY detections per user yield one learned sample, which is why user 1's
                // label reads "User2 (1)".
                faces(s, user == 0 ? frame(220, 30) : frame(30, 220), CameraCustomScanner.SAMPLE_EVERY);
            }
            assertEquals("User2 (1)", label(s, R.id.user1));

            click(s, R.id.scanButton);
            // A bright face on a bright background, held for CONFIRM_FRAMES detections, matches
            // user 2's bright face, and a dialog asks to confirm.
            faces(s, frame(220, 220), CameraCustomScanner.CONFIRM_FRAMES);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("User2 ?", shadowOf(dialog).getMessage().toString());
            // Confirming sends "FACE : " with the user's name to the core.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertEquals("FACE : User2", core.readUntil("FACE"));
        }
    }

    @Test
    public void hideButtonLeavesOnlyTheCamera() {
        CameraCustomScanner s = scanner();
        click(s, R.id.usersButton);
        click(s, R.id.user0);
        // Hide leaves only the camera panel visible and switches the scanner to scan mode.
        click(s, R.id.hideButton);
        for (View panel : new View[] {s.menuLayout, s.userLayout, s.optionLayout, s.infoLayout}) {
            assertEquals(View.GONE, panel.getVisibility());
        }
        assertEquals(View.VISIBLE, s.cameraLayout.getVisibility());
        assertEquals(CameraCustomScanner.MODE_SCAN, s.mode);
    }

    @Test
    public void coreOpensAndClosesTheScanner() throws Exception {
        ZihomeServiceMainActivity app = AppTestSupport.startApp();
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // OPENSCANNER makes the app start the scanner; Robolectric only records the intent, so
            // the test builds the activity from it.
            core.request("OPENSCANNER:none:0:onFace");
            assertTrue(AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(CameraCustomScanner.class.getName(), intent.getComponent().getClassName());
            CameraCustomScanner s = Robolectric.buildActivity(CameraCustomScanner.class, intent).setup().get();
            // The built instance is the one CLOSESCANNER then finishes.
            assertSame(s, CameraCustomScanner.current);
            core.request("CLOSESCANNER");
            assertTrue(AppTestSupport.waitFor(s::isFinishing, 5000));
        }
    }
}
