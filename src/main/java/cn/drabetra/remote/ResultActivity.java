package cn.drabetra.remote;

import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;

/** Shows the total hit count that the machine reported, passed in the extra "totalHit". */
public class ResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		TextView totalHitText = findViewById(R.id.totalHitText);
		totalHitText.setText(getString(R.string.totalHit, getIntent().getStringExtra("totalHit")));
	}
}
