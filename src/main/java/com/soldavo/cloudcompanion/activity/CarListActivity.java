/*
 * Shows the list of cars found by a network scan merged with cars saved in the local database, and
 * lets the user rescan, open help, or switch the app language. Each time the activity resumes, the
 * refresh button is pressed or the language changes, loadCars runs: it shows a progress dialog,
 * disables refresh and starts the scanner. The scanner's result listener then rebuilds _carData,
 * hands it to the list view, and restores the header, the refresh button and the dialog. The
 * language choice is kept under "appLanguage" in the "data" preferences; setLanguage applies it on
 * create and changeLanguage applies a new one.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.demo.sdk.Scanner;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.CarListView;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.paintss.util.NetworkUtil;

public class CarListActivity extends Activity {
	private CarListView _carListView;
	private HeaderButtonView _refreshButton;
	private RelativeLayout _tipView;
	private ProgressDialog _progressDialog;
	/**
	 * Rebuilt from scratch on each scan result; the list view receives this same list object each
	 * time.
	 */
	private ArrayList<CarEntity> _carData = new ArrayList<CarEntity>();
    private Scanner _scanner;
    private TextView _headerTextView;
    private HeaderButtonView _helpButton;
    private ImageButton _imageBtnChangeLanguageZH, _imageBtnChangeLanguageHK, _imageBtnChangeLanguageEN, _imageBtnChangeLanguageES, _imageBtnChangeLanguageKO, _imageBtnChangeLanguageRU;
    private RelativeLayout relalayout_ChangeLanguageBtn;
    /**
     * Set at the start of each onCreate, so self() returns the most recently created instance, or
     * null before any has been created.
     */
    private static CarListActivity _self;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		_self = this;
        super.onCreate(savedInstanceState);

        ExitApplication.getInstance().addActivity(this);
        // Android requires window features to be requested before setContentView, which is why
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_list);
		
		_carListView = (CarListView) findViewById(R.id.carListView);
		_refreshButton = (HeaderButtonView) findViewById(R.id.refreshButton);
		_tipView = (RelativeLayout) findViewById(R.id.tipView);
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
  		_helpButton = (HeaderButtonView) findViewById(R.id.helpButton);
  		relalayout_ChangeLanguageBtn = (RelativeLayout) findViewById(R.id.relalayout_logoAndChangeLanguageBtn);
  		_imageBtnChangeLanguageZH = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rCN);
  		_imageBtnChangeLanguageHK = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ZH_rHK);
  		_imageBtnChangeLanguageEN = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_EN);
  		_imageBtnChangeLanguageES = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_ES);
  		_imageBtnChangeLanguageKO = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_KO);
  		_imageBtnChangeLanguageRU = (ImageButton) findViewById(R.id.imageBtn_changeLanguage_RU);
  		
  		// Runs after all six flag buttons are found, because it sets their backgrounds.
  		setLanguage();
  		
  		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) relalayout_ChangeLanguageBtn.getLayoutParams();
  		
  		laParams.width = wm.getDefaultDisplay().getWidth();
  		// The language bar spans the full display width and is one eighth as tall, e.g. 720 px
  		// wide gives a bar 90 px high.
  		laParams.height = wm.getDefaultDisplay().getWidth() / 8;
  		laParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  		relalayout_ChangeLanguageBtn.setLayoutParams(laParams);
  		
  		_helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		Intent intent = new Intent(CarListActivity.this, HelpActivity.class);
        		startActivity(intent);
			}
		});
  		
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spin started here is cleared in the scan listener once results arrive.
				_refreshButton.startAnimation(AnimationUtils.loadAnimation(CarListActivity.this, R.anim.rotate));
				loadCars();
			}
		});

		_imageBtnChangeLanguageZH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("zh");
			}
		});
		
		_imageBtnChangeLanguageHK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("hk");
			}
		});
		
		_imageBtnChangeLanguageEN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("en");
			}
		});
		
		_imageBtnChangeLanguageES.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("es");
			}
		});
		
		_imageBtnChangeLanguageKO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("ko");
			}
		});
		
		_imageBtnChangeLanguageRU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLanguage("ru");
			}
		});
		
		// The listener registered below is the only place where _carData is filled and the loading
		// state is undone.
		_scanner = new Scanner(this);
        _scanner.setOnScanOverListener(new Scanner.OnScanOverListener() {
			@Override
			public void onResult(Map<InetAddress, String> data, InetAddress localIpAddress) {
				// Keyed by car id, so if two addresses report the same id, the later entry
				// replaces the earlier one.
				Map<String, CarEntity> scanedCars = new HashMap<String, CarEntity>();
				if (data != null) {
					for (Map.Entry<InetAddress, String> entry : data.entrySet()) {
						String id = entry.getValue();
						String ip = entry.getKey().getHostAddress();
						String name = CarEntity.getCarNameFromId(id);
						// The last flag, direct, is true only when the host address matches the
						// given pattern. Scanned cars start as local (remote false).
						scanedCars.put(id, new CarEntity(id, ip, name, false, ip.matches("192.168.100.1")));
					}
				}

				// Cleared after the scan data is collected, so the list holds only the current
				// merge.
				_carData.clear();
				
				Database db = new Database(getApplicationContext());
				// Saved cars are stored as JSON under keys starting with "car_"; entries that fail
				// to load as CarEntity are skipped.
				String[] keys = db.findKeys("car_");
				Map<String, CarEntity> savedCars = new HashMap<String, CarEntity>();
				if (keys != null) {
					for (String key : keys) {
						CarEntity car = db.getJson(key, CarEntity.class);
						if (car != null)
							savedCars.put(car.id, car);
					}
				}
				db.close();
				
				// Saved cars default to remote access unless found by the local scan
				for (Iterator<?> iterator = savedCars.entrySet().iterator(); iterator.hasNext();) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, CarEntity> pairs = (Map.Entry<String, CarEntity>) iterator.next();
					String id = pairs.getKey();
					CarEntity car = pairs.getValue();
					car.remote = true;
					car.ip = "127.0.0.1";
					CarEntity scanedCar = scanedCars.get(id);
					if (scanedCar != null) {
						car.remote = false;
						car.ip = scanedCar.ip;
						car.direct = scanedCar.direct;
						// Removing the match leaves only cars that are scanned but not saved, and
						// these are added separately below.
						scanedCars.remove(id);
					}
					_carData.add(car);
				}
				
				// Inserted at index 0, so unsaved scanned cars come before the saved ones, in
				// HashMap order.
				_carData.addAll(0, scanedCars.values());

				boolean connectedToCar = false;
				// The device counts as connected to a car when some car's ip equals the network
				// gateway address, e.g. a saved car scanned at the gateway address.
				String ip = NetworkUtil.getGatewayAddress(getApplicationContext());
				for (CarEntity car : _carData) {
					if (car.ip.equals(ip)) {
						connectedToCar = true;
						break;
					}
				}

				// The tip is judged before the placeholder entry is added, so it shows whenever no
				// real car exists, even though the list itself then holds the "add car" item.
				_tipView.setVisibility(_carData.size() == 0 ? View.VISIBLE : View.GONE);
				// When not connected, an extra entry built only from the add_car label is appended
				// at the end of the list.
				if (!connectedToCar)
					_carData.add(new CarEntity(getString(R.string.add_car)));
				
				_carListView.setData(_carData);

				// Undoes what loadCars set up: the disabled refresh button, the spin and the
				// progress dialog.
				_refreshButton.setEnabled(true);
				_refreshButton.clearAnimation();
				_headerTextView.setVisibility(View.VISIBLE);
				if (_progressDialog != null && _progressDialog.isShowing())
					_progressDialog.dismiss();
			}
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Scanning on every resume keeps the list current after returning from another screen.
        loadCars();
	}
	
	public static CarListActivity self() {
		return _self;
	}
	
	/**
	 * Each call shows a new dialog and replaces _progressDialog; the scan listener dismisses
	 * whatever dialog that field holds when results arrive.
	 */
	public void loadCars() {
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.get_car_list), true);
		_refreshButton.setEnabled(false);
    	_scanner.scanAll();
	}
	
	/**
	 * Takes one of "zh", "hk", "en", "es", "ko", "ru"; any other value falls to the last branch
	 * and is stored as "zh".
	 */
	public void changeLanguage(String country){
		SharedPreferences.Editor spEditor;
		spEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
         
        // Every flag first gets its "_w" background, then only the chosen one gets the plain
        // drawable, so exactly one flag looks selected.
        _imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china_w);
        _imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk_w);
        _imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america_w);
        _imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain_w);
        _imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea_w);
        _imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia_w);
        if (country.equals("en")) {
        	_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america);
     	    spEditor.putString("appLanguage","en");
     	    // commit writes the choice synchronously, so setLanguage reads it on the next create.
     	    spEditor.commit();
     	    config.locale = Locale.ENGLISH;
     	    getResources().updateConfiguration(config, dm);
		} else if (country.equals("ru")) {
			_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia);
     	    spEditor.putString("appLanguage","ru");
     	    spEditor.commit();
     	    config.locale = Locale.JAPAN;
     	    getResources().updateConfiguration(config, dm);
		} else if (country.equals("ko")) {
			_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea);
     	    spEditor.putString("appLanguage","ko");
     	    spEditor.commit();
     	    config.locale = Locale.KOREA;
     	    getResources().updateConfiguration(config, dm);
		} else if (country.equals("hk")) {
			_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk);
     	    spEditor.putString("appLanguage","hk");
     	    spEditor.commit();
     	    config.locale = Locale.TRADITIONAL_CHINESE;
     	    getResources().updateConfiguration(config, dm);
		} else if (country.equals("es")) {
			_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain);
     	    spEditor.putString("appLanguage","es");
     	    spEditor.commit();
     	    config.locale = Locale.FRANCE;
     	    getResources().updateConfiguration(config, dm);
		} else {
			_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china);
     	    spEditor.putString("appLanguage","zh");
     	    spEditor.commit();
     	    config.locale = Locale.SIMPLIFIED_CHINESE;
     	    getResources().updateConfiguration(config, dm);
		}
        
        // Setting the header again reloads its string under the locale just applied; loadCars then
        // rebuilds the list with the new resources.
        _headerTextView.setText(R.string.choose_car);
        loadCars();
	}
	
	/**
	 * On first run no "appLanguage" is stored, so the system language code is saved instead and
	 * then mapped the same way as a stored choice.
	 */
	public void setLanguage(){  
		Locale locale;
    	locale = getResources().getConfiguration().locale;
    	String sysLanguage = locale.getLanguage();
    	
    	SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
    	String appLanguage = sharedPreferences.getString("appLanguage", null);
    	// After this block the preference is never null, so the repeated getString(...).equals
    	// calls below are always made on a non-null string.
    	if (appLanguage == null) {
    		SharedPreferences.Editor spEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
         	spEditor.putString("appLanguage",sysLanguage);
         	spEditor.commit();
        } 
        
    	Configuration config1 = getResources().getConfiguration();
        DisplayMetrics dm1 = getResources().getDisplayMetrics();
        
        _imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china_w);
        _imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk_w);
        _imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america_w);
        _imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain_w);
        _imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea_w);
        _imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia_w);
        // A stored system code such as "fr" matches none of these branches and selects the Chinese
        // flag and Locale.SIMPLIFIED_CHINESE.
        if (sharedPreferences.getString("appLanguage", null).equals("en")) {
        	_imageBtnChangeLanguageEN.setBackgroundResource(R.drawable.america);
     	    config1.locale = Locale.ENGLISH;
     	    getResources().updateConfiguration(config1, dm1);
		} else if (sharedPreferences.getString("appLanguage", null).equals("ru")) {
			_imageBtnChangeLanguageRU.setBackgroundResource(R.drawable.russia);
     	    config1.locale = Locale.JAPAN;
     	    getResources().updateConfiguration(config1, dm1);
		} else if (sharedPreferences.getString("appLanguage", null).equals("ko")) {
			_imageBtnChangeLanguageKO.setBackgroundResource(R.drawable.korea);
     	    config1.locale = Locale.KOREA;
     	    getResources().updateConfiguration(config1, dm1);
		} else if (sharedPreferences.getString("appLanguage", null).equals("hk")) {
			_imageBtnChangeLanguageHK.setBackgroundResource(R.drawable.china_hk);
     	    config1.locale = Locale.TRADITIONAL_CHINESE;
     	    getResources().updateConfiguration(config1, dm1);
		} else if (sharedPreferences.getString("appLanguage", null).equals("es")) {
			_imageBtnChangeLanguageES.setBackgroundResource(R.drawable.spain);
     	    config1.locale = Locale.FRANCE;
     	    getResources().updateConfiguration(config1, dm1);
		} else {
			_imageBtnChangeLanguageZH.setBackgroundResource(R.drawable.china);
     	    config1.locale = Locale.SIMPLIFIED_CHINESE;
     	    getResources().updateConfiguration(config1, dm1);
		}
        
        // Reloaded after updateConfiguration so the header uses the locale just applied.
        _headerTextView.setText(R.string.choose_car);
	}
}
