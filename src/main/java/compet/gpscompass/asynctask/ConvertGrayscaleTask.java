/*
 * Runs BitmapU.grayscale on the AsyncTask worker thread with the output and original bitmaps given
 * to the constructor, then passes the returned bitmap to callback.run on the main thread.
 */
package compet.gpscompass.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import common.bitmap.BitmapU;
import common.util.I;

public class ConvertGrayscaleTask extends AsyncTask<Integer, String, Bitmap> {
    private Bitmap original;
    private Bitmap output;
    private I callback;

    //生成先，出力画像　＜- 原画像
    public ConvertGrayscaleTask(Bitmap output, Bitmap original, I callback) {
        this.output = output;
        this.original = original;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // The Integer arguments given to execute are never read; all inputs come from the
        // constructor.
        return BitmapU.grayscale(output, original);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (callback != null) {
            callback.run(result);
        }
    }

}
