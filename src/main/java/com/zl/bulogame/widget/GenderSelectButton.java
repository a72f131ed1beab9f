/*
 * A two-option selector whose left and right halves are child layouts found by id once inflation
 * finishes. currentItem holds the choice: -1 for none, 0 for left, 1 for right. A click on the
 * unchosen half updates currentItem and calls changeSelected, which sets the selected states and
 * text colours and notifies the listener. setmCurrentItem changes the visuals without notifying.
 * Touch listeners give the unchosen half a pressed look while a finger is down.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;

public class GenderSelectButton extends RelativeLayout {
    public GenderSelectButton(Context context) {
        super(context);
    }

    public GenderSelectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts at -1, so both halves are unselected and grey until a click or setmCurrentItem; the
     * click handlers, touch handlers and changeSelected all read it.
     */
    int currentItem = -1;
    RelativeLayout leftLayout;
    RelativeLayout rightLayout;
    TextView leftText;
    TextView rightText;
    /**
     * Only changeSelected calls it, and a null listener is skipped, so a choice made before
     * setListener is not reported.
     */
    private SelectButtonListener listener;

    public void setListener(SelectButtonListener listener) {
        this.listener = listener;
    }

    public int getmCurrentItem() {
        return currentItem;
    }

    /**
     * Never notifies the listener. Before onFinishInflate the layouts are null, so only the value
     * is stored, and changeSelected applies it once inflation finishes.
     */
    public void setmCurrentItem(int mCurrentItem) {
        this.currentItem = mCurrentItem;
        if(leftLayout!=null
                &&rightLayout!=null){
            if(mCurrentItem==0){
                leftLayout.setSelected(true);
                rightLayout.setSelected(false);
            }else{
                leftLayout.setSelected(false);
                rightLayout.setSelected(mCurrentItem==1);
            }

            // The chosen half gets white text and the other RGB_666666; with -1 both are grey.
            leftText.setTextColor(getResources().getColor(mCurrentItem==0?R.color.white: R.color.RGB_666666));
            rightText.setTextColor(getResources().getColor(mCurrentItem==1?R.color.white: R.color.RGB_666666));
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated content must contain all four ids, because changeSelected below uses every
        // one of these references straight away.
        leftLayout = (RelativeLayout) findViewById(R.id.rl_select_left);
        rightLayout = (RelativeLayout) findViewById(R.id.rl_select_right);
        leftText = (TextView) findViewById(R.id.tv_select_left);
        rightText = (TextView) findViewById(R.id.tv_select_right);

        // Applies the starting value: -1 by default, or whatever setmCurrentItem stored before
        // inflation finished.
        changeSelected();

        leftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the half that is already chosen does nothing, so the listener is not
                // called again for the same choice.
                if(currentItem!=0){
                    currentItem=0;
                    changeSelected();
                }
            }
        });
        rightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentItem!=1){
                    currentItem=1;
                    changeSelected();
                }
            }
        });
        // Acts only while the right half is chosen. It returns false, so the view still handles
        // the press itself and the click listener above still runs.
        leftLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(currentItem==1){
                            leftText.setTextColor(getResources().getColor(R.color.white));
                            leftLayout.setBackgroundResource(R.drawable.drawable_gender_select_left);
                        }
                        break;
                    // Runs before the click is delivered: it restores the left background and grey
                    // text, and the click handler then makes the left half the choice.
                    case MotionEvent.ACTION_UP:
                        if(currentItem==1){
                            leftText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            leftLayout.setBackgroundResource(R.drawable.selector_gender_left);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // Placing default before the other cases does not change matching; CANCEL and
                    // OUTSIDE still reach their own branches.
                    default:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if(currentItem==1){
                            leftText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            leftLayout.setBackgroundResource(R.drawable.selector_gender_left);
                        }
                        break;
                    case  MotionEvent.ACTION_OUTSIDE:
                        if(currentItem==1){
                            leftText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            leftLayout.setBackgroundResource(R.drawable.selector_gender_left);
                        }
                        break;
                }
                return false;
            }
        });

        // Mirrors the left touch handler. It gives the pressed look only while the left half is
        // chosen.
        rightLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case  MotionEvent.ACTION_DOWN:
                        if(currentItem==0){
                            rightText.setTextColor(getResources().getColor(R.color.white));
                            rightLayout.setBackgroundResource(R.drawable.drawable_gender_select_right);
                        }
                        break;
                    case  MotionEvent.ACTION_UP:
                        if(currentItem==0){
                            rightText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            rightLayout.setBackgroundResource(R.drawable.selector_gender_right);
                        }
                        break;
                    case  MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                    case  MotionEvent.ACTION_CANCEL:
                        if(currentItem==0){
                            rightText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            rightLayout.setBackgroundResource(R.drawable.selector_gender_right);
                        }
                        break;
                    case  MotionEvent.ACTION_OUTSIDE:
                        if(currentItem==0){
                            rightText.setTextColor(getResources().getColor(R.color.RGB_666666));
                            rightLayout.setBackgroundResource(R.drawable.selector_gender_right);
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * For example, with currentItem 1 the left half is deselected, the right half is selected,
     * rightSelected() is called, and the right text turns white while the left turns grey. Any
     * value other than -1 and 0 takes the right-hand branch.
     */
    final void changeSelected(){
        if(currentItem==-1){
            leftLayout.setSelected(false);
            rightLayout.setSelected(false);
            leftText.setTextColor(getResources().getColor(R.color.RGB_666666));
            rightText.setTextColor(getResources().getColor(R.color.RGB_666666));
        }else{
            if(currentItem==0){
                leftLayout.setSelected(true);
                rightLayout.setSelected(false);
                if(listener!=null){
                    listener.leftSelected();
                }
            }else{
                leftLayout.setSelected(false);
                rightLayout.setSelected(true);
                if(listener!=null){
                    listener.rightSelected();
                }
            }
            leftText.setTextColor(getResources().getColor(currentItem==0?R.color.white: R.color.RGB_666666));
            rightText.setTextColor(getResources().getColor(currentItem==1?R.color.white: R.color.RGB_666666));
        }
    }

    /**
     * Only usable after inflation, because leftText is assigned in onFinishInflate.
     */
    public void setLeftText(String text){
        leftText.setText(text);
    }

    public void setRightText(String text){
        rightText.setText(text);
    }

    /**
     * Called from changeSelected once the selected states are set and just before the text colours
     * are updated.
     */
    public interface SelectButtonListener{
        void leftSelected();
        void rightSelected();
    }
}
