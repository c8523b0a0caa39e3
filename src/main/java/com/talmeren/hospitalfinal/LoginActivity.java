/*
 * Collects a username and password, sends them through the Api object from Global, and routes the
 * reply. A successful login whose "Version" is above 1.7 shows a dialog whose button opens a web
 * page; otherwise MainActivity is started. The activity registers itself as the Api listener only
 * when the login button is pressed, so replies reach onApiDone and onApiError from that point on.
 * A switch toggles whether the password field masks its text.
 */
package com.talmeren.hospitalfinal;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements Api.ApiListener {
    private Api api;
    private TextView tvUsername, tvPassword;
    private SwitchCompat swShowPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        api = Global.getApi();
        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvPassword = (TextView) findViewById(R.id.tvPassword);
        swShowPassword = (SwitchCompat) findViewById(R.id.swShowPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is set on every press, just before the request. This activity
                // therefore gets the reply even if MainActivity took over the listener after an
                // earlier login.
                api.setListener(LoginActivity.this);
                Global.showLoading(LoginActivity.this);
                // Both fields pass through Global.toEn before sending. The loading indicator shown
                // just before is hidden in onApiDone or onApiError.
                api.login(Global.toEn(tvUsername.getText().toString()), Global.toEn(tvPassword.getText().toString()));
            }
        });
        swShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // When the switch is checked, the field uses plain text input with no
                // transformation, so the characters are visible. When it is unchecked, the
                // password transformation masks them again.
                if (swShowPassword.isChecked()) {
                    tvPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    tvPassword.setTransformationMethod(null);
                }
                else {
                    tvPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    @Override
    public void onApiError(final String command, final String message) {
        // The message passed in is not shown. A fixed connection-error text is shown instead.
        runOnUiThread(new ErrorDialog("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید", this));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(LoginActivity.this);
            }
        });
    }

    @Override
    public void onApiDone(final String command, final String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(LoginActivity.this);
            }
        });

        try {
            JSONObject o = new JSONObject(response);
            // A missing "result" goes to the catch block and its generic connection-error dialog.
            if (!o.has("result"))
                throw new Exception();
            if (o.getString("result").equalsIgnoreCase("ok")) {
                // getDouble throws if "Version" is absent, which also lands in the catch block. A
                // Version of 1.8 shows the update dialog; 1.7 or lower opens MainActivity.
                if(o.getDouble("Version")>1.7) {
                    ErrorDialog dialog = new ErrorDialog("کاربر گرامی لازم است نرم افزار خود را به روز رسانی کنید. برای بروز رسانی لطفا به سایت نوبت گیری غیر حضوری مرکز درمانی نمونه مراجعه نمایید.", LoginActivity.this);
                    dialog.setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog button opens the page through ACTION_VIEW. The login
                            // screen stays open underneath.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://203.0.113.10/"));
                            startActivity(intent);
                        }
                    });
                    runOnUiThread(dialog);

                }else{
                    // Posted to the UI thread like the other UI work in this callback.
                    // LoginActivity is not finished here, so going back returns to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                        }
                    });
                }
            }
            else {
                // A non-ok result shows the server's own "message". A missing "message" throws and
                // falls into the catch block.
                runOnUiThread(new ErrorDialog(o.getString("message"), LoginActivity.this));
            }
        }
        catch (Exception e) {
            runOnUiThread(new ErrorDialog("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید", LoginActivity.this));
        }
    }
}
