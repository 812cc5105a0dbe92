/*
 * Shows an ad banner and a text of prize estimates fetched over HTTP. onCreate starts an AsyncTask
 * whose background step calls getUrl to read the whole response body. Its post-execute step then
 * renders that body as HTML in the text view. If fetching fails, the fixed text "Network Error!"
 * is shown through the same path.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PriceEstimatetsActivity extends Activity {
  
  private Button okButton;

  /**
   * Sets up a read-only GET request. No network traffic happens until the input stream is
   * requested.
   */
  private static HttpURLConnection openGetConnection(URL url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(false);
    connection.setDoInput(true);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Content-Type",  "text/html");
    return connection;
  }
  
  /**
   * Reads the body in chunks of 8192 characters until read returns -1, and a zero-length read
   * appends nothing. Any exception returns the error text instead of being thrown. The finally
   * block closes the reader and disconnects whether the read succeeded or failed.
   */
  public String getUrl(String urlStr) {
    BufferedReader reader = null;
    HttpURLConnection connection = null;
    try {
      URL url = new URL(urlStr);
      connection = openGetConnection(url);
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      char[] buf = new char[8192];
      StringBuilder sb = new StringBuilder();
      int read;
      while ((read = reader.read(buf)) >= 0) {
        if (read > 0) {
          sb.append(buf, 0, read);
        }
      }
      return sb.toString();
    } catch (Exception e) {
      Log.e("VideoShareService", "internet error", e);
      return "Network Error!";
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.e("VideoShareService", "internet error", e);
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.prizeestimates);
    AdView adView = (AdView)this.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    final TextView priceEstimatesTextView = (TextView)findViewById(R.id.priceEstimatesTextView);
    // The blocking fetch runs in doInBackground, off the main thread. onPostExecute runs on the UI
    // thread, where the text view can be updated.
    AsyncTask<String, Void, String> httpRequestTask = new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... params) {
        return PriceEstimatetsActivity.this.getUrl(params[0]);
      }

      @Override
      protected void onPostExecute(String result) {
        priceEstimatesTextView.setText(Html.fromHtml(result));
      }
    };
    okButton = (Button)findViewById(R.id.prizeEstimatesButtonOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PriceEstimatetsActivity.this.finish();
      }
    });
    // The request starts only after the views and the OK listener are set up, so the result always
    // has a view to fill.
    httpRequestTask.execute("http://www.lottery-app.example/fetch_est.php");
  }
  
}
