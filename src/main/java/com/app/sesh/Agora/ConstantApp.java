package com.app.sesh.Agora;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Constants for the video engine.
 */
public class ConstantApp {

    /**
     * Video sizes from small to large. The call screens always configure the engine with the
     * third entry, 640x360.
     */
    public static final VideoEncoderConfiguration.VideoDimensions[] VIDEO_DIMENSIONS = new VideoEncoderConfiguration.VideoDimensions[]{
            VideoEncoderConfiguration.VD_160x120,
            VideoEncoderConfiguration.VD_320x240,
            VideoEncoderConfiguration.VD_640x360,
            VideoEncoderConfiguration.VD_1280x720
    };
}
