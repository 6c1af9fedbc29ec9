/*
 * Restores a saved login and routes the user to user info, user list, login or register, and VIP
 * screens depending on which user singleton holds a web token, with WeixinUser checked before
 * SYWUser. On creation, initUserLogin prefers saved WeixinUser data and falls back to saved
 * SYWUser data only when none exists. For WeixinUser it copies the tokens and starts
 * WXLoginThread, which checks validity off the main thread and, if valid, signals mHandler; the
 * handler then fills the rest of the profile from preferences and applies rules through
 * LoginUserManager.updateUserRules. A saved SYWUser is restored and given its rules at once,
 * without a validity check.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends Activity {

    private Button userinfoButton, alluserButton, loginuserButton, putongVipButton;

    /**
     * Task tag for WXLoginThread; 2 selects the validity check, and any other tag makes the thread
     * return without doing anything.
     */
    private final int YanZhengGuoQi = 2;

    /**
     * Created on the main thread, so handleMessage runs there; any message, whatever its what,
     * triggers fillWeixinUserData.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            fillWeixinUserData();
        }
    };

    private void fillWeixinUserData(){
        // Parses the saved JSON again and copies profile fields into the WeixinUser singleton; a
        // missing key stops at that key, leaving earlier setters applied, skipping updateUserRules
        // and showing a toast.
        String weixin_user_info = MyPreferenceUtil.getWeixinUserLocal(MainMenuActivity.this);

        try {
            JSONObject weixinObject = new JSONObject(weixin_user_info);

            WeixinUser wechatUser = WeixinUser.Instance();
            wechatUser.setNickName(weixinObject.getString("nickname"));
            wechatUser.setSex(weixinObject.getString("sex"));
            wechatUser.setLanguage(weixinObject.getString("language"));
            wechatUser.setCity(weixinObject.getString("city"));
            wechatUser.setProvince(weixinObject.getString("province"));
            wechatUser.setCountry(weixinObject.getString("county"));
            wechatUser.setHeadimgurl(weixinObject.getString("headimgurl"));
            wechatUser.setUnionid(weixinObject.getString("unionid"));
            wechatUser.setWebToken(weixinObject.getString("web_token"));
            wechatUser.setUserName(weixinObject.getString("username"));

            wechatUser.setGroupId(weixinObject.getInt("group_id"));
            wechatUser.setRules(weixinObject.getString("rules"));
            LoginUserManager.updateUserRules(MainMenuActivity.this);
        } catch (JSONException e) {
            Toast.makeText(MainMenuActivity.this,"微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        userinfoButton = (Button) findViewById(R.id.userinfo_button);
        alluserButton = (Button) findViewById(R.id.alluser_button);
        loginuserButton = (Button) findViewById(R.id.loginuser_button);
        putongVipButton = (Button) findViewById(R.id.putong_vip_button);

        userinfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MainMenuActivity.this, UserInfoActivity.class);
                // WeixinUser is checked first, so when both users have tokens the extra says
                // wx_login; with neither, no "from" extra is added.
                if(WeixinUser.Instance().getWebToken() != null) {
                    intent.putExtra("from", "wx_login");
                }else if(SYWUser.Instance().getWebToken() != null) {
                    intent.putExtra("from", "syw_login");
                }
                startActivity(intent);
            }
        });

        alluserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent=new Intent(MainMenuActivity.this, AllUserActivity.class);
                startActivity(intent);
            }
        });

        loginuserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no token in either singleton the login screen opens; otherwise the register
                // screen does.
                if(WeixinUser.Instance().getWebToken() == null
                        && SYWUser.Instance().getWebToken() == null) {
                    Intent intent=new Intent(MainMenuActivity.this, LoginUserActivity.class);
                    startActivity(intent);
                }
                else{
                    Intent intent=new Intent(MainMenuActivity.this, RegisterUserActivity.class);
                    startActivity(intent);
                }
            }
        });

        putongVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(WeixinUser.Instance().getWebToken() == null
                        && SYWUser.Instance().getWebToken() == null) {
                    Toast.makeText(MainMenuActivity.this, "请先登录,目前您不是vip!", Toast.LENGTH_SHORT).show();
                }
                else{
                    SYWUser user;
                    // WeixinUser takes precedence when both have tokens, as in the other buttons.
                    if(WeixinUser.Instance().getWebToken() != null) {
                        user = WeixinUser.Instance();
                    }else {
                        user = SYWUser.Instance();
                    }

                    // 当前用户groupId为9表示普通vip用户
                    if(user.getGroupId() == 9) {
                        Intent intent = new Intent(MainMenuActivity.this, PutongVipActivity.class);
                        startActivity(intent);
                    } else {
                        // 跳转到升级vip界面
                        Intent intent = new Intent(MainMenuActivity.this, BuyVipActivity.class);
                        // Any group id other than 9, including 0, opens the purchase screen and
                        // then shows the toast.
                        startActivity(intent);
                        Toast.makeText(MainMenuActivity.this, "您不是VIP,请先购买升级!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Runs after all listeners are set, so the buttons work while a WeixinUser check is still
        // in flight, reading singletons that may not yet be filled.
        initUserLogin();
    }

    /**
     *  从本地保存的信息恢复用户登录状态
     */
    public void initUserLogin(){
        // Saved WeixinUser JSON takes priority; SYWUser data is read only when none is saved, so
        // this method restores at most one user.
        String weixin_user_info = MyPreferenceUtil.getWeixinUserLocal(MainMenuActivity.this);
        if(weixin_user_info != null){
            try {
                JSONObject weixinObject = new JSONObject(weixin_user_info);

                WeixinUser wechatUser = WeixinUser.Instance();
                wechatUser.setOpenId(weixinObject.getString("openid"));
                wechatUser.setAccess_token(weixinObject.getString("access_token"));
                wechatUser.setRefresh_token(weixinObject.getString("refresh_token"));
                wechatUser.setExpires_in(weixinObject.getLong("expires_in"));

                // Only the token fields are set now; the rest of the profile is loaded once the
                // thread reports the user valid.
                new WXLoginThread(wechatUser, YanZhengGuoQi).start();
            } catch (JSONException e) {
                Toast.makeText(MainMenuActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            String syw_user_info = MyPreferenceUtil.getSYWUserLocal(MainMenuActivity.this);
            if(syw_user_info != null) {
                try {
                    JSONObject sywObject = new JSONObject(syw_user_info);

                    // Restored synchronously with no validity check, and its rules are applied at
                    // once.
                    SYWUser sywUser = SYWUser.Instance();
                    sywUser.setUserName(sywObject.getString("username"));
                    sywUser.setWebToken(sywObject.getString("web_token"));
                    sywUser.setRules(sywObject.getString("rules"));
                    sywUser.setGroupId(sywObject.getInt("group_id"));
                    LoginUserManager.updateUserRules(MainMenuActivity.this);
                } catch (JSONException e) {
                    Toast.makeText(MainMenuActivity.this,"系统用户登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //***********************线程管理*********************************
    // 验证微信用户是否仍然有效
    private class WXLoginThread extends Thread {
        private WeixinUser user;
        private int tag;

        public WXLoginThread(WeixinUser user, int tag){
            this.user = user;
            this.tag = tag;
        }

        /**
         * Posts an empty message only when isUserValid returns true; an invalid user leaves the
         * WeixinUser singleton with just the token fields set.
         */
        @Override
        public void run() {
            switch(tag){
                case YanZhengGuoQi:
                    if(LoginUserManager.isUserValid(user)){
                        mHandler.sendEmptyMessage(0);
                    }
                    break;
                default:
                    return;
            }
        }
    }
}
