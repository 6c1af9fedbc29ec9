/*
 * Removes marked areas from a picture: the user paints over spots on PaintMatMaskDrawView, presses
 * the deal button to repair them, and saves the result to AllConstanceData.PicturePath. The
 * picture comes from the launching intent, read by initData and drawn in onWindowFocusChanged once
 * the view has a size, or from SelectOriginalPicturesActivity through onActivityResult. Saving
 * runs on a worker thread that reports to mSaveHandler on the main thread. A trial counter and a
 * review flag stored through KuaiquConfig decide whether a save goes ahead or the review dialog is
 * shown, and the first few openings show a warning dialog.
 */
package com.telsabex.videoclip.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.manager.RulesAccessManager;
import com.moutian.utils.SecurityUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyCatchException;

import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

public class InpaintActivity extends MyCatchException {
	private PaintMatMaskDrawView mPaintMatMaskDrawView;
	private Button mPressDealButton;
	private ImageButton mBackButton;
    private ImageButton mSaveButton;
    private Button mSelectPictureButton;
    private Button mPensizeButton;
    private SeekBar mPensizeSeekBar;
    /**
     * Created on Begin and dismissed on Success or Error; saveBitmap always posts Begin before one
     * of those two.
     */
    private Dialog waitingProgresDialog;
    private boolean saving = false;// a save thread runs; set and cleared on the main thread
    /**
     * Message codes handled by mSaveHandler.
     */
    private int Begin = 0;
    private int Success = 1;
    private int Error = 2;
	/**
	 * Hold the dialog currently shown, so its button listeners can dismiss it and clear the field.
	 */
	private Dialog dialog = null;
	private Dialog comment_dialog = null;
	private String picturePath=null;
	/**
	 * Request code for the picker started by mSelectPictureButton and checked in onActivityResult.
	 */
	private int LOAD_FROM_GALLERY = 11;
	
	static {
        // The native repaint_bitmap library is loaded only when OpenCV's debug initialisation
        // returns true; this runs once, when the class is first initialised.
        if (OpenCVLoader.initDebug())
        	System.loadLibrary("repaint_bitmap");
    }
	protected void showDialog(){
		final AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warm_title));
		builder.setMessage(getResources().getString(R.string.warm_message));
		builder.setBackButton(getResources().getString(R.string.warm_cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses through the field rather than the listener's dialog argument, so the
				// field is cleared in the same step.
				InpaintActivity.this.dialog.dismiss();
				InpaintActivity.this.dialog=null;				
			}
		});
	  	dialog=builder.createQuitDialog();
	  	dialog.show();
	 }
    protected void showCommentDialog(){
		final AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.comment_title));
		builder.setMessage(getResources().getString(R.string.comment_message));
		builder.setBackButton(getResources().getString(R.string.comment_sure), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The review flag is stored before the store is opened, so it stays set even when
				// no store app is found and the toast is shown instead.
				KuaiquConfig.setInpaintComment(InpaintActivity.this, 1);
				InpaintActivity.this.comment_dialog.dismiss();
				InpaintActivity.this.comment_dialog=null;	
				try 
            	{
            	   Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.telsabex.videoclip"));
            	   startActivity(intent);
            	}
            	catch (ActivityNotFoundException e)
            	{
            	   Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
            	}
			}
		});
		// The confirm slot carries the cancel label and only closes the dialog; the flag stays
		// unset, so the next save past the trial limit shows this dialog again.
		builder.setConfirmButton(getResources().getString(R.string.comment_cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InpaintActivity.this.comment_dialog.dismiss();
				InpaintActivity.this.comment_dialog=null;				
			}
		});
	  	comment_dialog=builder.createQuitDialog();
	  	comment_dialog.show();
	 }
    /**
     * Created on the main thread, so messages posted from the save thread are handled there; Begin
     * is queued before Success or Error by the same thread, so the dialog exists before it is
     * dismissed.
     */
    private Handler mSaveHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg)
    	{
    		if (msg.what == Begin)
    		{
        		waitingProgresDialog = WaitingProgressDialog.createWaitingProgressDialog(InpaintActivity.this, "正在保存，请稍等!");
        		waitingProgresDialog.show();				
			}else if (msg.what == Success)
			{
				waitingProgresDialog.dismiss();
				saving = false;
		        Toast.makeText(InpaintActivity.this,"保存成功！",Toast.LENGTH_SHORT).show();
		        // After a successful write, GetImageFolderSingleInstance is re-initialised so its
		        // folder data is read again.
		        GetImageFolderSingleInstance.Instance(InpaintActivity.this).flashInit();
			}else if (msg.what == Error )
			{
				waitingProgresDialog.dismiss();
				saving = false;
		        Toast.makeText(InpaintActivity.this,"保存失败！",Toast.LENGTH_SHORT).show();
			}
    		super.handleMessage(msg);
    	};
    };
    
    
    /**
     * Saving runs off the UI thread. Only the outcome is posted back through mSaveHandler. A save pressed
     * while one runs is ignored.
     */
    private void saveBitmap(final String dirpath)
    {
      	// The flag is checked and set on the main thread, and it is cleared only in mSaveHandler,
      	// so two taps cannot start two threads.
      	if (saving) return;
      	saving = true;
      	new Thread(new Runnable() {
	       	 @Override
	       	 public void run() {
	       	 mSaveHandler.sendEmptyMessage(Begin);
             // pressSaveMat runs on the worker thread; false maps to Error and true to Success.
             if(!mPaintMatMaskDrawView.pressSaveMat(dirpath))
                   mSaveHandler.sendEmptyMessage(Error);
             else
               mSaveHandler.sendEmptyMessage(Success);
		    }
    	}).start();
    }
    
    SeekBar.OnSeekBarChangeListener penSizeListener=new SeekBar.OnSeekBarChangeListener() {
    	// Last progress value seen, kept so onStopTrackingTouch can show it and apply it.
    	int current=0;
    	@Override
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		Toast.makeText(getApplicationContext(), ""+current, Toast.LENGTH_SHORT).show();
    		mPaintMatMaskDrawView.setPenSize(current);
    	}
    	@Override
    	public void onStartTrackingTouch(SeekBar seekBar) {

    	}
    
    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress,
    			boolean fromUser) {
    		current=progress;
    		// The pen size follows the thumb while dragging; on release the final value is shown
    		// in a toast and set once more.
    		mPaintMatMaskDrawView.setPenSize(current);
    	}
    };
	 /**
	  * The view's size is only known after layout, so the size and the background are set here.
	  * The size is set on every focus change; picturePath is loaded once, so a picked picture or a
	  * repaired one stays when the window regains focus (a dialog or the picker closing).
	  */
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus)
	 {
	   	super.onWindowFocusChanged(hasFocus);
	   	L.l("=======on Focus changed====");
	   	mPaintMatMaskDrawView.setViewWidthHeight(mPaintMatMaskDrawView.getWidth(), mPaintMatMaskDrawView.getHeight());
	   	if (picturePath!=null)
	   	{
	   		mPaintMatMaskDrawView.setBackgroundBitmap(BitmapFactory.decodeFile(picturePath), AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
	   		picturePath=null;
	   	}
	 }
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_black(this);
        setContentView(R.layout.inpaint_main_activity);
        mPaintMatMaskDrawView = (PaintMatMaskDrawView)this.findViewById(R.id.paintMat);
        mPressDealButton = (Button)this.findViewById(R.id.sure);
        mBackButton = (ImageButton)this.findViewById(R.id.back_inpaint);
        mSaveButton =(ImageButton) this.findViewById(R.id.save_inpaint);
        mSelectPictureButton=(Button)this.findViewById(R.id.select_picture_inpaint);
        
        mPensizeSeekBar=(SeekBar)this.findViewById(R.id.pensize_seekbar);
        mPensizeSeekBar.setOnSeekBarChangeListener(penSizeListener);
        mPensizeButton=(Button)this.findViewById(R.id.penSize);
        // The listener is already attached, so setting the starting progress to the view's pen
        // size may call onProgressChanged, which writes the same size back.
        mPensizeSeekBar.setProgress(mPaintMatMaskDrawView.getPenSize());
        // Toggles the seek bar between visible and invisible; any other state, such as gone, is
        // switched to invisible.
        mPensizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//切换SeekBar的显示
				if (mPensizeSeekBar.getVisibility()==View.INVISIBLE)
				{
					mPensizeSeekBar.setVisibility(View.VISIBLE);
				}
				else
				{
					mPensizeSeekBar.setVisibility(View.INVISIBLE);
				}
			}
		});
        mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                  // Finishes without setting a result; nothing is saved on the way out.
                  InpaintActivity.this.finish();
			}
		});
        mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	             // Within the trial limit, a stored count of 0 makes the toast report try 1, and 1
	             // is stored. The count is written right after saveBitmap returns, so it advances
	             // whatever the save's outcome.
	             if(KuaiquConfig.getInpaintSaveCount(InpaintActivity.this)<KuaiquConfig.MAX_SAVE_VIDEO_COUNT)
		         {
		        	int time=KuaiquConfig.getInpaintSaveCount(InpaintActivity.this)+1;
		        	Toast.makeText(InpaintActivity.this, "您有"+KuaiquConfig.MAX_SAVE_VIDEO_COUNT+"次去图片水印机会，这是第"+time+"次试用",Toast.LENGTH_SHORT).show();
		            saveBitmap(AllConstanceData.PicturePath);
		        	KuaiquConfig.setInpaintSaveCount(InpaintActivity.this, time);
		         }
		         else
		         {
		        	 // Past the limit, a save goes ahead only when the review flag reports set;
		        	 // otherwise the review dialog is shown and nothing is saved.
		        	 if(KuaiquConfig.getInpaintComment(InpaintActivity.this)) {
		        		 saveBitmap(AllConstanceData.PicturePath);
		        	 }
		        	 else{
		        		 showCommentDialog();
		        	 }
		         }
			}
		});
        mPressDealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     // Repair needs painted marks; getHaveLine keeps pressDealMat from running on an
			     // empty mask and shows a hint instead.
			     if(mPaintMatMaskDrawView.getHaveLine())
			    	 mPaintMatMaskDrawView.pressDealMat();
			     else
			    	 {
			        Toast.makeText(InpaintActivity.this,"请先涂鸦标识需要修复的位置",Toast.LENGTH_SHORT).show();
			    	 }
			}
		});
        mSelectPictureButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The "actvity_tag" extra tells the picker which screen opened it; the chosen path
				// comes back in onActivityResult.
				Intent intent=new Intent(InpaintActivity.this, SelectOriginalPicturesActivity.class);
				intent.putExtra("actvity_tag", "inpaint_activity");
				InpaintActivity.this.startActivityForResult(intent,LOAD_FROM_GALLERY);
			}
		});
               
       // A stored value of 3 still shows the warning and stores 4; from then on the dialog no
       // longer appears.
       int times=KuaiquConfig.getInpaintOpenTime(InpaintActivity.this);
        if(times<=3)
        {  
        	times++;
         	KuaiquConfig.setInpaintOpenTime(InpaintActivity.this, times);
        	showDialog();
         }
         // initData only stores the path; the picture is drawn later in onWindowFocusChanged, once
         // the view has its size.
         initData();
    }
   
    /**
     * picturePath comes from the path of a VIEW intent, or from the first entry of
     * "AllSelected" in the "All" bundle. An empty list leaves it null.
     */
    private void initData()
    {
		if (getIntent()!=null)
		{
			 if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
		    {   	
		    	// The VIEW intent's URI path is used as the file path as it stands.
		    	picturePath = getIntent().getData().getPath();
		    } else 
		    {
		    	Bundle bundle=getIntent().getBundleExtra("All");
		    	if(bundle!=null)
		    	{
		        	{
				        // The list is read without a null check, so a bundle under "All" must also
				        // carry "AllSelected".
				        ArrayList<String> arrayList = bundle.getStringArrayList("AllSelected");
				        if (arrayList.size() > 0)
				        	picturePath = arrayList.get(0);
		        	}	
		        }      
		    }
		}
    } 
    
    private boolean adjustUserRules()
	{
		if(!LoginUserManager.isLogin())
    	{
    		Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
    		return false;
    	}
		if(!LoginUserManager.isVIP())
    	{
    		Toast.makeText(this, R.string.need_to_vip,Toast.LENGTH_SHORT).show();
    		return false;
    	}
		String rules = LoginUserManager.getLogingUser().getRules();
		String token = LoginUserManager.getLogingUser().getWebToken(); 
		String ttf = SecurityUtil.decrypt(rules, token);	        	
        if(RulesAccessManager.hasVipVideoWatermark(ttf) == false) 
        {
        	Toast.makeText(this, R.string.need_to_vip_rules,Toast.LENGTH_SHORT).show();
        	return false;
        }
		return true;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data is ignored whatever its codes, so backing out of the picker leaves
		// the current picture.
		if (data==null) return;
		// Only result code 1 from the picker is accepted, and the returned "image_path" is drawn
		// at once rather than through picturePath.
		if ((requestCode == LOAD_FROM_GALLERY) && (resultCode==1)) {
			String path = data.getStringExtra("image_path");
			if (path!=null)
			{
				mPaintMatMaskDrawView.setBackgroundBitmap(BitmapFactory.decodeFile(path), AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
			}
		}
	}
}
