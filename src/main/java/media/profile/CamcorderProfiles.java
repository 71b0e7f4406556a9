/*
 * Converts an android.media.CamcorderProfile into an EncoderProfile that carries the profile's
 * duration and file format, plus one list holding a single audio track spec and one list holding a
 * single video track spec.
 */
package media.profile;

import android.media.CamcorderProfile;

import commentIcon.EncoderProfile;

import java.util.ArrayList;
import java.util.List;

abstract class CamcorderProfiles {
    /**
     * A null camcorderProfile throws NullPointerException when its duration field is read.
     */
    public static EncoderProfile fromCamcorderProfile(CamcorderProfile camcorderProfile) {
        return EncoderProfile.ProfileBuilder.create(camcorderProfile.duration,
                camcorderProfile.fileFormat,
                audioTracks(camcorderProfile),
                videoTracks(camcorderProfile)
        );
    }

    /**
     * Copies codec, bit rate, sample rate and channel count. The codec type and audio profile are
     * both looked up from the audio codec through EncoderProfile helpers.
     */
    private static List audioTracks(final CamcorderProfile camcorderProfile) {
        List list = new ArrayList();
        list.add(
                EncoderProfile.AudioTrackSpec.create(
                        camcorderProfile.audioCodec,
                        EncoderProfile.audioCodecType(camcorderProfile.audioCodec),
                        camcorderProfile.audioBitRate,
                        camcorderProfile.audioSampleRate,
                        camcorderProfile.audioChannels,
                        EncoderProfile.audioProfile(camcorderProfile.audioCodec)
                )
        );
        return list;
    }

    /**
     * Copies codec, bit rate, frame rate and frame size; the codec type comes from the video
     * codec. The trailing -1, 8, 0 and 0 are the same for every profile and are not read from
     * camcorderProfile.
     */
    private static List videoTracks(final CamcorderProfile camcorderProfile) {
        List list = new ArrayList();
        list.add(
                EncoderProfile.VideoTrackSpec.create(
                        camcorderProfile.videoCodec,
                        EncoderProfile.videoCodecType(camcorderProfile.videoCodec),
                        camcorderProfile.videoBitRate,
                        camcorderProfile.videoFrameRate,
                        camcorderProfile.videoFrameWidth,
                        camcorderProfile.videoFrameHeight,
                        -1,
                        8,
                        0,
                        0
                )
        );

        return list;
    }
}
