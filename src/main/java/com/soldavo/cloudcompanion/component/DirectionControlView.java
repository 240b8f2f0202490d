/*
 * A two-pad driving control. A square on the left takes left or right by horizontal position; a
 * square on the right takes front or back by vertical position. onSizeChanged scales the pad
 * images to the view height and makes rotated copies. onTouchEvent reads up to two pointers, sets
 * the four pressed flags, maps them to one CarEntity direction constant, and reports it to the
 * listener on every touch event. onDraw shows pressed arrows fully opaque and the others at half
 * alpha.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.paintss.common.Compatibility;
import org.paintss.util.DrawUtil;

public class DirectionControlView extends View {

    /**
     * Reused for each rotation; it is reset before each chain of turns.
     */
    private Matrix _matrix = new Matrix();
    private OnDirectionUpdateListener _onDirectionUpdateListener;

    private Paint _paint = new Paint();

    private Bitmap _frontCtrlImage;
    private Bitmap _bottomCtrlImage;

    private Bitmap _leftCtrlImage;
    private Bitmap _rightCtrlImage;
    private Bitmap _leftBgImage;
    private Bitmap _rightBgImage;

    private boolean _leftPressed = false;
    private boolean _rightPressed = false;
    private boolean _frontPressed = false;
    private boolean _bottomPressed = false;

    /**
     * The view height. Each pad is a square of this size, and every hit test is measured against
     * it.
     */
    private int _height;

    public DirectionControlView(Context context) {
        super(context);

        init();
    }

    public DirectionControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public void init() {

        // The listener removes itself at the first layout and does nothing else.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Compatibility.removeOnGlobalLayoutListener(getViewTreeObserver(),this);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        _height = getHeight();

        // Both pads are scaled to a height by height square.
        _leftBgImage = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_bg_2);
        _leftBgImage = Bitmap.createScaledBitmap(_leftBgImage, _height, _height, true);

        _matrix.reset();
        _matrix.postRotate(90);
        // The right pad background is the left one turned 90 degrees.
        _rightBgImage = DrawUtil.rotateImage(_leftBgImage, _matrix);

        _leftCtrlImage = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_arrow_2);
        _leftCtrlImage = Bitmap.createScaledBitmap(_leftCtrlImage, _height, _height, true);
        _matrix.reset();
        _matrix.postRotate(90);
        // The rotations add up: 90 degrees gives the front arrow, 180 the right arrow and 270 the
        // bottom arrow, all from the one left arrow.
        _frontCtrlImage = DrawUtil.rotateImage(_leftCtrlImage, _matrix);
        _matrix.postRotate(90);
        _rightCtrlImage = DrawUtil.rotateImage(_leftCtrlImage, _matrix);
        _matrix.postRotate(90);
        _bottomCtrlImage = DrawUtil.rotateImage(_leftCtrlImage, _matrix);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured height is a quarter of the width value, which keeps the control a wide
        // strip.
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec / 4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The right pad sits flush against the right edge.
        int rightCtrlImageX = getWidth() - _height;

        // Until the first size change has built every bitmap, nothing is drawn.
        if (_leftBgImage == null || _rightBgImage == null || _leftCtrlImage == null || _rightCtrlImage == null || _frontCtrlImage == null || _bottomCtrlImage == null) {
            return;
        }

        // draw bg
        canvas.drawBitmap(_leftBgImage, 0, 0, null);
        canvas.drawBitmap(_rightBgImage, rightCtrlImageX, 0, null);

        // Half alpha dims unpressed arrows; a pressed arrow is drawn with a null paint, so it
        // shows at full strength.
        _paint.setAlpha(125);

        // draw direction ctrl

        canvas.drawBitmap(_frontCtrlImage, rightCtrlImageX, 0, _frontPressed ? null : _paint);
        canvas.drawBitmap(_bottomCtrlImage, rightCtrlImageX, 0, _bottomPressed ? null : _paint);
        canvas.drawBitmap(_leftCtrlImage, 0, 0, _leftPressed ? null : _paint);
        canvas.drawBitmap(_rightCtrlImage, 0, 0, _rightPressed ? null : _paint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // -1 marks a missing or lifting pointer and fails every ">= 0" test below. Only the first
        // two pointers are ever read.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x2 = -1;
        float y2 = -1;

        if (event.getPointerCount() > 1 && lifted != 1) {
            x2 = event.getX(1);
            y2 = event.getY(1);
        }

        float x1 = lifted == 0 ? -1 : event.getX(0);
        float y1 = lifted == 0 ? -1 : event.getY(0);

        int width = getWidth();
        int rightCtrlX = width - _height;

        // The flags are rebuilt from scratch on every event. ACTION_UP and ACTION_CANCEL leave
        // them all false, so lifting the last finger or losing the gesture reports state 0. On
        // ACTION_POINTER_UP the lifting pointer no longer counts.
        _leftPressed = false;
        _rightPressed = false;
        _frontPressed = false;
        _bottomPressed = false;

        if(event.getActionMasked()!=MotionEvent.ACTION_UP && event.getActionMasked()!=MotionEvent.ACTION_CANCEL) {

            // On the left pad only x counts: the left half of the square means left. With a height
            // of 200, x in 0..100 is left.
            if ((x1 >= 0 && x1 <= _height / 2) || (x2 >= 0 && x2 <= _height / 2)) {
                _leftPressed = true;
            }

            // The right half of the left pad means right, for example x in 100..200 with a height
            // of 200. At exactly x = height/2 both left and right are set, and left wins below.
            if ((x1 >= _height / 2 && x1 <= _height) || (x2 >= _height / 2 && x2 <= _height)) {
                _rightPressed = true;
            }

            // The right pad's top half means front and its bottom half means back. With width 800
            // and height 200, x=700, y=50 is front.
            if ((x1 >= rightCtrlX && x1 <= width && y1 >= 0 && y1 <= _height / 2) ||
                    (x2 >= rightCtrlX && x2 <= width && y2 >= 0 && y2 <= _height / 2)) {
                _frontPressed = true;
            }

            if ((x1 >= rightCtrlX && x1 <= width && y1 >= _height / 2 && y1 <= _height) ||
                    (x2 >= rightCtrlX && x2 <= width && y2 >= _height / 2 && y2 <= _height)) {
                _bottomPressed = true;
            }

        }

        // Turning wins over straight travel. A left or right press combines with front or back
        // into a diagonal; otherwise the single direction is used, and NONE stays when no pad is
        // touched.
        int state = CarEntity.NONE;

        if (_leftPressed) {
            if (_frontPressed) {
                state = CarEntity.LEFT_FRONT;// 左前
            } else if (_bottomPressed) {
                state = CarEntity.BOTTOM_LEFT;// 左后
            } else {
                state = CarEntity.LEFT; // 左
            }
        } else if (_rightPressed) {
            if (_frontPressed) {
                state = CarEntity.FRONT_RIGHT; // 右前
            } else if (_bottomPressed) {
                state = CarEntity.BOTTOM_RIGHT;// 右后
            } else {
                state = CarEntity.RIGHT;// 右
            }
        } else if (_frontPressed) {
            state = CarEntity.FRONT;// 前
        } else if (_bottomPressed) {
            state = CarEntity.BOTTOM; // 后
        }

        // The pressed arrows are redrawn. The listener is called on every touch event, including
        // moves that leave the state unchanged.
        invalidate();
        if (_onDirectionUpdateListener != null) {
            _onDirectionUpdateListener.onValueChanged(state);
        }

        // The view consumes every touch so that it receives the moves and releases that follow.
        return true;
    }

    public void setOnDirectionUpdateListener(OnDirectionUpdateListener listener) {
        this._onDirectionUpdateListener = listener;
    }

    /**
     * Receives a CarEntity direction constant, with NONE when nothing is pressed.
     */
    public interface OnDirectionUpdateListener {
        void onValueChanged(int state);
    }
}
