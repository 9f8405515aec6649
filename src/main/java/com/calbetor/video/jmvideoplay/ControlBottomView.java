/*
 * Builds in code a horizontal bar with a rounded, translucent remaining-time label on the left and
 * a round sound toggle pushed to the right edge. Callers get the views through the getters to set
 * the label text. They place the bar with getVP, which pins it 25dp tall to the bottom of a
 * RelativeLayout parent. Clicking the toggle swaps its icon and reports the new mute state.
 */
package com.calbetor.video.jmvideoplay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.ScreenUtil;

/**
 * 底部控制栏：剩余时间和静音开关
 */
public class ControlBottomView {
    private LinearLayout mView;
    private TextView mCountView;
    private CheckBox mSoundView;
    private TextView mSoundViewBg;

    public interface OnMuteListener {
        void mute(boolean b);
    }

    public ControlBottomView(Context context, final OnMuteListener onMuteListener) {
        // 20dp in pixels, shared by the label's height and corner radius and by the sound button's
        // size.
        int size = ScreenUtil.dip2px(context, 20.0f);
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(ScreenUtil.dip2px(context, 8.0f), 0, ScreenUtil.dip2px(context, 8.0f), 0);

        mCountView = new TextView(context);
        mCountView.setTextColor(0xffffffff);
        mCountView.setTextSize(12);
        mCountView.setGravity(Gravity.CENTER);
        mCountView.setPadding(ScreenUtil.dip2px(context, 6.0f), 0, ScreenUtil.dip2px(context, 6.0f), 0);
        GradientDrawable countBg = new GradientDrawable();
        countBg.setColor(0x66000000);
        // Half the height rounds the ends into a pill; at density 2, size is 40 px and the radius
        // 20.
        countBg.setCornerRadius(size / 2);
        mCountView.setBackground(countBg);
        mView.addView(mCountView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));

        View space = new View(context);
        // Zero width with weight 1 takes all spare width, which pushes the sound button to the
        // right.
        mView.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

        // The frame stacks the oval background under the checkbox, both the same size.
        FrameLayout soundRoom = new FrameLayout(context);
        mSoundViewBg = new TextView(context);
        GradientDrawable soundBg = new GradientDrawable();
        soundBg.setShape(GradientDrawable.OVAL);
        soundBg.setColor(0x66000000);
        mSoundViewBg.setBackground(soundBg);
        soundRoom.addView(mSoundViewBg, new FrameLayout.LayoutParams(size, size));
        mSoundView = new CheckBox(context);
        // No check mark is drawn; the state shows only through the background icon.
        mSoundView.setButtonDrawable(null);
        // Starts unchecked with the sound-on icon.
        mSoundView.setBackground(PicUtils.getNvSoundIcon(false));
        // 选中为静音，只响应用户点击
        mSoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before the click listener runs, so this is already the
                // new state.
                boolean isMute = mSoundView.isChecked();
                mSoundView.setBackground(PicUtils.getNvSoundIcon(isMute));
                if (onMuteListener != null) {
                    onMuteListener.mute(isMute);
                }
            }
        });
        soundRoom.addView(mSoundView, new FrameLayout.LayoutParams(size, size));
        mView.addView(soundRoom, new LinearLayout.LayoutParams(size, size));
    }

    public View getView() {
        return mView;
    }

    public TextView getCountView() {
        return mCountView;
    }

    public CheckBox getSoundView() {
        return mSoundView;
    }

    public TextView getSoundViewBg() {
        return mSoundViewBg;
    }

    public RelativeLayout.LayoutParams getVP(Context context) {
        // Default bottom margin of 5dp.
        return getVP(context, ScreenUtil.dip2px(context, 5.0f));
    }

    /**
     * @param bottomMargin 距底部距离（px）
     */
    public RelativeLayout.LayoutParams getVP(Context context, int bottomMargin) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.dip2px(context, 25.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = bottomMargin;
        return lp;
    }
}
