/*
 * Builds a settings-style row from custom XML attributes: a caption, a detail text with a
 * placeholder hint, and an optional icon. initAttrs must run before init, because init reads the
 * strings and icon id that initAttrs stores. The one-argument constructor skips initAttrs, so its
 * row keeps the empty and -1 defaults. After the row is built, the setters write straight to the
 * inflated views and leave the stored fields unchanged.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlador.microhealth.R;

public class ProfileItemLayout extends LinearLayout  {
    private TextView mTitleTV;
    private TextView mRightTipInfoTV;
    private ImageView mRightImg;
    /**
     * Empty strings and -1 mean the attribute was not given. init treats both as "leave the
     * layout's own content".
     */
    private String title = "";
    private String rightTipInfo = "";
    private String rightTipInfoHint = "";
    private int rightImgResId = -1;
    public ProfileItemLayout(Context context) {
        super(context);
        init();
    }

    public ProfileItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }


    public ProfileItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileItem);
        // Each text attribute may be a string resource reference or a literal. getResourceId
        // returns -1 for a literal, which is then read with getString. An attribute that is absent
        // gives null and keeps the empty default.
        int titleResId = typedArray.getResourceId(R.styleable.ProfileItem_piCaption, -1);
        if (titleResId == -1) {
            String titleTmp = typedArray.getString(R.styleable.ProfileItem_piCaption);
            if (titleTmp != null) {
                title = titleTmp;
            }
        } else {
            title = getResources().getString(titleResId);
        }
        int rightTitleResId = typedArray.getResourceId(R.styleable.ProfileItem_piDetail, -1);
        if (rightTitleResId == -1) {
            String titleTmp = typedArray.getString(R.styleable.ProfileItem_piDetail);
            if (titleTmp != null) {
                rightTipInfo= titleTmp;
            }
        } else {
            rightTipInfo = getResources().getString(rightTitleResId);
        }
        int rightTitleHintResId = typedArray.getResourceId(R.styleable.ProfileItem_piPlaceholder, -1);
        if (rightTitleHintResId == -1) {
            String titleTmp = typedArray.getString(R.styleable.ProfileItem_piPlaceholder);
            if (titleTmp != null) {
                rightTipInfoHint = titleTmp;
            }
        } else {
            rightTipInfoHint = getResources().getString(rightTitleHintResId);
        }

        // -1 when no icon attribute is set; init then leaves the image view untouched.
        rightImgResId = typedArray.getResourceId(R.styleable.ProfileItem_piIcon, -1);
        // Recycling happens only after all reads, since the TypedArray must not be used
        // afterwards.
        typedArray.recycle();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_personal_style, this, false);
        mTitleTV =(TextView) view.findViewById(R.id.title);
        mRightTipInfoTV =(TextView) view.findViewById(R.id.right_txt);
        mRightImg = (ImageView) view.findViewById(R.id.right_img);
        if (!TextUtils.isEmpty(title)){
            mTitleTV.setText(title);
        }
        // The detail text takes priority. The placeholder becomes a hint only when the detail is
        // empty, so if both are given the hint never shows.
        if (!TextUtils.isEmpty(rightTipInfo)){
            mRightTipInfoTV.setText(rightTipInfo);
        }else if (!TextUtils.isEmpty(rightTipInfoHint)){
            mRightTipInfoTV.setHint(rightTipInfoHint);
        }
        // The icon is shown only when a resource id was supplied; otherwise its visibility stays
        // as the layout defines it.
        if (rightImgResId != -1){
            mRightImg.setImageResource(rightImgResId);
            mRightImg.setVisibility(View.VISIBLE);
        }
        addView(view);
    }


    /**
     * Sets only the view, so the stored title field keeps its XML value.
     */
    public void setTitle(String title){
        mTitleTV.setText(title);
    }

    public void setRightTitle(String rightTitle){
        mRightTipInfoTV.setText(rightTitle);
    }

    public String getRightTitle(){
        // Returns the typed or set text, not the hint. A row that shows only its placeholder
        // returns an empty string.
        return mRightTipInfoTV.getText().toString();
    }
    public ImageView getRightImg(){
        // Gives callers the view itself so they can change it beyond what the setters offer.
        return mRightImg;
    }
    public void setImageResource(int resid){
        // Unlike the XML path, this makes the icon visible whatever id is passed.
        mRightImg.setImageResource(resid);
        mRightImg.setVisibility(View.VISIBLE);
    }

}
