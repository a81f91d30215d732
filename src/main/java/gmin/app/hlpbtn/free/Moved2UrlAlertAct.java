/*
 * Shows a two-button dialog. One button opens the web address stored in a string resource in a
 * viewer and finishes with RESULT_OK; the other finishes with RESULT_CANCELED.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

public class Moved2UrlAlertAct extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		DialogUtils.applyDialogTheme(Moved2UrlAlertAct.this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.moved2url_info);
				
		findViewById(R.id.url_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(getString(R.string.text_move2url_ref)));
			    startActivity(i);
			    
			    // The result is set right after the viewer is launched, and finish follows at
			    // once.
			    setResult(Activity.RESULT_OK);
			    finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    setResult(Activity.RESULT_CANCELED);
			    finish();
			}
		});
     
	}
}
