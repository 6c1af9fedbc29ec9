/*
 * Previews one video file in a VideoView and lets the user trim it to a range of whole seconds,
 * crop it to a rectangle, compress it at one of three levels, or join other videos before and
 * after it. onCreate reads the path and mode from the Intent and creates the output folder and a
 * per-session cache folder. It then fills a horizontal RecyclerView with one thumbnail per second,
 * decoded in batches on a three-thread pool, and shows the widgets for the chosen mode. The
 * RangeAdjuster thumbs plus the list's scroll offset give mClipStartTime and mClipEndTime. The
 * save button picks a save method by mProcessMode; each one shows a waiting dialog, polls progress
 * through mUiHandler and runs the VideoTool job on the same pool, sharing mVideoDuration,
 * mIsFinished, mVideoPath and the join paths between threads.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.telsabex.videoclip.ui.crop.CropImageView;
import com.telsabex.videoclip.ui.widget.RangeAdjuster;
import com.telsabex.videoclip.utils.GeneralTool;
import com.telsabex.videoclip.utils.ImageTool;
import com.telsabex.videoclip.utils.VideoTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the RangeAdjuster listener for thumb moves and as the click listener for the tab
 * buttons, the save button and the two join image views.
 */
public class VideoClipActivity extends AppCompatActivity implements
        RangeAdjuster.OnRangeAdjusterChangeListener, View.OnClickListener
{
    /**
     * Intent extra that carries the absolute path of the source video; onCreate finishes the
     * activity when no file exists at it.
     */
    public static final String PATH = "path";
    /**
     * Intent extra that selects the first mode; onCreate falls back to -1 when it is missing.
     */
    public static final String MODE = "mode";
    /**
     * Positive modes keep the three tab buttons so the user can switch between crop, compress and
     * join. Negative modes hide the tabs and are saved by their own method. On save, any mode that
     * is not one of the three negative ones goes through the account check and then saveClipVideo.
     */
    public static final int MODE_CLIP_CROP = 1;
    public static final int MODE_CLIP_COMPRESS = 2;
    public static final int MODE_CLIP_JOIN = 3;
    public static final int MODE_SINGLE_CROP = -1;
    public static final int MODE_SINGLE_COMPRESS = -2;
    public static final int MODE_SINGLE_JOIN = -3;
    /**
     * Used as the loop counter in getDataList, so after that call it equals the number of
     * one-second frame items.
     */
    private int imagCount = 0;
    /**
     * Adapter position of the first visible thumbnail, set when scrolling stops. Each item stands
     * for one second, so it is also the offset in seconds added to the left thumb index.
     */
    private int mFirstItem = 0;
    /**
     * Adapter position of the last visible thumbnail, set together with mFirstItem; it bounds the
     * range checked for missing frame files.
     */
    private int lastItem = 0;
    RecyclerView mRecyclerview;
    VideoView mVideoView;
    private int mLeftThumbIndex = 0;    //剪辑起始点，相对点
    /**
     * The default of 10 matches IMAGE_CNT, so before the thumbs move the range spans the full ten
     * intervals of the adjuster.
     */
    private int mRightThumbIndex = 10;  //剪辑结束点
    private int mClipStartTime;     //剪辑起始点，绝对点，s
    private int mClipEndTime = 10;      //剪辑结束点
    /**
     * Output path reported by the last crop or clip callback. saveCompressVideo compresses this
     * file when it is set, and the source video otherwise.
     */
    private String videoResult;
    private String videoResultDir;//剪辑保存的文件
    /**
     * Adapter that shows the one-per-second frames; its items load their images from files in
     * mParentPath named as in getDataList.
     */
    private VideoFrameAdapter mAdapter;
    private LinearLayoutManager linearLayoutManager;
    RangeAdjuster mRangeAdjuster;
    /**
     * Length in milliseconds. It starts as the source duration but is also the denominator for
     * progress, so each save method overwrites it with the length of its own job before polling
     * starts.
     */
    private long mVideoDuration;
    /**
     * Durations in ms of the videos picked for the front and back of a join. Only the gallery path
     * in onActivityResult sets them; they are summed into mVideoDuration for join progress.
     */
    private long mVideoDurationJoinBefore;
    private long mVideoDurationJoinAfter;
    /**
     * Rotation text from VideoTool.getVideoInf. A null value or "90" or "270" makes the code swap
     * the reported width and height.
     */
    String mVideoRotation;

    /**
     * Source size in display orientation, in pixels; it scales the crop rectangle and must equal a
     * join candidate's first-frame size.
     */
    int mSrcVideoWidth;
    int mSrcVideoHeight;
    /**
     * VideoView width and height in screen pixels, taken when a crop mode is entered; a value of 0
     * here would make the crop scaling divide by zero.
     */
    int mSurfaceW;
    int mSurfaceH;

    /**
     * Cache folder for this session ending in a separator; frame images and joinlist.txt are
     * written here.
     */
    private String mParentPath;
    private String mVideoPath;
    private String mJoinBeforePath;
    private String mJoinAfterPath;
    /**
     * Number of thumbnails across the range adjuster. The adjuster gets IMAGE_CNT + 1 ticks, the
     * first decode asks for twice this many frames, and each thumbnail is the adjuster's width
     * divided by it.
     */
    private final int IMAGE_CNT = 10;
    private final String TAG = "VideoClipActivity";
    /**
     * One pool of three threads runs both frame decoding and save jobs, so a save can run beside
     * pending decode tasks on the same VideoTool instance.
     */
    ExecutorService mDecodeExecutorService = Executors.newFixedThreadPool(3);
    VideoTool mVideoTool = null;
    AlertDialog mDlgLoadVideo;
    /**
     * Which side a newly picked join video goes to: -1 before the current video, 1 after it. Set
     * by the join image clicks and read in onActivityResult.
     */
    int mJoinMode = 0;

    Button mSaveBtn;
    Button mCropBtn;
    Button mClipBtn;
    Button mCompressBtn;
    Button mJoinBtn;
    LinearLayout mLayoutJoin;
    ImageView mJoinBeforeView;
    ImageView mJoinCurrentView;
    ImageView mJoinAfterView;
    CropImageView mCropView;
    /**
     * Playback position in ms saved on pause and state save, and restored on resume or recreation;
     * 0 means no seek.
     */
    int mVideoStopPosition = 0;
    /**
     * Current mode, one of the MODE_ constants or -1 from the Intent default; it decides which
     * widgets are shown and which save method runs.
     */
    int mProcessMode = 0;
    ProgressDialog mWaitingDialog = null;
    private SeekBar mSeekBar = null;
    /**
     * Compression value passed to VideoTool, 0 to 100; the seek bar listener snaps it to 0, 50 or
     * 100, and 50 is the default.
     */
    private int mSeekBarValue = 50;
    LinearLayout mSeekBarInfo = null;

    /**
     * Message codes for mUiHandler: one polls and shows progress, the other closes the waiting
     * dialog.
     */
    static final int COMMAND_UPDATE_PROGRESS = 0;
    static final int COMMAND_RESET_PROGRESS = 1;

    /**
     * False while a save job runs. The job's completion path sets it to true, and that stops the
     * 200 ms progress polling loop in mUiHandler.
     */
    boolean mIsFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clip);

        // On recreation, the position stored in onSaveInstanceState is picked up here and used by
        // onResume to seek.
        if (savedInstanceState != null)
        {
            mVideoStopPosition = savedInstanceState.getInt("stopPosition");
        }

        mJoinBeforeView = (ImageView) findViewById(R.id.join_video_before);
        mJoinCurrentView = (ImageView) findViewById(R.id.join_video_current);
        mJoinAfterView = (ImageView) findViewById(R.id.join_video_after);
        mJoinBeforeView.setOnClickListener(this);
        mJoinAfterView.setOnClickListener(this);
        mSaveBtn = (Button) findViewById(R.id.save_video_btn);
        mSaveBtn.setOnClickListener(this);

        // The back button only finishes the activity; playback is stopped in onStop and onDestroy.
        Button returnbut = (Button) findViewById(R.id.returnback);
        returnbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mCompressBtn = (Button) findViewById(R.id.compress_video_btn);
        mCompressBtn.setOnClickListener(this);
        mCropBtn = (Button) findViewById(R.id.crop_video_btn);
        mCropBtn.setOnClickListener(this);
        mJoinBtn = (Button) findViewById(R.id.join_video_btn);
        mJoinBtn.setOnClickListener(this);
        mSeekBar = (SeekBar) findViewById(R.id.compress_seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBarInfo = (LinearLayout) findViewById(R.id.seek_bar_info);
        // The Intent path must point to an existing file, or the activity shows a storage-access
        // message and closes before any view or tool is set up.
        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra(VideoClipActivity.PATH);
        Log.d(TAG, "onCreate-mVideoPath:" + mVideoPath);
        File videoFile=new File(mVideoPath);
        if (!videoFile.exists())
        {
            Toast.makeText(this, "无法访问视频，请检查SD卡是否插入或权限是否打开", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mRecyclerview = (RecyclerView) findViewById(R.id.recycler_view);
        mRangeAdjuster = (RangeAdjuster) findViewById(R.id.range_bar);
        mVideoView = (VideoView) findViewById(R.id.main_video_view);

        // Finished videos go to the youClip folder on external storage; the mkdirs result is not
        // checked here, and the save methods create it again if it is missing.
        videoResultDir = Environment.getExternalStorageDirectory().getPath() + "/youClip/";
        new File(videoResultDir).mkdirs();

        //根据时间命名视频帧
        String addr = "temp" + System.currentTimeMillis() / 1000;
        // Frames for this session go to a sub-folder of VideoTool's cache named "temp" plus the
        // current time in whole seconds.
        mParentPath = VideoTool.mVideoCachePath + File.separator + addr + File.separator;
        File file = new File(mParentPath);
        boolean isCreateDirSucess = true;
        if (!file.exists())
        {
            isCreateDirSucess = file.mkdirs();
        }

        // Without a cache folder no frames can be decoded, so the activity stops here with a
        // message about storage permission.
        if (!isCreateDirSucess)
        {
            Toast.makeText(this, "创建临时文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // IMAGE_CNT + 1 ticks give IMAGE_CNT intervals, one per visible thumbnail, so one thumb
        // step is one second.
        mRangeAdjuster.setmTickCount(IMAGE_CNT + 1);
        mVideoTool = VideoTool.getInstance(this);
        // The duration is needed before initView, because getDataList sizes the thumbnail list
        // from it.
        mVideoDuration = mVideoTool.getVideoDuration(mVideoPath);

        //解析完一帧图片之后的回调，刷新界面
        mVideoTool.setImageDecodeing(new VideoTool.FrameCallback()
        {
            @Override
            public void sucessOne(int index)
            {
                // Only the item whose frame file has just been written is rebound, so it reloads
                // its image without refreshing the whole list.
                mAdapter.notifyItemRangeChanged(index, 1);
            }
        });

        // initView must run before the mode setup below, because it looks up mLayoutJoin and
        // mCropView, which the mode branches show or hide.
        initView();    //初始化视频帧

        //初始处理模式，默认为纯剪辑模式
        mProcessMode = intent.getIntExtra(MODE, -1);
        // In the crop modes the crop widgets are shown at once, but switchCurrentMode waits 1300
        // ms, because it reads the VideoView's size and position, which are 0 before layout. Save
        // stays disabled until then, so the crop math never runs with a zero surface size.
        if (mProcessMode == MODE_CLIP_CROP || mProcessMode == MODE_SINGLE_CROP)
        {
            //剪辑模式
            mRecyclerview.setVisibility(View.VISIBLE);
            mRangeAdjuster.setVisibility(View.VISIBLE);
            mLayoutJoin.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
            mSeekBarInfo.setVisibility(View.INVISIBLE);
            updateButtonSelected(MODE_CLIP_CROP);
            mSaveBtn.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchCurrentMode(mProcessMode);
                    mSaveBtn.setEnabled(true);
                }
            }, 1300);
            // The single crop mode keeps the user in cropping, so the tab buttons are removed from
            // the layout.
            if(mProcessMode == MODE_SINGLE_CROP)
            {
                //纯剪辑模式下，隐藏底部tab
                mCompressBtn.setVisibility(View.GONE);
                mCropBtn.setVisibility(View.GONE);
                mJoinBtn.setVisibility(View.GONE);
            }
        }
        else
        {
            //其他模式
            switchCurrentMode(mProcessMode);
        }

        // Playback is set up after the mode, and initData then starts the first frame decode.
        mVideoView.setVideoPath(mVideoPath);
        initData();
    }

    /**
     * Builds the thumbnail list and looks up the crop and join widgets. It also reads rotation,
     * duration and source size from VideoTool, which must be ready before any mode switch uses
     * them.
     */
    private void initView()
    {
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerview.setLayoutManager(linearLayoutManager);
        // One item per whole second of mVideoDuration; the adapter reads images from the current
        // cache folder.
        mAdapter = new VideoFrameAdapter(this, getDataList(mVideoDuration));
        mAdapter.setParentPath(mParentPath);

        // The rotation text is also turned into a float for the adapter, which applies it to the
        // thumbnails.
        mVideoRotation = mVideoTool.getVideoInf(mVideoPath, this);
        mAdapter.setRotation(GeneralTool.strToFloat(mVideoRotation));
        mRecyclerview.setAdapter(mAdapter);
        mRecyclerview.addOnScrollListener(onScrollListener);
        mRangeAdjuster.setOnRangeAdjusterChangeListener(this);

        mCropView = (CropImageView) findViewById(R.id.crop_view);
        mLayoutJoin = (LinearLayout) findViewById(R.id.layout_join_views);

        // The duration is read again after getVideoInf, so it stays in ms for the list and for the
        // progress math.
        mVideoDuration = mVideoTool.getVideoDuration(mVideoPath);//视频时长，ms

        // Width and height come from VideoTool's state after getVideoInf. For 90, 270 or unknown
        // rotation they are swapped to match what is shown, so a stream stored as 1920x1080 with
        // rotation 90 gives 1080x1920.
        if (mVideoRotation == null || mVideoRotation.equals("90") || mVideoRotation.equals("270")) //90/270需要旋转
        {
            mSrcVideoWidth = mVideoTool.getVideoHeight();
            mSrcVideoHeight = mVideoTool.getVideoWidth();
        } else
        {
            mSrcVideoWidth = mVideoTool.getVideoWidth();
            mSrcVideoHeight = mVideoTool.getVideoHeight();
        }
    }

    /**
     * Makes sure the cache folder exists, then queues the first decode batch.
     */
    private void initData()
    {
        File dir = new File(mParentPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // Twice the visible count is decoded up front, so the first screen of ten and the next ten
        // are ready before the user scrolls.
        runImagDecodTask(0, IMAGE_CNT*2);  //解析IMAGE_CNT*2帧
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates one item per whole second, each named "temp" plus its index plus ".jpg". For 12900
     * ms this gives 12 items, temp0.jpg to temp11.jpg; a video shorter than one second gives an
     * empty list.
     */
    public List<VideoFrameData> getDataList(long duration)
    {
        List<VideoFrameData> dataList = new ArrayList<>();
        for(imagCount = 0; imagCount < (int)(duration/1000); imagCount++) //每秒一帧
        {
            dataList.add(new VideoFrameData(imagCount, "temp" + imagCount + ".jpg"));
        }
        return dataList;
    }

    /**
     * Called by the adjuster when a thumb moves; both tick indexes are stored, then the clip times
     * and preview are updated.
     */
    @Override
    public void onIndexChangeListener(RangeAdjuster rangeAdjuster, int leftThumbIndex, int rightThumbIndex)
    {
        mLeftThumbIndex = leftThumbIndex;
        mRightThumbIndex = rightThumbIndex;
        calStartEndTime();
    }

    /**
     * Turns the thumb ticks into absolute seconds by adding the scroll offset. For example,
     * mFirstItem 5, left 2 and right 7 give start 7 and end 12, and the preview seeks to 7000 ms.
     */
    private void calStartEndTime()
    {
        int clipSeconds = mRightThumbIndex - mLeftThumbIndex;
        mClipStartTime = mFirstItem + mLeftThumbIndex;
        mClipEndTime = mClipStartTime + clipSeconds;
        // Playback is started if paused, so the seek shows the new clip start in motion.
        if(!mVideoView.isPlaying())
        {
            mVideoView.start();
        }
        mVideoView.seekTo(mClipStartTime * 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // The measured width is 0 before layout, so the thumbnail width is set once the window
            // has focus. A 1000 px adjuster gives 100 px per item, so ten items span it.
            mAdapter.setImagWidth(mRangeAdjuster.getMeasuredWidth() / IMAGE_CNT);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Playback is released when the activity is destroyed; the null check covers the early
        // finish in onCreate, which returns before the VideoView is looked up.
        super.onDestroy();
        if (mVideoView != null)
        {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Decodes missing frames when the list stops scrolling and keeps the clip times tied to the
     * visible offset.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.i(TAG, "onScrollStateChanged :" + newState);
            // Only when the list is at rest are the visible positions read and checked for missing
            // frames. The first missing file starts one batch to the last visible item: with 8 to
            // 17 visible and item 12 missing, the batch starts at 12 with a count of 6.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                mFirstItem = linearLayoutManager.findFirstVisibleItemPosition();
                lastItem = linearLayoutManager.findLastVisibleItemPosition();

                List<VideoFrameData> frameDataList = mAdapter.getDataList();
                //判断图片是否已经解析
                for(int i = mFirstItem; i <= lastItem; i++) {
                    if(!GeneralTool.isFileExist(mParentPath + frameDataList.get(i).getImageName())) {
                        runImagDecodTask(i, lastItem - i + 1);
                        break;
                    }
                }
            }

            //根据新的偏移量，重新计算滚动条的开始/结束时间
            calStartEndTime();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Queues a decode on the shared pool. getFrames writes frame files for items start to start +
     * count - 1 into mParentPath, and the FrameCallback from onCreate refreshes each item as it is
     * written.
     */
    private void runImagDecodTask(int start, int count)
    {
        mDecodeExecutorService.execute(new Runnable() {
            @Override
            public void run()
            {
                mVideoTool.getFrames(mVideoPath, mParentPath, start, count);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        String addr;
        switch (v.getId())
        {
            // Compress and join tabs only change the visible widgets; the crop tab also rebuilds
            // the frame list.
            case R.id.compress_video_btn:
                switchCurrentMode(MODE_CLIP_COMPRESS);
                break;
            case R.id.crop_video_btn:
                // Going back to crop starts a new cache folder and rebuilds the list from
                // mVideoPath, which may now be a joined output. If the folder cannot be made, the
                // old one is kept and only a message is shown.
                switchCurrentMode(MODE_CLIP_CROP);

                //根据时间命名视频帧
                addr = "temp" + System.currentTimeMillis() / 1000;
                String parent = VideoTool.mVideoCachePath + File.separator + addr + File.separator;
                File file = new File(parent);
                boolean isCreateDirSucess = true;
                if (!file.exists())
                {
                    isCreateDirSucess = file.mkdirs();
                }
                if (!isCreateDirSucess)
                {
                    Toast.makeText(this, "创建缓存文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
                }
                else
                {
                    mParentPath = parent;
                }

                mVideoDuration = mVideoTool.getVideoDuration(mVideoPath);
                mAdapter.setDataList(getDataList(mVideoDuration));
                mAdapter.setParentPath(mParentPath);
                // Setting the adapter again makes the list reload from the new data list.
                mRecyclerview.setAdapter(mAdapter);
                // The list starts again at its first frame, and so does the clip range.
                mFirstItem = 0;
                calStartEndTime();
                // Here every whole second is decoded in one batch, not just the visible range.
                runImagDecodTask(0, (int)(mVideoDuration/1000));
                break;
            case R.id.join_video_before:
                // The side is stored before the picker opens, so onActivityResult knows where the
                // picked video goes.
                mJoinMode = -1;
                showDialogLoadVideo();
                break;
            case R.id.join_video_after:
                mJoinMode = 1;
                showDialogLoadVideo();
                break;
            case R.id.join_video_btn:
                switchCurrentMode(MODE_CLIP_JOIN);
                break;
            case R.id.save_video_btn:
                // The three single modes each have their own save path; every other mode falls
                // through to the account check and saveClipVideo.
                if(mProcessMode == MODE_SINGLE_COMPRESS)
                {
                    saveCompressVideo();
                }
                else if(mProcessMode == MODE_SINGLE_CROP)
                {
                    saveCropVideo();
                }
                else if(mProcessMode == MODE_SINGLE_JOIN)
                {
                    // TextUtils.isEmpty treats null and "" the same, so at least one side must
                    // have a picked path before joining.
                    if(TextUtils.isEmpty(mJoinBeforePath) && TextUtils.isEmpty(mJoinAfterPath))
                    {
                        Toast.makeText(this, "请选择需要拼接的视频", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // With both sides picked the three files are joined in order; otherwise the
                    // picked side is joined with the current video, before or after it.
                    if(mJoinBeforePath != null && !mJoinBeforePath.isEmpty()
                            &&
                            (mJoinAfterPath != null && !mJoinAfterPath.isEmpty()))
                    {
                        saveThreeJoinVideo(mJoinBeforePath, mVideoPath, mJoinAfterPath, true);
                    }
                    else
                    {
                        if(mJoinBeforePath != null && !mJoinBeforePath.isEmpty())
                        {
                            saveTwoJoinVideo(mJoinBeforePath, mVideoPath, true);
                        }
                        else if(mJoinAfterPath != null && !mJoinAfterPath.isEmpty())
                        {
                            saveTwoJoinVideo(mVideoPath, mJoinAfterPath, true);
                        }
                    }
                }
                else
                {

                    // The clip save needs a web token from WeixinUser or SYWUser; with neither,
                    // LoginUserActivity is opened and nothing is saved.
                    if(WeixinUser.Instance().getWebToken()==null&&SYWUser.Instance().getWebToken()==null) {
                        Toast.makeText(this, "请先登录，正在申请微信授权登录..", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(VideoClipActivity.this, LoginUserActivity.class);
                        startActivity(intent);
                        break;
                    }
                    // When only SYWUser has a token, its group id must be 9 and its end time must
                    // be later than System.currentTimeMillis(); otherwise BuyVipActivity is
                    // opened.
                    if(WeixinUser.Instance().getWebToken()==null&&SYWUser.Instance().getWebToken()!=null){
                        if(SYWUser.Instance().getGroupId()==9){
                            long current = System.currentTimeMillis();
                            if(SYWUser.Instance().getIntEndTime() > current ){
                                saveClipVideo();
                            }else{
                                Toast.makeText(this,"您的VIP已过有效期,请重新购买",Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(VideoClipActivity.this, BuyVipActivity.class);
                                startActivity(intent);
                            }
                        }else{
                            Toast.makeText(this,"您不是VIP,请先购买升级!",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(VideoClipActivity.this, BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }else if(WeixinUser.Instance().getWebToken()!=null){
                        WeixinUser weixinUser =WeixinUser.Instance();
                        if(weixinUser.getGroupId()==9){
                            long current = System.currentTimeMillis();
                            if(weixinUser.getIntEndTime() > current ){
                                saveClipVideo();
                            }else{
                                Toast.makeText(this,"您的VIP已过有效期,请重新购买",Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(VideoClipActivity.this, BuyVipActivity.class);
                                startActivity(intent);
                            }
                        }else{
                            Toast.makeText(this,"您不是VIP,请先购买升级!",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(VideoClipActivity.this, BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Offers the two sources for a join video: item 0 records with the camera, item 1 opens a
     * content chooser for local videos. The dialog is built once and reused, and the result comes
     * back in onActivityResult.
     */
    void showDialogLoadVideo()
    {
        if (mDlgLoadVideo == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mDlgLoadVideo = builder.setItems(R.array.load_video_items,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == 0)
                            {
                                //拍摄视频
                                VideoTool.recordByCamera(VideoClipActivity.this);
                            } else if (which == 1)
                            {
                                //选择视频
                                Intent getMediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                getMediaIntent.setType("video/*"); //设置检索视频资源
                                getMediaIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                Intent wrapMediaIntent = Intent.createChooser(getMediaIntent, null);
                                // The request code lets onActivityResult tell a gallery pick from
                                // a camera recording.
                                startActivityForResult(wrapMediaIntent, VideoTool.RESULT_GALLERY_VIDEO);
                            }
                        }
                    })
                    .create();
        }
        Window window = mDlgLoadVideo.getWindow();
        window.setGravity(Gravity.CENTER);
        mDlgLoadVideo.show();
    }

    /**
     * Only RESULT_OK is handled. A gallery URI is turned into a file path, a camera result is read
     * from VideoTool.m_strSrcVideoPath. A candidate is kept only if its first frame exactly
     * matches mSrcVideoWidth by mSrcVideoHeight. Then its thumbnail is shown and a preview join
     * runs at once with bRefreshPath false, so mVideoPath is left alone unless the screen is in
     * MODE_CLIP_JOIN.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {
            if (requestCode == VideoTool.RESULT_GALLERY_VIDEO)
            {//相册添加
                Uri selected = data.getData();
                if(mJoinMode == -1)
                {//左边添加
                    // The old path is cleared first, so a failed conversion or a rejected video
                    // leaves this side empty.
                    mJoinBeforePath = null;
                    try
                    {
                        mJoinBeforePath = ImageTool.getPath(this, selected);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, "打开待拼接视频文件失败，uri转换失败", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }

                    // The first frame both checks that the file can be decoded and gives the size
                    // to compare against the source.
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(mJoinBeforePath);
                    if(bitmap == null)
                    {
                        Toast.makeText(this, "拼接视频解析失败", Toast.LENGTH_LONG).show();
                        mJoinBeforePath = null;
                    }
                    else
                    {
                        // A size mismatch rejects the candidate, and the message shows the size
                        // needed.
                        if( bitmap.getWidth() != mSrcVideoWidth || bitmap.getHeight() != mSrcVideoHeight)
                        {
                            Toast.makeText(this, "请选择分辨率一致的视频进行拼接(" + mSrcVideoWidth + "x" + mSrcVideoHeight + ")", Toast.LENGTH_LONG).show();
                            mJoinBeforePath = null;
                        }
                        else
                        {
                            mJoinBeforeView.setImageBitmap(bitmap);
                            // The duration is stored before the join so the progress total
                            // includes this part.
                            mVideoDurationJoinBefore = mVideoTool.getVideoDuration(mJoinBeforePath);
                            // If the other side is already picked, all three are joined; otherwise
                            // only this side and the current video.
                            if(mJoinAfterPath != null && !mJoinAfterPath.isEmpty())
                            {
                                saveThreeJoinVideo(mJoinBeforePath, mVideoPath, mJoinAfterPath, false);
                            }
                            else
                            {
                                saveTwoJoinVideo(mJoinBeforePath, mVideoPath, false);
                            }
                        }
                    }
                }
                else if(mJoinMode == 1)
                {//右边添加
                    // Same flow as the left side, with the picked video placed after the current
                    // one.
                    mJoinAfterPath = null;
                    try
                    {
                        mJoinAfterPath = ImageTool.getPath(this, selected);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, "打开待拼接视频文件失败，uri转换失败", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }

                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(mJoinAfterPath);
                    if(bitmap == null)
                    {
                        Toast.makeText(this, "拼接视频解析失败", Toast.LENGTH_LONG).show();
                        mJoinAfterPath = null;
                    }
                    else
                    {
                        if( bitmap.getWidth() != mSrcVideoWidth || bitmap.getHeight() != mSrcVideoHeight)
                        {
                            Toast.makeText(this, "请选择分辨率一致的视频进行拼接(" + mSrcVideoWidth + "x" + mSrcVideoHeight + ")", Toast.LENGTH_LONG).show();
                            mJoinAfterPath = null;
                        }
                        else
                        {
                            mJoinAfterView.setImageBitmap(bitmap);
                            mVideoDurationJoinAfter = mVideoTool.getVideoDuration(mJoinAfterPath);
                            if(mJoinBeforePath != null && !mJoinBeforePath.isEmpty())
                            {
                                saveThreeJoinVideo(mJoinBeforePath, mVideoPath, mJoinAfterPath, false);
                            }
                            else
                            {
                                saveTwoJoinVideo(mVideoPath, mJoinAfterPath, false);
                            }
                        }
                    }
                }
            }
            else if (requestCode == VideoTool.RESULT_CAMERA_VIDEO)
            {//摄像机录像
                // An empty recording path means nothing was recorded, so nothing changes.
                if(VideoTool.m_strSrcVideoPath.isEmpty())
                {
                    return;
                }

                if(mJoinMode == -1)
                {//左边添加
                    // The camera branch does not set mVideoDurationJoinBefore, so any earlier
                    // value stays in the progress total.
                    mJoinBeforePath = VideoTool.m_strSrcVideoPath;
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(mJoinBeforePath);
                    if(bitmap == null)
                    {
                        Toast.makeText(this, "拼接视频解析失败", Toast.LENGTH_LONG).show();
                        mJoinBeforePath = null;
                    }
                    else
                    {
                        if( bitmap.getWidth() != mSrcVideoWidth || bitmap.getHeight() != mSrcVideoHeight)
                        {
                            Toast.makeText(this, "请选择分辨率一致的视频进行拼接(" + mSrcVideoWidth + "x" + mSrcVideoHeight + ")", Toast.LENGTH_LONG).show();
                            mJoinBeforePath = null;
                        }
                        else
                        {
                            mJoinBeforeView.setImageBitmap(bitmap);
                            if(mJoinAfterPath != null && !mJoinAfterPath.isEmpty())
                            {
                                saveThreeJoinVideo(mJoinBeforePath, mVideoPath, mJoinAfterPath, false);
                            }
                            else
                            {
                                saveTwoJoinVideo(mJoinBeforePath, mVideoPath, false);
                            }
                        }
                    }
                }
                else if(mJoinMode == 1)
                {//右边添加
                    // As with the left side, a recorded video keeps the previous
                    // mVideoDurationJoinAfter.
                    mJoinAfterPath = VideoTool.m_strSrcVideoPath;
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(mJoinAfterPath);
                    if(bitmap == null)
                    {
                        Toast.makeText(this, "拼接视频解析失败", Toast.LENGTH_LONG).show();
                        mJoinAfterPath = null;
                    }
                    else
                    {
                        if( bitmap.getWidth() != mSrcVideoWidth || bitmap.getHeight() != mSrcVideoHeight)
                        {
                            Toast.makeText(this, "请选择分辨率一致的视频进行拼接(" + mSrcVideoWidth + "x" + mSrcVideoHeight + ")", Toast.LENGTH_LONG).show();
                            mJoinAfterPath = null;
                        }
                        else
                        {
                            mJoinAfterView.setImageBitmap(bitmap);
                            if(mJoinBeforePath != null && !mJoinBeforePath.isEmpty())
                            {
                                saveThreeJoinVideo(mJoinBeforePath, mVideoPath, mJoinAfterPath, false);
                            }
                            else
                            {
                                saveTwoJoinVideo(mVideoPath, mJoinAfterPath, false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Playback is paused and its position stored, so a recreated activity can resume at the
        // same place.
        mVideoStopPosition = mVideoView.getCurrentPosition(); //stopPosition is an int
        mVideoView.pause();
        savedInstanceState.putInt("stopPosition", mVideoStopPosition);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stop the playback
        mVideoStopPosition = mVideoView.getCurrentPosition(); //stopPosition is an int
        mVideoView.pause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stopping releases the player while the activity is not visible.
        mVideoView.stopPlayback();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A stored non-zero position is sought before playback starts again.
        if(mVideoStopPosition != 0) {mVideoView.seekTo(mVideoStopPosition);}
        mVideoView.start();
    }

    /**
     * Snaps the compression value to three levels: 0 to 32 gives 0, 33 to 66 gives 50, 67 to 100
     * gives 100. Dragging to 40 sets 50; that call re-enters this method with 50, which is already
     * snapped, so the snapping stops there.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            mSeekBarValue = progress;
            if(mSeekBarValue >= 33 && mSeekBarValue < 67)
            {
                if(mSeekBarValue != 50)
                {
                    seekBar.setProgress(50);
                }
            }
            else if(mSeekBarValue >= 0 && mSeekBarValue < 33)
            {
                if(mSeekBarValue != 0)
                {
                    seekBar.setProgress(0);
                }
            }
            else if(mSeekBarValue >= 67 && mSeekBarValue <= 100)
            {
                if(mSeekBarValue != 100)
                {
                    seekBar.setProgress(100);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
    /**
     * Stores the mode, highlights its tab and shows the widgets that mode needs. The crop modes
     * also measure the VideoView and re-read duration and source size, then hand the crop view the
     * video's on-screen rectangle. The join modes show the current video's first frame between the
     * two pick slots, and the single modes hide the tab buttons.
     */
    private void switchCurrentMode(int newMode)
    {
        mProcessMode = newMode;
        updateButtonSelected(mProcessMode);

        if(mProcessMode == MODE_CLIP_CROP)
        {//剪辑
            mRecyclerview.setVisibility(View.VISIBLE);
            mRangeAdjuster.setVisibility(View.VISIBLE);
            mLayoutJoin.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
            mSeekBarInfo.setVisibility(View.INVISIBLE);

            // The surface size is read here, at mode switch time, and later scales the crop
            // rectangle in saveClipVideo and saveCropVideo.
            mSurfaceW = mVideoView.getWidth();
            mSurfaceH = mVideoView.getHeight();
            mVideoDuration = mVideoTool.getVideoDuration(mVideoPath);//视频时长，ms
            if (mVideoRotation == null || mVideoRotation.equals("90") || mVideoRotation.equals("270")) //90/270需要旋转
            {
                mSrcVideoWidth = mVideoTool.getVideoHeight();
                mSrcVideoHeight = mVideoTool.getVideoWidth();
            } else
            {
                mSrcVideoWidth = mVideoTool.getVideoWidth();
                mSrcVideoHeight = mVideoTool.getVideoHeight();
            }
            // The crop view gets the VideoView's bounds in its parent's coordinates, one pixel
            // taller than the view, as the area the crop frame works in.
            float x = mVideoView.getX();
            float y = mVideoView.getY();
            mCropView.setVideoRect(x, y, x + mSurfaceW, y + mSurfaceH+ 1);
            mCropView.setVisibility(View.VISIBLE);
            mCropView.requestLayout();
            mCropView.invalidate();

        }
        else if(mProcessMode == MODE_CLIP_COMPRESS)
        {//压缩
            // Compress mode shows only the seek bar and its labels over the preview.
            mCropView.setVisibility(View.INVISIBLE);
            mRecyclerview.setVisibility(View.INVISIBLE);
            mRangeAdjuster.setVisibility(View.INVISIBLE);
            mLayoutJoin.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mSeekBarInfo.setVisibility(View.VISIBLE);
        }
        else if(mProcessMode == MODE_CLIP_JOIN)
        {//拼接
            mCropView.setVisibility(View.INVISIBLE);
            mRecyclerview.setVisibility(View.INVISIBLE);
            mRangeAdjuster.setVisibility(View.INVISIBLE);
            mLayoutJoin.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
            mSeekBarInfo.setVisibility(View.INVISIBLE);

            //更新当前视频
            Bitmap videoFirstBitmap = mVideoTool.getVideoFirstBitmap(mVideoPath);
            mJoinCurrentView.setImageBitmap(videoFirstBitmap);

        }
        else if(mProcessMode == MODE_SINGLE_COMPRESS)
        {//压缩
            // Single compress works like compress mode but removes the tabs from the layout.
            mCompressBtn.setVisibility(View.GONE);
            mCropBtn.setVisibility(View.GONE);
            mJoinBtn.setVisibility(View.GONE);
            mCropView.setVisibility(View.INVISIBLE);
            mRecyclerview.setVisibility(View.INVISIBLE);
            mRangeAdjuster.setVisibility(View.INVISIBLE);
            mLayoutJoin.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mSeekBarInfo.setVisibility(View.VISIBLE);
        }
        else if(mProcessMode == MODE_SINGLE_CROP)
        {//剪辑
            // Single crop removes the tabs and seek bar, then sets up the crop view the same way
            // as the crop tab.
            mCompressBtn.setVisibility(View.GONE);
            mCropBtn.setVisibility(View.GONE);
            mJoinBtn.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mSeekBarInfo.setVisibility(View.GONE);

            mCropView.setVisibility(View.INVISIBLE);
            mRecyclerview.setVisibility(View.VISIBLE);
            mRangeAdjuster.setVisibility(View.VISIBLE);
            mLayoutJoin.setVisibility(View.INVISIBLE);

            mSurfaceW = mVideoView.getWidth();
            mSurfaceH = mVideoView.getHeight();
            mVideoDuration = mVideoTool.getVideoDuration(mVideoPath);//视频时长，ms
            if (mVideoRotation == null || mVideoRotation.equals("90") || mVideoRotation.equals("270")) //90/270需要旋转
            {
                mSrcVideoWidth = mVideoTool.getVideoHeight();
                mSrcVideoHeight = mVideoTool.getVideoWidth();
            } else
            {
                mSrcVideoWidth = mVideoTool.getVideoWidth();
                mSrcVideoHeight = mVideoTool.getVideoHeight();
            }
            float x = mVideoView.getX();
            float y = mVideoView.getY();
            mCropView.setVideoRect(x, y, x + mSurfaceW, y + mSurfaceH+ 1);
            mCropView.setVisibility(View.VISIBLE);
            mCropView.requestLayout();
            mCropView.invalidate();
        }
        else if(mProcessMode == MODE_SINGLE_JOIN)
        {//单拼接
            // Single join removes the tabs and seek bar and shows only the join slots with the
            // current video's first frame.
            mCompressBtn.setVisibility(View.GONE);
            mCropBtn.setVisibility(View.GONE);
            mJoinBtn.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mSeekBarInfo.setVisibility(View.GONE);

            mCropView.setVisibility(View.INVISIBLE);
            mRecyclerview.setVisibility(View.INVISIBLE);
            mRangeAdjuster.setVisibility(View.INVISIBLE);
            mLayoutJoin.setVisibility(View.VISIBLE);

            //更新当前视频
            Bitmap videoFirstBitmap = mVideoTool.getVideoFirstBitmap(mVideoPath);
            mJoinCurrentView.setImageBitmap(videoFirstBitmap);
        }
    }
    /**
     * Clips, crops and compresses the current video into videoResultDir. Crop values are fixed
     * now, while start, length and mSeekBarValue are read when the worker runs.
     */
    private void saveClipVideo()
    {
        // The preview is stopped before the job starts, so the player is not playing the source
        // while it is being encoded.
        mVideoView.stopPlayback();

        //剪辑裁剪视频
        int cropVideoWidth = mSrcVideoWidth;
        int cropVideoHeight = mSrcVideoHeight;
        int cropVideoX = 0;
        int cropVideoY = 0;
        // Without a moved crop frame, the full source frame is used from 0,0. Otherwise the frame
        // is mapped from screen pixels to source pixels by the ratio of source to surface size.
        // With a 540 px wide surface, a 1080 px source, crop left 100 px past the view's x and
        // width 270 px, this gives x 200 and width 540.
        if(mCropView.getMoved())
        {
            RectF cropRectF = mCropView.getCropRect();
            cropVideoWidth = (int) ((cropRectF.right - cropRectF.left) * mSrcVideoWidth / mSurfaceW);
            cropVideoHeight = (int) ((cropRectF.bottom - cropRectF.top) * mSrcVideoHeight /mSurfaceH);
            cropVideoX = (int) ((cropRectF.left - mVideoView.getX()) * mSrcVideoWidth / mSurfaceW);
            cropVideoY = (int) ((cropRectF.top - mVideoView.getY()) * mSrcVideoHeight / mSurfaceH);
        }

        //1.保存文件路径
        File dir = new File(videoResultDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // Progress is measured against the clip length: thumbs at 2 and 7 give 5000 ms.
        mVideoDuration = (mRightThumbIndex - mLeftThumbIndex) * 1000;
        // The order matters: the dialog is shown and the native time reset before polling starts,
        // and mIsFinished is cleared before the job runs so the poll reschedules itself.
        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        // Final copies let the worker Runnable read the crop values taken on the UI thread.
        final int cropVideoWidthfinal = cropVideoWidth;
        final int cropVideoHeightfinal = cropVideoHeight;
        final int cropVideoXfinal = cropVideoX;
        final int cropVideoYfinal = cropVideoY;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The output is named by the current time, so each save gets its own file in
                // videoResultDir.
                final String currDateTime = getCurrDateTime();
                final String fileOut = videoResultDir + currDateTime + ".mp4";
                //剪辑
                mVideoTool.clipAndCompressVideo(
                        mVideoPath,
                        fileOut,
                        mSeekBarValue,          //压缩比例，0-100
                        mClipStartTime,         //剪辑开始时间，s
                        mClipEndTime-mClipStartTime, //剪辑持续时间，s
                        2,            //缩放系数
                        cropVideoWidthfinal, //裁剪宽度
                        cropVideoHeightfinal, //裁剪高度
                        cropVideoXfinal, //裁剪起始点x
                        cropVideoYfinal, //裁剪起始点y
                        new VideoTool.VideoResult() {
                    @Override
                    public void clipResult(int errorType, String fileSrc, String fileDst, boolean bSucess, int currTime)
                    {
                        // Setting the flag stops the polling, and the reset message closes the
                        // waiting dialog through mUiHandler.
                        mIsFinished = true;
                        mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                        String endInfo = "视频已保存：" + fileOut;
                        if(!bSucess)
                        {
                            endInfo = "剪辑失败";
                        }
                        videoResult = fileDst;
                        Toast.makeText(VideoClipActivity.this, endInfo, Toast.LENGTH_LONG).show();
                        // After a successful clip, the output's first frame is saved to the
                        // gallery as a PNG named like the video.
                        if(bSucess)
                        {
                            Bitmap bitmap = mVideoTool.getVideoFirstBitmap(fileOut);
                            ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Compresses with the snapped seek bar value into videoResultDir.
     */
    private void saveCompressVideo()
    {
        // A previous clip or crop result in videoResult is compressed, using the thumb range as
        // the progress length. With no result, the source file is used and mVideoDuration keeps
        // its current value.
        if(videoResult != null && !videoResult.isEmpty())
        {
            mVideoDuration = (mRightThumbIndex - mLeftThumbIndex) * 1000;
        }
        else
        {
            videoResult = mVideoPath;
        }
        // The input must still exist; a missing file stops here before any dialog is shown.
        File videoFile=new File(videoResult);
        if (!videoFile.exists())
        {
            Toast.makeText(this, "未找到剪辑后的视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same start order as the clip save: dialog, reset of native time, first poll, then the
        // flag cleared.
        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String currDateTime = getCurrDateTime();
                final String fileOut = videoResultDir + currDateTime + ".mp4";
                //压缩
                mVideoTool.compressVideo(
                        videoResult,
                        fileOut,
                        mSeekBarValue,          //压缩比例，0-100
                        3,            //缩放系数
                        new VideoTool.VideoResult() {
                            @Override
                            public void clipResult(int errorType, String fileSrc, String fileDst, boolean bSucess, int currTime)
                            {
                                // Completion closes the dialog and shows the output path or a
                                // failure message.
                                mIsFinished = true;
                                mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                                String endInfo = "压缩完成：" + fileOut;
                                if(!bSucess)
                                {
                                    endInfo = "压缩失败";
                                }
                                Toast.makeText(VideoClipActivity.this, endInfo, Toast.LENGTH_LONG).show();

                                // On success the compressed output's first frame is saved to the
                                // gallery like the other saves.
                                if(bSucess)
                                {
                                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(fileOut);
                                    ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                                }
                            }
                        });
            }
        });
    }
    /**
     * Used by the single crop mode: crops and trims the source the same way as saveClipVideo, but
     * calls cropAndClipVideo, so mSeekBarValue is not passed and no compression value is applied.
     */
    private void saveCropVideo()
    {
        //裁剪视频
        int cropVideoWidth = mSrcVideoWidth;
        int cropVideoHeight = mSrcVideoHeight;
        int cropVideoX = 0;
        int cropVideoY = 0;
        // Same screen-to-source mapping as saveClipVideo, using mSurfaceW and mSurfaceH from the
        // last crop mode switch.
        if(mCropView.getMoved())
        {
            RectF cropRectF = mCropView.getCropRect();
            cropVideoWidth = (int) ((cropRectF.right - cropRectF.left) * mSrcVideoWidth / mSurfaceW);
            cropVideoHeight = (int) ((cropRectF.bottom - cropRectF.top) * mSrcVideoHeight /mSurfaceH);
            cropVideoX = (int) ((cropRectF.left - mVideoView.getX()) * mSrcVideoWidth / mSurfaceW);
            cropVideoY = (int) ((cropRectF.top - mVideoView.getY()) * mSrcVideoHeight / mSurfaceH);
        }

        //1.保存文件路径
        File dir = new File(videoResultDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // Progress is again measured against the clip length in ms taken from the thumb span.
        mVideoDuration = (mRightThumbIndex - mLeftThumbIndex) * 1000;
        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        final int cropVideoWidthfinal = cropVideoWidth;
        final int cropVideoHeightfinal = cropVideoHeight;
        final int cropVideoXfinal = cropVideoX;
        final int cropVideoYfinal = cropVideoY;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The output name is taken on the worker thread when the job starts.
                final String currDateTime = getCurrDateTime();
                final String fileOut = videoResultDir + currDateTime + ".mp4";
                //剪辑
                mVideoTool.cropAndClipVideo(
                        mVideoPath,
                        fileOut,
                        mClipStartTime,         //剪辑开始时间，s
                        mClipEndTime-mClipStartTime, //剪辑持续时间，s
                        2,            //缩放系数
                        cropVideoWidthfinal, //裁剪宽度
                        cropVideoHeightfinal, //裁剪高度
                        cropVideoXfinal, //裁剪起始点x
                        cropVideoYfinal, //裁剪起始点y
                        new VideoTool.VideoResult() {
                            @Override
                            public void clipResult(int errorType, String fileSrc, String fileDst, boolean bSucess, int currTime)
                            {
                                // As in the clip save, this closes the dialog and reports the
                                // result with the output path.
                                mIsFinished = true;
                                mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                                String endInfo = "视频已保存：" + fileOut;
                                if(!bSucess)
                                {
                                    endInfo = "裁剪失败";
                                }
                                videoResult = fileDst;
                                Toast.makeText(VideoClipActivity.this, endInfo, Toast.LENGTH_LONG).show();
                                if(bSucess)
                                {
                                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(fileOut);
                                    ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Joins before, current and after videos by writing a list file, then passing it to
     * VideoTool.joinVideo. With bRefreshPath true the joined file becomes the current video and a
     * thumbnail goes to the gallery. With false, the joined output is only shown in the preview
     * and no message is shown.
     */
    private void saveJoinVideo(final boolean bRefreshPath)
    {
        File dir = new File(mParentPath);
        boolean isCreateDirSucess = true;
        if (!dir.exists())
        {
            isCreateDirSucess = dir.mkdirs();
        }

        // Errors are only shown when bRefreshPath is true; the automatic preview join ends
        // silently.
        if (!isCreateDirSucess)
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "创建临时文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
            }
            return;
        }

        final String joinInputListFile = mParentPath + "joinlist.txt";
        final String currDateTime = getCurrDateTime();
        final String joinOutFileName = videoResultDir + currDateTime + ".mp4";

        String filenames = "";
        // Missing picks become empty strings, so the checks below and the later reset work with
        // "".
        if(mJoinBeforePath == null)
            mJoinBeforePath = "";
        if(mJoinAfterPath == null)
            mJoinAfterPath = "";

        if(mJoinBeforePath == "" && mJoinAfterPath == "")
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "请选择需要拼接的视频", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Each line of the list is "file '<path>'", one per input in join order; a missing side is
        // left out, so two or three lines are written.
        if(mJoinBeforePath == "")
        {
            filenames = "file '" + mVideoPath + "'\nfile '" + mJoinAfterPath + "'\n";
        }
        else if(mJoinAfterPath == "")
        {
            filenames = "file '" + mJoinBeforePath + "'\nfile '" + mVideoPath + "'\n";
        }
        else
        {
            filenames = "file '" + mJoinBeforePath + "'\nfile '" + mVideoPath + "'\nfile '" + mJoinAfterPath + "'\n";
        }

        File textFile = new File(joinInputListFile);
        try
        {
            if(!textFile.exists())
            {
                textFile.getParentFile().mkdirs();
                textFile.createNewFile();
            }
            // The list file is overwritten on every join, and an IOException is only logged, so
            // the join still starts.
            FileOutputStream fos = new FileOutputStream(textFile);
            fos.write(filenames.getBytes());
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        // Progress for a join is measured against the sum of all three durations; an unpicked side
        // adds its stored value, which starts at 0.
        mVideoDuration = mVideoDurationJoinBefore + mVideoTool.getVideoDuration(mVideoPath) + mVideoDurationJoinAfter;
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                //拼接
                final int returnCode = mVideoTool.joinVideo(joinInputListFile, joinOutFileName);
                String endInfo = "";
                // joinVideo returns 0 on success; a confirmed join then makes the output the
                // current video and clears both picks.
                if(returnCode == 0)
                {
                    endInfo = "拼接视频已保存到：" + joinOutFileName;
                    if(bRefreshPath)
                    {
                        mVideoPath = joinOutFileName;
                        mJoinBeforePath = mJoinAfterPath = "";
                    }
                }
                else
                {
                    endInfo = "拼接视频失败";
                }
                mIsFinished = true;
                mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                final String info = endInfo;
                // VideoView and Toast calls are moved to the UI thread because this code runs on
                // the pool thread.
                VideoClipActivity.this.runOnUiThread(new Runnable() {//更新到UI线程
                    @Override
                    public void run()
                    {
                        if(returnCode == 0)
                        {
                            mVideoView.stopPlayback();
                            if(bRefreshPath)
                                mVideoView.setVideoPath(mVideoPath);
                            else
                                mVideoView.setVideoPath(joinOutFileName);

                            mVideoView.start();
                        }
                        if(bRefreshPath)
                            Toast.makeText(VideoClipActivity.this, info, Toast.LENGTH_LONG).show();
                    }
                });

                // The gallery thumbnail is made on the worker thread, and only for a confirmed
                // successful join.
                if(returnCode == 0 && bRefreshPath)
                {
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(joinOutFileName);
                    ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                }
            }
        });
    }

    /**
     * Joins firstVideo then secondVideo into a new timestamped file through
     * VideoTool.joinTwoVideo. The empty check reads the join fields, not the arguments, so at
     * least one side must be picked. A preview join from onActivityResult passes bRefreshPath
     * false, which skips the result message and the gallery thumbnail.
     */
    private void saveTwoJoinVideo(final String firstVideo,final String secondVideo, final boolean bRefreshPath)
    {
        File dir = new File(mParentPath);
        boolean isCreateDirSucess = true;
        if (!dir.exists())
        {
            isCreateDirSucess = dir.mkdirs();
        }

        // A missing cache folder stops the join; the message appears only for a confirmed save.
        if (!isCreateDirSucess)
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "创建临时文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
            }
            return;
        }

        final String joinInputListFile = mParentPath + "joinlist.txt";
        final String currDateTime = getCurrDateTime();
        final String joinOutFileName = videoResultDir + currDateTime + ".mp4";

        if(mJoinBeforePath == null)
            mJoinBeforePath = "";
        if(mJoinAfterPath == null)
            mJoinAfterPath = "";

        if(mJoinBeforePath == "" && mJoinAfterPath == "")
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "请选择需要拼接的视频", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Same start order as the other saves, with the three durations summed as the progress
        // total.
        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        mVideoDuration = mVideoDurationJoinBefore + mVideoTool.getVideoDuration(mVideoPath) + mVideoDurationJoinAfter;
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                //拼接
                final int returnCode = mVideoTool.joinTwoVideo(firstVideo, secondVideo, joinOutFileName);
                String endInfo = "";
                if(returnCode == 0)
                {
                    endInfo = "拼接视频已保存到：" + joinOutFileName;
                    // On success, mVideoPath becomes the joined file when the save was confirmed
                    // or the screen is in MODE_CLIP_JOIN. Otherwise the result is only previewed
                    // and the source path stays. Picks now inside mVideoPath are cleared, so a
                    // later join does not take them twice.
                    if(bRefreshPath || mProcessMode == MODE_CLIP_JOIN)
                    {
                        mVideoPath = joinOutFileName;
                        mJoinBeforePath = mJoinAfterPath = "";
                    }
                }
                else
                {
                    endInfo = "拼接视频失败";
                }
                // The flag and reset message end polling and close the dialog whether the join
                // worked or not.
                mIsFinished = true;
                mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                final String info = endInfo;
                VideoClipActivity.this.runOnUiThread(new Runnable() {//更新到UI线程
                    @Override
                    public void run()
                    {
                        // On success the preview restarts on the joined file, either as the new
                        // mVideoPath or as the output path directly, so the user sees the result
                        // both ways.
                        if(returnCode == 0)
                        {
                            mVideoView.stopPlayback();
                            if(bRefreshPath || mProcessMode == MODE_CLIP_JOIN)
                                mVideoView.setVideoPath(mVideoPath);
                            else
                                mVideoView.setVideoPath(joinOutFileName);

                            mVideoView.start();
                        }
                        if(bRefreshPath)
                            Toast.makeText(VideoClipActivity.this, info, Toast.LENGTH_LONG).show();
                    }
                });

                // Only a confirmed join saves the output's first frame to the gallery.
                if(returnCode == 0 && bRefreshPath)
                {
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(joinOutFileName);
                    ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                }
            }
        });
    }

    /**
     * Same flow as saveTwoJoinVideo with three inputs in order, through VideoTool.joinThreeVideo.
     * It is used when both sides are picked, from the save button or right after a pick in
     * onActivityResult.
     */
    private void saveThreeJoinVideo(final String firstVideo, final String secondVideo, final String thirdVideo, final boolean bRefreshPath)
    {
        File dir = new File(mParentPath);
        boolean isCreateDirSucess = true;
        if (!dir.exists())
        {
            isCreateDirSucess = dir.mkdirs();
        }

        if (!isCreateDirSucess)
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "创建临时文件夹失败，请检查存储空间权限是否被关闭", Toast.LENGTH_LONG).show();
            }
            return;
        }

        final String joinInputListFile = mParentPath + "joinlist.txt";
        final String currDateTime = getCurrDateTime();
        final String joinOutFileName = videoResultDir + currDateTime + ".mp4";

        // Missing picks become empty strings before the check that at least one side is set.
        if(mJoinBeforePath == null)
            mJoinBeforePath = "";
        if(mJoinAfterPath == null)
            mJoinAfterPath = "";

        if(mJoinBeforePath == "" && mJoinAfterPath == "")
        {
            if(bRefreshPath)
            {
                Toast.makeText(this, "请选择需要拼接的视频", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // The progress total is the sum of both picked durations and the current video's duration.
        showWaitingDialog();
        mVideoTool.resetCurrentProcessTime();
        mVideoDuration = mVideoDurationJoinBefore + mVideoTool.getVideoDuration(mVideoPath) + mVideoDurationJoinAfter;
        mUiHandler.sendEmptyMessage(COMMAND_UPDATE_PROGRESS);
        mIsFinished = false;
        mDecodeExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                //拼接
                final int returnCode = mVideoTool.joinThreeVideo(firstVideo, secondVideo, thirdVideo, joinOutFileName);
                String endInfo = "";
                if(returnCode == 0)
                {
                    endInfo = "拼接视频已保存到：" + joinOutFileName;
                    // As in the two-video join, a confirmed save or MODE_CLIP_JOIN makes the
                    // output the current video and clears both picks.
                    if(bRefreshPath || mProcessMode == MODE_CLIP_JOIN)
                    {
                        mVideoPath = joinOutFileName;
                        mJoinBeforePath = mJoinAfterPath = "";
                    }
                }
                else
                {
                    endInfo = "拼接视频失败";
                }
                mIsFinished = true;
                mUiHandler.sendEmptyMessage(COMMAND_RESET_PROGRESS);
                final String info = endInfo;
                VideoClipActivity.this.runOnUiThread(new Runnable() {//更新到UI线程
                    @Override
                    public void run()
                    {
                        if(returnCode == 0)
                        {
                            // Playback switches to the joined result on the UI thread once the job
                            // succeeds.
                            mVideoView.stopPlayback();
                            if(bRefreshPath || mProcessMode == MODE_CLIP_JOIN)
                                mVideoView.setVideoPath(mVideoPath);
                            else
                                mVideoView.setVideoPath(joinOutFileName);

                            mVideoView.start();
                        }
                        if(bRefreshPath)
                            Toast.makeText(VideoClipActivity.this, info, Toast.LENGTH_LONG).show();
                    }
                });

                // The gallery PNG is named with the same timestamp as the joined MP4.
                if(returnCode == 0 && bRefreshPath)
                {
                    Bitmap bitmap = mVideoTool.getVideoFirstBitmap(joinOutFileName);
                    ImageTool.saveImageToGallery(VideoClipActivity.this, currDateTime + ".png", bitmap);
                }
            }
        });
    }

    /**
     * A single dialog is reused. An open one is dismissed and set up again, and it cannot be
     * cancelled, so only COMMAND_RESET_PROGRESS closes it.
     */
    public void showWaitingDialog()
    {
        if (mWaitingDialog == null)
        {
            mWaitingDialog = new ProgressDialog(this);
        }
        else
        {
            mWaitingDialog.dismiss();
        }
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.setMessage(getResources().getString(R.string.waiting));
        mWaitingDialog.setIndeterminate(false);
        mWaitingDialog.setCancelable(false);

        mWaitingDialog.show();
    }
    /**
     * The message is reset to the waiting text, so the next showing does not start with an old
     * percentage.
     */
    public void hideWaitingDialog()
    {
        if (mWaitingDialog != null)
        {
            mWaitingDialog.setMessage(getResources().getString(R.string.waiting));
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Created during activity construction on the main thread, so its messages are handled there.
     * It polls native progress every 200 ms and closes the dialog on reset.
     */
    Handler mUiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == COMMAND_UPDATE_PROGRESS)
            {
                //更新进度
                int nativeGetCurrTime = mVideoTool.getCurrentProcessTime();
                // Percent of the job done: the native time is the output's time reached, in ms (a
                // clip's output starts at 0), so 3000 ms with mVideoDuration 10000 gives 30.
                int progress = (int)(nativeGetCurrTime * 100.0F / mVideoDuration);
                Log.v(TAG, "hx--UPDATE,nativeGetCurrTime():" + nativeGetCurrTime + ",mClipStartTime:" +
                        mClipStartTime);
                // Only values strictly between 0 and 100 are shown. A reading of 0 or past the
                // end leaves the previous text.
                if(mWaitingDialog != null && progress > 0 && progress < 100)
                {
                    String progressString = getString(R.string.progress_msg, progress);
                    progressString += "%";
                    mWaitingDialog.setMessage(progressString);
                }
                // The next poll is queued only while the job runs; once the worker sets
                // mIsFinished, the loop ends after at most one more tick.
                if(!mIsFinished)
                {
                    mUiHandler.sendEmptyMessageDelayed(COMMAND_UPDATE_PROGRESS, 200);
                }
            } else if (msg.what == COMMAND_RESET_PROGRESS)
            {
                //清除
                hideWaitingDialog();
            }
        }
    };
    /**
     * Builds a file-safe timestamp for output names: the yyyy-MM-dd HH:mm:ss pattern with ':'
     * replaced by '_' and the space by '@', so names take the form yyyy-MM-dd@HH_mm_ss.
     */
    String getCurrDateTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date()).replace(":", "_").replace(" ", "@");
    }
    /**
     * Highlights the tab for a clip mode: the selected button gets the rgb(251,101,33) text color
     * and its "_on" icon, and the other two get rgb(235,235,235) and their plain icons. Single
     * modes match no branch, so buttons stay as they are.
     */
    void updateButtonSelected(int mode)
    {
        if( mode == MODE_CLIP_CROP )
        {
            //剪辑
            mCompressBtn.setVisibility(View.VISIBLE);
            mCropBtn.setVisibility(View.VISIBLE);
            mJoinBtn.setVisibility(View.VISIBLE);

            mCompressBtn.setTextColor(Color.rgb(235,235,235));
            mCropBtn.setTextColor(Color.rgb(251,101,33));
            mJoinBtn.setTextColor(Color.rgb(235,235,235));

            // setCompoundDrawables uses the drawable's own bounds, so each icon is given its
            // natural size before it is set above the button text.
            Drawable drawable= getResources().getDrawable(R.drawable.btn_crop_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCropBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_compress);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCompressBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_join);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mJoinBtn.setCompoundDrawables(null,drawable,null,null);
        }
        else if(mode == MODE_CLIP_COMPRESS)
        {
            //压缩
            mCompressBtn.setVisibility(View.VISIBLE);
            mCropBtn.setVisibility(View.VISIBLE);
            mJoinBtn.setVisibility(View.VISIBLE);

            mCropBtn.setTextColor(Color.rgb(235,235,235));
            mCompressBtn.setTextColor(Color.rgb(251,101,33));
            mJoinBtn.setTextColor(Color.rgb(235,235,235));

            Drawable drawable= getResources().getDrawable(R.drawable.btn_crop);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCropBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_compress_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCompressBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_join);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mJoinBtn.setCompoundDrawables(null,drawable,null,null);
        }
        else if(mode == MODE_CLIP_JOIN)
        {
            //拼接
            mCompressBtn.setVisibility(View.VISIBLE);
            mCropBtn.setVisibility(View.VISIBLE);
            mJoinBtn.setVisibility(View.VISIBLE);

            mCropBtn.setTextColor(Color.rgb(235,235,235));
            mJoinBtn.setTextColor(Color.rgb(251,101,33));
            mCompressBtn.setTextColor(Color.rgb(235,235,235));

            Drawable drawable= getResources().getDrawable(R.drawable.btn_crop);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCropBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_compress);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mCompressBtn.setCompoundDrawables(null,drawable,null,null);
            drawable = getResources().getDrawable(R.drawable.btn_join_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mJoinBtn.setCompoundDrawables(null,drawable,null,null);
        }
    }
}
