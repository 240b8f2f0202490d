/*
 * Lets the user rename a car, delete it or copy its id, for the car passed in as the serializable
 * extra "car". The car's record is stored in Database under "car_" plus its id. Renaming rewrites
 * that record as JSON; deleting removes it together with the "carpwd_" entry for the same id. Both
 * paths close the database before calling CarListActivity.self(). The delete button is removed
 * when no stored key matches the car's record key.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.paintss.common.Toast;

public class ModifyCarActivity extends Activity {
	private CarEntity _carEntity;
	private HeaderButtonView _headerCloseButton;
	private Button _finishButton;
	private EditText _carNameEditText;
	private LinearLayout _deleteButton;
	private TextView _headerTextView;
	private LinearLayout _copyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_modify_car);

		// 初始化数据
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras holding a CarEntity under "car": with no extras,
		// bundle is null and this line throws.
		_carEntity = (CarEntity) bundle.getSerializable("car");

		// 初始化控件
		_headerCloseButton = (HeaderButtonView) findViewById(R.id.headerCloseButton);
		_finishButton = (Button) findViewById(R.id.finishButton);
		_carNameEditText = (EditText) findViewById(R.id.carNameEditText);
		_deleteButton = (LinearLayout) findViewById(R.id.deleteButton);
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_copyButton = (LinearLayout) findViewById(R.id.copyButton);

		// 初始化数据
		_carNameEditText.setText(_carEntity.name);
		Database db = new Database(getApplicationContext());
		// The exact record key is passed to findKeys; an empty result hides delete with GONE, so
		// it takes no layout space either.
		if (db.findKeys("car_" + _carEntity.id).length == 0)
			_deleteButton.setVisibility(View.GONE);
		db.close();

		// 设置回调事件
		_headerCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		_finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = _carNameEditText.getText().toString();
				// The pattern "" matches only the empty string, so an empty field shows the error
				// toast and keeps the screen open with focus on the field.
				if (name.matches("")) {
					Toast.show(getApplicationContext(), getString(R.string.car_name_err));
					_carNameEditText.requestFocus();
				} else {
					// The database is written only when the name really changed; an unchanged name
					// just closes the screen.
					if (!_carEntity.name.equals(name)) {
						_carEntity.name = name;
						Database db = new Database(getApplicationContext());
						db.putJson("car_" + _carEntity.id, _carEntity);
						db.close();
						// Reached only after the new name is written and the database closed.
						CarListActivity.self();
					}
					finish();
				}
			}
		});
		_deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Database db = new Database(getApplicationContext());
				// The record and its "carpwd_" entry share the same id suffix, so both go with one
				// delete.
				db.del("car_" + _carEntity.id);
				db.del("carpwd_" + _carEntity.id);
				db.close();
				finish();
				CarListActivity.self();
			}
		});
		_copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The id is placed on the clipboard as plain text, then a toast confirms it and
				// the screen closes.
				clipboard.setText(_carEntity.id);
				Toast.show(getApplicationContext(), getString(R.string.copy_car_id_to_clip));
				finish();
			}
		});
	}
}
