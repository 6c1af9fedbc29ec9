package com.telsabex.videoclip.host;

import com.ffmpegcmd.FFmpegCmd;
import com.telsabex.videoclip.utils.VideoTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Stands in for VideoTool's native library (libffmpeg-invoke and the Android ffmpeg build): its
 * native methods run Debian's ffmpeg. Registered in robolectric.properties, which also turns the
 * static block's System.loadLibrary calls into no-ops.
 */
@Implements(VideoTool.class)
public class ShadowVideoTool {
	@RealObject
	private VideoTool mTool;

	/** ffmpeg main(argc, argv) through the FFmpegCmd stand-in: 0 on success. */
	@Implementation
	protected int nativeFFInvoke(int argc, String[] argv) {
		return FFmpegCmd.run(argv) == 100 ? 0 : 1;
	}

	@Implementation
	protected int nativeGetCurrTime() {
		return FFmpegCmd.nativeGetCurrTime();
	}

	/** Nothing to do: FFmpegCmd.run starts each job's time at 0. */
	@Implementation
	protected int nativeResetCurrTime() {
		return 0;
	}

	/**
	 * Writes count frames, one per whole second from second start, as dir/temp<i>.jpg (not
	 * rotated: the frame list rotates them), calling saveFrameCallback(i) after each. The caller
	 * passes (start, count), as VideoClipActivity's runImagDecodTask says. Stops at the end of the
	 * video.
	 */
	@Implementation
	protected int nativeGetFrames(String srcPath, String dir, int start, int count) {
		try {
			for (int i = start; i < start + count; i++) {
				File out = new File(dir, "temp" + i + ".jpg");
				new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-noautorotate", "-ss", String.valueOf(i),
						"-i", srcPath, "-frames:v", "1", out.getPath()).inheritIO().start().waitFor();
				if (!out.exists()) {
					break;
				}
				mTool.saveFrameCallback(i);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
