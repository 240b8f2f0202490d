/*
 * Draws an on-screen joystick whose knob follows touch, or tilt readings passed in, and reports
 * each move to a registered listener as an angle, a power and an eight-way direction. Bitmaps and
 * geometry are built in onSizeChanged, and onDraw paints nothing until that has finished. getPower
 * and getAngle store their results in _lastPower and _lastAngle, which getDirection reads, so
 * those two must run first whenever _pos changes. Angles are in degrees with 0 straight up,
 * positive to the right and negative to the left, reaching ±180 straight down.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.entity.CarEntity;

public class JoystickView extends View {

    /**
     * Degrees per radian, used to convert the Math.atan results in getAngle.
     */
    private final double RAD = 57.2957795;
    private Bitmap _arrowDownHImage;
    private Bitmap _arrowDownImage;
    private Bitmap _arrowHImage;
    private Bitmap _arrowImage;
    private Bitmap _arrowLeftHImage;
    private Bitmap _arrowLeftImage;
    private Bitmap _arrowRightHImage;
    private Bitmap _arrowRightImage;
    private Bitmap _arrowUpHImage;
    private Bitmap _arrowUpImage;
    private Bitmap _backgroundImage;
    private double _centerX;
	private double _centerY;
    private Bitmap _ctrlImage;
    private int _joystickRadius;
    /**
     * Kept across calls so a knob exactly below center reports -180 or 180 depending on which side
     * it last came from; getDirection also reads it.
     */
    private int _lastAngle;
    private int _lastPower;
    private Matrix _matrix;
    private OnJoystickMoveListener _onJoystickMoveListener;
	private PointF _pos;
	/**
	 * Power, in percent of the radius, above which a direction is reported and arrows are drawn;
	 * at 70 the knob must be pulled past 70 % of the way out.
	 */
	private int _powerThreshold;
	private boolean _useSensor;
	private boolean _imagePrepared;	//a flag to indicated whether the image has been prepared

    public JoystickView(Context context) {
        super(context);
		_centerX = 0;
		_centerY = 0;
		_imagePrepared = false;
		_lastAngle = 0;
		_lastPower = 0;
        _matrix = new Matrix();
        _pos = new PointF(0, 0);
		_powerThreshold = 70;
		_useSensor = false;

		this.init();
    }

    /**
     * Initialize the view.
     */
    private void init() {
    }


    public JoystickView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

		_centerX = 0;
		_centerY = 0;
		_imagePrepared = false;
		_lastAngle = 0;
		_lastPower = 0;
        _matrix = new Matrix();
        _pos = new PointF(0, 0);
		_powerThreshold = 70;
		_useSensor = false;

		this.init();
    }

    public JoystickView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

		_centerX = 0;
		_centerY = 0;
        _imagePrepared = false;
		_lastAngle = 0;
		_lastPower = 0;
        _matrix = new Matrix();
        _pos = new PointF(0, 0);
		_powerThreshold = 70;
     	_useSensor = false;
		
		this.init();
    }

	//calculate the angle of the control position
    private int getAngle() {
        // Screen y grows downward, so a point up and to the right by equal amounts gives atan(-1)
        // = -45 and adding 90 yields 45; up-left gives 45 - 90 = -45, down-left gives -45 - 90 =
        // -135. The vertical cases avoid atan, so a zero x offset is never divided by.
        int angle = 0;
        if (_pos.x > _centerX) {
            if (_pos.y < _centerY) {
                angle = (int) (Math.atan((_pos.y - _centerY) / (_pos.x - _centerX)) * RAD + 90.0D);
                _lastAngle = angle;
            } 
			else if (_pos.y > _centerY) {
                angle = (int) (90.0D + Math.atan((_pos.y - _centerY) / (_pos.x - _centerX)) * RAD);
                _lastAngle = angle;
            } 
			else {
                angle = 90;
                _lastAngle = 90;
            }
        } else if (_pos.x < _centerX) {
            if (_pos.y < _centerY) {
                angle = (int) (Math.atan((_pos.y - _centerY) / (_pos.x - _centerX)) * RAD - 90.0D);
                _lastAngle = angle;
            } 
			else if (_pos.y > _centerY) {
                angle = (int) (-90.0D + Math.atan((_pos.y - _centerY) / (_pos.x - _centerX)) * RAD);
                _lastAngle = angle;
            } 
			else {
                angle = -90;
                _lastAngle = -90;
            }
        } 
		else if (_pos.y <= _centerY) {
            angle = 0;
            _lastAngle = 0;
        } else if (_lastAngle < 0) {
            angle = -180;
            _lastAngle = -180;
        } 
		else {
            angle = 180;
            _lastAngle = 180;
        }

        return angle;
    }

	//get the orientation of the control position projecting on the JoyStickView
	//defined as below:
	//1:>>
	//3:^^
	//5:<<
	//7:VV
    private int getDirection() {
        // Reads the values stored by the latest getPower and getAngle calls; a centered knob
        // (power 0, angle 0) reports 0.
        int direction = 0;
        if (_lastPower == 0 && _lastAngle == 0) {
            direction = 0;
            return direction;
        }
        int a = 0;
        // a turns the angle into counterclockwise degrees from the right, 0 to 360: angle 0 gives
        // 90, -90 gives 180, 180 gives 270, 135 gives 315.
        if (_lastAngle <= 0) {
            a = -1 * _lastAngle + 90;
        } else if (_lastAngle > 0) {
            if (_lastAngle <= 90) {
                a = 90 - _lastAngle;
            } else {
                a = 360 - (_lastAngle - 90);
            }
        }

        // Adding 22 centers eight 45-degree sectors on the axes and diagonals: a of 90 gives
        // 112/45 + 1 = 3, a of 315 gives 8, and a of 350 gives 9, which wraps to 1 so the right
        // sector covers both ends of the range.
        direction = (a + 22) / 45 + 1;
        if (direction > 8) {
            direction = 1;
        }
        return direction;
    }

	//get the offset of the control position from the center, as a percentage of the joystick radius
    private int getPower() {
        // With a radius of 60 px, a knob 42 px from center gives 70. Touch positions are clamped
        // to the radius, so they stay near 100 at most, but sensor positions are not clamped and
        // can go higher.
        _lastPower = (int) (100.0 * Math.sqrt((_pos.x - _centerX) * (_pos.x - _centerX) + (_pos.y - _centerY) * (_pos.y - _centerY)) / _joystickRadius);
        return _lastPower;
    }

    private int measure(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // With no constraint from the parent a 200 px size is used; otherwise the offered size,
        // whether exact or a maximum.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    private Bitmap rotateImage(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void updateValue(int angle, int power, int direction) {
        // Nothing is reported until a listener is set.
        if (_onJoystickMoveListener != null) {
            _onJoystickMoveListener.onValueChanged(angle, power, direction);
        }
    }

	//onDraw procedure
    @Override protected void onDraw(Canvas canvas) {
		if(_imagePrepared)	{
		    canvas.drawBitmap(_backgroundImage, 0.0F, 0.0F, null);
		    // Recomputed here to refresh _lastPower and _lastAngle for the direction used to pick
		    // arrows.
		    getPower();
		    getAngle();
		    int direction = getDirection();
		    if (_lastPower > _powerThreshold) {
		        // Diagonal directions match two of these tests, so a diagonal draws two arrows,
		        // for example up and right.
		        if (direction == CarEntity.FRONT || direction == CarEntity.FRONT_RIGHT || direction == CarEntity.LEFT_FRONT) {
		            canvas.drawBitmap(_arrowUpImage, 0.0F, 0.0F, null);
		        }
		        if (direction == CarEntity.BOTTOM || direction == CarEntity.BOTTOM_LEFT || direction == CarEntity.BOTTOM_RIGHT) {
		            canvas.drawBitmap(_arrowDownImage, 0.0F, 0.0F, null);
		        } 
		        if (direction == CarEntity.LEFT || direction == CarEntity.LEFT_FRONT || direction == CarEntity.BOTTOM_LEFT) {
		            canvas.drawBitmap(_arrowLeftImage, 0.0F, 0.0F, null);
		        } 
		        if (direction == CarEntity.RIGHT || direction == CarEntity.FRONT_RIGHT || direction == CarEntity.BOTTOM_RIGHT) {
		            canvas.drawBitmap(_arrowRightImage, 0.0F, 0.0F, null);
		        }
		    }
		    // The knob bitmap is centered on _pos and drawn last, so it sits over the arrows.
		    canvas.drawBitmap(_ctrlImage, _pos.x - _ctrlImage.getWidth() / 2, _pos.y - _ctrlImage.getHeight() / 2, null);
		}
    }

	//onFinishInflate() procedure, called after all subviews are inflated
    @Override protected void onFinishInflate() {
    }

	//onMeasure procdure
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square using the smaller side: an exact width of 300 with a height of at most
        // 500 measures 300 by 300.
        int minradiu = Math.min(measure(widthMeasureSpec), measure(heightMeasureSpec));
        setMeasuredDimension(minradiu, minradiu);
    }

	//onSizeChanged procedure, represents that the width and height of the view have been specified
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//reset the flag to indicate the image need to be prepared at this time
		_imagePrepared = false;
		super.onSizeChanged(w, h, oldw, oldh);
		if(w==0||h==0){
			return;	//here at the very begining, w, h is 0.
		}
		//prepare the images resized appropriately according to the width and height
		_centerX = w/2;
		_centerY = h/2;
		//set the initial pos of the control image to the center position
		_pos.set((float)_centerX, (float)_centerY);
		// Knob travel is 30 % of half the smaller side: a 400 px view gives a radius of 60 px.
		_joystickRadius = (int)(0.3 * (Math.min(w, h)/2));
        _backgroundImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.joystick_bg), w, h, true);
        // The knob image is scaled to 35 % of each side.
        _ctrlImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.joystick_ctrl), (int)(w*0.35), (int)(h*0.35), true);
        _arrowImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.joystick_arrow), w, h, true);
        // The unrotated arrow serves as the down arrow and shares its bitmap.
        _arrowDownImage = _arrowImage;
        _matrix.reset();
        // postRotate accumulates, so the three copies are turned by 90, 180 and 270 degrees for
        // left, up and right.
        _matrix.postRotate(90.0F);
        _arrowLeftImage = rotateImage(_arrowImage, _matrix);
        _matrix.postRotate(90.0F);
        _arrowUpImage = rotateImage(_arrowImage, _matrix);
        _matrix.postRotate(90.0F);
        _arrowRightImage = rotateImage(_arrowImage, _matrix);

		//finally, here complete the preparation of the image
		_imagePrepared = true;
	}	

	//onTouchEvent procedure
    @Override public boolean onTouchEvent(MotionEvent pMotionEvent)	{
		if(this.isEnabled())	{
	        // Center is taken from the current size here rather than from _centerX and _centerY.
	        int centerX = getWidth() / 2;
	        int centerY = getHeight() / 2;
	        _pos.set((int)pMotionEvent.getX(), (int)pMotionEvent.getY());
	        double distance = Math.sqrt((_pos.x - centerX) * (_pos.x - centerX) + (_pos.y - centerY) * (_pos.y - centerY));
	        // A touch outside the radius is pulled back along the same line onto the circle: with
	        // radius 60, a point 120 px right of center lands 60 px right.
	        if (distance > _joystickRadius) {
	            _pos.set((int) ((_pos.x  - centerX) * _joystickRadius / distance + centerX), (int) ((_pos.y - centerY) * _joystickRadius/ distance + centerY));
	        }
	        invalidate();
	        // On release the knob recenters and the listener gets zeros; the values computed below
	        // then also come out as 0.
	        if (pMotionEvent.getAction() == MotionEvent.ACTION_UP) {
	            resetCtrlPos();
	        }
	        int power = getPower();
	        int angle = getAngle();
	        int direction = 0;
	        // Direction is sent only above the threshold, otherwise 0, while angle and power are
	        // always sent.
	        if (power > _powerThreshold) {
	            direction = getDirection();
	        }
	        updateValue(angle, power, direction);
		}
        // Returns true even when disabled, so the view keeps receiving the rest of each gesture.
        return true;
    }

	//调用此方法用于控制器摇杆重力感应
	public void updateCtrlPosBySensor(float xo, float yo)	{
		// Tilt x is negated and both readings are scaled by 7 px per unit from center: xo 2 and yo
		// 1 place the knob 14 px left of and 7 px below center. The result is not clamped to the
		// radius.
		float x = -xo;
		float y = yo;
		final float factor = 7.0f;

		x = x*factor + (float)_centerX;
		y = y*factor + (float)_centerY;
		_pos.set(x, y);
        invalidate();

        if (_onJoystickMoveListener != null) {
			int power=0, angle=0, direction=0;
			power = getPower();
			// Below the threshold, angle and direction stay 0 and _lastAngle is not updated on
			// that call.
			if (power > _powerThreshold) {
				angle = getAngle();
				direction = getDirection();
			}
			updateValue(angle, power, direction);
		}
	}

	//set the flag indicating use the sensor or not
	public void setUseSensor(boolean use)	{
		_useSensor = use;
		// Turning the sensor off recenters the knob and reports zeros.
		if(!_useSensor)	{
			resetCtrlPos();
		}
	}

	public boolean getUseSensor()	{
		return _useSensor;
	}

    public void resetCtrlPos() {
        // Uses the center set by onSizeChanged; before sizing that is 0,0.
        _pos.set((float)_centerX, (float)_centerY);
        updateValue(0, 0, 0);
        invalidate();
    }
	
    public void set_onJoystickMoveListener(OnJoystickMoveListener pOnJoystickMoveListener) {
        _onJoystickMoveListener = pOnJoystickMoveListener;
    }
	
    public static interface OnJoystickMoveListener {
        void onValueChanged(int pJoyAngle, int pJoyPower, int pDirection);
    }
}
