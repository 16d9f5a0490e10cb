package com.zaltenor.zihome.service;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/** SKELETON: to be written. */
public class CameraCustomScanner extends Activity {
    static final String MSG_REFRESH_USERS = "refreshusers";
    static final String MSG_START_CAMERA = "startcamera";
    static final String MSG_CONFIRM = "confirm";
    static final String MSG_CLEAR_IMAGES = "clearimages";
    static final String MSG_UPDATE = "update";
    static String[] userNames = new String[5];
    static int[] userCounts = new int[5];
    static CameraCustomScanner current;
    int currentUser;
    FaceView faceView;
    int faceCounter;
    View menuLayout, userLayout, optionLayout, infoLayout, cameraLayout;

    void sendMessage(String message) { }
    void setMode(int mode) { }
    void handleFacesFound() { }
    void updateRecognition() { }
    static void refreshUsers(CameraCustomScanner scanner) { }
    static void startCamera(CameraCustomScanner scanner) { }
    void confirm() { }
    static void clearImages(CameraCustomScanner scanner) { }
    void updateView() { }
    void showText(String text, boolean longText) { }
    void readUserName(EditText input) { }
    void resetUser(int user) { }
    void saveUsers(boolean b) { }
    void cancelDialog() { }
}
