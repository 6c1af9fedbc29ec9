package com.telsabex.videoclip;

/**
 * One thumbnail of the frame strip: the second it shows and the name of its picture file.
 */
public class VideoFrameData {
    private int index;
    private String imageName;

    public VideoFrameData(int index, String imageName)
    {
        this.index = index;
        this.imageName = imageName;
    }

    public String getImageName()
    {
        return imageName;
    }
}
