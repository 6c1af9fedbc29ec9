/*
 * Hosts the app's two-tab screen by adding both tab fragments to one container and then toggling
 * which one is visible as tab buttons are tapped, keeping currentTabIndex, the selected button and
 * the tab icons in step. On creation it asks for storage permissions, initialises the global
 * ImageLoader and, if a user name is saved locally, fills the WeixinUser singleton from
 * preferences and refreshes it from the server on a background thread, posting the UI update back
 * to the main thread. Gallery picks and camera recordings come back through onActivityResult and
 * are passed on, with the current process mode, to VideoClipActivity. Denied permissions either
 * trigger a new request or a dialog leading to the app's settings page.
 */
package com.telsabex.videoclip;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telsabex.videoclip.ui.HomeFragment;
import com.telsabex.videoclip.ui.MineFragment;
import com.telsabex.videoclip.utils.ImageTool;
import com.telsabex.videoclip.utils.VideoTool;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by tab position: 0 is homeFragment and 1 is mineFragment, the same indices used by
     * mTabs and currentTabIndex.
     */
    private Fragment[] fragments;

    /**
     * Request code for the camera permission; its result is handled below by starting
     * VideoTool.recordByCamera once granted.
     */
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 104;
    /**
     * The three storage request codes share one branch in onRequestPermissionsResult, so their
     * values only need to be distinct from the camera code.
     */
    private static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL = 100;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL = 101;
    private static final int PERMISSION_REQUEST_CODE_READ_WRITE = 103;
    private static final String TAG = "MainActivity";
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    /**
     * Index of the visible tab; starts at 0 to match the fragment shown by initTab and the button
     * selected by initView.
     */
    private int currentTabIndex;
    /**
     * Target tab chosen in onTabSelect; it keeps its previous value if an unknown view id arrives.
     */
    private int index;
    /**
     * Tab buttons by the same index as fragments; initView fills only slots 0 and 1.
     */
    private Button[] mTabs;

    /**
     * Sent to VideoClipActivity as the "mode" extra; the camera route forces it to 1, the gallery
     * route uses whatever setCurrentProcessMode last set.
     */
    private int mProcessMode = 0; //视频处理类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lets the layout draw under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Both must run before onResume, which calls mineFragment.updateUserInfo and would hit a
        // null field if initTab had not created the fragment.
        initView();
        initTab();

        // Asks for both storage permissions under READ_WRITE only when both are missing; if
        // exactly one is missing, it is requested alone under its own code, and when both are
        // granted no request is made.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_READ_WRITE);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                            READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_READ_EXTERNAL);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                            WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_WRITE_EXTERNAL);
        }

        //默认配置
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        //完成ImageLoader的初始化
        ImageLoader.getInstance().init(config);

        // Runs after initTab because the background refresh ends by calling
        // mineFragment.updateUserInfo on the UI thread.
        loadUserDataAndQueryVip();
    }

    /**
     * Caches the tab buttons and marks home selected, matching currentTabIndex's starting value of
     * 0.
     */
    private void initView() {
        mTabs = new Button[3];
        mTabs[0] = (Button) findViewById(R.id.btn_home);
        mTabs[1] = (Button) findViewById(R.id.btn_mine);
        // 把第一个tab设为选中状态
        mTabs[0].setSelected(true);
    }

    /**
     * Adds both fragments up front and hides mine, so later tab switches only change visibility
     * and each fragment keeps its state; the isAdded check in onTabSelect then normally finds the
     * target already added.
     */
    private void initTab() {
        homeFragment = new HomeFragment();
        mineFragment = new MineFragment();
        fragments = new Fragment[]{homeFragment, mineFragment};
        // 添加显示第一个fragment
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, homeFragment)
                .add(R.id.fragment_container, mineFragment)
                .hide(mineFragment)
                .show(homeFragment).commit();
    }

    /**
     * button点击事件
     *
     * @param view
     */
    public void onTabSelect(View view) {
        // Picks the target index and swaps the tab icons; choosing mine also refreshes its user
        // info and video image list before it becomes visible.
        switch (view.getId()) {
            case R.id.btn_home:
                // 需要显示的fragment
                index = 0;
                setHomeButtonDown(true);
                setMineButtonDown(false);
                break;

            case R.id.btn_mine:
                index = 1;
                setHomeButtonDown(false);
                setMineButtonDown(true);
                mineFragment.updateUserInfo();
                mineFragment.updateImageList(ImageTool.getVideoImageList());
                break;
        }

        // Tapping the tab already shown skips the transaction, so nothing is hidden and re-shown,
        // though the button selection below still runs.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            // The current fragment is hidden before the target is shown, so only one is visible in
            // the shared container.
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }

        // Example: from home (0) tapping mine gives index 1, so mTabs[0] is deselected, mTabs[1]
        // selected and currentTabIndex becomes 1.
        mTabs[currentTabIndex].setSelected(false);
        // 把当前tab设为选中状态
        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }

    // 刷新我的视频图片列表
    public void updateImageList(){
        // Works while the mine tab is hidden, because initTab keeps that fragment added the whole
        // time.
        mineFragment.updateImageList(ImageTool.getVideoImageList());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so user data changed while the activity was in the background is
        // shown without a tab switch.
        mineFragment.updateUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 连续按两次返回键就退出
     */
    private static long firstTime;


    @Override
    public void onBackPressed() {
        // firstTime is static and starts at 0, so the first press only toasts; a second press
        // within 2000 ms of the previous one runs the normal back handling. Example: presses at t
        // and t+1500 exit, presses at t and t+2500 toast twice.
        if (firstTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            ShowToast("再按一次退出程序");
        }
        // Updated on every press, including the one that toasts, so each press restarts the
        // 2-second window.
        firstTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Granted starts recording at once; a denial with the rationale suppressed shows a
            // dialog leading to settings, while a denial with the rationale still allowed simply
            // asks again under the same code.
            case PERMISSION_REQUEST_CODE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    VideoTool.recordByCamera(this);
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // After a denial, shouldShowRequestPermissionRationale returns false when
                        // the user chose not to be asked again or the system suppresses the
                        // prompt, so a new request would show no dialog.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                            new AlertDialog.Builder(this)
                                    .setMessage("您选择了不在提示按钮，或者系统默认不在提示（如MIUI）。引导用户到应用设置页去手动授权】\r\n获取相关权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                                    .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens this app's details page in system settings,
                                            // identified by a package: Uri built from the package
                                            // name.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ShowToast("Camera权限未开启，录像功能无法使用");
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            ShowToast("Camera权限未开启，录像功能无法使用");
                                        }
                                    })
                                    .show();
                        } else {
                            // Re-asks with the same permissions array, so a user who keeps denying
                            // keeps getting asked.
                            ActivityCompat.requestPermissions(this, permissions,
                                    PERMISSION_REQUEST_CODE_CAMERA);
                        }
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_READ_EXTERNAL:
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL:
            // All three storage codes share this loop, which acts only on the first denied entry
            // and then breaks, so each result leads to at most one dialog or one new request.
            case PERMISSION_REQUEST_CODE_READ_WRITE: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                        {
                            new AlertDialog.Builder(this)
                                    .setMessage("您选择了不在提示按钮，或者系统默认不在提示（如MIUI）。引导用户到应用设置页去手动授权】\r\n获取相关权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                                    .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ShowToast("存储访问权限未开启，剪辑功能无法使用");
                                            // Refusing storage here closes the activity, whereas
                                            // the camera branch only shows a toast.
                                            finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            ShowToast("存储访问权限未开启，剪辑功能无法使用");
                                            finish();
                                        }
                                    })
                                    .show();
                            break;
                        }else{
                            // 权限不足申请权限
                            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE_READ_WRITE);
                            // The new request sends the whole permissions array under READ_WRITE,
                            // whatever code arrived, and the break stops the loop after one
                            // request.
                            break;
                        }
                    }
                }
            }
            // The storage case falls through to here, which only ends the switch.
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled pick or recording, are ignored.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == VideoTool.RESULT_GALLERY_VIDEO) { //在相册中选取视频
                String path = null;  // 视频的绝对路径
                // The chosen item's Uri, which ImageTool.getPath turns into a file path.
                Uri uri = data.getData();
                if (uri == null) {
                    ShowToast("打开视频文件失败，uri为空");
                    return;
                }
                // A conversion exception is only toasted; path stays null, so the check below
                // returns as well and a second toast is shown.
                try {
                    path = ImageTool.getPath(this, uri);
                } catch (Exception e) {
                    ShowToast("打开视频文件失败，uri转换失败");
                    e.printStackTrace();
                }

                if (path == null || path.isEmpty()) {
                    ShowToast("转换视频文件路径失败，路径为空");
                    return;
                }

                // The gallery route keeps the mode last set by setCurrentProcessMode, unlike the
                // camera route below, which forces 1.
                Intent intent = new Intent();
                intent.putExtra("path", path);
                intent.putExtra("mode", mProcessMode);
                intent.setClass(this, VideoClipActivity.class);
                startActivity(intent);
            } else if (requestCode == VideoTool.RESULT_CAMERA_VIDEO) { //录制视频
                // The recorded file's path is read from the static VideoTool.m_strSrcVideoPath; an
                // empty value launches nothing.
                if (!VideoTool.m_strSrcVideoPath.isEmpty()) {
                    // Set before building the intent so the "mode" extra carries 1.
                    setCurrentProcessMode(1);

                    Intent intent = new Intent();
                    intent.putExtra("path", VideoTool.m_strSrcVideoPath);
                    intent.putExtra("mode", mProcessMode);
                    intent.setClass(this, VideoClipActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    //主页按钮变换
    void setHomeButtonDown(boolean down) {
        // Swaps the home tab's top icon; setCompoundDrawables draws nothing useful without bounds,
        // so they are set first from the drawable's minimum size.
        Button btn_home = (Button) findViewById(R.id.btn_home);
        Drawable drawable = null;
        if (down) {
            drawable = getResources().getDrawable(R.drawable.btn_home_down);
        } else {
            drawable = getResources().getDrawable(R.drawable.btn_home);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btn_home.setCompoundDrawables(null, drawable, null, null);
    }

    //我的按钮变换
    void setMineButtonDown(boolean down) {
        // Same icon swap as setHomeButtonDown, for the mine tab.
        Button btn_mine = (Button) findViewById(R.id.btn_mine);
        Drawable drawable = null;
        if (down) {
            drawable = getResources().getDrawable(R.drawable.btn_mine_down);
        } else {
            drawable = getResources().getDrawable(R.drawable.btn_mine);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btn_mine.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Public so the chosen processing type can be set before a gallery pick returns through
     * onActivityResult.
     */
    public void setCurrentProcessMode(int val) {
        mProcessMode = val;
    }

    void ShowToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * app从sharedpreferences中获取用户信息，并通过网络接口从服务器更新用户版本信息
     */
    void loadUserDataAndQueryVip() {
        // Reads five saved values; only a non-empty user name counts as a saved login, and then
        // all five are copied into the WeixinUser singleton as stored.
        String localUserName = MyPreferenceUtil.getWeixinUserNameLocal(MainActivity.this);
        String localUserWebtoken = MyPreferenceUtil.getWeixinUserWebTokenLocal(MainActivity.this);
        String localUserNickName = MyPreferenceUtil.getWeixinUserNickNameLocal(MainActivity.this);
        String localUserImgUrl = MyPreferenceUtil.getWeixinUserImgUrlLocal(MainActivity.this);
        String localUserAccessToken = MyPreferenceUtil.getWeixinUserAccessTokenLocal(MainActivity.this);

        Log.d(TAG, "hx-loadUserDataAndQueryVip-localUserName:" + localUserName);
        // Logs only whether a token exists, not its value.
        Log.d(TAG, "hx-loadUserDataAndQueryVip-localUserWebtoken present:" + (localUserWebtoken != null));

        // 判断localUserName
        if(localUserName != null && (!localUserName.isEmpty()) ){
            // 从本地更新用户信息
            WeixinUser.Instance().setUserName(localUserName);
            WeixinUser.Instance().setNickName(localUserNickName);
            WeixinUser.Instance().setWebToken(localUserWebtoken);
            WeixinUser.Instance().setAccess_token(localUserAccessToken);
            // The local copy is applied first, so the UI has user data even if the server refresh
            // that follows fails or returns nothing.
            WeixinUser.Instance().setHeadimgurl(localUserImgUrl);

            // 从服务器更新用户信息、获取最新登录状态
            updateUserInfoByLocalInfo(localUserName, localUserWebtoken);
        }
    }

    // 更新用户信息
    public void updateInfoNow(final SYWUser user, String result, final String localUserWebtoken){
        // Runs on the worker thread from updateUserInfoByLocalInfo. The reply is applied only when
        // status is 1 and group_id is positive; every key is read before any setter, so a missing
        // key throws JSONException, which is logged and leaves the user unchanged. Example: status
        // 1 with group_id 9 updates the user, while status 0 or group_id 0 changes nothing.
        Log.d(TAG, "hx-updateInfoNow-result:" + result);

        if (result != null) {
            JSONObject jsonObjectReg;
            try {
                jsonObjectReg = new JSONObject(result);
                int status = jsonObjectReg.getInt("status");
                // 成功
                if (status == 1) {
                    // 提取各字段
                    int user_group_id = jsonObjectReg.getInt("group_id");
                    Log.d(TAG, "hx-updateInfoNow-group_id:" + user_group_id);

                    int from_time = jsonObjectReg.getInt("from_time");
                    Log.d(TAG, "hx-updateInfoNow-from_time:" + from_time);

                    int end_time = jsonObjectReg.getInt("end_time");

                    String user_rules = jsonObjectReg.getString("rules");

                    //更新用户权限
                    if(user_group_id > 0 && user_rules != null) {
                        user.setGroupId(user_group_id);
                        user.setRules(user_rules);
                        user.setFromTime(from_time);
                        user.setEndTime(end_time);
                        // The token stored is the local one passed in, not anything from the
                        // reply.
                        user.setWebToken(localUserWebtoken);

                        //刷新主线程界面
                        runOnUiThread(new Runnable() {
                            // Posted with runOnUiThread because this method runs on a background
                            // thread and the fragment updates views.
                            @Override
                            public void run() {
                                // 更新界面
                                mineFragment.updateUserInfo();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG,"updateInfoNow====json==e:"+e.toString());
            }
        }
    }

    // 根据用户已经登录的信息重新获取
    private void updateUserInfoByLocalInfo(final String localUserName, final String localUserwebtoken){
        // Does the network call on a new thread, since Android disallows network access on the
        // main thread; with a null token the thread ends without a request, and no reference to it
        // is kept.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "hx-updateUserInfoByLocalInfo-from_time:" + localUserName);

                if (localUserwebtoken != null) {
                    String result =
                            LoginUserManager.updateUserInfo(localUserName, localUserwebtoken);
                    Log.d(TAG, "hx-updateUserInfoByLocalInfo-result:" + result);

                    // result may be null here; updateInfoNow skips a null reply.
                    MainActivity.this.updateInfoNow(WeixinUser.Instance(), result, localUserwebtoken);
                }
            }
        }).start();
    }
}
