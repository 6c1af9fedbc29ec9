/*
 * Lets the user pick an audio file or a song from the device's media list, play it through a bound
 * PlayerService, mark a range on a RangeSeekBar and cut that range into a new file with a native
 * ffmpeg command. onCreate binds the service and fills the song list. Once onServiceConnected
 * runs, the player's callbacks feed duration and position through handler into the seek bar and
 * range bar, and set mCurrentMusicName, the file to crop. The range bar stores its bounds in
 * milliseconds through MyConfig, and saveCropAudioTime reads them back to build ffmpeg options.
 * dealAudioRepaint runs the command on a worker thread while mProcessHandler drives a waiting
 * dialog on the main thread.
 */
package com.telsabex.videoclip.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.mc.ink.mcmusicplayer.adpter.SongListAdpter;
import com.mc.ink.mcmusicplayer.domain.Song;
import com.mc.ink.mcmusicplayer.loader.SongLoader;
import com.mc.ink.mcmusicplayer.service.PlayerService;
import com.mc.ink.mcmusicplayer.util.LogUtil;
import com.mc.ink.mcmusicplayer.util.TimeUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.DividerItemDecoration;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.MyUriUtils;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

public class CropAudioActivity extends AppCompatActivity {
    /**
     * Log tag for every LogUtil call in this class.
     */
    private String Tag = "Main";
    /**
     * Set in onProgressChanged only for user drags and cleared after the seek, so progress updates
     * pushed by the player never cause a seek.
     */
    private boolean isFromUser = false;
    private Button play;
    private RecyclerView songListView;
    private SeekBar seekBar;
    private TextView songCurrentDuration;
    private TextView songDuration;
    private TextView currentSongName;
    private SongListAdpter songListAdpter;
    private List<Song> songsFromSystemMedieDatabse;
    private List<Song> songsFromAppDatabse;
    private PlayerService playerService;
    /**
     * Reused for each duration or position update that the player listeners post to handler.
     */
    private Message message;
    private SQLiteDatabase db;
    private SongLoader songLoader;

    private RangeSeekBar mAudioRangeSeekBar; // 截取音频的水平滑动条
    private TextView mCurrentAudioCropTextView; // 截取音频的时间

    private int playMode;
    private Button pickPictureButton;
    private Button cropAudioButton;
    private Bundle bundle;
    private int currentSeekToMills;
    /**
     * Full path of the file that cropping reads. It is set from the picker result or from the list
     * song reported by onPlay, and stays the empty literal until one of those happens.
     */
    private String mCurrentMusicName = "";
    private String mCurrentMusicTitleName = "";
    /**
     * Path resolved from the last picker result, kept even when the file turns out to be empty.
     */
    private String mSelectAudioPath = "";
    private Button backCropAudioButton;
    /**
     * Created on first use by showWaitingDialog and then reused for later runs.
     */
    private ProgressDialog mWaitingDialog = null;


    /**
     * The range bar is given durations in seconds, DIV_NUMBER milliseconds each. For example,
     * 215000 ms becomes 215.0.
     */
    private static int DIV_NUMBER = 1000;

    /**
     * Duration of the current song in milliseconds. It stays 0 until the first duration message
     * reaches handler, so range changes made before then compute 0 for both bounds.
     */
    private long mCurrentAudioMillis;
    static {
        // Runs once, when the class is first initialized, so the native libraries are in place
        // before any instance exists. Each name maps to a lib<name>.so packaged with the app.
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("swscale-4");
        System.loadLibrary("postproc-54");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("avdevice-57");
        System.loadLibrary("sfftranscoder");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_audio_main_activity);

        backCropAudioButton = (Button)findViewById(R.id.back_crop_audio);
        pickPictureButton = (Button)findViewById(R.id.select_audios);
        pickPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that offers audio content can answer. The result comes back in
                // onActivityResult under REQUEST_PICK.
                final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
                try {
                    startActivityForResult(pick, REQUEST_PICK);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CropAudioActivity.this, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cropAudioButton = (Button)findViewById(R.id.crop_audio_now);
        cropAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cropped until a song has been picked or played from the list.
                if(mCurrentMusicName == "" || mCurrentMusicName == null) {
                    return;
                }

                // Below the save limit, each crop raises the stored count by one. The count rises
                // as soon as the worker thread is started, not when ffmpeg finishes, so cancelled
                // or failed runs count too.
                if(KuaiquConfig.getInpaintSaveCount(CropAudioActivity.this)<KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
                    int count = KuaiquConfig.getInpaintSaveCount(CropAudioActivity.this);
                    int currCoint = count + 1;
                    saveCropAudioTime(mCurrentMusicName);
                    KuaiquConfig.setInpaintSaveCount(CropAudioActivity.this, currCoint);

                } else {
                    // Past the limit, crops go on only once the comment flag has been set, which
                    // the store button in showCommentDialog does.
                    if (KuaiquConfig.getInpaintComment(CropAudioActivity.this)) {
                        saveCropAudioTime(mCurrentMusicName);
                    } else {
                        showCommentDialog();
                    }
                }
            }
        });
        backCropAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropAudioActivity.this.finish();
            }
        });
        playMode = 3;

        Intent intent=new Intent(this,PlayerService.class);
        // The ServiceConnection callbacks arrive on the main thread, so onServiceConnected runs
        // only after this onCreate returns and initView has filled the list and adapter it uses.
        bindService(
                intent,
                serviceConnection,
                BIND_AUTO_CREATE
        );
        initView();
    }


    /**
     * Both buttons close the dialog through the dialog field and set it to null, so the field
     * holds the dialog only while it is showing.
     */
    protected void showCommentDialog() {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.comment_title));
        builder.setMessage(getResources().getString(R.string.comment_message));

        // 去评论
        builder.setBackButton(getResources().getString(R.string.comment_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the comment flag before leaving, so later crops past the limit
                        // skip this dialog even if no store app opens.
                        KuaiquConfig.setInpaintComment(CropAudioActivity.this, 1);

                        CropAudioActivity.this.dialog.dismiss();
                        CropAudioActivity.this.dialog = null;

                        try {
                            // Opens the app's store page. When no app handles the market scheme, a
                            // toast is shown instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welvevia.kuaiqu.ui"));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // 不去评论
        builder.setConfirmButton(getResources().getString(R.string.comment_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CropAudioActivity.this.dialog.dismiss();
                        CropAudioActivity.this.dialog = null;
                    }
                });

        dialog = builder.createQuitDialog();
        dialog.show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Any result other than RESULT_OK or RESULT_CANCELED falls through and does nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        } else if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK) {
                if (resultData == null || resultData.getData() == null)
                    return;

                // Turns the returned content Uri into a file system path, which the File checks
                // and the ffmpeg command below need.
                mSelectAudioPath = MyUriUtils.getAbsolutePathFromUri(this, resultData);

                File f = new File(mSelectAudioPath);
                // A missing file also reports length 0, so deleted files take this branch.
                // mCurrentMusicName keeps its earlier value here, so the crop button still targets
                // the previous song.
                if(f.length()<=0) {
                    Toast.makeText(CropAudioActivity.this, "原文件可能已被删除！",
                            Toast.LENGTH_SHORT).show();

                    ImageUtil.scanImageFile(CropAudioActivity.this, mSelectAudioPath);
                    mCurrentMusicTitleName = "";
                    currentSongName.setText(mCurrentMusicTitleName);
                } else {
                    mCurrentMusicName = mSelectAudioPath;
                    // Keeps the text after the last slash as the title. For example,
                    // /sdcard/Music/a b.mp3 gives a b.mp3, which dealAudioRepaint later uses to
                    // name the output.
                    mCurrentMusicTitleName = mSelectAudioPath.substring(mSelectAudioPath.lastIndexOf("/") + 1);
                    currentSongName.setText(mCurrentMusicTitleName);

                    // Starts playback of the picked file at once. The service's onPlay callback
                    // then reports its duration for the seek bar and range bar.
                    playerService.play(mSelectAudioPath,true);
                    play.setBackgroundResource(R.drawable.pause);

                    L.l("========select audio path:"+ mSelectAudioPath);
                }
            }
        }

    }


    /**
     * What codes for mProcessHandler. MSG_BEGIN is sent before MSG_UPDATE on the same queue, so
     * the dialog exists before the first progress text is set.
     */
    int MSG_UPDATE = 1;
    int MSG_FINISH = 2;
    int MSG_ERROR = 3;
    int MSG_BEGIN = 0;

    /**
     * Built during construction on the main thread, so its messages, sent from the ffmpeg worker
     * thread, are handled where dialogs and toasts may be touched.
     */
    private Handler mProcessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_BEGIN) {
                showWaitingDialog();
            } else if (msg.what == MSG_UPDATE) {
                // Clearing pending updates first keeps a single poll in flight, which repeats once
                // a second until FINISH or ERROR removes it.
                removeMessages(MSG_UPDATE);
                // The native value is shown as a percentage. For example, 42 becomes 当前进度:42%.
                int currTime = FFmpegCmd.nativeGetCurrTime();
                mWaitingDialog.setMessage("当前进度:" + currTime + "%");
                sendEmptyMessageDelayed(MSG_UPDATE, 1000);
            } else if (msg.what == MSG_FINISH) {
                // Stops the once-a-second poll before the dialog goes away, so no update touches
                // the hidden dialog.
                removeMessages(MSG_UPDATE);
                hideWaitingDialog();
                Toast.makeText(CropAudioActivity.this, "恭喜!处理音频成功!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CropAudioActivity.this, FinishedWatermarkActivity.class);
                startActivity(intent);
            } else if (msg.what == MSG_ERROR) {
                // The cancel button's native stop is expected to end here, which is why this toast
                // reports a cancelled task.
                removeMessages(MSG_UPDATE);
                Toast.makeText(CropAudioActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
                hideWaitingDialog();
            }
        }
    };
    /**
     * Request code shared by the picker launch and onActivityResult.
     */
    int REQUEST_PICK = 5;

    public void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
        } else {
            // When a dialog is reused, it is dismissed before being set up and shown again.
            mWaitingDialog.dismiss();
        }
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.setMessage("稍等,正在处理视频中...");
        mWaitingDialog.setIndeterminate(true);
        // Back and outside taps cannot close the dialog, so the negative button is the only way to
        // stop a run from the UI.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(CropAudioActivity.this, "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
                // Only asks the native side to stop. The dialog closes when the worker thread
                // reports back through MSG_ERROR or MSG_FINISH.
                FFmpegCmd.nativeStopSave();
            }
        });
        mWaitingDialog.show();
    }

    public void hideWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * initViewAdd must run first, because the adapter set below needs songListView to have been
     * found.
     */
    private void initView(){
        initViewAdd();

        LitePal.initialize(this);
        db = LitePal.getDatabase();
        // 读取系统文件音乐
        songLoader = new SongLoader();
        // Each time the activity is created, the app's song table is cleared and refilled from the
        // system media list, so it mirrors the device's library.
        songsFromSystemMedieDatabse = songLoader.getSongList(this);
        // 清空歌曲表
        DataSupport.deleteAll(Song.class);
        //重建表,添加到应用数据库
        for (Song song:songsFromSystemMedieDatabse){
            song.save();
        }
        //音乐列表本地缓存
        songsFromAppDatabse= DataSupport.findAll(Song.class);
        //recyclerView初始化
        songListAdpter=new SongListAdpter(songsFromAppDatabse);
        // songsFromAppDatabse is the list whose indexes the adapter, the delete dialog and
        // PlayerService.play(int) all use.
        songListView.setAdapter(songListAdpter);
        songListAdpter.setOnDetailsButtonClickListener(new SongListAdpter.OnDetailsButtonClickListener() {
            @Override
            public void onClick(View v, final int i) {
                LogUtil.i(Tag,"用户点击,"+"第"+i+"首歌曲删除按钮");

                AlertDialog.Builder dialog=new AlertDialog.Builder(CropAudioActivity.this,R.style.AlertDialogCustom);
                dialog.setMessage("确认删除 "+songsFromAppDatabse.get(i).getTitle() +" 吗");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i1) {
                        // Deletes every row with the clicked title, so songs sharing a title go
                        // together and the toast shows how many rows went. Only the clicked item
                        // leaves the shown list.
                        db.beginTransaction();
                        int delete=db.delete("song","title =?", new String[]{songsFromAppDatabse.get(i).getTitle()});
                        songListAdpter.notifyItemRemoved(i);
                        songsFromAppDatabse.remove(i);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        //删除的歌曲可能再次在整个数据库初始化时添加回来
                        LogUtil.i(Tag, "删除歌曲--用户选择确定");
                        Toast.makeText(CropAudioActivity.this, "移除"+delete+"首歌曲成功", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LogUtil.i(Tag,"删除歌曲--用户选择取消");
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Finds the player views and sets up the range bar and list layout. initView calls it before
     * any data is loaded.
     */
    public void initViewAdd() {
        play=(Button)findViewById(R.id.list_play);
        songListView = (RecyclerView)findViewById(R.id.list_song_list);
        seekBar = (SeekBar)findViewById(R.id.list_seekbar);
        songCurrentDuration=(TextView)findViewById(R.id.list_play_current_position);
        songDuration=(TextView)findViewById(R.id.list_play_max_position);
        currentSongName=(TextView)findViewById(R.id.list_play_current_song_name);

        mAudioRangeSeekBar = (RangeSeekBar)findViewById(R.id.audio_setting_range);

        mCurrentAudioCropTextView = (TextView)findViewById(R.id.show_crop_audio_note);
        // The range is kept in milliseconds of the current song, where saveCropAudioTime reads it.
        mAudioRangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
            @Override
            public void onRangeChange(double min, double max) {
                // min and max are treated as percentages of the song. For 215000 ms with the
                // thumbs at 20 and 60, this gives 43000 and 129000 ms, shown as 43.0 to 129.0
                // seconds.
                int minMillis = (int) (mCurrentAudioMillis * min / 100);
                int maxMillis = (int) (mCurrentAudioMillis * max / 100);
                mCurrentAudioCropTextView.setText("截取从第" + minMillis / 1000.0 + "秒到第" + maxMillis / 1000.0 + "秒");
                // saveCropAudioTime reads whatever was stored last, so these values only change
                // when the bar is moved.
                MyConfig.setCurrentAudioMin(CropAudioActivity.this, minMillis);
                MyConfig.setCurrentAudioMax(CropAudioActivity.this, maxMillis);
            }
        });

        songListView.setLayoutManager(new LinearLayoutManager(this));
        songListView.setItemAnimator(new DefaultItemAnimator());
        songListView.addItemDecoration(new DividerItemDecoration());

        // mCurrentAudioMillis is still 0 here, so the bar starts at 0.0 seconds until the first
        // duration message arrives.
        mAudioRangeSeekBar.setCurrentVideoDuration(mCurrentAudioMillis/(double)DIV_NUMBER);
    }

    /**
     * Builds ffmpeg options from the stored range. For 43000 to 129000 ms, this gives -vn -acodec
     * copy -ss 00:00:43 -t 00:01:26: no video, the audio stream copied unchanged, starting at 43 s
     * and lasting 86 s.
     */
    private void saveCropAudioTime(String srcPath) {
        int current_value_min = MyConfig.getCurrentAudioMin(CropAudioActivity.this);
        int current_value_max = MyConfig.getCurrentAudioMax(CropAudioActivity.this);

        String start_str = getFormatAudioTime(current_value_min);
        String end_str = getFormatAudioTime(current_value_max);

        // -t takes a length, not an end time, so the difference of the bounds is passed.
        String filters = "-vn -acodec copy -ss " + start_str + " -t " + getFormatAudioTime(current_value_max-current_value_min);

        dealAudioRepaint(srcPath, filters);
    }

    /**
     * Formats milliseconds as HH:MM:SS and drops the milliseconds. For example, 3725000 gives hour
     * 1, minute 62 % 60 = 2 and second 3725 % 60 = 5, so 01:02:05. 43999 gives 00:00:43.
     */
    private String getFormatAudioTime(int time) {
        int min = time/60/1000;
        int hour = min/60;
        int second = time/1000%60;

        min = min%60;

        return String.format("%02d:%02d:%02d", hour, min, second);
    }

    private  void dealAudioRepaint(final String srcFilePath, final String filters) {
        L.l("===========String path:"+srcFilePath);

        // Runs on a new thread so the blocking native call stays off the main thread. Results
        // reach the UI only through mProcessHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The suffix includes the dot, for example .mp3, so the output keeps the source's
                // extension.
                String suffix = srcFilePath.substring(srcFilePath.lastIndexOf("."));
                String name = "";
                // A title without a dot is used whole. Otherwise the last extension is cut off, so
                // a.b.mp3 gives a.b.
                if (mCurrentMusicTitleName.lastIndexOf(".") == -1) {
                    name = mCurrentMusicTitleName;
                } else {
                    name = mCurrentMusicTitleName.substring(0, mCurrentMusicTitleName.lastIndexOf("."));
                }

                // Spaces are stripped from the output base name, because a space would split it
                // into several tokens.
                String destFile = dealPathSpace(FileUtils.PREFIX_VIDEO + name);
                String destFileName = FileUtils.generateFileName(destFile, suffix);
                String destFilePath = AllConstanceData.SavePath + File.separator + destFileName;
                // The command is split on single spaces below, and each path then takes the place
                // of its %s whole. The output name is stripped of spaces, and the source is
                // temporarily renamed to a space-free path where its folder allows.
                String cmdFormat = "ffmpeg -y -i %s " + filters + " %s";
                // Passing null asks only for the space-free rename. The returned path is the one
                // ffmpeg reads, and the rename back below uses it.
                String filePath = dealVideoSpacePath(srcFilePath, null);
                String cmd = String.format(cmdFormat, filePath,  destFilePath);

                L.l("=====cmd string:" + cmd);

                // With the filters from saveCropAudioTime, the tokens are ffmpeg, -y, -i, %s, -vn,
                // -acodec, copy, -ss, start, -t, length, %s. Index 3 and the last index are the
                // two path slots.
                String[] cmdStr = cmdFormat.split(" ");
                cmdStr[3] = filePath;
                cmdStr[cmdStr.length - 1] = destFilePath;

                // The worker thread only sends messages. mProcessHandler shows the dialog and
                // starts polling on the main thread.
                mProcessHandler.sendEmptyMessage(MSG_BEGIN);
                mProcessHandler.sendEmptyMessage(MSG_UPDATE);
                // Blocks this thread until the native run returns. -y in the command lets it
                // overwrite an existing output.
                int result = FFmpegCmd.run(cmdStr);

                // 100 means success and 1 means failure. Both rename the source back before
                // reporting. Any other result sends nothing, leaving the dialog up and the poll
                // running.
                if (result == 100) { //success
                    dealVideoSpacePath(filePath, srcFilePath);
                    mProcessHandler.sendEmptyMessage(MSG_FINISH);
                } else if (result == 1) { //fail
                    dealVideoSpacePath(filePath, srcFilePath);
                    mProcessHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }


    /**
     * Removes every space, and maps null to the empty string. For example, VID_my song gives
     * VID_mysong.
     */
    private String dealPathSpace(String path) {
        String changePath = path;
        if (path != null) {
            if(path.contains(" ")) {
                changePath =  path.replaceAll(" ", "");
                return changePath;
            } else {
                return changePath;
            }
        } else {
            return "";
        }
    }

    /**
     * If path contains spaces, the file is renamed to path with spaces removed. If it has none and
     * changePath is null, nothing is renamed. A non-null changePath is used as the rename target.
     * Returns the absolute target path when the rename worked, and path, the file as it still is,
     * otherwise.
     */
    private String dealVideoSpacePath(String path, String changePath) {
        if (path != null) {
            if(path.contains(" ")) {
                // A path with spaces always gets the space-free target, replacing any changePath
                // passed in.
                changePath = path.replaceAll(" ", "");
            } else {
                if (changePath == null) {
                    return path;
                }
            }
        } else if (changePath == null) {
            return path;
        }

        File file = new File(path);
        boolean ifSuccess = false;
        File destFile = new File(changePath);
        // The target counts as taken unless it is the same file. A different file already at the
        // target is left alone, and the source keeps its path.
        if (destFile.exists()) { //如果存在的话，重命名 (only the same file; another one there is kept)
            ifSuccess = destFile.equals(file) && file.renameTo(destFile);
        } else {
            try {
                // An empty file is created at the target first and the source is then renamed onto
                // it. An exception here leaves ifSuccess false, so path is returned.
                destFile.createNewFile();
                ifSuccess = file.renameTo(destFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ifSuccess) {
            return destFile.getAbsolutePath();
        } else {
            return path;
        }
    }


    /**
     * Created on the main thread, so the player's duration and position updates land in the views
     * there, whichever thread the listeners post from.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Duration update from onPlay. The seek bar max is set in milliseconds, so its
                // progress and seekTo use milliseconds too.
                case 291:
                    int duration = msg.getData().getInt("song_duration");
                    mCurrentAudioMillis = duration;
                    mAudioRangeSeekBar.setCurrentVideoDuration(mCurrentAudioMillis/(double)DIV_NUMBER);

                    seekBar.setMax(duration);
                    songDuration.setText(TimeUtil.timeParse(duration));
                    break;
                // Position update from the play-position listener, in the same milliseconds as the
                // seek bar max.
                case 292:
                    int position=msg.getData().getInt("song_current_duration");
                    seekBar.setProgress(position);
                    songCurrentDuration.setText(TimeUtil.timeParse(position));
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate. After this, the service no longer delivers to
        // this activity through the connection.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Assigned in the instance initializer below, which runs during construction after the fields
     * declared above it, so bindService in onCreate never sees null.
     */
    private ServiceConnection serviceConnection ;

    /**
     * Holds the comment dialog while it is showing, and is null otherwise.
     */
    private Dialog dialog = null;

    {
        serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in this process and returns its binder subclass, so the cast yields
            // the PlayerService object itself.
            PlayerService.PlayBinder playBinder=(PlayerService.PlayBinder)service;
            playerService=playBinder.getService();
            LogUtil.i(Tag,"onServiceConnected 服务连接");
            // Hands the service the same list the adapter shows, so an index from a list click
            // picks the same song in the service.
            playerService.setSongs(songsFromAppDatabse);
            playerService.setPlayMode(playMode);
            playerService.addOnPauseListener(new PlayerService.OnPauseListener() {
                @Override
                public void onPause() {
                    Toast.makeText(CropAudioActivity.this, "暂停", Toast.LENGTH_SHORT).show();
                    play.setBackgroundResource(R.drawable.play);
                }
            });
            playerService.addOnPlayListener(new PlayerService.OnPlayListener() {
                @Override
                public void onPlay(int position, int duration, boolean isPlay) {
                    // Each play event posts the song's duration, which updates the seek bar max
                    // and the range bar.
                    message=new Message();
                    Bundle bundle=new Bundle();
                    bundle.putInt("song_duration", duration);
                    message.what=291;
                    message.setData(bundle);
                    handler.sendMessage(message);

                    if(isPlay){
                        play.setBackgroundResource(R.drawable.pause);
                        Toast.makeText(CropAudioActivity.this, "播放", Toast.LENGTH_SHORT).show();
                    }else{
                        // When isPlay is false and the position is a list index, that list song
                        // becomes the crop target, so the crop button reads its data path.
                        if(position > -1){
                            mCurrentMusicTitleName = songsFromAppDatabse.get(position).getTitle();
                            currentSongName.setText(mCurrentMusicTitleName);

                            mCurrentMusicName = songsFromAppDatabse.get(position).getData();
                        }
                    }
                }
            });
            playerService.addOnErrorListener(new PlayerService.OnErrorListener() {
                @Override
                public void onError() {
                    Toast.makeText(CropAudioActivity.this, "播放列表错误", Toast.LENGTH_SHORT).show();
                }
            });
            //点击播放列表的播放按钮触发
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once a song is known, the button toggles that song. Before that, it only
                    // switches the service's play status.
                    if(mCurrentMusicName !="" && mCurrentMusicName!= null){
                        LogUtil.i(Tag,"用户点击播放歌曲");

                        playerService.playOrPauseLocalPathMusic();
                    }else {
                        playerService.changePlayStatus();
                    }
                }
            });
            // List clicks are wired only after connection, so taps before that do nothing.
            songListAdpter.setOnClickListener(new SongListAdpter.OnClickListener() {
                @Override
                public void onClick(View v, int i) {
                    playerService.play(i);
                    LogUtil.i(Tag,"用户点击,开始播放第"+i+"首歌曲");
                }
            });
            playerService.addOnPlayModeChangeListener(new PlayerService.OnPlayModeChangeListener() {
                @Override
                public void onChange(int playMode) {
                }
            });
            // Sets the same mode as above again after the listeners are attached.
            playerService.setPlayMode(playMode);
            playerService.addOnPlayPositionChangeListener(new PlayerService.OnPlayPositionChangeListener() {
                @Override
                public void onChange(int position, String currentSongTitle) {
                    message=new Message();
                    Bundle bundle=new Bundle();
                    bundle.putInt("song_current_duration",position);
                    message.what=292;
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            });
            // A drag only records the target. The service seeks once, on release, rather than on
            // every step of the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        currentSeekToMills = progress;
                        isFromUser = fromUser; //当seekbar变化时，才记住进度条是从用户调整的。

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (isFromUser) {
                        // Seeks to the last progress the user dragged to, in milliseconds, then
                        // clears the flag so the next release without a drag does nothing.
                        playerService.seekTo(currentSeekToMills);
                        isFromUser = false;
                    }

                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
        };
    }

}
