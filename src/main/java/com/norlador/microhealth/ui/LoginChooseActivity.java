/*
 * Shows a four-page swipeable guide above register, login and skip buttons, and starts the
 * matching screen for each. Swiping the pager moves the indicator dots and swaps in a headline and
 * subtitle from the two text arrays at the selected index. It also blends the top background
 * across four guide colours by seeking a colour animator to a time derived from the scroll
 * position. Login is started for a result so that a successful sign-in also closes this chooser,
 * while skip opens the home screen and closes it at once.
 */
package com.norlador.microhealth.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.FileUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.UpUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;

import org.json.JSONObject;

/**
 * description:登陆选择界面
 */
public class LoginChooseActivity extends BaseActivity {
    /**
     * Guide images in page order. The length of this array sets the page count, and both text
     * arrays are indexed by the same page position, so all three must keep the same length (four
     * now) or onPageSelected indexes past the end.
     */
    private int[] resIdArray = {R.drawable.icon_guide1, R.drawable.icon_guide4, R.drawable.icon_guide3, R.drawable.icon_guide2};
    private String[] FIRST_TEXT_ARRAY = {"养生方案 一目了然", "社区动态 养生前沿", "相似病友 精确匹配", "即时通讯 方便快捷"};
    private String[] SECOND_TEXT_ARRAY = {"中药·食疗·养生", "获取最新养生资讯", "高效分享养生经验", "快速对接专家"};

    @ViewInject(R.id.top_container)
    private RelativeLayout mTopContainerLayout;
    @ViewInject(R.id.img_pager)
    private ViewPager mViewPager;
    @ViewInject(R.id.txt_switcher)
    private TextSwitcher mFirstTextSwitcher;
    @ViewInject(R.id.pager_indicator)
    private CirclePageIndicator mIndicator;
    @ViewInject(R.id.second_tv)
    private TextView mSecondTitleTV;
    private GuidePagerAdapter mAdapter;

    private static final int REQUEST_LOGIN = 100;
    private ProgressDialog mDialog;


    @Override
    public int getLayoutId() {
        return R.layout.activity_login_choose;
    }

    @Override
    public void initView() {
        // ValueAnimator spreads these four colour stops evenly over the duration, so each adjacent
        // pair of colours covers one third of it.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.guide_color1),
                getResources().getColor(R.color.guide_color2),
                getResources().getColor(R.color.guide_color3),
                getResources().getColor(R.color.guide_color4));
        colorAnimation.setInterpolator(new LinearInterpolator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                logger.i("animate value: " + animator.getAnimatedValue() + ", " + animator.getAnimatedFraction() + ", ");
                mTopContainerLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        // 3000 ms over three colour segments gives 1000 ms per segment, which matches the 1000 ms
        // per page used in onPageScrolled. The animator is never started; it is only seeked.
        colorAnimation.setDuration(3000);
        mAdapter = new GuidePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);
        // The listener goes on the indicator rather than the pager because setViewPager makes the
        // indicator the pager's listener, and it forwards page events to this one.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the pager is resting on a page, so no seek is made and the
                // colour stays at the last dragged value. Example: dragging from page 1 a quarter
                // of the way to page 2 gives 1*1000 + round(250) = 1250 ms, a quarter of the way
                // from guide_color2 to guide_color3.
                if (positionOffset != 0) {
                    //设置动画播放的位置
                    colorAnimation.setCurrentPlayTime(position * 1000 + Math.round(1000 * positionOffset));
                    logger.i("time====" + (position * 1000 + Math.round(1000 * positionOffset)));
                    logger.i("===onPageScrolled===" + position + ", " + positionOffset + ", " + positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The headline goes through the TextSwitcher so it fades in, while the subtitle is
                // set directly with no animation.
                mFirstTextSwitcher.setText(FIRST_TEXT_ARRAY[position]);
                mSecondTitleTV.setText(SECOND_TEXT_ARRAY[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setFactory builds the switcher's two child views at once, so it must run before the
        // first setText below. Each child is a white 30sp text view.
        mFirstTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv = new TextView(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                tv.setLayoutParams(params);
                return tv;
            }
        });
        // Only an in-animation is set, so the old headline vanishes at once while the new one
        // fades in over 500 ms.
        Animation inAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        inAnim.setDuration(500);
        mFirstTextSwitcher.setInAnimation(inAnim);
        // Seeds the headline for page 0, since onPageSelected does not fire for the page shown
        // first.
        mFirstTextSwitcher.setText(FIRST_TEXT_ARRAY[0]);
    }

    private class GuidePagerAdapter extends PagerAdapter implements IconPagerAdapter {

        @Override
        public int getCount() {
            return resIdArray.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the container and returned as its own page key, which is why
            // isViewFromObject compares by identity and destroyItem removes it directly.
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            imageView.setLayoutParams(params);
            imageView.setImageResource(resIdArray[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getIconResId(int index) {
            return index;
        }
    }

    /**
     * Register leaves this chooser on the back stack, skip replaces it with the home screen, and
     * login waits for the result handled in onActivityResult.
     */
    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.register_btn:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.skip_btn:
                startActivity(new Intent(getContext(), HomeActivity.class));
                finish();
                break;
            case R.id.login_btn:
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login closes the chooser so that back navigation does not return to it. A
        // cancelled login leaves it open.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void testUploadImage() {
        toastCL("start upload");
        mDialog = new ProgressDialog(getContext());
        mDialog.setMessage("正在上传...");
        mDialog.show();
        File file = new File("/sdcard/logo.png");
        byte[] bytes = FileUtils.getBytesFromFile(file);

        String token = UpUtil.getToken(this);
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(bytes, "uploate_from_android2", token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        logger.i("qiniu===" + info);
                        mDialog.dismiss();
                        toastCL("finish upload");
                    }

                }, null);
    }

}
