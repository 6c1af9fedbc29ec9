package com.ffmpegcmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native ffmpeg wrapper (an ffmpeg main() in its own .so): runs Debian's ffmpeg
 * with the same argv (argv[0] is "ffmpeg") and takes the time reached from its -progress output.
 * "-vcodec h264_mediacodec" names the device's MediaCodec H.264 codec, which only Android builds
 * have: here ffmpeg's own codec takes its place.
 */
public class FFmpegCmd {
	private static volatile Process sProcess;
	private static volatile boolean sStopped;
	private static volatile int sCurrTime;

	/** Blocks until the job ends: 100 on success, 1 on failure or stop. */
	public static int run(String[] argv) {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-progress", "pipe:1", "-nostats"));
		for (int i = 1; i < argv.length; i++) {
			if ("-vcodec".equals(argv[i]) && i + 1 < argv.length && "h264_mediacodec".equals(argv[i + 1])) {
				i++;
			} else {
				cmd.add(argv[i]);
			}
		}
		sCurrTime = 0;
		sStopped = false;
		try {
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			sProcess = p;
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String line; (line = in.readLine()) != null; ) {
					// microseconds of output written; "N/A" before the first frame
					if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
						sCurrTime = (int) (Long.parseLong(line.substring(12)) / 1000);
					}
				}
			} catch (IOException e) {
				// nativeStopSave closed the stream: wait for ffmpeg to end
			}
			return p.waitFor() == 0 && !sStopped ? 100 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		} finally {
			sProcess = null;
		}
	}

	/** Time reached by the running (or last) job, in ms. */
	public static int nativeGetCurrTime() {
		return sCurrTime;
	}

	/** Stops the running job: 1 when there was one to stop. */
	public static int nativeStopSave() {
		Process p = sProcess;
		if (p == null) {
			return 0;
		}
		sStopped = true;
		p.destroy();
		return 1;
	}
}
