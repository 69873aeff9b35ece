/*
 * Shrinks a photo file so its longer side is at most 960 pixels, stamps the current time, location
 * mode and address in yellow text at the top left, and writes the result back over the same file
 * as a JPEG. PhotoTask does all the work and dealPhotoFile only calls it. getCurrTime builds the
 * stamp text from the shared PgpsUserData singleton.
 */
package cn.rensaria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.rensaria.staticdata.PgpsUserData;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoWatermark {

	private boolean isFinished;
	private String file;

	// 处理图片
	public boolean dealPhotoFile(String photoFile) {
		return PhotoTask(photoFile);
	}

	/**
	 * 图片处理
	 * @param photoFile
	 * @return
	 */
	public boolean PhotoTask(String photoFile) {
		this.file = photoFile;
		BitmapFactory.Options options = null;
		Canvas canvas = null;
		Bitmap photoBit = null;
		Bitmap icon = null;
		Paint photoPaint = null;
		BufferedOutputStream bos = null;
		int H_SIZE = 960; // 定义图片缩小大小
		float scale; // 图片缩放参数
		try {

			options = new BitmapFactory.Options();
			// The first decode reads only the width and height, without loading pixels, so the
			// scale can be worked out cheaply.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photoFile, options);
			// scale is the longer side divided by 960; e.g. 3264x2448 gives 3.4, so the output is
			// 960x720. Smaller images keep scale 1 and their own size.
			if (options.outHeight > options.outWidth) 
				scale = (float) options.outHeight / H_SIZE; 
			else 
				scale = (float) options.outWidth / H_SIZE; 
			if (scale < 1) {
				scale = 1;
			}
			int w = (int) (options.outWidth / scale);
			int h = (int) (options.outHeight / scale);
			
			// RGB_565 uses two bytes per pixel and has no alpha channel, which matches the JPEG
			// output, which has none either.
			icon = Bitmap.createBitmap(w, h,
					Bitmap.Config.RGB_565);
			
			canvas = new Canvas(icon);
			photoPaint = new Paint();
			photoPaint.setDither(true);
			options.inJustDecodeBounds = false;
			photoBit = BitmapFactory.decodeFile(photoFile);
			// At scale 1 the decoded photo already has size w by h and is drawn unchanged.
			if (scale > 1) 
				photoBit = Bitmap.createScaledBitmap(photoBit, w, h, true);
			
			canvas.drawBitmap(photoBit, 0, 0, photoPaint);
			// free memory
			if (photoBit != null && !photoBit.isRecycled()) {
				photoBit.recycle();
				System.gc();
			}
			
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			textPaint.setTextSize(20.0f);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setColor(Color.YELLOW);
			// 得到time字符串
			String strTime = getCurrTime("yyyy-MM-dd HH:mm:ss");
			
			textPaint.measureText(strTime);

			// The layout wraps the stamp to the image width, so a long address continues on
			// further lines from the top left.
			StaticLayout layout = new StaticLayout(strTime, textPaint, w,
					Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			layout.draw(canvas);
			// write new file.
			bos = new BufferedOutputStream(new FileOutputStream(photoFile));
			// Quality is 100 divided by scale, capped at 80: scale 1 gives 80 and scale 3.4 gives
			// 29, so larger originals are saved at lower quality.
			int quality = (int) (100 / scale > 80 ? 80 : 100 / scale);
			icon.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			isFinished = true;
		} catch (Exception ex) {
			// A failure is printed, and isFinished keeps whatever value it already had, which is
			// what the method returns.
			ex.printStackTrace();
		}finally {
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if (icon != null && !icon.isRecycled()) { 
				icon.recycle();
				System.gc();
			}
		}
		return isFinished;
	}

	/**
	 * 获取系统时间，并附带定位模式和位置信息
	 * @param formatStr
	 * @return
	 */
	private static String getCurrTime(String formatStr) {
		if (formatStr == null) {
			formatStr = "yyyy-MM-dd HH:mm:ss";
		}
		String address="";
		String provider="";
		try{
			if(PgpsUserData.getInstance().address!=null&&PgpsUserData.getInstance().address!="")
				address=PgpsUserData.getInstance().address;
			if(PgpsUserData.getInstance().provider!=null&&PgpsUserData.getInstance().provider!="")
				provider=PgpsUserData.getInstance().provider;
		}
		catch(Exception ex){
		}
		
		// Builds the formatted time, two spaces, the provider in parentheses, then the address
		// with no separator. An empty provider leaves "()" and an empty address adds nothing.
		return (new SimpleDateFormat(formatStr)).format(new Date())+"  ("+provider+")"+address;
		
	}

}
