package com.zaltenor.zihome.service;

import android.content.Context;
import android.view.View;

/** SKELETON: to be written. */
public final class FaceView extends View {
    public FaceView(Context context) { super(context); }
    void setFacesFound(boolean found) { }
}
