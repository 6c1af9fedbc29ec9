/*
 * Holds every setting of one watermarking job and turns it into an ffmpeg command line. Callers
 * construct it with paths, watermark size and position, then set the type and, for video, the time
 * window. toCmdString then picks a template by type and by the hard-decode setting read from
 * MyConfig, and fills it with String.format. It is Serializable so it can travel in an Intent
 * extra, which is how MTWaterMarkingManager passes it.
 */
package com.telsabex.videoclip.manager;

import android.content.Context;

import com.telsabex.videoclip.utils.MyConfig;

import java.io.Serializable;

public class WaterMarkingCmd implements Serializable {

    public static final int PICTURE_AND_PNG_JPG_GIF = 0; //图片和png,jpg,gif水印
    public static final int VIDEO_AND_PNG_JPG = 1;//视频和png,jpg水印
    public static final int VIDEO_AND_GIF = 2;//视频和gif水印
    public static final int TEST = 3;
    public static final int PICTURE_AND_VIDEO = 4;//视频和水印

    /**
     * Start and end of the time window. Both are compared with ffmpeg's t, which counts seconds,
     * so they are whole seconds. Only the two plain video types read them.
     */
    private int minValue;
    private int maxValue;
    /**
     * -1 matches none of the type constants, so toCmdString returns null until setWatermarkType is
     * called with one of them.
     */
    private int watermarkType = -1;

    private String srcFilePath;


    private String waterMarkImgPath;

    private int imageWidth;
    private int imageHeight;
    private int posX;
    private int posY;
    private String outFilePath;

    /**
     * Goes into ffmpeg's -threads options and stays 1 unless setThreadCount is called. The TEST
     * and PICTURE_AND_VIDEO templates ignore it.
     */
    private int threadCount = 1;

    private String previewVideoImagePath; //用来预览时生成的文件，直接带上去而已


    public WaterMarkingCmd(String srcFilePath, String waterMarkImgPath, int imageWidth, int imageHeight, int posX, int posY, String outFilePath) {
        this.srcFilePath = srcFilePath;
        this.waterMarkImgPath = waterMarkImgPath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.posX = posX;
        this.posY = posY;
        this.outFilePath = outFilePath;
    }

    public WaterMarkingCmd(String srcFilePath, String waterMarkImgPath, int imageWidth, int imageHeight, int posX, int posY, String outFilePath, String previewVideoImagePath) {
        this.srcFilePath = srcFilePath;
        this.waterMarkImgPath = waterMarkImgPath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.posX = posX;
        this.posY = posY;
        this.outFilePath = outFilePath;
        this.previewVideoImagePath = previewVideoImagePath;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setWatermarkType(int watermarkType) {
        this.watermarkType = watermarkType;
    }


    public int getWatermarkType() {
        return watermarkType;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getWaterMarkImgPath() {
        return waterMarkImgPath;
    }

    public void setWaterMarkImgPath(String waterMarkImgPath) {
        this.waterMarkImgPath = waterMarkImgPath;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public String getOutFilePath() {
        return outFilePath;
    }

    public void setOutFilePath(String outFilePath) {
        this.outFilePath = outFilePath;
    }

    public String getPreviewVideoImagePath() {
        return previewVideoImagePath;
    }

    public void setPreviewVideoImagePath(String previewVideoImagePath) {
        this.previewVideoImagePath = previewVideoImagePath;
    }


    /**
     * Returns the command line for the current type, or null for any other value, including the
     * default -1. The hard-decode templates put -vcodec h264_mediacodec before an input, which in
     * ffmpeg chooses the decoder for the input that follows.
     */
    public String toCmdString(Context context) {
        if (watermarkType == VIDEO_AND_GIF) {
            // -ignore_loop 0 lets the GIF input follow its own loop setting instead of playing
            // once. shortest=1 ends the output when the shorter input ends.
            String filter = !MyConfig.getIsHardDecode(context) ?
                    "ffmpeg -y -threads %s -i %s -ignore_loop 0 -i %s -filter_complex [0:0]scale=iw:ih[a];[1:0]scale=%d:%d[wm];[a][wm]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)':shortest=1 %s" :
                    "ffmpeg -y -vcodec h264_mediacodec -threads %s -i %s -ignore_loop 0 -i %s -filter_complex [0:0]scale=iw:ih[a];[1:0]scale=%d:%d[wm];[a][wm]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)':shortest=1 %s";
            // The order must match the placeholders: thread count as a String for %s, then the
            // paths, the size, and the x and y expressions. Example: minValue 2, maxValue 5 and
            // posX 20 give x='if(gte(t,2)*lte(t,5),20,10000)'. From second 2 to second 5 the
            // watermark sits at x 20. Outside that window it sits at x 10000, past the edge of any
            // narrower frame, so it is not seen.
            Object[] objects = {threadCount + "", srcFilePath, waterMarkImgPath, imageWidth, imageHeight, minValue, maxValue, posX, 10000, minValue, maxValue, posY, 10000, outFilePath};
            return String.format(filter, objects);
        } else if (watermarkType == VIDEO_AND_PNG_JPG) {
            String filter = !MyConfig.getIsHardDecode(context) ?
                    "ffmpeg -y -threads %s -i %s -threads %s -vf movie=%s,scale=%d:%d[over1],[in][over1]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)'[out] %s" :
                    "ffmpeg -y -vcodec h264_mediacodec -threads %s -i %s -threads %s -vf movie=%s,scale=%d:%d[over1],[in][over1]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)',format=pix_fmts=yuv420p[out] %s";//硬解码时输出格式校正为yuv420p
            // Same layout as the GIF case with two differences. The thread count appears twice,
            // once before the input and once for the output. The watermark is read by the movie
            // filter inside -vf rather than as a second input.
            Object[] objects = {threadCount + "", srcFilePath, threadCount + "", waterMarkImgPath, imageWidth, imageHeight, minValue, maxValue, posX, 10000, minValue, maxValue, posY, 10000, outFilePath};
            return String.format(filter, objects);
        } else if (watermarkType == PICTURE_AND_PNG_JPG_GIF) {
            String filter = !MyConfig.getIsHardDecode(context) ?
                    "ffmpeg -y -threads %s -i %s -vf movie=%s,scale=%d:%d[over1];[in][over1]overlay=%d:%d[out] %s" :
                    "ffmpeg -y -threads %s -i %s -vf movie=%s,scale=%d:%d[over1];[in][over1]overlay=%d:%d[out] %s";
            // Pictures get a fixed overlay position. minValue and maxValue are not used here. No
            // video is read, so the hardware video decoder is not named.
            Object[] objects = {threadCount + "", srcFilePath, waterMarkImgPath, imageWidth, imageHeight, posX, posY, outFilePath};
            return String.format(filter, objects);
        } else if (watermarkType == TEST) {
            // Reads only srcFilePath and outFilePath. The delogo rectangle is fixed in the string,
            // so size, position, thread count and time window have no effect.
            String filter = "ffmpeg -y -i %s -vf delogo=x=45:y=45:w=100:h=50 %s";  //去除固定位置的水印
            Object[] objects = {srcFilePath, outFilePath};
            return String.format(filter, objects);
        } else if (watermarkType == PICTURE_AND_VIDEO) {
            // Here the second input, waterMarkImgPath, is a video. Its audio passes through
            // atempo=1 and becomes the output's only audio track. Its picture is scaled to
            // imageWidth by imageHeight and overlaid at posX, posY on the first input. In the
            // hard-decode form the decoder option sits between the two inputs, so it applies to
            // the second one.
            String filter = !MyConfig.getIsHardDecode(context) ?
                    "ffmpeg -y -i %s -i %s -filter_complex [0:v]scale=iw:ih[v];[1:a]atempo=1[a];[1:v]scale=%d:%d[vv];[v][vv]overlay=%d:%d[bb] -map [a] -map [bb] %s"
                    : "ffmpeg -y -i %s -vcodec h264_mediacodec -i %s -filter_complex [0:v]scale=iw:ih[v];[1:a]atempo=1[a];[1:v]scale=%d:%d[vv];[v][vv]overlay=%d:%d[bb] -map [a] -map [bb] %s";
            Object[] objects = {srcFilePath, waterMarkImgPath, imageWidth, imageHeight, posX, posY, outFilePath};
            return String.format(filter, objects);
        }
        return null;
    }
}
