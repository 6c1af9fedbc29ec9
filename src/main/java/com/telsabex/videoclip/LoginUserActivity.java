/*
 * Lets a user sign in either through WeChat authorization or with a system username and password,
 * then closes itself. For WeChat, an SDK auth request is sent automatically in onCreate and again
 * from the button; the returned code arrives through rebackCode, which hands a built URL to a
 * WXLoginThread. The password path fills the SYWUser singleton and starts the same thread class
 * with a different tag. The thread does the blocking work through LoginUserManager and stores
 * results in preferences. It reports progress by posting integer codes to mHandler, which runs on
 * the main thread and shows or dismisses the wait dialog, shows toasts and finishes the activity.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyConstance;
import com.moutian.utils.MyPreferenceUtil;
import com.moutian.utils.SecurityUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.MD5;

public class LoginUserActivity extends Activity implements WXEntryActivity.WeixinInterface  {

    /**
     * Tags passed to WXLoginThread to pick the branch in run(). They share values with the message
     * codes below but are never posted to mHandler.
     */
    private int FirstShouQuan = 1;//代表第一次
    private int YanZhengGuoQi = 2;//代表验证刷新
    private int SYWLOGIN = 3;

    private IWXAPI api;
    private Context mContext;
    private Button loginButton,returnBackButton,weixinLoginButton;
    private EditText usernameEditText,passwordEditText;

    /**
     * Lowest WeChat supported-API level accepted for sending an auth request. Both the button and
     * onCreate compare getWXAppSupportAPI against it.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private DialogPlus dialog;

    private static final int BEGIN_WEIXIN = 2;
    private static final int END_WEXIN = 1;

    private static final int BEGIN_WEB = 6;
    private static final int END_WEB = 5;

    private static final int SYSTEM_USER_FAIL = 3;
    private static final int SYSTEM_USER_SUCCESS = 4;


    private static final int AUTH_SUCCESS = 10;
    private static final int AUTH_FAIL = 9;

    private static final int VALIDATE_TOKEN_SUCCESS = 8;
    private static final int VALIDATE_TOKEN_FAIL = 7;

    /**
     * Created as a field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper and every message from the worker thread is handled on the UI
     * thread. The worker always posts a BEGIN_* code, which creates and shows the wait dialog,
     * before the result code, so the later dismiss calls act on that dialog. The two
     * VALIDATE_TOKEN codes never touch the dialog.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == AUTH_SUCCESS){

                dialog.dismiss();

                // WeChat success opens BuyVipActivity with from="wx_login" before this activity
                // finishes.
                startVipInfoActivity("wx_login");

                Toast.makeText(LoginUserActivity.this,""+WeixinUser.Instance().getNickname()+"授权成功登录!",Toast.LENGTH_SHORT).show();

                finish();
            }else if(msg.what == AUTH_FAIL){
                dialog.dismiss();
                Toast.makeText(LoginUserActivity.this,"授权登录失败!",Toast.LENGTH_SHORT).show();
                finish();
            }else if(msg.what == VALIDATE_TOKEN_SUCCESS){
                finish();
            }else if(msg.what == VALIDATE_TOKEN_FAIL){
                Toast.makeText(LoginUserActivity.this,""+WeixinUser.Instance().getNickname()+"验证刷新认证登录失败,重新授权...",Toast.LENGTH_SHORT).show();
                finish();
            }else if(msg.what == BEGIN_WEIXIN){//warnning--- begin weixin user authorization
                createDialog();
                TextView textView = (TextView) dialog.findViewById(R.id.info);
                textView.setText("微信用户授权中...");
                dialog.show();
            }else if(msg.what == END_WEXIN){
                dialog.dismiss();
                finish();
            }
            else if(msg.what == BEGIN_WEB){
                createDialog();
                TextView textView = (TextView) dialog.findViewById(R.id.info);
                textView.setText("系统用户登录中...");
                dialog.show();
            }else if(msg.what == END_WEB){
                dialog.dismiss();
                finish();
            }else if(msg.what == SYSTEM_USER_SUCCESS){
                dialog.dismiss();
                Toast.makeText(LoginUserActivity.this,""+SYWUser.Instance().getUsername()+" 系统用户成功登录中!",Toast.LENGTH_SHORT).show();
                finish();
            }else if(msg.what == SYSTEM_USER_FAIL){
                dialog.dismiss();
                // Unlike the other outcomes, a failed system login keeps the activity open so the
                // form can be retried.
                Toast.makeText(LoginUserActivity.this,"系统用户登录失败!",Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Builds a fresh centered DialogPlus from the wait layout each time and replaces the field;
     * the caller then sets its info text.
     */
    private void createDialog(){
        dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
                .setGravity(Gravity.CENTER)
                .create();
    }


    private void startVipInfoActivity(String from) {
        //jump to the sub page
        Intent intent = new Intent(this,BuyVipActivity.class);
        intent.putExtra("from",from);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_login_user);


        usernameEditText = (EditText)findViewById(R.id.username);
        passwordEditText = (EditText)findViewById(R.id.password);
        loginButton = (Button)findViewById(R.id.login);
        weixinLoginButton = (Button)findViewById(R.id.weixinlogin);
        returnBackButton = (Button)findViewById(R.id.returnback);

        returnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //注册微信入口
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        api.registerApp("WX_APP_ID_PLACEHOLDER");



        //点击登录:
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();


                if(username == null || password == null){
                    return;
                }

                // The password is encrypted with SecurityUtil, using the MD5 digest of the
                // username bytes as the second argument. The result is stored on the shared
                // SYWUser singleton, which the thread then reads.
                String md5Second = MD5.getMessageDigest(username.getBytes());

                SYWUser.Instance().setUserName(username)
                        .setPassword(SecurityUtil.encrypt(password,md5Second));

                WXLoginThread wxLoginThread = new WXLoginThread(SYWUser.Instance(),SYWLOGIN);
                wxLoginThread.start();

            }
        });


        weixinLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same version check as in onCreate. A WeChat that is too old only gets a toast
                // showing its API level in hex.
                int wxSdkVersion = api.getWXAppSupportAPI();
                if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {

                    //可以开始微信登录
                    final SendAuth.Req req = new SendAuth.Req();
                    // Asks for the user-info scope. The SDK passes the request to the WeChat app,
                    // and the resulting code comes back through WXEntryActivity to rebackCode.
                    req.scope = "snsapi_userinfo";
                    req.state = "carjob_wx_login";
                    api.sendReq(req);

                } else {
                    Toast.makeText(LoginUserActivity.this,"wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\n微信版本过低不支持",Toast.LENGTH_LONG).show();
                }
            }
        });


        //With This Code, WXEntryActivity can call your functions
        WXEntryActivity.setWeixinInterface(this);

        //check our weixin app version
        int wxSdkVersion = api.getWXAppSupportAPI();
        //如果手机上安装了微信，就开始授权登录---------------
        if(wxSdkVersion >= TIMELINE_SUPPORTED_VERSION){

            //可以开始微信登录
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "carjob_wx_login";
            api.sendReq(req);

        }else{
            Toast.makeText(this,"微信版本过低，请先升级微信再登录",Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void rebackCode(String state, String code) {

        // Query parameters are appended directly after WEB_ACCESS_URL, so that constant must
        // already end in the separator before "code=". Values are concatenated as they are; for
        // example, code abc gives ...code=abc&mt_id=<MT_ID>&device=<DEVICE>&agent_tag=<tag>.
        String authUrl = MyConstance.WEB_ACCESS_URL+"code="+code+"&mt_id="+MyConstance.MT_ID+"&device="+MyConstance.DEVICE+"&agent_tag="+getAgentTag();

        // The URL is handled off the main thread, using the first-authorization tag.
        WXLoginThread authThread = new WXLoginThread(authUrl,FirstShouQuan);
        authThread.start();

    }

    /**
     * 有了string code，就需要我们利用code去申请access_token和openid(unionid)
     * 所以该线程用于登录
     */
    private class WXLoginThread extends Thread{

        /**
         * Only the field matching the constructor used is set. run() reads url for FirstShouQuan,
         * user for YanZhengGuoQi and sywUser for SYWLOGIN.
         */
        private String url;
        private int tag;
        private WeixinUser user;
        private SYWUser sywUser;

        public WXLoginThread(String url,int tag){
            this.url = url;
            this.tag = tag;
        }

        public WXLoginThread(WeixinUser user,int tag){
            this.user = user;
            this.tag = tag;

        }

        public WXLoginThread(SYWUser sywUser,int tag){
            this.sywUser = sywUser;
            this.tag = tag;

        }




        @Override
        public void run() {

            // The two login branches post a BEGIN_* code first, so the wait dialog exists before
            // their result code arrives. The validation branch only posts its result, and any
            // other tag does nothing.
            if(tag == FirstShouQuan){


                Message message = new Message();
                message.what = BEGIN_WEIXIN;
                mHandler.sendMessage(message);


                weixinShouQuan(url);
            }else if(tag == YanZhengGuoQi){
                boolean valid = LoginUserManager.isUserValid(user);
                if(valid){
                    Message message = new Message();
                    message.what = VALIDATE_TOKEN_SUCCESS;
                    mHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = VALIDATE_TOKEN_FAIL;
                    mHandler.sendMessage(message);
                }
            }else if(tag == SYWLOGIN){
                Message message = new Message();
                message.what = BEGIN_WEB;
                mHandler.sendMessage(message);


                systemUserLogin(sywUser);
            }

        }


        //---------- 系统登录
        private void systemUserLogin(SYWUser user){
            // Runs on this worker thread. On success, the SYWUser singleton's string form is saved
            // to preferences after the success code has been posted.
            boolean isSuccess = LoginUserManager.sywLogin(user);

            if(isSuccess){
                Message message = new Message();
                message.what = SYSTEM_USER_SUCCESS;
                mHandler.sendMessage(message);

                //存储本地信息
                MyPreferenceUtil.setSYWUserLocal(LoginUserActivity.this,SYWUser.Instance().toString());
            }else{
                Message message = new Message();
                message.what = SYSTEM_USER_FAIL;
                mHandler.sendMessage(message);
            }
        }



        private void weixinShouQuan(String shouQuanUrl){
            // On success, the WeixinUser singleton's whole string form is saved to preferences,
            // followed by its username, nickname, head image URL, web token and access token. The
            // success code is posted first, so the main thread may already open BuyVipActivity and
            // finish while these writes run here.
            boolean isSuccess = LoginUserManager.firstGetUserInfo(shouQuanUrl);
            if(isSuccess){

                Message message = new Message();
                message.what = AUTH_SUCCESS;
                mHandler.sendMessage(message);


                //存储本地
                MyPreferenceUtil.setWeixinUserLocal(LoginUserActivity.this, WeixinUser.Instance().toString());


                //保存个人用户的名称和Image到本地----------
                MyPreferenceUtil.saveWeixinUserNameLocal(LoginUserActivity.this,WeixinUser.Instance().getUsername());
                MyPreferenceUtil.saveWeixinUserNickNameLocal(LoginUserActivity.this,WeixinUser.Instance().getNickname());
                Log.d("LoginActivity","hx-save local name:"+WeixinUser.Instance().getUsername());

                MyPreferenceUtil.saveWeixinUserImgUrlLocal(LoginUserActivity.this,WeixinUser.Instance().getHeadimgurl());
                MyPreferenceUtil.saveWeixinUserWebToken(LoginUserActivity.this,WeixinUser.Instance().getWebToken());
                MyPreferenceUtil.saveWeixinUserAccessToken(LoginUserActivity.this,WeixinUser.Instance().getAccess_token());


            }else{

                Message message = new Message();
                message.what = AUTH_FAIL;
                mHandler.sendMessage(message);

            }
        }
    }

    /**
     * Reads the AGENT_TAG string from this application's manifest meta-data. Any exception,
     * including a missing meta-data bundle, is swallowed and leaves the empty string. If the
     * bundle exists but lacks the key, Bundle.getString yields null. Either value goes into the
     * auth URL as it is.
     */
    public String getAgentTag(){
        String agentTag = "";
        try {
            agentTag = mContext.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("AGENT_TAG");
        }catch (Exception e) {
        }
        return agentTag;
    }



}
