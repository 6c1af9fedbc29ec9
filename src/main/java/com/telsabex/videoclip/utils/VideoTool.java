/*
 * Wraps a bundled FFmpeg native library and Android's MediaMetadataRetriever to probe, trim, crop,
 * compress and join video files, and to launch camera recording. Each edit method builds an ffmpeg
 * command line as one string, splits it on whitespace into an argv array and hands it to the
 * native invoker through runCmd. When a VideoResult is given, the return code is posted to the UI
 * thread of the activity stored by getInstance, with 0 treated as success. Probing with
 * getVideoDuration also caches width and height for the two getters. The singleton must be
 * obtained through getInstance with an activity before any method that posts a callback runs.
 */
package com.telsabex.videoclip.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * ffmpeg 工具类
 * 裁剪、合并、转码 等
 */
public class VideoTool {
    private final String TAG = "VideoTool";

    /**
     * Singleton instance and the activity used to post callbacks; both are set together, only on
     * the first getInstance call.
     */
    private static VideoTool mInstance = null;
    private static Activity mActivity;
    /**
     * Built once at class load from the external storage root; recordByCamera creates this
     * directory and writes recordings into it.
     */
    public static String mVideoCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "youclip" + File.separator +"cache";                                    //视频缓存目录
    /**
     * Request codes for startActivityForResult; recordByCamera launches with RESULT_CAMERA_VIDEO,
     * so the activity's onActivityResult must match against it.
     */
    public static final int RESULT_GALLERY_VIDEO = 1001;   // 在相册里面选取视频
    public static final int RESULT_CAMERA_VIDEO = 1002;    // 拍摄视频
    public static final int RESULT_LOGIN_OK = 1003;        // 登陆成功
    /**
     * Set by recordByCamera before the directory and file checks, so it holds the new path even
     * when that method returns early on a failed mkdirs or delete.
     */
    public static String m_strSrcVideoPath = "";                        // 录制视频时保存源视频路径

    /**
     * Written only as a side effect of getVideoDuration and stay 0 until a probe reads them.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Double-checked creation: init runs only when the instance is first built, so the activity
     * passed on later calls is ignored and callbacks run on the first activity's UI thread.
     */
    public static VideoTool getInstance(Activity activity) {
        if (mInstance == null) {
            synchronized (VideoTool.class) {
                if(null == mInstance) {
                    mInstance = new VideoTool();
                    init(activity);
                }
            }
        }
        return mInstance;
    }

    private static void init(Activity activity) {
        mActivity = activity;
    }

    static {
        // Runs when the class is initialised, so every native method below is bound before it can
        // be called; a missing library makes loadLibrary throw UnsatisfiedLinkError out of class
        // initialisation. The invoker library is loaded after the FFmpeg libraries.
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("swscale-4");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("avdevice-57");
        System.loadLibrary("postproc-54");
        System.loadLibrary("ffmpeg-invoke");
    }

    // 抽帧执行回调
    public interface FrameCallback{
        /**
         * Receives a frame index, delivered on the UI thread by saveFrameCallback.
         */
        void sucessOne(int nIndex);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops notifications.
     */
    private FrameCallback mFrameCallback;
    public void setImageDecodeing(FrameCallback cb){
        mFrameCallback = cb;
    }
    /**
     * Posts the index to the stored activity's UI thread; with no listener set, nothing is posted
     * at all.
     */
    public void saveFrameCallback(final int index){
        if (mFrameCallback != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "hx--saveFrameCallback called,index::"+ index);
                    mFrameCallback.sucessOne(index);
                }
            });
        }
    }


    /**
     * 裁剪回调
     *  int result   返回码
     *  String srcPath  起始文件路径
     *  String destPath  结束文件路径
     *  boolean bClip   是否成功
     */
    public interface VideoResult {
        /**
         * result is the native return code, bClip is true exactly when it is 0, and tag is passed
         * back unchanged so a caller can tell jobs apart.
         */
        void clipResult(int result,String srcPath, String destPath, boolean bClip, int tag);
    }

    /* ffmpeg 裁剪，合成，压缩命令执行 */
    private native int nativeFFInvoke(int argc, String[] argv);
    /**
     * argc is taken from the array length, so the native side receives argv as a C main would,
     * with cmd[0] as the program name, which every caller here sets to ffmpeg.
     */
    public int runCmd(String[] cmd){
        return nativeFFInvoke(cmd.length, cmd);
    }

    /* 抽帧 */
    public native int nativeGetFrames(String srcPath, String path, int cnt, int index);
    /**
     * Forwards all four arguments unchanged and returns the native code.
     */
    public int getFrames(String srcPath, String path, int cnt, int index){
        return nativeGetFrames(srcPath, path, cnt, index);
    }

    /**
     * 获取视频时长
     * @param path
     * @return   毫秒
     */
    public long getVideoDuration(String path) {
        // Returns 0 when the file is missing or any step throws, so a failure cannot be told apart
        // from a zero duration.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File file = new File(path);
            if (file.exists()) {
                retriever.setDataSource(path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
                // The width and height are read next. If either is missing or not
                // numeric, the exception returns 0, even though the duration was already read.
                mVideoWidth =  Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mVideoHeight =  Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                Log.d(TAG, "hx-Video width:" + mVideoWidth + ",mVideoHeight:"+ mVideoHeight);
                return GeneralTool.stringToLong(duration);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // release sits in finally so the retriever is freed on success, on the missing-file
            // path and after an exception.
            try { retriever.release(); } catch (IOException e) { }
        }
        return 0;
    }

    /**
     * 获取视频宽度
     * @return   Video width
     */
    public int getVideoWidth() {
        // Value from the most recent getVideoDuration call, or 0 if none has read it.
        return mVideoWidth;
    }

    /**
     * 获取视频高度
     * @return   Video height
     */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * 获取视频旋转角度
     * @return 旋转角度，失败时为空字符串
     */
    public String getVideoInf(String path,Activity context){
        // Only IllegalArgumentException is caught and shown as a toast, so context must be a live
        // activity; the rotation in degrees is returned as read, or the initial empty string on
        // that failure.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String rotation="";
        try {
            retriever.setDataSource(path);
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Log.i("getVideoInf", "rotation:" + rotation);
        }catch(IllegalArgumentException ex) {
            Toast.makeText(context, "解析视频失败",Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }finally {
          try { retriever.release(); } catch (IOException e) { }
        }
        return rotation;
    }

    /**
     * 获取视频的第一帧
     * @param path
     * @return   Bitmap
     */
    public Bitmap getVideoFirstBitmap(String path) {
        // With no argument, getFrameAtTime lets the platform pick a representative frame; null is
        // returned when the file does not exist or decoding throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File file = new File(path);
            if (file.exists()) {
                retriever.setDataSource(path);
                return retriever.getFrameAtTime();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            try { retriever.release(); } catch (IOException e) { }
        }

        return null;
    }

    /**
     * 压缩视频命令
     * @param src              源文件
     * @param dst              目标文件
     * @param command          压缩档位
     * @param call             回调参数
     * @return 返回码
     */
    public int compressVideo(final String src, final String dst, int command, final int tag, final VideoResult call){
        String cmd;
        // Maps the level to three bitrate tiers: 0..33 gives 2000k video and 64k audio, 34..67
        // gives 5000k and 96k, and anything else, including negatives and values above 67, gives
        // 12000k and 128k. For example, 50 selects 5000k.
        if (command >= 0   && command <= 33) {  // 表明是三个档位压缩
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -b:v 2000k -b:a 64k " + dst);
        } else if (command > 33 && command <= 67) {
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -b:v 5000k -b:a 96k " + dst);
        } else {
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -b:v 12000k -b:a 128k " + dst);
        }

        Log.i("compressVideo", "cmd:" + cmd);
        // The string is split on runs of spaces or tabs, so each path stays one argument only if
        // it contains neither; -y lets ffmpeg overwrite dst.
        final int result =  runCmd(cmd.split("[ \\t]+"));
        // The code is known before posting, so the callback sees the finished result, while the
        // method returns the same code on the calling thread.
        if (call != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.clipResult(result, src, dst, (result == 0), tag);
                }
            });
        }

        Log.i("compressVideo", "result:" + result);
        return result;
    }


    /**
     * 裁剪视频命令
     * @param src          源文件
     * @param dst         目标文件
     * @param startTime        起始时间
     * @param duration         时长
     * @param call             回调参数
     * @return 返回码
     */
    public int clipVideo(final String src, final String dst,  int startTime, int duration, final int tag, final VideoResult call){

        // -ss and -t come before -i, so they seek and limit the input, and stream copy avoids
        // re-encoding; the ints are read as seconds, so startTime 5 and duration 10 keep the span
        // from 5 s to 15 s.
        String cmd =  String.format("ffmpeg -y -ss "+ startTime + " -t " + duration + " -i " + src + " -vcodec copy -acodec copy -strict -2 " + dst);

        Log.i("clipVideo", "cmd:" + cmd);

        final int result =  runCmd(cmd.split("[ \\t]+"));
        if (call != null) {
            Log.i("clipVideo", "clip ok:" + dst);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.clipResult(result, src, dst, (result == 0), tag);
                }
            });
        }
        return result;
    }

    /**
     * 裁剪视频命令
     * @param src          源文件
     * @param dst         目标文件
     * @param startTime        起始时间
     * @param duration         时长
     * @param call             回调参数
     * @return 返回码
     */
    public int cropAndClipVideo(final String src, final String dst, int startTime, int duration, final int tag, int x, int y, int width, int height, final VideoResult call){
        // Unlike clipVideo, -ss and -t follow -i, so they act on the output and the video is
        // re-encoded through the crop filter at 12000k video and 128k audio. The crop values are
        // joined in the order x, y, width, height, and the double spaces collapse because the
        // split matches runs of blanks.
        String cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -y -ss " + startTime + " -t " + duration + " -strict -2  -vf crop="+ x+":" + y + ":"+ width + ":"+ height + "  -b:v 12000k -b:a 128k " + dst);

        Log.i("clipVideo", "cmd:" + cmd);

        final int result =  runCmd(cmd.split("[ \\t]+"));
        if (call != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.clipResult(result, src, dst, (result == 0), tag);
                }
            });
        }
        return result;
    }

    /**
     * 裁剪和压缩一起进行
     * @param src          源文件
     * @param dst         目标文件
     * @param startTime        起始时间
     * @param duration         时长
     * @param call             回调参数
     * @return 返回码
     */
    public int clipAndCompressVideo(final String src, final String dst, int command, int startTime, int duration, final int tag, int x, int y, int width, int height, final VideoResult call){
        String cmd = "";
        // These tiers are half-open: 0..32, 33..66 and 67..100. So 33 picks 5000k here, while
        // compressVideo puts 33 in its 2000k tier.
        if (command >= 0 && command < 33) {
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -y -ss " + startTime + " -t " + duration + " -strict -2  -vf crop="+ x+":" + y + ":"+ width + ":"+ height + "  -b:v 2000k -b:a 64k " + dst);
        } else if (command >= 33 && command < 67) {
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -y -ss " + startTime + " -t " + duration + " -strict -2  -vf crop="+ x+":" + y + ":"+ width + ":"+ height + "  -b:v 5000k -b:a 96k " + dst);
        } else if (command >= 67  && command <= 100) {
            cmd = String.format("ffmpeg -threads 12 -y -i " + src + " -y -ss " + startTime + " -t " + duration + " -strict -2  -vf crop="+ x+":" + y + ":"+ width + ":"+ height + "  -b:v 12000k -b:a 128k " + dst);
        }

        Log.i("clipVideo", "cmd:" + cmd);
        final int result =  runCmd(cmd.split("[ \\t]+"));
        if (call != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.clipResult(result, src, dst, (result == 0), tag);
                }
            });
        }
        return result;
    }

    /**
     * 合成视频命令
     * @param listPath          源文件列表
     * @param dst         目标文件
     * @return 返回码
     */
    public int joinVideo(final String listPath, final String dst){
        // Uses the concat demuxer: listPath names a text file listing the inputs, -safe 0 admits
        // absolute paths in it, and -c copy joins without re-encoding. Only the return code is
        // given back, with no callback.
        String cmd =  String.format("ffmpeg -threads 8 -f concat -safe 0 -i " + listPath + " -c copy " + dst );
        Log.i("joinVideo", "cmd:" + cmd);
        return runCmd(cmd.split("[ \\t]+"));
    }

    /**
     * 合成视频命令
     * @param src1          源文件1
     * @param src2          源文件2
     * @param dst         目标文件
     * @return 返回码
     */
    public int joinTwoVideo(final String src1, final String src2, final String dst){
        // Feeds streams 0 and 1 of each input into the concat filter with one video and one audio
        // output, maps both labels and re-encodes at 10000k video and 128k audio.
        String cmd =  String.format("ffmpeg -threads 12 -i " + src1 + " -i "+src2 + " -filter_complex [0:0][0:1][1:0][1:1]concat=n=2:v=1:a=1[a][v] -b:v 10000k -b:a 128k  -map [a] -map [v] " + dst);
        Log.i("joinTwoVideo", "cmd:" + cmd);
        return runCmd(cmd.split("[ \\t]+"));
    }


    /**
     * 合成视频命令
     * @param src1          源文件1
     * @param src2          源文件2
     * @param src3          源文件3
     * @param dst         目标文件
     * @return 返回码
     */
    public int joinThreeVideo(final String src1, final String src2, final String src3, final String dst){
        // Same filter graph as joinTwoVideo extended to three inputs with n=3; the log tag reuses
        // the joinTwoVideo name.
        String cmd =  String.format("ffmpeg -threads 12 -i " + src1 + " -i "+src2 + " -i "+src3 + " -filter_complex [0:0][0:1][1:0][1:1][2:0][2:1]concat=n=3:v=1:a=1[a][v] -b:v 10000k -b:a 128k  -map [a] -map [v] " + dst);
        Log.i("joinTwoVideo", "cmd:" + cmd);
        return runCmd(cmd.split("[ \\t]+"));
    }

    /**
     * 合成视频命令
     * @param src1          源文件1
     * @param src2          源文件2
     * @param dst         目标文件
     * @return 返回码
     */
    public int joinVideo2(final String src1, final String src2, final String dst){
        // ffmpeg -i concat:${fileList} -c copy ${outFile}.${extend} (no shell: no quotes)
        String cmd =  String.format("ffmpeg -i concat:"+ src1+"|"+ src2+ " -c copy " + dst);
        // Uses the concat protocol, which reads the pipe-joined files as one byte stream before
        // stream copy writes dst.
        Log.i("joinVideo", "cmd:" + cmd);
        return runCmd(cmd.split("[ \\t]+"));
    }

    /**
     * 录制视频
     * @param activity          启动录像的界面
     */
    public static void recordByCamera(Activity activity) {
        // The name uses epoch seconds and no extension, so two calls within one second share a
        // path, and the older file is then deleted below.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // 这里提供一个根据时间命名的文件
        String strFileName = "record" + System.currentTimeMillis() / 1000;
        m_strSrcVideoPath = mVideoCachePath + File.separator + strFileName;
        File videoDir = new File(mVideoCachePath);
        // Each failure shows a long toast and returns without launching the camera.
        if (!videoDir.exists()) {
            boolean ret = videoDir.mkdirs();
            if (!ret) {
                Toast.makeText(activity, "创建临时文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
                return;
            }
        }

        final File videoFile = new File(m_strSrcVideoPath);


        // 如果源文件存在就删除
        if (videoFile.exists()) {
            boolean ret = videoFile.delete();
            if (!ret) {
                Toast.makeText(activity, "删除临时录像文件失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Uri videoUri = null;
        // From API 24 a file Uri handed to another app throws, so a FileProvider content Uri is
        // used; the authority must match a provider declared as the package name plus
        // .fileprovider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            videoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", videoFile);

        }else{
            videoUri = Uri.fromFile(videoFile);
        }

        // Read permission is added on both branches; EXTRA_OUTPUT tells the camera app where to
        // write, and quality 1 asks for high quality.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);

        // 启动录像
        activity.startActivityForResult(intent, RESULT_CAMERA_VIDEO);
    }

    public native int nativeGetCurrTime();
    public int getCurrentProcessTime(){
        // The native value is logged and returned unchanged.
        int timeNow = nativeGetCurrTime();
        Log.d(TAG, "hx-getCurrentProcessTime:" +timeNow);
        return timeNow;
    }

    public native int nativeResetCurrTime();
    public int resetCurrentProcessTime(){
        // The native return value is discarded and 0 is always returned.
        nativeResetCurrTime();
        return 0;
    }
}
