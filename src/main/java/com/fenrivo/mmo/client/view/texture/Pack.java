package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.common.util.V2d;

/**
 * A named set of frames in an atlas. The renderer loads the frames on first use and keeps them in
 * the private data, then reports the frame size and count through setSize.
 */
public interface Pack {

    String getName();

    /**
     * The size of one frame, zero until the frames are loaded.
     */
    V2d getSize();

    void setSize(int width, int height, int frameCount);

    Object getPrivateData();

    void setPrivateData(Object data);

    /**
     * The number of frames, zero until the frames are loaded.
     */
    int getLength();

    /**
     * A 4x5 colour matrix of 20 floats, or null to draw the frames unchanged.
     */
    float[] getColorMatrix();
}
