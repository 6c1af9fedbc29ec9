/*
 * Shows the signed-in user's account state and a two-column grid of their saved works, or a prompt
 * to start a new clip when there are none. onCreateView inflates the layout, binds every view
 * field and wires the settings and start buttons. updateImageList and updateUserInfo fill those
 * views later, so they rely on onCreateView having run first. The login state is not stored here:
 * each display pass and each click re-reads the WeixinUser and SYWUser singletons, and a
 * WeixinUser token takes precedence.
 */
package com.telsabex.videoclip.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telsabex.videoclip.BuyVipActivity;
import com.telsabex.videoclip.GridRecyclerViewAdapter;
import com.telsabex.videoclip.LoginUserActivity;
import com.telsabex.videoclip.MainActivity;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.SettingsActivity;
import com.telsabex.videoclip.VideoClipActivity;
import com.telsabex.videoclip.utils.VideoTool;

import java.util.ArrayList;

public class MineFragment extends Fragment {

    private static String       TAG = "MineFragment";
    GridRecyclerViewAdapter     mGridAdapter = null;
    RecyclerView                mGridRecyclerView = null;
    /**
     * Column count handed to the GridLayoutManager on each updateImageList call.
     */
    private final int           GRID_COLS = 2;

    private TextView            mTxtViewCnt = null;
    private TextView            mTxtWorksInfo = null;
    ImageView                   mImgUser = null;
    ImageView                   mImgVip = null;
    TextView                    mLoginBtn = null;
    TextView                    mUserInfoBtn = null;
    Button                      mStartBtn = null;
    /**
     * Set to true once onCreateView has bound the views.
     */
    boolean                     mIsCreate = false;

    /**
     * Binds views and attaches listeners; the works grid and user details stay unfilled until
     * updateImageList and updateUserInfo are called.
     */
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_mine, container, false);
        mTxtViewCnt = rootView.findViewById(R.id.txt_works_cnt);
        mImgUser = rootView.findViewById(R.id.icon_userinfo);
        mImgVip = rootView.findViewById(R.id.icon_vip);
        mLoginBtn =  rootView.findViewById(R.id.nickname_btn);
        mUserInfoBtn =  rootView.findViewById(R.id.username_btn);

        Button btnSettings = rootView.findViewById(R.id.settings_btn);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSettings = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intentSettings);
            }
        });

        mTxtWorksInfo = rootView.findViewById(R.id.works_info);
        mStartBtn = rootView.findViewById(R.id.start_btn);
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be MainActivity; the mode is set on it before the
                // chooser opens.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setCurrentProcessMode(VideoClipActivity.MODE_CLIP_CROP);

                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                mediaChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                Intent intent = Intent.createChooser(mediaChooser, null);
                // Started through the activity, not the fragment, so the picked video comes back
                // to the activity's onActivityResult under VideoTool.RESULT_GALLERY_VIDEO.
                getActivity().startActivityForResult(intent, VideoTool.RESULT_GALLERY_VIDEO);
            }
        });

        // Builds the start button's outline in code: a rectangle with a 3 px orange stroke and 50
        // px corner radius, in place of any background from the layout.
        GradientDrawable drawable = new GradientDrawable();//shape default rectangle
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(3, Color.rgb(251, 101, 33)); //stroke width and color
        drawable.setCornerRadius(50);
        mStartBtn.setBackgroundDrawable(drawable);

        mGridRecyclerView = rootView.findViewById(R.id.rv_my_works);
        mIsCreate = true;
        return rootView;
    }

    /**
     * Fills the works grid from a list of image strings, or shows the start button and hint when
     * the list is empty; a null list throws on size().
     */
    public void updateImageList(ArrayList<String> arrayList) {
        if (arrayList.size() > 0) {
            mGridRecyclerView.setVisibility(View.VISIBLE);
            // The adapter is built once from the first non-empty list; later calls reuse it and
            // push the new list through its own updateImageList.
            if (mGridAdapter==null) {
                mGridAdapter = new GridRecyclerViewAdapter(getActivity(), arrayList);
            }

            // A fresh layout manager is set on every call, replacing the previous one.
            mGridRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), GRID_COLS));
            mGridRecyclerView.setHasFixedSize(true);

            mGridRecyclerView.setAdapter(mGridAdapter);
            mGridAdapter.updateImageList(arrayList);
            mGridRecyclerView.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE, so the hidden start button and hint keep their space in
            // the layout.
            mStartBtn.setVisibility(View.INVISIBLE);
            mTxtWorksInfo.setVisibility(View.INVISIBLE);
        } else {
            mGridRecyclerView.setVisibility(View.INVISIBLE);
            mStartBtn.setVisibility(View.VISIBLE);
            mTxtWorksInfo.setVisibility(View.VISIBLE);
        }
        // Count label is the works_cnt string followed by the list size, e.g. three works gives
        // that string with "3" appended; an empty list gives "0".
        String txtCnt = getActivity().getString(R.string.works_cnt) + arrayList.size();
        mTxtViewCnt.setText(txtCnt);
    }

    /**
     * Shows either the logged-out state or the current user's avatar, name and group badge, then
     * re-attaches click listeners to the name, username, badge and avatar views.
     */
    public void updateUserInfo() {
        try {
            Log.d(TAG, "hx-updateUserInfo");
            // Logged out only when neither singleton holds a web token.
            if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                mImgVip.setVisibility(View.INVISIBLE);
                // Logged out: the default head image, the one-key login label and a fixed prompt
                // text replace any earlier user details.
                mImgUser.setImageDrawable(getResources().getDrawable(R.drawable.head_icon));
                mLoginBtn.setText(getResources().getText(R.string.one_key_login));
                mUserInfoBtn.setText("点击申请微信授权");
            } else {
                // A WeixinUser token wins over an SYWUser token, as in the click handlers below.
                SYWUser user;
                if (WeixinUser.Instance().getWebToken() != null)
                    user = WeixinUser.Instance();
                else
                    user = SYWUser.Instance();
                // The badge is shown for any logged-in user; group id 9 gets the vip drawable and
                // every other id gets novip.
                mImgVip.setVisibility(View.VISIBLE);
                if (user.getGroupId() == 9)
                    mImgVip.setBackgroundResource(R.drawable.vip);
                else
                    mImgVip.setBackgroundResource(R.drawable.novip);

                Log.d(TAG, "hx-updateUserInfo-logined");
                if (user instanceof WeixinUser) {
                    // ImageLoader fetches the head image URL and sets it on mImgUser once loaded,
                    // so the earlier image stays until then.
                    ImageLoader.getInstance().displayImage(WeixinUser.Instance().getHeadimgurl(), mImgUser);
                    mLoginBtn.setText(WeixinUser.Instance().getNickname());
                } else {
                    // A system user has no head image or nickname: the default head and the name.
                    mImgUser.setImageDrawable(getResources().getDrawable(R.drawable.head_icon));
                    mLoginBtn.setText(user.getUsername());
                }
                // The second label shows the username for both user kinds.
                mUserInfoBtn.setText(user.getUsername());
            }
            mLoginBtn.requestFocus();
            // Listeners are set on each call, replacing the previous ones, and read the tokens at
            // click time, so a click follows the login state then, not the state shown.
            mLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                        // Logged out: a toast, then LoginUserActivity.
                        Toast.makeText(getActivity(), "正在申请微信授权登录..", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        startActivity(intent);
                    } else {
                        SYWUser user;
                        // A WeixinUser token wins over an SYWUser token. WeixinUser extends
                        // SYWUser, so either one fits this variable.
                        if (WeixinUser.Instance().getWebToken() != null)
                            user = WeixinUser.Instance();
                        else
                            user = SYWUser.Instance();
                        // Group 9 and every other group both open BuyVipActivity.
                        if (user.getGroupId() == 9) {
                            // 已经开通VIP
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        } else {
                            // 没有开通VIP，弹出购买VIP界面
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            // Same behaviour as the name label: toast and login when logged out, BuyVipActivity
            // otherwise.
            mUserInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                        Toast.makeText(getActivity(), "正在申请微信授权登录..", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        startActivity(intent);
                    } else {
                        SYWUser user;
                        if (WeixinUser.Instance().getWebToken() != null)
                            user = WeixinUser.Instance();
                        else
                            user = SYWUser.Instance();
                        if (user.getGroupId() == 9) {
                            // 已经开通VIP
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        } else {
                            // 没有开通VIP，弹出购买VIP界面
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            // Like the labels but without the toast: logged out opens LoginUserActivity, logged in
            // opens BuyVipActivity.
            mImgVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        startActivity(intent);
                    } else {
                        SYWUser user;
                        if (WeixinUser.Instance().getWebToken() != null)
                            user = WeixinUser.Instance();
                        else
                            user = SYWUser.Instance();
                        if (user.getGroupId() == 9) {
                            // 已经开通VIP
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        } else {
                            // 没有开通VIP，弹出购买VIP界面
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
            // The avatar matches the badge: LoginUserActivity with no token, BuyVipActivity with
            // one, and no toast.
            mImgUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WeixinUser.Instance().getWebToken() == null && SYWUser.Instance().getWebToken() == null) {
                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        startActivity(intent);
                    } else {
                        SYWUser user;
                        if (WeixinUser.Instance().getWebToken() != null)
                            user = WeixinUser.Instance();
                        else
                            user = SYWUser.Instance();
                        if (user.getGroupId() == 9) {
                            // 已经开通VIP
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        } else {
                            // 没有开通VIP，弹出购买VIP界面
                            Intent intent = new Intent(getActivity(), BuyVipActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
        } catch (NullPointerException e) {
            // Any NullPointerException in the body, such as views not yet bound by onCreateView,
            // is printed and the remaining steps are skipped, which can leave the views partly
            // updated and without listeners.
            e.printStackTrace();
        }
    }
}
