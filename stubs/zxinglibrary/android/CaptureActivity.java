/*
 * Stand-in for the QR code scanner screen (zxinglibrary.android.CaptureActivity):
 * there is no camera, so the code is typed into a text field; OK returns it to
 * the caller (started for a result) as the extra "codedContent" with
 * RESULT_OK. Back returns RESULT_CANCELED.
 */
package zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	private EditText codeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		codeText = new EditText(this);
		codeText.setSingleLine();
		layout.addView(codeText);
		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("codedContent", codeText.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(okButton);
		setContentView(layout);
	}
}
