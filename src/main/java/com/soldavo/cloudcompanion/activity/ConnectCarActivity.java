package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.demo.sdk.Controller;
import com.demo.sdk.Enums;
import com.nabto.api.RemoteTunnel;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.paintss.common.Toast;
import org.paintss.util.NetworkUtil;

public class ConnectCarActivity extends Activity {	
    private Button _connectButton;	
    
    private RelativeLayout _splitter;
      
    private TextView _pwdTextView;
    
    private TextView _headerTextView;
    
    /**
     * Shown by checkPassword and by both connect paths, and dismissed from their result callbacks;
     * each new attempt replaces the reference, so a callback dismisses whichever dialog was shown
     * last.
     */
    private ProgressDialog _progressDialog = null;
    
    /**
     * Read from the "car" extra in onCreate, so the activity requires that extra. Its id keys the
     * stored password and JSON and is also the tunnel's remote address, while its ip is used for
     * direct controller access and for the gateway comparison.
     */
    private CarEntity _carEntity = null;
        
    /**
     * Created anew on the worker thread by each connect attempt and closed by the failure branches
     * and by closeTunnels; it stays null until a connect is first tried.
     */
    private RemoteTunnel _remoteTunnel;
    
    /**
     * Refers to the live instance from onCreate until onDestroy, so self() lets other code reach
     * closeTunnels; it is null before creation and after destruction.
     */
    private static ConnectCarActivity _self;
    
    private LinearLayout _configCarButton;
    
    /**
     * Reset to empty on each config click and filled only by a 200 response, so ConfigCarActivity
     * receives an empty version whenever the version request did not succeed.
     */
    private String _version = "";
    
    /**
     * Math.random() lies in [0,1), so multiplying by 60531 and truncating gives 0 to 60530, and
     * adding 5000 shifts that up. For example, 0.5 gives 30265 + 5000 = 35265. The two calls in
     * the connect handler are independent, so each attempt gets fresh ports.
     */
    private int genPort() {
    	int min = 5000;
    	int max = 65531 - min;
    	
    	return (int)(Math.random() * max) + min; // 5000~65530 
    }
    
    private HeaderButtonView _headerCloseButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
        ExitApplication.getInstance().addActivity(this); 
        
        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_connect_car);
        
        _self = this;
        
        // getExtras() is null when the intent carries no extras, and the cast requires the "car"
        // value to be a CarEntity; later code dereferences _carEntity without further checks.
        _carEntity = (CarEntity)getIntent().getExtras().getSerializable("car");
        
        _configCarButton = (LinearLayout)findViewById(R.id.configCarButton);
        
        _headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
               
        _connectButton = (Button)findViewById(R.id.connectButton);
        
        _headerTextView = (TextView)findViewById(R.id.headerTextView);
        _splitter = (RelativeLayout)findViewById(R.id.splitter);
        
        _pwdTextView = (TextView)findViewById(R.id.pwdEditText);
        _pwdTextView.setTypeface(Typeface.DEFAULT);
        
        // Uses the same "carpwd_" plus car id key that savePassword writes; a null result leaves
        // the field as the layout set it.
        Database conn = new Database(getApplicationContext());
        String pwd = conn.get("carpwd_" + _carEntity.id );
        conn.close();
        
        if(pwd != null)
        {
            _pwdTextView.setText(pwd);        	
        }
              
        // The suffix comes from the entity's remote flag, giving for example "<connect_to_car>
        // (<remote>)".
        _headerTextView.setText(getString(R.string.connect_to_car) + " (" + (_carEntity.remote ? getString(R.string.remote) : getString(R.string.local)) + ")");
        
        
        _configCarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_version = "";
        	    
           	 checkPassword(
                new Runnable() {
               	 
               	@Override
               	  public void run() {
               	  
               	// The password is read from the field again at success time rather than passed in
               	// from checkPassword, though both come from the same field.
               	Lx520 lx520 = new Lx520("192.168.100.1:80", _pwdTextView.getText().toString());
               	  lx520.setOnResultListener(new Lx520.OnResultListener() {    

               		  
            		  @Override
                      public void onResult(final Lx520.Response result) {
                          if (result.statusCode == 200) {
                         
                        	  _version = result.body;
                        	  
    				Log.e("Version=>",_version);
                          
                        	  
                        	  Intent intent = new Intent(ConnectCarActivity.this, ConfigCarActivity.class);
                        	  intent.putExtra("version", _version);
  		          		  startActivity(intent);
  		          		  finish();
                          } else {
                          
                        	  Intent intent = new Intent(ConnectCarActivity.this, ConfigCarActivity.class);
                        	  intent.putExtra("version", _version);
  		          		  startActivity(intent);
  		          		  finish();
                          }
                      }

            	  });
               	  
               	  // The listener was registered above before Get_Version starts the request, so
               	  // the response has somewhere to go.
               	  lx520.Get_Version();
               	  
               	  }
       		
                });
	 }
        
        	
        });
        
        _connectButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String password = _pwdTextView.getText().toString();
                    // matches("") is true only for the empty string, so a password made of spaces
                    // still goes to the car; an empty one stops here before any port, dialog or
                    // thread is created.
                    if(password.matches("")) {
                        Toast.show(getApplicationContext(), getString(R.string.car_pwd_intro));
                        return;
                    }
                    
                    // Both are local endpoints. On the remote path, rtspPort carries video through
                    // tunnel 1 to remote port 554 and controlPort carries control through tunnel 2
                    // to remote port 80; the local path uses only controlPort.
                    final int controlPort = genPort();
                    final int rtspPort = genPort();
                    // The car id, not its IP, is the address handed to RemoteTunnel.
                    final String remoteAddress = _carEntity.id;
                    // Captured once so the toasts and the tunnel can use it from callbacks that
                    // run after this click handler has returned.
                    final Context context = getApplicationContext();
                    
                    
                    if(_carEntity.remote) {
                    	
                    	// Set before connecting and left unchanged on success, so the remote path
                    	// hands CarActivity the secondary stream.
                    	_carEntity.pipe =  Enums.Pipe.H264_SECONDARY;
                    	
                        _progressDialog = ProgressDialog.show(ConnectCarActivity.this, "", getString(R.string.connect_car_progress), true);
                         
                        // The worker builds the tunnel, requests tunnel 1 and then registers the
                        // listener; from there the listener drives a chain in which each reported
                        // index starts the next step.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _remoteTunnel = new RemoteTunnel(context);
                                _remoteTunnel.openTunnel(1, rtspPort, 554, remoteAddress);
                                _remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {
                                    @Override
                                    public void onResult(int index, String errorDescription) {                                        
                                        // Any of these four descriptions ends the attempt; any
                                        // other description falls through to the index switch
                                        // below.
                                        if(errorDescription.equals("CONNECT_TIMEOUT") || errorDescription.equals("NTCS_CLOSED") || errorDescription.equals("NTCS_UNKNOWN") || errorDescription.equals("FAILED")) {                                        
                                            Toast.show(context, getString(R.string.connect_car_err) + ": " + errorDescription + "]");
                                            // A tunnel 1 that came up is closed, so a retry opens fresh ones.
                                            _remoteTunnel.closeTunnels();
                                            _progressDialog.dismiss();
                                            return;
                                        }
                                        
                                        // Index 1 means tunnel 1 answered, so tunnel 2 is
                                        // requested next. Index 2 means both are up, so the module
                                        // is aimed at loopback to reach the car through them.
                                        switch(index) {
                                            case 1:
                                                _remoteTunnel.openTunnel(2, controlPort, 80, remoteAddress);
                                                
                                                break;
                                            case 2:
                                            	
                                                _progressDialog.setMessage(getString(R.string.check_car_pwd_progress));
                                                
                                                // The module is shared through App, so these setters
                                                // overwrite whatever an earlier screen or attempt
                                                // configured; the controller is fetched only after
                                                // the address, credentials and ports are set.
                                                final com.demo.sdk.Module module = ((App)(ConnectCarActivity.this.getApplication())).getModule();
                                                
                                                module.setModuleIp("127.0.0.1");                                                
                                                module.setUsername("admin");
                                                module.setPassword(password);
                                                module.setPlayerPort(rtspPort);
                                                module.setControllerPort(controlPort);
                                                
                                                Log.e("rtspPort=>",String.valueOf(rtspPort));
                                                Log.e("controlPort=>",String.valueOf(controlPort));                                                
                                                
                                                Controller controller = module.getController();
                                                // Both handled actions open CarActivity with request
                                                // code 1, so onActivityResult finishes this screen
                                                // when CarActivity returns.
                                                controller.setOnResultListener(new Controller.OnResultListener() {
                                                    @Override
                                                    public void onResult(Enums.Action action, boolean result) {
                                                        switch(action)
                                                        {                                                        
	                                                        case CHECK_PASSWORD:
	                                                            if(result)
	                                                            {
	                                                            	
	                                                            	// savePassword runs before the type and ports below
	                                                            	// are assigned, so the stored JSON holds the new
	                                                            	// password but the type and port values the entity
	                                                            	// had before this success.
	                                                            	_carEntity.password = password;
	                                                                savePassword();
	                                                                
	                                                                _progressDialog.dismiss();
	                                                                
	                                                            	Intent intent = new Intent(ConnectCarActivity.this, CarActivity.class);
	                                                                
	                                                            	_carEntity.pipe =  Enums.Pipe.H264_SECONDARY;
	                                                            	
	                                                            	_carEntity.type = CarEntity.TYPE_REMOTE;//1 为远程，0为本地
	                                                            	_carEntity.password = password;
	                                                            		                                                            	
	                                                            	// Storing the random local ports on the entity lets
	                                                            	// CarActivity reach the same tunnel endpoints.
	                                                            	_carEntity.controlPort = controlPort;
	                                                                _carEntity.playPort = rtspPort;
	                                                                
	                                                            	intent.putExtra("car", _carEntity);

	                                                            	startActivityForResult(intent, 1);                                                                
	                                                            }
	                                                            else
	                                                            {
	                                                                // On a wrong password both tunnels are closed, so
	                                                                // the next attempt opens new ones on new random
	                                                                // ports; the user stays on this screen.
	                                                                Toast.show(context, getString(R.string.car_pwd_err_2));
	                                                                _remoteTunnel.closeTunnels();
	                                                                _progressDialog.dismiss();
	                                                            }                                                      
	                                                            break;
                                                        
                                                            // Unlike CHECK_PASSWORD, this branch sends
                                                            // controlPort as a separate "control_port" extra and
                                                            // leaves the entity's controlPort and playPort as
                                                            // they were.
                                                            case CHANGE_VIDEO_RESOLUTION:
                                                            	
                                                            	_carEntity.password = password;
                                                                savePassword();
                                                                
                                                                _progressDialog.dismiss();
                                                                
                                                            	Intent intent = new Intent(ConnectCarActivity.this, CarActivity.class);
                                                   
                                                             	_carEntity.type = CarEntity.TYPE_REMOTE;//1 为远程，0为本地
                                                            	_carEntity.password = password;
                                                                
                                                            	intent.putExtra("control_port", controlPort);
                                                            	intent.putExtra("car", _carEntity);

                                                            	startActivityForResult(intent, 1);                                                                
                                                                
                                                            	break;
                                                        }
                                                    }
                                                });
                                                
                                                // Starts the check; its outcome arrives through the
                                                // listener registered just above.
                                                controller.checkPassword();
                                                
                                                break;
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    else {
                    	
                        // Local path: same progress dialog, but a shorter tunnel chain and a
                        // different module target.
                        _progressDialog = ProgressDialog.show(ConnectCarActivity.this, "", getString(R.string.connect_car_progress), true);
                        
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _remoteTunnel = new RemoteTunnel(context);
                                // Only tunnel 2 (local controlPort to the car's port 80, addressed
                                // by car id) is requested here, so index 2 is the only case the
                                // listener acts on.
                                _remoteTunnel.openTunnel(2, controlPort, 80, remoteAddress);
                                _remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {
                                    @Override
                                    public void onResult(int index, String errorDescription) {                        
                                        // The same four descriptions end the attempt, with a toast
                                        // and the dialog dismissed.
                                        if(errorDescription.equals("CONNECT_TIMEOUT") || errorDescription.equals("NTCS_CLOSED") || errorDescription.equals("NTCS_UNKNOWN") || errorDescription.equals("FAILED")) {
                                            Toast.show(context, getString(R.string.connect_car_err) + ": " + errorDescription + "]");
                                            _progressDialog.dismiss();
                                            return;
                                        }
                                        
                                        switch(index) {
                                            case 2:
                                            	
                                                _progressDialog.setMessage(getString(R.string.check_car_pwd_progress));
                                                
                                                com.demo.sdk.Module module = ((App)(ConnectCarActivity.this.getApplication())).getModule();
                                                
                                                // The module talks to the car's IP directly on ports
                                                // 554 and 80, not through the tunnel's local port.
                                                module.setModuleIp(_carEntity.ip);                                                
                                                module.setUsername("admin");
                                                module.setPassword(password);
                                                module.setPlayerPort(554);
                                                module.setControllerPort(80);
                                                
                                                Controller controller = module.getController();
                                                
                                                controller.setOnResultListener(new Controller.OnResultListener() {
                                                    @Override
                                                    public void onResult(Enums.Action action, boolean result) {
                                                        switch(action)
                                                        {
                                                        
	                                                        case CHECK_PASSWORD:
	                                                            if(result)
	                                                            {
	                                                            	_carEntity.password = password;	                                                            	
	                                                                savePassword();
	                                                                
	                                                                _progressDialog.dismiss();
	                                                                
	                                                            	Intent intent = new Intent(ConnectCarActivity.this, CarActivity.class);
	                                                   
	                                                             	_carEntity.type = CarEntity.TYPE_LOCAL;//1 为远程，0为本地
	                                                             	// Local connections get the primary stream;
	                                                             	// controlPort records the tunnel's random local
	                                                             	// port, while playPort is the car's own 554.
	                                                             	_carEntity.pipe =  Enums.Pipe.H264_PRIMARY;
	                                                            	_carEntity.controlPort = controlPort;
	                                                                _carEntity.playPort = 554;	                                                                
	                                                            	intent.putExtra("car", _carEntity);

	                                                            	startActivityForResult(intent, 1); 
	                                                                
	                                                            }
	                                                            else
	                                                            {
	                                                            	
	                                                                Toast.show(context, getString(R.string.car_pwd_err_2));
	                                                                // The tunnel is closed so the next attempt starts
	                                                                // from a new one.
	                                                                _remoteTunnel.closeTunnels();
	                                                                _progressDialog.dismiss();
	                                                            }
	                                                            
	                                                            break;
	                                                            

                                                        }
                                                    }
                                                });
                                                // Starts the check; the CHECK_PASSWORD case above
                                                // handles the result, and other actions fall through
                                                // the switch unhandled.
                                                controller.checkPassword();
                                                break;
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        );               
             
        _headerCloseButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }
        );
                
        _self = this;
               
        // The config button and its splitter stay visible only when the device's gateway address
        // equals the car's IP; otherwise both are hidden.
        String gateway = NetworkUtil.getGatewayAddress(this);
        
        if(!gateway.equals(_carEntity.ip)) {        	        	
            _splitter.setVisibility(View.GONE);
            _configCarButton.setVisibility(View.GONE);        
        }
    }        
    
    /**
     * Clears _self before the superclass call so self() stops returning this instance once
     * destruction begins.
     */
    @Override 
    protected void onDestroy() {
        _self = null;
        
        super.onDestroy();
    }
    
    /**
     * Any result from CarActivity, whatever its request or result code, finishes this activity, so
     * returning from the car screen skips this one.
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        finish();
    }
    
    /**
     * Writes the password under "carpwd_" plus id, which onCreate reads to pre-fill the field, and
     * the whole entity as JSON under "car_" plus id, using its own Database connection that it
     * opens and closes.
     */
    private void savePassword() {
        Database conn = new Database(getApplicationContext());
        conn.put("carpwd_" + _carEntity.id , _carEntity.password);
        conn.putJson("car_" + _carEntity.id , _carEntity);
        conn.close();
    }
    
    //验证密码
    private void checkPassword(final Runnable successRunnable) {
        // Checks the field's password against the car's controller at its IP on ports 80 and 554
        // while a progress dialog is shown. On success it dismisses the dialog and runs
        // successRunnable inline on the thread that delivers the controller callback. On failure
        // it shows a toast and leaves the user on the screen, and any action other than
        // CHECK_PASSWORD is ignored.
        final String password = _pwdTextView.getText().toString();        
           
        _progressDialog = ProgressDialog.show(ConnectCarActivity.this, "", getString(R.string.check_car_pwd_progress), true);
        
        com.demo.sdk.Module module = ((App)(ConnectCarActivity.this.getApplication())).getModule();
        
        module.setModuleIp(_carEntity.ip);
        module.setUsername("admin");
        module.setPassword(password);
        module.setControllerPort(80);
        module.setPlayerPort(554);
        
        Controller controller = module.getController();
        controller.setOnResultListener(new Controller.OnResultListener() {
            @Override
            public void onResult(Enums.Action action, boolean result) {
                switch(action)
                {
                    case CHECK_PASSWORD:
                        if(result)
                        {     
                            _progressDialog.dismiss();
                            successRunnable.run();
                        }
                        else
                        {
                            Toast.show(getApplicationContext(), getString(R.string.car_pwd_err_2));
                            _progressDialog.dismiss();
                        }
                        
                        break;
                }
            }
        });
        
        controller.checkPassword();
    }
       
    /**
     * Lets other code, through self(), close the current tunnels; before the first connect attempt
     * _remoteTunnel is null and nothing happens.
     */
    public void closeTunnels() {
        if(_remoteTunnel != null) {
            _remoteTunnel.closeTunnels();
        }
    }
    
    /**
     * Returns null when no instance is between onCreate and onDestroy, so callers must check the
     * result.
     */
    public static ConnectCarActivity self() {
        return _self;
    }
}
