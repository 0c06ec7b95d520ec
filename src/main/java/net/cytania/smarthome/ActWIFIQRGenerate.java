/*
 * Builds a scannable QR code from a typed Wi-Fi SSID and password. Tapping the generate view
 * validates both fields, forms the text "ssid::password::checksum" and renders it through
 * createQrBitmap into the image view.
 */
package net.cytania.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ActWIFIQRGenerate extends Activity {
	protected TextView tvGenerate;
	protected EditText ssidInput;
	protected EditText passInput;
	protected ImageView qrImage;
	
	
	private View.OnClickListener generateClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			String ssid = ssidInput.getText().toString().trim();
			String pass = passInput.getText().toString().trim();
			
			// getBytes() uses the platform default charset, so non-ASCII characters add more than
			// one byte to the checksum.
			byte ssidByte[] = ssid.getBytes(); 
			byte passByte[] = pass.getBytes(); 
			
			
			if (ssid.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActWIFIQRGenerate.this);
				builder.setMessage(R.string.qr_ssid_empty);
				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.show();
				return;
			}
			else if (pass.length() < 8) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActWIFIQRGenerate.this);
				builder.setMessage(R.string.qr_pass_invalid);
				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.show();
				return;
			}
			
			// The checksum sums the unsigned byte values of SSID and password; & 0xff turns each
			// signed byte into 0–255. For SSID "A" (65) and password "12345678" (49 to 56, total
			// 420), the sum is 485.
			int checksum = 0;
			
			for (int i=0 ; i<ssidByte.length ; i++)
				checksum += (ssidByte[i] & 0xff); 
			
			for (int i=0 ; i<passByte.length ; i++)
				checksum += (passByte[i] & 0xff); 
			
			StringBuilder sb = new StringBuilder();
			// Only the low 8 bits are kept, so 485 becomes 229 and the payload reads
			// "A::12345678::229".
			sb.append(ssid).append("::").append(pass).append("::").append(checksum & 0xff);

			Bitmap bitmap = createQrBitmap(sb.toString(), 256, 256);
			qrImage.setImageBitmap(bitmap);
			 	 			 
		}
	};
	
	/**
	 * Returns a width×height image with one pixel per matrix cell, or null when encoding fails.
	 */
	private Bitmap createQrBitmap(String str, int width, int height) {
		QRCodeWriter matrixWriter = new QRCodeWriter();
	 	 try {
	 		// Null hints let the encoder use its default settings.
	 		BitMatrix matrix = matrixWriter.encode(str, BarcodeFormat.QR_CODE, width, height, null);
	 		int[] pix = new int[width * height];
	 		
	 		for (int y=0 ; y<height ; y++) {
	 			for (int x=0 ; x<width ; x++) { 
	 	            if (matrix.get(x, y)) {
	 	                // Pixels are stored row by row at y*width+x; set modules become 0 (black)
	 	                // and the others opaque white.
	 	                pix[y * width + x] = 0;
	 	            }
	 	            else
	 	                pix[y * width + x] = 0xffffffff;
	 	        }
	 	    }
	 		// Stride equals width because rows are packed with no gap. RGB_565 keeps no alpha, so
	 		// 0 draws as black.
	 		return Bitmap.createBitmap(pix, 0, width, width, height, Bitmap.Config.RGB_565);
	 	 }
	 	 catch (WriterException error) {
	 		error.printStackTrace();
	 		// On failure the caller passes null to setImageBitmap, which leaves the image view
	 		// with no bitmap.
	 		return null;
	 	 }
	}		


	/**
	 * Must run after setContentView so findViewById finds the views in the qr_generate layout.
	 */
	private void bindViews() {
		tvGenerate = (TextView)findViewById(R.id.tv_generate);
		tvGenerate.setOnClickListener(generateClickListener);
		ssidInput = (EditText)findViewById(R.id.et_wifi_ssid);
		passInput = (EditText)findViewById(R.id.et_wifi_pass);
		qrImage = (ImageView)findViewById(R.id.iv_qrcode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_generate);
		bindViews();

	}
}
