/*
 * Runs a three-level pick-then-book flow against one family of Api calls chosen by the "Mode"
 * intent extra. The first list is requested in onCreate, and each later list is requested when the
 * user taps an item. The server's answer comes back on a worker thread through onApiDone, which
 * replaces the shared data list and advances step. The value of step decides what the next tap
 * requests. On the third level a tap asks for confirmation before the register call, and a
 * successful register closes the activity. The gray loading overlay is shown on each tap and
 * hidden when the response for it has been handled.
 */
package com.talmeren.hospitalfinal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmitActivity extends AppCompatActivity implements Api.ApiListener {
    /**
     * Counts the list responses handled so far. It is 0 before the first list arrives, 1 while the
     * first list is on screen, 2 for the second and 3 for the third. The tap handler uses it to
     * pick the next request, and a tap while it is still 0 shows the overlay but sends nothing.
     */
    int step = 0;
    /**
     * 0 selects the referenced* Api methods, 1 the transport* methods and 2 the dentist* methods.
     * Any other value makes neither the initial request nor any tap request.
     */
    int mode;
    private Api api;
    /**
     * The adapter holds this same list object, so parseListModelJson refills it in place instead
     * of assigning a new list.
     */
    private ArrayList<ListModel> data = new ArrayList<ListModel>();
    /**
     * The most recently tapped item. Its getRetVal() is sent as the index of the next request, and
     * it is read again when the confirm dialog's positive button fires.
     */
    private ListModel last;
    private ListView lvOptions;
    private ArrayAdapter<ListModel> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admit);

        api = Global.getApi();

        mode = getIntent().getIntExtra("Mode", 0);
        // Makes this activity the one listener of the shared Api, replacing whichever screen
        // registered before.
        api.setListener(this);

        lvOptions = (ListView) findViewById(R.id.lvOptions);
        adapter = new ArrayAdapter<>(this, R.layout.options_layout, R.id.tvOption, data);
        lvOptions.setAdapter(adapter);
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The overlay shown here stays up until onApiDone or onApiError handles the
                // response, or until the negative button below hides it.
                last = data.get(position);
                Global.showLoading(AdmitActivity.this);
                // Trace for mode 1: after the first list arrives, step is 1 and a tap calls
                // transportDoctors. After the next list, step is 2 and a tap calls transportDates.
                // After that, step is 3 and a tap opens the confirm dialog.
                switch (mode) {
                    case 0:
                        switch (step) {
                            case 1:
                                api.referencedDoctors(last.getRetVal());
                                break;
                            case 2:
                                api.referencedDates(last.getRetVal());
                                break;
                            case 3:
                                // On the last level nothing is sent until the positive button is
                                // pressed. That button sends the tapped item's index to the
                                // register call, and the response is handled in onApiDone.
                                new AlertDialog.Builder(AdmitActivity.this)
                                        .setMessage("آیا تمایل به رزرو نوبت انتخاب شده دارید ؟")
                                        .setTitle("توضیحات")
                                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                api.referencedRegister(last.getRetVal());
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Global.hideLoading(AdmitActivity.this);
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                        }
                        break;
                    case 1:
                        switch (step) {
                            case 1:
                                api.transportDoctors(last.getRetVal());
                                break;
                            case 2:
                                api.transportDates(last.getRetVal());
                                break;
                            case 3:
                                new AlertDialog.Builder(AdmitActivity.this)
                                        .setMessage("آیا تمایل به رزرو نوبت انتخاب شده دارید ؟")
                                        .setTitle("توضیحات")
                                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                api.transportRegister(last.getRetVal());
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Global.hideLoading(AdmitActivity.this);
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                        }
                        break;
                    case 2:
                        switch (step) {
                            case 1:
                                api.dentistDoctors(last.getRetVal());
                                break;
                            case 2:
                                api.dentistDates(last.getRetVal());
                                break;
                            case 3:
                                new AlertDialog.Builder(AdmitActivity.this)
                                        .setMessage("آیا تمایل به رزرو نوبت انتخاب شده دارید ؟")
                                        .setTitle("توضیحات")
                                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                api.dentistRegister(last.getRetVal());
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Global.hideLoading(AdmitActivity.this);
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                        }
                        break;
                }
            }
        });

        // The response to this first request raises step from 0 to 1, which arms the tap handler.
        switch (mode) {
            case 0:
                api.referencedDepartments();
                break;
            case 1:
                api.transportDepartments();
                break;
            case 2:
                api.dentistDepartments();
                break;
        }
    }

    @Override
    public void onApiError(String action, String message) {
        ErrorDialog dialog = new ErrorDialog(message, this);
        dialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        runOnUiThread(dialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(AdmitActivity.this);
            }
        });
    }

    @Override
    public void onApiDone(String action, String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("result")) {
                if (object.getString("result").equalsIgnoreCase("ok")) {
                    // The action name is the Api request name. referencedRegister,
                    // transportRegister and dentistRegister all contain "register" in lower case,
                    // so they are routed here.
                    if (action.toLowerCase().contains("register")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(AdmitActivity.this)
                                        .setMessage("کاربر گرامی نوبت شما با موفقیت ثبت شد. برای پیگیری نوبت خود لطفا از بخش تاریخچه ی نوبت گیری استفاده کنید. \r\nلطفا توجه داشته باشید زمان ویزیت پس از حضور شما در کلینیک مشخص خواهد شد.")
                                        .setTitle("توضیحات")
                                        .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }).show();

                            }
                        });
                    } else {
                        parseListModelJson(object);
                        // Step advances only after parsing succeeds. If parseListModelJson throws,
                        // step keeps its value and the same level can be tapped again.
                        step++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.hideLoading(AdmitActivity.this);
                            }
                        });
                    }
                } else if (object.getString("result").equalsIgnoreCase("fatalError")) {
                    ErrorDialog dialog = new ErrorDialog(object.getString("message"), this);
                    dialog.setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    runOnUiThread(dialog);
                } else {
                    runOnUiThread(new ErrorDialog(object.getString("message"), this));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.hideLoading(AdmitActivity.this);
                        }
                    });
                }
            } else {
                // Sends a response without "result" into the catch block below.
                throw new Exception();
            }

        } catch (Exception ex) {
            runOnUiThread(new ErrorDialog("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید", this));
        }
    }

    /**
     * Refills data from the "List" array; it is called on the worker thread. Each entry needs
     * "Name" and "Index", and "State" defaults to 0 when absent. An entry missing "Name" or
     * "Index" throws JSONException midway and leaves data partly filled. An empty array still
     * counts as a handled list, so the caller raises step anyway.
     */
    private void parseListModelJson(JSONObject object) throws JSONException {
        data.clear();
        JSONArray ja = object.getJSONArray("List");
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            if (jo.has("State"))
                data.add(new ListModel(jo.getString("Name"), jo.getInt("Index"), jo.getInt("State")));
            else
                data.add(new ListModel(jo.getString("Name"), jo.getInt("Index"), 0));
        }
        if (data.size() == 0) {
            runOnUiThread(new ErrorDialog("در این قسمت هیج انتخابی وجود ندارد", this));
        }
        // The adapter is told about the change on the UI thread, after data has already been
        // modified on the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
