/*
 * Acts as a menu: three buttons open AdmitActivity with a "Mode" extra of 0, 1 or 2, and a fourth
 * opens HistoryActivity. The activity registers itself as the Api listener in onCreate but sends
 * no request of its own, so it only reacts to replies that arrive while it holds the listener. An
 * ok result is ignored, "fatalError" shows the message and closes the screen once acknowledged,
 * and any other result only shows the message. Opening HistoryActivity moves the listener to that
 * screen, because its onCreate calls setListener too.
 */
package com.talmeren.hospitalfinal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Api.ApiListener {
    private Button btnReferenced, btnTransport, btnDentist,btnHistory;
    private Api api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = Global.getApi();
        btnReferenced = (Button) findViewById(R.id.btnReferenced);
        btnReferenced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(MainActivity.this, AdmitActivity.class);
                // Only the Mode extra differs among the three AdmitActivity buttons: 0 here, and 1
                // and 2 below.
                mainIntent.putExtra("Mode", 0);
                startActivity(mainIntent);
            }
        });
        btnTransport = (Button) findViewById(R.id.btnTransport);
        btnTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(MainActivity.this, AdmitActivity.class);
                mainIntent.putExtra("Mode", 1);
                startActivity(mainIntent);
            }
        });
        btnDentist = (Button) findViewById(R.id.btnDentist);
        btnDentist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(MainActivity.this, AdmitActivity.class);
                mainIntent.putExtra("Mode", 2);
                startActivity(mainIntent);
            }
        });
        btnHistory = (Button) findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(MainActivity.this, HistoryActivity.class);
                startActivity(mainIntent);
            }
        });
        // setListener is called only here in onCreate. Once another screen takes the listener,
        // this activity gets no further callbacks until it is created again.
        api.setListener(this);
    }

    @Override
    public void onApiError(String command, String message) {
        // The screen closes once the error dialog's button is pressed.
        ErrorDialog dialog = new ErrorDialog(message, MainActivity.this);
        dialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        // The dialog runs as a Runnable on the UI thread, and the loading indicator is hidden by a
        // second posted Runnable.
        runOnUiThread(dialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(MainActivity.this);
            }
        });
    }

    @Override
    public void onApiDone(final String command, String response) {
        try
        {
            JSONObject o = new JSONObject(response);
            if (!o.has("result"))
                throw new Exception();
            // An ok result needs no action on this screen.
            if (o.getString("result").equalsIgnoreCase("ok")) {
            }
            else {

                // "fatalError" finishes this activity when the dialog button is pressed. Other
                // failures keep the menu open.
                if(o.getString("result").equalsIgnoreCase("fatalError")){
                    ErrorDialog dialog = new ErrorDialog(o.getString("message"), MainActivity.this);
                    dialog.setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    });
                    runOnUiThread(dialog);
                }
                else {
                    runOnUiThread(new ErrorDialog(o.getString("message"), MainActivity.this));
                }
            }
        }
        catch (Exception e)
        {
            // Covers malformed JSON, a missing "result" and a missing "message", since each throws
            // inside the try block.
            runOnUiThread(new ErrorDialog("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید", MainActivity.this));
        }
    }
}
