/*
 * A front-camera activity that learns 32×32 grayscale face samples for five user slots and later
 * matches faces against them. Camera callbacks store the latest preview frame and the first
 * detected face, then post a short text to CameraMessageHandler. handleFacesFound cuts the face
 * out of the frame as a sample and, while learning, saves it as a PGM file. updateRecognition
 * picks the slot of the stored sample with the smallest sum of absolute pixel differences. The
 * static userNames, userCounts and current are shared across instances. refreshUsers rebuilds
 * samples, sampleUsers and the counts from the files in userFacesPath, where a file's first
 * character is its slot.
 */
package com.zaltenor.zihome.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The face scanner: the front camera's preview with its faces framed. Each user slot learns face
 * samples (SIZE x SIZE grayscale images "<slot>_s<n>.pgm" in userFacesPath); scanning matches the
 * face to the user of the nearest sample and, once confirmed, reports "FACE : name" to the core.
 */
public class CameraCustomScanner extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        Camera.FaceDetectionListener, Camera.PreviewCallback {
    /**
     * Texts handed to CameraMessageHandler through sendMessage; onFaceDetection also sends the
     * plain texts faces and nofaces.
     */
    static final String MSG_REFRESH_USERS = "refreshusers";
    static final String MSG_START_CAMERA = "startcamera";
    static final String MSG_CONFIRM = "confirm";
    static final String MSG_CLEAR_IMAGES = "clearimages";
    static final String MSG_UPDATE = "update";
    static final int MODE_IDLE = 0, MODE_LEARN = 1, MODE_SCAN = 2;
    /** Side of a face sample, in pixels. */
    static final int SIZE = 32;
    /** Learning keeps one frame with a face in SAMPLE_EVERY, up to MAX_SAMPLES per user. */
    static final int SAMPLE_EVERY = 5, MAX_SAMPLES = 10;
    /** Frames with a face in a row before the scan asks to confirm the user. */
    static final int CONFIRM_FRAMES = 5;
    /**
     * SharedPreferences file that holds each slot's name under the keys faceUser0 to faceUser4.
     */
    static final String PREFS = "com.zaltenor.zihome.service.PrefsFile";
    /**
     * Static, so names and counts outlive one activity instance. A sample file's first character
     * picks its slot, so slots are the single digits 0 to 4.
     */
    static String[] userNames = new String[5];
    static int[] userCounts = new int[5];
    /** The running scanner, or null. */
    static CameraCustomScanner current;
    /**
     * The slot last picked with a user button; learning, new and rename all act on it.
     */
    int currentUser;
    FaceView faceView;
    /**
     * Frames with faces since the last setMode or cancelDialog; it drives both SAMPLE_EVERY and
     * CONFIRM_FRAMES.
     */
    int faceCounter;
    View menuLayout, userLayout, optionLayout, infoLayout, cameraLayout;
    CameraMessageHandler handler;
    SurfaceView preview;
    final Button[] userButtons = new Button[5];
    Camera camera;
    int mode;
    /** The last preview frame (NV21: its first frameWidth * frameHeight bytes are the gray levels). */
    byte[] frame;
    int frameWidth, frameHeight;
    /**
     * The first face of the latest detection; the other faces are only passed to faceView.
     */
    Camera.Face face;
    /** The face of the last frame with faces, as a sample. */
    byte[] sample;
    /**
     * Parallel to sampleUsers: sampleUsers.get(i) is the slot of samples.get(i), and refreshUsers
     * always adds to both together.
     */
    final List<byte[]> samples = new ArrayList<byte[]>();
    final List<Integer> sampleUsers = new ArrayList<Integer>();
    /**
     * -1 while no user has been recognised since the last setMode.
     */
    int recognizedUser = -1;
    /**
     * The dialog shown last; while it is showing, updateRecognition does nothing.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.camera_scanner);
        handler = new CameraMessageHandler(this);
        faceView = findViewById(R.id.faceView);
        menuLayout = findViewById(R.id.menuLayout);
        userLayout = findViewById(R.id.userLayout);
        optionLayout = findViewById(R.id.optionLayout);
        infoLayout = findViewById(R.id.infoLayout);
        cameraLayout = findViewById(R.id.cameraLayout);
        preview = findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
        // The first five ids are the user buttons in slot order, so the loop's index i is also the
        // slot stored in userButtons.
        int[] ids = {R.id.user0, R.id.user1, R.id.user2, R.id.user3, R.id.user4,
                R.id.usersButton, R.id.scanButton, R.id.newButton, R.id.renameButton, R.id.learnButton, R.id.clearButton, R.id.cameraLayout};
        for (int i = 0; i < ids.length; i++) {
            findViewById(ids[i]).setOnClickListener(this);
            if (i < userButtons.length) {
                userButtons[i] = findViewById(ids[i]);
            }
        }
        findViewById(R.id.hideButton).setOnClickListener(new HidePanelsClickListener(this));

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        for (int i = 0; i < userNames.length; i++) {
            // A slot with no saved name is shown as User1 to User5, one more than its index.
            userNames[i] = prefs.getString("faceUser" + i, "User" + (i + 1));
        }
        // refreshUsers labels userButtons with userNames, so it runs only after both have been
        // filled.
        refreshUsers(this);
        setMode(MODE_SCAN);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        // current is cleared only if it still points to this instance, so a newer scanner created
        // before this one is destroyed stays registered.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /** Hands the text to the scanner's handler, on the main thread. */
    void sendMessage(String message) {
        // Every message uses what 0 and carries its text in obj, so the texts alone tell messages
        // apart.
        handler.sendMessage(handler.obtainMessage(0, message));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A user button selects its slot, shows the options and stops learning or scanning; none
        // of the id checks below matches a user button.
        for (int i = 0; i < userButtons.length; i++) {
            if (v == userButtons[i]) {
                currentUser = i;
                optionLayout.setVisibility(View.VISIBLE);
                setMode(MODE_IDLE);
            }
        }
        if (id == R.id.usersButton) {
            userLayout.setVisibility(userLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            optionLayout.setVisibility(View.GONE);
        } else if (id == R.id.scanButton || id == R.id.learnButton) {
            userLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
            setMode(id == R.id.scanButton ? MODE_SCAN : MODE_LEARN);
        } else if (id == R.id.newButton || id == R.id.renameButton) {
            EditText input = new EditText(this);
            // Rename starts from the slot's current name, while new starts empty; each gets its
            // own OK listener.
            boolean rename = id == R.id.renameButton;
            input.setText(rename ? userNames[currentUser] : "");
            DialogInterface.OnClickListener ok = rename ? new RenameUserListener(this, input) : new SaveUserNameListener(this, input);
            dialog = new AlertDialog.Builder(this).setTitle((rename ? "Rename user " : "New user ") + (currentUser + 1)).setView(input)
                    .setPositiveButton("OK", ok).setNegativeButton("Cancel", new DismissClickListener(this)).show();
        } else if (id == R.id.clearButton) {
            sendMessage(MSG_CLEAR_IMAGES);
        } else if (id == R.id.cameraLayout) {
            // a touch on the camera brings back what the hide button hid
            menuLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    void setMode(int mode) {
        this.mode = mode;
        // Both are reset, so each mode starts from zero frames and a new scan needs CONFIRM_FRAMES
        // fresh frames before it asks.
        faceCounter = 0;
        recognizedUser = -1;
        updateView();
    }

    /**
     * For example, scanning with recognizedUser 2 shows that slot's name followed by " ?", and
     * learning slot 0 with 3 files shows "Learning User1: 3 samples".
     */
    void updateView() {
        ((TextView) infoLayout).setText(mode == MODE_SCAN ? (recognizedUser < 0 ? "Scanning" : userNames[recognizedUser] + " ?")
                : (mode == MODE_LEARN ? "Learning " : "") + userNames[currentUser] + ": " + userCounts[currentUser] + " samples");
    }

    void showText(String text, boolean longText) {
        Toast.makeText(this, text, longText ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        sendMessage(MSG_START_CAMERA);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /** Opens the front camera on the preview, with its frames and face detection. */
    static void startCamera(CameraCustomScanner scanner) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids are walked downward from the last, stopping at the first front camera found,
        // so with several front cameras the highest id wins; -1 means there is none.
        int id = Camera.getNumberOfCameras() - 1;
        for (; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
        }
        if (id < 0) {
            scanner.showText("No front camera", true);
            return;
        }
        Camera camera = null;
        try {
            camera = Camera.open(id);
            // getRotation returns 0 to 3, so multiplying by 90 gives the display rotation in
            // degrees.
            int degrees = scanner.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Mirrored front-camera orientation. With a sensor orientation of 270 and a display
            // rotation of 0: 270 % 360 = 270, then (360 - 270) % 360 = 90.
            scanner.faceView.orientation = (360 - (info.orientation + degrees) % 360) % 360;
            camera.setDisplayOrientation(scanner.faceView.orientation);
            // The preview size is the one already configured, not set here; frames are later read
            // with these dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            scanner.frameWidth = size.width;
            scanner.frameHeight = size.height;
            camera.setPreviewDisplay(scanner.preview.getHolder());
            camera.setPreviewCallback(scanner);
            camera.setFaceDetectionListener(scanner);
            camera.startPreview();
            // Face detection starts only when the camera reports it can detect at least one face.
            if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                camera.startFaceDetection();
            } else {
                scanner.showText("This camera does not detect faces", true);
            }
            // The camera is stored only after every step has succeeded; on any exception the
            // camera just opened is released below instead.
            scanner.camera = camera;
        } catch (Exception e) {
            Log.e("Zihome", "Front camera not opened", e);
            if (camera != null) {
                camera.release();
            }
            scanner.showText("The front camera cannot be opened", true);
        }
    }

    void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Keeps a reference to the newest buffer without copying it; only the latest frame is ever
        // read.
        frame = data;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        faceView.faces = faces;
        if (faces.length > 0) {
            // Only the first face is turned into a sample.
            face = faces[0];
            sendMessage("faces");
        } else {
            sendMessage("nofaces");
        }
    }

    /** The rectangle r of a width x height gray image, scaled to SIZE x SIZE. */
    static byte[] scale(byte[] gray, int width, int height, Rect r) {
        byte[] out = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Nearest-neighbour sampling, clamped to the image. For example, r.left 100 and
                // width 64 give, at x = 5, px = 100 + 5*64/32 = 110; the multiplication comes
                // before the integer division.
                int px = Math.min(width - 1, Math.max(0, r.left + x * r.width() / SIZE));
                int py = Math.min(height - 1, Math.max(0, r.top + y * r.height() / SIZE));
                // Row-major lookup in the luminance plane; in an NV21 frame, the first
                // width*height bytes are exactly that plane.
                out[y * SIZE + x] = gray[py * width + px];
            }
        }
        return out;
    }

    /** A stored sample: an 8-bit binary PGM, or another image scaled to a sample. */
    static byte[] loadSample(File file) throws IOException {
        if (file.getName().toLowerCase().endsWith(".pgm")) {
            byte[] data = Files.readAllBytes(file.toPath());
            // "P5 width height 255" then the gray levels
            String[] head = new String(data, 0, Math.min(data.length, 40), StandardCharsets.ISO_8859_1).split("\\s+", 5);
            int width = Integer.parseInt(head[1]);
            int height = Integer.parseInt(head[2]);
            byte[] gray = new byte[width * height];
            // Taking the last width*height bytes skips the header whatever its length. A 32×32
            // file written by handleFacesFound is 13 header bytes followed by 1024 gray bytes.
            System.arraycopy(data, data.length - gray.length, gray, 0, gray.length);
            // A 32×32 image maps x to x*32/32 = x, so it comes back unchanged; other sizes are
            // resampled.
            return scale(gray, width, height, new Rect(0, 0, width, height));
        }
        // Any other image is decoded by BitmapFactory, which gives null for a file it cannot
        // decode; that null is passed on to refreshUsers.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[SIZE * SIZE];
        Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true).getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Gray is the plain average of red, green and blue: (30 + 60 + 90) / 3 = 60. It is
            // stored as a signed byte and read back with & 0xFF.
            gray[i] = (byte) ((Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3);
        }
        return gray;
    }

    /**
     * A frame with faces: counts it and takes its face from the last preview frame (the face's
     * rectangle is in the camera's (-1000,-1000)..(1000,1000) space); learning keeps one in SAMPLE_EVERY.
     */
    void handleFacesFound() {
        // Counted before the frame check, so face frames that arrive before any preview data still
        // count toward SAMPLE_EVERY and CONFIRM_FRAMES.
        faceCounter++;
        if (frame == null) {
            return;
        }
        Rect r = face.rect;
        // Maps from -1000..1000 to pixels. For example, left -500 on a 640-pixel-wide frame gives
        // 500*640/2000 = 160.
        sample = scale(frame, frameWidth, frameHeight, new Rect((r.left + 1000) * frameWidth / 2000, (r.top + 1000) * frameHeight / 2000,
                (r.right + 1000) * frameWidth / 2000, (r.bottom + 1000) * frameHeight / 2000));
        if (mode != MODE_LEARN || faceCounter % SAMPLE_EVERY != 0) {
            return;
        }
        try {
            // createTempFile inserts random digits between prefix and suffix, so names never
            // collide and still start with the slot digit that refreshUsers reads.
            File file = File.createTempFile(currentUser + "_s", ".pgm", new File(ZihomeServiceMainActivity.userFacesPath));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8-bit binary PGM header, which loadSample's parser reads back.
                out.write(("P5\n" + SIZE + " " + SIZE + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(sample);
            }
        } catch (IOException e) {
            Log.e("Zihome", "Face sample not saved", e);
        }
        // Counts are rebuilt from the files, so the new sample is included before the MAX_SAMPLES
        // check.
        refreshUsers(this);
        if (userCounts[currentUser] >= MAX_SAMPLES) {
            setMode(MODE_IDLE);
        }
    }

    /** Scanning: the user of the sample nearest to the face; after CONFIRM_FRAMES, asks to confirm. */
    void updateRecognition() {
        if (mode != MODE_SCAN || sample == null || samples.isEmpty() || dialog != null && dialog.isShowing()) {
            return;
        }
        // The L1 distance of a sample is at most 1024 * 255 = 261120, well inside a long.
        long best = Long.MAX_VALUE;
        for (int i = 0; i < samples.size(); i++) {
            byte[] stored = samples.get(i);
            long distance = 0;
            for (int p = 0; p < stored.length; p++) {
                distance += Math.abs((stored[p] & 0xFF) - (sample[p] & 0xFF));
            }
            // The comparison is strict, so on equal distances the earlier sample's slot is kept.
            if (distance < best) {
                best = distance;
                recognizedUser = sampleUsers.get(i);
            }
        }
        updateView();
        // The dialog check at the top stops new comparisons and new dialogs while this one is
        // showing.
        if (faceCounter >= CONFIRM_FRAMES) {
            dialog = new AlertDialog.Builder(this).setMessage(userNames[recognizedUser] + " ?")
                    .setPositiveButton("Yes", new ActionClickListener(this)).setNegativeButton("No", new DismissClickListener(this)).show();
        }
    }

    /** The recognised user is confirmed: reported to the core as "FACE : name". */
    void confirm() {
        String name = userNames[recognizedUser];
        ZihomeServiceMainActivity.server.sendText("FACE : " + name);
        setMode(MODE_IDLE);
        showText(name, false);
    }

    void cancelDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The counter is reset, so another CONFIRM_FRAMES frames with faces are needed before the
        // next question.
        faceCounter = 0;
    }

    File[] sampleFiles() {
        // ImageFileFilter decides which files in the folder count as samples.
        return new File(ZihomeServiceMainActivity.userFacesPath).listFiles(new ImageFileFilter(this));
    }

    /** Reads the samples again: each user's count, the buttons' labels. */
    static void refreshUsers(CameraCustomScanner scanner) {
        scanner.samples.clear();
        scanner.sampleUsers.clear();
        Arrays.fill(userCounts, 0);
        for (File file : scanner.sampleFiles()) {
            // The first character gives the slot: "3_s123.pgm" gives 3.
            int user = file.getName().charAt(0) - '0';
            if (user >= userNames.length) {
                continue;
            }
            // Unreadable files are counted too, so a slot's count can exceed its loaded samples.
            userCounts[user]++;
            try {
                byte[] stored = loadSample(file);
                if (stored != null) {
                    scanner.samples.add(stored);
                    scanner.sampleUsers.add(user);
                }
            } catch (IOException e) {
                Log.e("Zihome", "Face sample not read: " + file, e);
            }
        }
        for (int i = 0; i < userNames.length; i++) {
            scanner.userButtons[i].setText(userNames[i] + " (" + userCounts[i] + ")");
        }
        scanner.updateView();
    }

    static void clearImages(CameraCustomScanner scanner) {
        for (File file : scanner.sampleFiles()) {
            // Every sample file of every slot is deleted, then counts and lists are rebuilt from
            // the now-empty folder.
            file.delete();
        }
        refreshUsers(scanner);
    }

    void readUserName(EditText input) {
        // The name is trimmed before it is stored in the slot.
        userNames[currentUser] = input.getText().toString().trim();
    }

    void resetUser(int user) {
        for (File file : sampleFiles()) {
            // '0' + user gives the slot's digit character, for example '2' for user 2, and it is
            // compared with the first character of the file name.
            if (file.getName().charAt(0) == '0' + user) {
                file.delete();
            }
        }
        // Only this slot's count is zeroed; samples and sampleUsers keep their entries until
        // refreshUsers runs.
        userCounts[user] = 0;
    }

    /** Keeps the users' names (their counts are their files); at once, as both callers ask. */
    void saveUsers(boolean now) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        for (int i = 0; i < userNames.length; i++) {
            editor.putString("faceUser" + i, userNames[i]);
        }
        // commit writes synchronously on the calling thread, so the names are on disk when this
        // method returns.
        editor.commit();
    }
}
