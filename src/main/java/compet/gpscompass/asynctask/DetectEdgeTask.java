/*
 * Follows the same flow as the grayscale task but with BitmapU.detectEdge: the constructor stores
 * the target and source bitmaps, doInBackground calls detectEdge off the main thread, and
 * onPostExecute hands its result to callback.run.
 */
package compet.gpscompass.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import common.bitmap.BitmapU;
import common.util.I;

//輪郭検出 執行タスク
public class DetectEdgeTask extends AsyncTask<Integer, String, Bitmap> {
    private Bitmap original;
    private Bitmap output;
    private I callback;

    //輪郭検出 画像処理クラス 生成
    //生成先出力画像　<原画像
    public DetectEdgeTask(Bitmap output, Bitmap original, I callback) {
        this.output = output;
        this.original = original;
        this.callback = callback;
    }

    //バックグランド処理
    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Arguments passed to execute are ignored.
        return BitmapU.detectEdge(output, original);
    }

    //処理終了した後のイベント
    @Override
    protected void onPostExecute(Bitmap result) {
        if (callback != null) {
            callback.run(result);
        }
    }

}
